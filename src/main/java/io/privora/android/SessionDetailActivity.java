/*
 * Shows one session's title, date, duration, description and drive-layer button, plus a tabbed
 * pager holding a chart fragment, an optional spark-readings fragment and a notes fragment. The
 * session id comes from the launching intent, or from the service's latest known session when
 * reading the extras throws. refresh() looks the session up in the service's userSessions, fills
 * the labels, refreshes all three fragments and rebuilds the pager when the tab count changes
 * between two and three. It runs on create, every five seconds between onResume and onPause, after
 * a drive toggle, and on local broadcasts naming this session. Fragment callbacks open note
 * screens or change instant readings through the service.
 */
package io.privora.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.privora.android.DashboardWidgets.Chart.ChartViewHolder;
import io.privora.android.DashboardWidgets.SparkReadings.SparkReadingsViewHolder;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.forms.ManageSession;
import io.privora.android.models.FBNote;
import io.privora.android.models.Session;
import io.privora.android.notes.NoteEditActivity;
import io.privora.android.notes.NotesCollectionActvity;
import io.privora.android.session.SessionChartFragment;
import io.privora.android.session.SessionNotesFragment;
import io.privora.android.session.SessionSparkReadingsFragment;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionDetailActivity extends AppCompatActivity implements SessionChartFragment.OnChartFragmentInteractionListener, SessionNotesFragment.OnNotesFragmentInteractionListener, ChartViewHolder.ChartViewHolderDelegate, SparkReadingsViewHolder.SparkReadingOptions {
    /**
     * Lets the anonymous listeners, receiver and dialog below reach the activity's fields and use
     * it as a Context.
     */
    SessionDetailActivity activity = this;
    /**
     * Stays null when no id was found, and refresh() then returns at once.
     */
    Integer session_id;
    TextView lblSessionTitle, lblSessionDuration,lblSessionDate,lblSessionDetails;
    ImageView btnDriveLogo;
    ViewPager viewPager;
    TabLayout tabLayout;
    private DialogInterface.OnClickListener dialogClickListener;
    private PagerAdapter pagerAdapter;
    /**
     * Starts at 2 so the first adapter shows chart and notes tabs; refresh() raises it to 3 when
     * the session has instant readings.
     */
    private Integer previous_pager_count = 2;
    /**
     * The fragments are built once and the adapter returns these same instances for every tab
     * request.
     */
    private SessionChartFragment sessionChartFragment;
    private SessionNotesFragment sessionNotesFragment;
    private SessionSparkReadingsFragment sessionSparkReadingsFragment;
    private AlertDialog.Builder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_detail);
        try {
            // Bundle.getInt returns 0 for a missing key, so the fallback below runs only when the
            // extras bundle is absent or reading it throws.
            session_id = getIntent().getExtras().getInt("session");
        }catch (Exception e){
            Log.e("PrivoRaError", e.toString());
            // Falls back to the service's latest known session; if there is none, session_id stays
            // null.
            Session session = PrivoRaService.getInstance(this).getLatestKnownSession();
            if(session != null){
                session_id = session.getSessionID();
            }
        }
        lblSessionTitle = findViewById(R.id.lbl_session_title);
        lblSessionDate = findViewById(R.id.lbl_session_date);
        lblSessionDetails = findViewById(R.id.lbl_session_details);
        lblSessionDuration = findViewById(R.id.lbl_session_duration);
        btnDriveLogo = findViewById(R.id.img_drive_button);
        viewPager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.tabLayout);

        // Setup Module
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);       //Show Back Button on AppBar !


        btnDriveLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivoRaService service = PrivoRaService.getInstance(activity);
                // The icon is re-chosen from the toggled state right away instead of waiting for
                // the next five-second refresh.
                service.toggleDriveLayerState();
                refresh();
            }
        });


        // Makes a long description scroll inside its own TextView.
        lblSessionDetails.setMovementMethod(new ScrollingMovementMethod());
        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager, true);

        sessionNotesFragment = new SessionNotesFragment();
        sessionChartFragment = new SessionChartFragment();
        sessionSparkReadingsFragment = new SessionSparkReadingsFragment();
        // Spark reading actions (add note, edit note, delete reading) call back into this
        // activity.
        sessionSparkReadingsFragment.sparkReadingOptionsDelegate = this;


        //Pass in the session_id
        if(this.session_id != null) {
            // One bundle is shared by all three fragments; when no id is known they get no
            // arguments.
            Bundle bundle = new Bundle();
            bundle.putInt("session_id", this.session_id);
            this.sessionChartFragment.setArguments(bundle);
            this.sessionNotesFragment.setArguments(bundle);
            this.sessionSparkReadingsFragment.setArguments(bundle);
        }

        //Session UI updates
        IntentFilter intentFilter = new IntentFilter("UISessionDetailUpdate");
        intentFilter.addAction("UISessionsLoaded");
        intentFilter.addAction("UISessionChartUpdate");
        // Unregistered only in onDestroy, so updates are still received while the activity is
        // paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mSessionReceiver,  intentFilter);


        setTitle("Session Detail");
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks the service for fresh detail on each resume, but only for a session already cached
        // in userSessions.
        PrivoRaService service = PrivoRaService.getInstance(this);
        Session session = null;
        if(session_id != null) {
            session = service.userSessions.getItem(session_id);
        }
        if((session != null) ) {
            service.requestSessionDetail(session.getSessionID());
        }

        // Clears any pending callbacks before replacing the handler so only one refresh loop runs.
        if(mRefreshUIHandler != null) {
            mRefreshUIHandler.removeCallbacksAndMessages(null);
        }

        mRefreshUIHandler = new Handler(Looper.getMainLooper());
        // The first run happens as soon as the main looper reaches it, then the runnable re-posts
        // itself every 5000 ms.
        mRefreshUIHandler.post(mRefreshUIRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(mRefreshUIHandler != null) {
            // Removing callbacks stops the loop while paused; onResume starts a new one.
            mRefreshUIHandler.removeCallbacksAndMessages(null);
            mRefreshUIHandler = null;
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSessionReceiver);
        super.onDestroy();
    }

    Handler mRefreshUIHandler = null;
    Runnable mRefreshUIRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
            // Re-posts itself, making a 5-second loop that lasts until onPause removes it.
            mRefreshUIHandler.postDelayed(mRefreshUIRunnable, 5000);
        }
    };

    /**
     * Pushes the cached session into the labels, drive icon and fragments, and resizes the pager
     * when instant readings appear or vanish.
     */
    private void refresh() {
        if (this.session_id == null) return;

        PrivoRaService service = PrivoRaService.getInstance(this);

        Session mSession = service.userSessions.getItem(this.session_id);

        if(mSession == null) return;

        lblSessionTitle.setText(mSession.getTitle());
        lblSessionDetails.setText(mSession.getDescription());


        // Formats the start date with this pattern before display.
        lblSessionDate.setText(PrivoRaUtility.formatDate(mSession.getStartDate(), "MMM d, Y h:mma"));
        lblSessionDuration.setText(mSession.getDuration());


        // Only the two named states get their own icons; any other state string shows the off
        // icon.
        if(service.getDriveLayerState().equals("UIDriveLayerOn")){
            btnDriveLogo.setImageResource(R.drawable.drive_on_2020);
        }else if(service.getDriveLayerState().equals("UIDriveLayerOnFiltered")){
            btnDriveLogo.setImageResource(R.drawable.drive_filtered_2020);
        }else{
            btnDriveLogo.setImageResource(R.drawable.drive_off_2020);
        }

        // The drive toggle is shown only for sessions that have drive data.
        if(mSession.isHasDrive()){
            btnDriveLogo.setVisibility(View.VISIBLE);
        }else{
            btnDriveLogo.setVisibility(View.GONE);
        }

        sessionChartFragment.refresh();
        sessionNotesFragment.refresh();
        sessionSparkReadingsFragment.refresh();

        // Rebuild the pager when the spark readings tab appears or disappears
        Session session = getSession();
        if(this.previous_pager_count == null){
            this.previous_pager_count = (session.getInstantReadings().length() > 0 ) ? 3 : 2;
        } else {
            // Example: the count was 2 and the session now has one instant reading, so the target
            // is 3; they differ, so a new adapter is set and the tabs re-linked, and index 1
            // becomes the spark-readings tab.
            if(this.previous_pager_count != ((session.getInstantReadings().length() > 0 ) ? 3 : 2)){
                this.previous_pager_count = (session.getInstantReadings().length() > 0 ) ? 3 : 2;
                pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(pagerAdapter);
                tabLayout.setupWithViewPager(viewPager, true);
            }
        }
        this.previous_pager_count = (session.getInstantReadings().length() > 0 ) ? 3 : 2;
    }

    private BroadcastReceiver mSessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only detail and chart updates trigger a refresh; any other action falls through and
            // does nothing.
            switch (action) {
                case "UISessionDetailUpdate":
                case "UISessionChartUpdate":
                    // The Integer field is unboxed against the int extra, so ids compare by value;
                    // a missing extra reads as 0.
                    if((activity.session_id == null) || (activity.session_id != intent.getIntExtra("session_id",0)) ){
                        break;
                    }
                    Log.d("CHART UPDATE","NOW!");
                    refresh();
                    break;
            }
        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_session, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        PrivoRaService mService = PrivoRaService.getInstance(this.activity);

        // Looked up once here and captured by the delete dialog's listener below.
        final Session mSession  = mService.userSessions.getItem(this.session_id);

        switch (item.getItemId()) {
            case R.id.edit_session:
                if(mSession !=null) {
                    Intent intent = new Intent(this, ManageSession.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("sessionID",mSession.getSessionID());
                    intent.putExtras(bundle);
                    // Opens the session editor for this session with request code 1.
                    this.startActivityForResult(intent, 1);

                }
                return true;
            case R.id.delete_session:
                final SessionDetailActivity activity = this;
                 // One listener serves both dialog buttons and tells them apart by the which
                 // argument.
                 dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                try {
                                    if (mSession != null) {
                                        // Delete the session
                                        Log.d("PrivoRaDebug","Delete session "+mSession.getSessionID().toString());
                                        // Deletion is requested through the service; any exception
                                        // is logged and the screen still closes.
                                        mService.apiDeleteSession(mSession.getSessionID());
                                    }
                                }catch(Exception e){
                                    Log.e("PrivoRaError", String.format("Exception deleting session : %s", e));
                                }
                                ((Activity)activity).finish();
                                onBackPressed();

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }

                    }
                };
                 builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.delete_session);
                // The dialog is shown straight from the builder, which is kept in the builder
                // field.
                builder.setMessage(R.string.remove_session_confirm).setNegativeButton("Cancel", dialogClickListener)
                        .setPositiveButton("Ok", dialogClickListener).show();

                // Breaks out instead of returning true, so the superclass handler also sees this
                // item.
                break;
            case R.id.shareSession:
                try{
                    // A failure here, including a null session, is only logged, and the item still
                    // counts as handled.
                    mService.apiGetSessionShare(mSession.getSessionID());
                }catch(Exception e){
                    Log.e("PrivoRaError",String.format("Share Session Activity %s",e.toString()));
                }
                return true;

            case android.R.id.home:
                // The app bar's up arrow behaves the same as the system back action.
                this.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onChartFragmentInteraction() {

    }

    @Override
    public void onAddNoteClicked(Integer session_id) {
        // Uses the id passed by the notes fragment rather than this activity's field.
        Intent intent = new Intent(this, NoteEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("session_id", session_id);
        intent.putExtras(bundle);
        this.startActivity(intent);
    }

    @Override
    public void onNoteRowClick(String note_uuid) {
        Intent intent = new Intent(this, NotesCollectionActvity.class);
        Bundle bundle = new Bundle();
        // Opens the notes collection at the clicked note within this activity's session.
        bundle.putInt("session_id", this.session_id);
        bundle.putString("note_uuid", note_uuid);
        intent.putExtras(bundle);
        this.startActivity(intent);
    }

    @Override
    public void noteHighlightClicked(Integer session_id, String note_uuid) {
        // Opens the notes collection at the highlighted note, using the session id given by the
        // chart.
        Intent intent = new Intent(this, NotesCollectionActvity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("session_id", session_id);
        bundle.putString("note_uuid", note_uuid);
        intent.putExtras(bundle);
        this.startActivity(intent);
    }

    @Override
    public void tempHighlightClicked(Integer channel_id, String device_uuid, Date noteDate, Integer session_id) {
        // No note uuid is passed; instead note_config carries the device, API-formatted time and
        // channel for the note.
        Intent intent = new Intent(this, NoteEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("session_id", session_id);
        bundle.putString("note_uuid", null);
        JSONObject note_config = new JSONObject();
        try {
            note_config.put("device_id", device_uuid);
            note_config.put("note_time", PrivoRaUtility.apiDateString(noteDate, null));
            note_config.put("channel", channel_id);
        }catch (JSONException e){
            Log.e("PrivoRaError", e.toString());
        }
        bundle.putString("note_config", note_config.toString());
        intent.putExtras(bundle);
        this.startActivity(intent);

    }

    @Override
    public void sparkReadingAddNoteClicked(JSONObject reading, Integer sessionID) {
        PrivoRaService mService = PrivoRaService.getInstance(this);

        // The note is built from the reading and added to the cached session before the editor
        // opens, so the editor can find it by its uuid.
        FBNote newNote = new FBNote();

        try {

            newNote.setDevice(reading.getString("device_uuid"));
            newNote.setSession_id(sessionID);
            // JSONObject.get returns the stored object, so the reading must hold a Date here, not
            // a date string.
            newNote.setNote_time((Date) reading.get("templog_date"));
            newNote.setChannel(reading.getInt("channel"));
        } catch(JSONException e){
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }
        Session mSession = mService.userSessions.getItem(sessionID);
        mSession.addNote(newNote);

        Intent intent = new Intent(this, NoteEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("session_id", sessionID);
        bundle.putString("note_uuid", newNote.getNote_uuid());
        intent.putExtras(bundle);
        this.startActivity(intent);
    }

    @Override
    public void sparkReadingEditNoteClicked(JSONObject reading, Integer sessionID) {
        PrivoRaService mService = PrivoRaService.getInstance(this);
        Session mSession = mService.userSessions.getItem(sessionID);
        try {
            // Finds the note linked to this reading by its uuid in the cached session.
            FBNote note = mSession.getNote(reading.getString("note_uuid"));
            Intent intent = new Intent(this, NoteEditActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("session_id", sessionID);
            bundle.putString("note_uuid", note.getNote_uuid());
            intent.putExtras(bundle);
            this.startActivity(intent);

        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void sparkReadingDeleteReadingClicked(JSONObject reading, Integer sessionID) {
        PrivoRaService mService = PrivoRaService.getInstance(this);
        // Asks the service to delete the reading, sending its JSON text, then removes it from the
        // cached session so the next refresh no longer lists it.
        mService.apiDeleteInstantReading(sessionID, reading.toString());
        Session mSession = mService.userSessions.getItem(sessionID);
        mSession.removeInstantReading(reading);
    }


    /**
     * Maps tab positions to the three shared fragments, with the tab count read from
     * previous_pager_count.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {


        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        private boolean notified = true;
        public int count = 0;


        @Override
        public Fragment getItem(int position) {
            // Code creating the new tab at index position
            getSession();
            // With 3 tabs index 1 is spark readings and index 2 notes; with 2 tabs this is -1,
            // which never matches, so index 1 falls to notes.
            int sparkReadingsPosition = (SessionDetailActivity.this.getPagerCount() > 2) ? 1 : -1;
            if(position == 0) {
                // Each fragment is refreshed before it is returned, so a tab shows current data.
                sessionChartFragment.refresh();
                return sessionChartFragment;
            }
            else if(position == sparkReadingsPosition) {
                sessionSparkReadingsFragment.refresh();
                return sessionSparkReadingsFragment;
            } else {
                sessionNotesFragment.refresh();
                return sessionNotesFragment;
            }

        }

        public void setCount(int count) {
        }

        @Override
        public int getCount() {
            // Whenever the count changes, refresh() swaps in a new adapter.
            return getPagerCount();
        }



    }
    private Integer getPagerCount(){
        return this.previous_pager_count;
    }
    /**
     * Returns null when the lookup throws, logging the error.
     */
    private Session getSession() {
        Session result = null;
        try {
            PrivoRaService service = PrivoRaService.getInstance(this);
            result = service.userSessions.getItem(session_id);
        }catch(Exception e){
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }
        return result;
    }
}
