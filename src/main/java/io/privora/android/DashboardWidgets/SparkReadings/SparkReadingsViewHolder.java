/*
 * Lists the instant readings of one session in a ListView inside a dashboard cell and lets the
 * user act on a single reading through a popup menu. The constructor looks the session up by ID in
 * the shared service. refresh empties the adapter and adds each JSON reading from the session
 * again, and the adapter draws each row with its time, label, temperature and a note marker.
 * Tapping a row's options button stores that reading in selectedReading and opens a menu with edit
 * or add note plus delete. onMenuItemClick then passes the stored reading and the session's ID to
 * the delegate. show applies the height given to setHeight.
 */
package io.privora.android.DashboardWidgets.SparkReadings;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.privora.android.DashboardWidgets.DashboardWidgetCell;
import io.privora.android.R;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.Session;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SparkReadingsViewHolder extends DashboardWidgetCell implements PopupMenu.OnMenuItemClickListener
{
    /**
     * Receives menu choices; while it is unset, menu picks are consumed and have no effect.
     */
    private SparkReadingOptions delegate;
    public void setDelegate(SparkReadingOptions delegate) {
        this.delegate = delegate;
    }

    public interface SparkReadingOptions {
        void sparkReadingEditNoteClicked(JSONObject reading, Integer session_id);
        void sparkReadingAddNoteClicked(JSONObject reading, Integer session_id);
        void sparkReadingDeleteReadingClicked(JSONObject reading, Integer session_id);
    }

    private ArrayList<JSONObject> instantReadingsList;
    private Context context;
    private PrivoRaService mService;
    private int height;

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Looked up in the constructor and replaceable through setSession; getCount, the note lookups
     * and the menu callback all read it, and refresh reads its readings array.
     */
    private Session session;

    private ListView sparkReadings;
    private ArrayAdapter<JSONObject> instantReadingAdapter;

    /**
     * Shared by the adapter and the menu callback: it is set when a row's options button is tapped
     * and read when a menu item is picked, so it holds the reading of the last row whose button
     * was tapped.
     */
    JSONObject selectedReading = null;

    /**
     * Captured so listeners created inside the inner adapter class can register this holder as the
     * popup's item listener.
     */
    final SparkReadingsViewHolder holder = this;

    public SparkReadingsViewHolder(View itemView, Context context, Integer session_Id)
    {
        super(itemView);

        this.context = context;
        mService = PrivoRaService.getInstance(context);
        // Whatever getItem returns for this ID is stored as is; if that is null, getCount reports
        // zero rows.
        this.session = mService.userSessions.getItem(session_Id);

        sparkReadings = itemView.findViewById(R.id.sparkReadings);

        // The adapter starts empty, and rows appear only after refresh adds readings.
        instantReadingAdapter = new InstantReadingAdapter(this.context, R.layout.widget_spark_instant_reading, new ArrayList<JSONObject>());

        sparkReadings.setAdapter(instantReadingAdapter);
    }

    public int getType() {
        return super.getType();
    }

    public class InstantReadingAdapter extends ArrayAdapter<JSONObject>
    {
        public InstantReadingAdapter(Context context, int textViewResourceId, List<JSONObject> items) {
            super(context, textViewResourceId, items);
        }

        @Override
        public int getCount() {

            // The count comes from the items added in refresh, so getItem finds every position.
            if (session == null)
            {
                // With no session the list shows nothing, even if items were added earlier.
                return 0;
            }

            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            if (v == null) {
                LayoutInflater vi;
                vi = LayoutInflater.from(getContext());
                // The row is inflated with no parent, so the layout root's own layout_ attributes
                // are ignored.
                v = vi.inflate(R.layout.widget_spark_instant_reading, null);
            }

            // A recycled row must not keep another reading's options listener.
            v.findViewById(R.id.btnInstantReadOptions).setOnClickListener(null);

            try
            {
                final JSONObject instantReading = getItem(position);
                if (instantReading != null)
                {
                    TextView loggedDate = v.findViewById(R.id.lblIRDate);
                    TextView loggedLabel = v.findViewById(R.id.lblIRLabel);
                    TextView loggedTemp = v.findViewById(R.id.lblIRTemp);
                    final ImageView btnInstantReadOptions = v.findViewById(R.id.btnInstantReadOptions);
                    ImageView noteExists = v.findViewById(R.id.imgNoteExists);

                    TextView labelView = v.findViewById(R.id.lblIRLabel);
                    if (instantReading.has("label"))
                    {
                        // A blank or whitespace-only label shows as empty; any other label is
                        // trimmed, so "  Probe " becomes "Probe".
                        String label = instantReading.getString("label");
                        if (label != null && !label.trim().equals(""))
                        {
                            labelView.setText(label.trim());
                        }
                        else
                        {
                            labelView.setText("");
                        }
                    }
                    else
                    {
                        // A recycled row may still show another reading's label.
                        labelView.setText("");
                    }

                    try
                    {
                        // templog_date must hold a Date object. A missing key raises a
                        // JSONException that is logged here, leaving the old text in place. A
                        // failed cast escapes to the outer catch, which skips the note marker and
                        // the options listener for that row.
                        loggedDate.setText(PrivoRaUtility.formatDate((Date)instantReading.get("templog_date"), "h:mm a"));
                        loggedTemp.setText(PrivoRaUtility.formatTempWithDegree(instantReading.getDouble("temp"), instantReading.getInt("degreetype")));
                    }
                    catch(JSONException je )
                    {
                        Log.e("PrivoRaError", je.toString());
                        je.printStackTrace();
                    }

                    final boolean hasNote;
                    // The marker needs both a note_uuid on the reading and a matching note in the
                    // session; a UUID whose note no longer exists counts as no note.
                    if (instantReading.has("note_uuid") && session.getNote(instantReading.getString("note_uuid")) != null)
                    {
                        hasNote = true;
                    }
                    else
                    {
                        hasNote = false;
                    }

                    if (hasNote)
                    {
                        noteExists.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        noteExists.setVisibility(View.GONE);
                    }

                    // hasNote is captured when the row is bound, so the menu reflects the note
                    // state from the last time this row was drawn.
                    btnInstantReadOptions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedReading = instantReading;
                            PopupMenu popup = new PopupMenu(context, btnInstantReadOptions);
                            popup.setOnMenuItemClickListener(holder);
                            MenuInflater inflater = popup.getMenuInflater();
                            inflater.inflate(R.menu.spark_reading_option_menu, popup.getMenu());
                            Menu menu = popup.getMenu();
                            // Offer either "add" or "edit" depending on whether a note is attached
                            if(hasNote) {
                                menu.removeItem(R.id.mnuAddNote);
                            } else {
                                menu.removeItem(R.id.mnuEditNote);
                            }
                            popup.show();
                        }
                    });
                }
            }
            catch(Exception e)
            {
                Log.e("PrivoRaError", e.toString());
                e.printStackTrace();
            }

            return v;
        }
    }

    public void refresh()
    {
        // Each call rebuilds the list from scratch, so readings removed from the session
        // disappear; ArrayAdapter.add notifies the ListView by default.
        this.instantReadingAdapter.clear();
        try {
            for (int i = 0; i < this.session.getInstantReadings().length(); i++) {
                // A bad entry is logged and skipped so the other readings still load; a null
                // session throws in the loop condition instead, and the outer catch leaves the
                // list empty.
                try {
                    JSONObject instantReading = this.session.getInstantReadings().getJSONObject(i);
                    this.instantReadingAdapter.add(instantReading);
                } catch (JSONException e) {
                    Log.e("PrivoRaError", e.toString());
                    e.printStackTrace();
                }
            }
        }
        catch(Exception e)
        {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
        }
    }

    public void hide() {
        super.hide();
    }

    public void show()
    {
        itemView.setVisibility(View.VISIBLE);
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        // Uses the height from setHeight, which is zero until it is set.
        params.height = this.height;
        itemView.setLayoutParams(params);
    }

    public int getHeight() {
        return super.getHeight();
    }


    @Override
    public boolean onMenuItemClick(MenuItem menuItem)
    {
        // getSession() is read when the item is clicked, so a session swapped in through
        // setSession changes the ID sent with the reading.
        if (delegate !=  null)
        {
            switch (menuItem.getItemId())
            {
                case R.id.mnuEditNote:
                    delegate.sparkReadingEditNoteClicked(selectedReading, getSession().getSessionID());
                    break;
                case R.id.mnuAddNote:
                    delegate.sparkReadingAddNoteClicked(selectedReading, getSession().getSessionID());
                    break;
                case R.id.mnuDeleteInstantReading:
                    delegate.sparkReadingDeleteReadingClicked(selectedReading, getSession().getSessionID());
                    break;
            }
        }

        return true;
    }
}
