/*
 * Shows one session's title, date, duration, description and temperature chart, and keeps them
 * current through a 15-second main-thread refresh loop and local broadcasts. onCreate reads the
 * session id from the launching intent, binds the views, builds the chart manager and registers
 * the broadcast receiver. onResume looks the session up in the service's cache, asks the service
 * for its detail and starts the refresh loop, which onPause stops. The drive toggle button cycles
 * driveState and rebuilds chartFilters, the series keys that refreshChart hands to the temp log
 * manager. Menu items open the session editor, call the service's share request, or confirm and
 * delete the session.
 */
package io.privora.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.forms.ManageSession;
import io.privora.android.models.FBChannel;
import io.privora.android.models.FBChartManager;
import io.privora.android.models.FBChartMarker;
import io.privora.android.models.FBCombinedChartView;
import io.privora.android.models.Session;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionActivity extends AppCompatActivity
        implements ShareActionProvider.OnShareTargetSelectedListener {
    /**
     * Holds the activity itself, set in onCreate and passed to the chart marker.
     */
    Context mContext;
    private PrivoRaService mService;
    private Session mSession;

    /**
     * Picks the chart mode: 1 uses the session's device ids, 2 adds fan and setpoint series for
     * every non-null device, and 3 keeps only devices with a drive control channel and applies
     * per-channel filters in refreshChart.
     */
    int driveState;
    TextView sessionTitle;
    TextView sessionDate;
    TextView sessionDetails;
    TextView sessionDuration;
    ImageButton btnDriveToggle;
    FBCombinedChartView chartView;

    /**
     * Read from the "session" extra in onCreate; onResume uses it to find mSession, and the
     * receiver compares chart updates against it.
     */
    private Integer sessionID;

    FBChartManager mChartManager;
    FBChartMarker mChartMarker;

    private ShareActionProvider mShareActionProvider;
    private Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

    private AlertDialog.Builder builder;
    private DialogInterface.OnClickListener dialogClickListener;

    /**
     * Series keys passed to getTempLogs; for a device "abc" the drive modes add "abc", "fan_abc"
     * and "setpoint_abc", so two devices give six keys.
     */
    ArrayList<String> chartFilters = new ArrayList<>();

    Handler mRefreshUIHandler = null;
    /**
     * Runs on the main-looper handler made in onResume and reschedules itself 15 seconds later, so
     * the loop lasts until onPause removes its callbacks. refreshChart is called directly here, so
     * the log query and chart load run on the main thread.
     */
    Runnable mRefreshUIRunnable = new Runnable() {
        @Override
        public void run() {
            refreshUI();
            refreshChart();
            mRefreshUIHandler.postDelayed(mRefreshUIRunnable, 15000L);
        }
    };

    /**
     * Bound to the looper of mChartHandlerThread, both created lazily in refreshChart; onPause and
     * onDestroy quit the thread and null both fields, so the next refreshChart starts a fresh
     * thread.
     */
    Handler mChartHandler = null;
    HandlerThread mChartHandlerThread = null;

    private BroadcastReceiver mSessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            switch (action) {
                // Both of these actions only rebuild the text fields; the chart waits for its own
                // broadcast or for the refresh loop.
                case "UISessionsLoaded":
                case "UISessionDetailUpdate" :
                    refreshUI();
                    break;
                case "UISessionChartUpdate":
                    try {
                        // A missing extra gives 0, and the chart is refreshed only when the id
                        // equals this activity's sessionID.
                        int updatedSessionID = Integer.valueOf(intent.getIntExtra("session_id", 0));
                        if (updatedSessionID == sessionID) {
                            // The reload is posted half a second later on a Handler bound to the
                            // receiving thread's looper, which is the main thread for
                            // LocalBroadcastManager.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshChart();
                                }
                            }, 500);

                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_session);

        mService = io.privora.android.core.PrivoRaService.getInstance(this);
        // getInt gives 0 when the "session" key is absent.
        sessionID = getIntent().getExtras().getInt("session");

        driveState = 1;

        sessionTitle = (TextView) findViewById(R.id.lbl_session_title);
        sessionDate = (TextView) findViewById(R.id.sessionDate);
        sessionDuration = (TextView) findViewById(R.id.session_activity_duration);
        sessionDetails = (TextView) findViewById(R.id.sessionDetails);
        sessionDetails.setMovementMethod(new ScrollingMovementMethod());

        btnDriveToggle = (ImageButton) findViewById(R.id.btnDriveToggle);
        btnDriveToggle.setScaleType(ImageView.ScaleType.FIT_CENTER);
        btnDriveToggle.setBackgroundColor(Color.TRANSPARENT);

        chartView = findViewById(R.id.chartView);

        mChartManager = new FBChartManager(chartView, false);
        mChartMarker  = new FBChartMarker(mContext, mChartManager.getXValueFormatter(), R.layout.fbchartmarker);

        // Registered here and unregistered only in onDestroy, so broadcasts still arrive while the
        // activity is paused.
        IntentFilter localIntentFiter = new IntentFilter("UISessionDetailUpdate");
        localIntentFiter.addAction("UISessionsLoaded");
        localIntentFiter.addAction("UISessionChartUpdate");
        LocalBroadcastManager.getInstance(this).registerReceiver(mSessionReceiver, localIntentFiter);

        btnDriveToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle does nothing until onResume has found the session.
                if (mSession == null) {
                    return;
                }
                try {
                    // Mode 1 to 2: every non-null device gets its own series plus its fan and
                    // setpoint series.
                    if (driveState == 1) {
                        chartFilters = new ArrayList<>();

                        for (String deviceUUID : mSession.getDeviceIds()) {
                            if (deviceUUID != null) {
                                chartFilters.add(deviceUUID);
                                chartFilters.add(String.format("fan_%s", deviceUUID));
                                chartFilters.add(String.format("setpoint_%s", deviceUUID));
                            }
                        }

                        driveState = 2;
                        btnDriveToggle.setImageResource(R.drawable.drive_toggle_on);

                    } else if (driveState == 2) {
                        chartFilters = new ArrayList<>();

                        for (String deviceUUID : mSession.getDeviceIds()) {
                            Integer dcc = mSession.getDriveControlChannel(deviceUUID);
                            if (deviceUUID == null || dcc == null) {
                                continue;
                            }
                            chartFilters.add(deviceUUID);
                            chartFilters.add(String.format("fan_%s", deviceUUID));
                            chartFilters.add(String.format("setpoint_%s", deviceUUID));
                        }

                        driveState = 3;
                        btnDriveToggle.setImageResource(R.drawable.drive_toggle_on_filtered_alt);
                    }
                    else {
                        chartFilters = defaultChartFilters();
                        driveState = 1;
                        btnDriveToggle.setImageResource(R.drawable.drive_toggle_off);
                    }
                    // Applies the new filters at once instead of waiting up to 15 seconds for the
                    // loop.
                    refreshChart();
                } catch (Exception e) {
                    Log.e("PrivoRaError",String.format("Exception DriveToggle click : %s", e));
                }
            }
        });
    }

    /**
     * Returns a cloned copy of the session's device id list, so later changes to chartFilters
     * leave the session's list untouched. If anything throws, including a null mSession, the empty
     * list is returned instead.
     */
    private ArrayList<String> defaultChartFilters() {
        ArrayList<String> l = new ArrayList<>();
        try {
            l = (ArrayList<String>) mSession.getDeviceIds().clone();
        } catch (Exception e) {
        }
        return l;
    } 
    
    @Override
    protected void onResume() {
        super.onResume();

        if (this.sessionID != null) {
            // The session is fetched again on each resume, so edits made in ManageSession are
            // picked up.
            this.mSession = this.mService.userSessions.getItem(this.sessionID);
        }

        if (this.mSession != null) {
            // The result is not read here; the fields change when the receiver or the refresh loop
            // calls refreshUI.
            mService.requestSessionDetail(mSession.getSessionID());
        }

        // Stays empty if mSession is still null, and is then retried on the next resume or rebuilt
        // by refreshChart in mode 1.
        if (chartFilters.size() == 0) {
            chartFilters = defaultChartFilters();
        }
        // Restart the periodic UI refresh
        if (mRefreshUIHandler != null) {
            // Drops pending runs from the old handler so that two resumes in a row do not start
            // two loops.
            mRefreshUIHandler.removeCallbacksAndMessages(null);
        }
        mRefreshUIHandler = new Handler(Looper.getMainLooper());
        mRefreshUIHandler.post(mRefreshUIRunnable);

        // Only clears pending work; the chart thread itself keeps running until onPause or
        // onDestroy.
        if (mChartHandler != null) {
            mChartHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSessionReceiver);
        if (mChartHandler != null) {
            mChartHandler.removeCallbacksAndMessages(null);
            mChartHandler = null;
        }
        if (mChartHandlerThread != null) {
            mChartHandlerThread.quitSafely();
            mChartHandlerThread = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the 15-second loop; onResume creates a new handler.
        if (mRefreshUIHandler != null) {
            mRefreshUIHandler.removeCallbacksAndMessages(null);
            mRefreshUIHandler = null;
        }

        // Relies on the thread existing whenever the handler does, since refreshChart creates the
        // thread first.
        if (mChartHandler != null) {
            mChartHandler.removeCallbacksAndMessages(null);
            mChartHandler = null;
            mChartHandlerThread.quitSafely();
            mChartHandlerThread = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_session, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Maps each series key of a device to an object from its drive control channel number to that
     * channel. For device "abc" with channel 2, the "abc", "fan_abc" and "setpoint_abc" keys each
     * map to {"2": channels[1]}, because channel numbers are one-based. A device whose detail,
     * channel list or channel lookup throws is skipped by the empty catch.
     */
    private JSONObject driveChartChannelFilters() {
        JSONObject jFilter = new JSONObject();
        String deviceUUID;
        Integer dcc;
        FBChannel c;
        JSONObject cFilter;
        JSONObject sd;
        for (String di : mSession.getDeviceIds()) {
            try {
                deviceUUID = di;
                sd = mSession.getSessionDevice(deviceUUID);

                dcc = mSession.getDriveControlChannel(deviceUUID);
                c = FBChannel.fromJSON(sd.getJSONArray("channels").getJSONObject(dcc - 1));
                cFilter =  new JSONObject();
                cFilter.put(dcc.toString(), c);

                jFilter.put(deviceUUID, cFilter);
                jFilter.put(String.format("fan_%s", deviceUUID), cFilter);
                jFilter.put(String.format("setpoint_%s", deviceUUID), cFilter);
            } catch (Exception e) {
            }
        }
        return jFilter;
    }

    // Call to update the share intent
    private void setShareIntent(Intent shareIntent) {
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    /**
     * Edit opens ManageSession with the "sessionID" extra and request code 1.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.edit_session) {
            if (this.mSession != null) {
                Intent intent = new Intent(this, ManageSession.class);
                Bundle bundle = new Bundle();
                bundle.putInt("sessionID", mSession.getSessionID());
                intent.putExtras(bundle);
                startActivityForResult(intent, 1);
            }
            return true;
        } else if (id == R.id.shareSession) {
            try {
                // With mSession null this throws, and the exception is only logged.
                this.mService.apiGetSessionShare(mSession.getSessionID());

            } catch (Exception e) {
                Log.e("PrivoRaError",String.format("Share Session Activity %s", e.toString()));
            }
            return true;
        } else if (id == R.id.delete_session) {
            // Captured so the dialog listener can finish this activity.
            final Activity owner = this;
            dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        // The delete is requested and the activity is closed even if the request
                        // threw.
                        case DialogInterface.BUTTON_POSITIVE:
                            try {
                                if (mSession != null) {
                                    Log.d("PrivoRaDebug", "Delete session " + mSession.getSessionID().toString());
                                    mService.apiDeleteSession(mSession.getSessionID());
                                }
                            } catch (Exception e) {
                                Log.e("PrivoRaError",String.format("Exception deleting session : %s", e));
                            }
                            owner.finish();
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
            builder.setMessage(R.string.remove_session_confirm).setNegativeButton("Cancel", dialogClickListener)
                    .setPositiveButton("Ok", dialogClickListener).show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both the refresh runnable and the broadcast receiver call this, so the view work is always
     * posted to the main looper. Each run reloads mSession from the service's cache by id before
     * filling the fields, and a failure is only logged.
     */
    private void refreshUI() {
        // must be run on MAIN thread!
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                if (mSession == null) {
                    return;
                }
                try {
                    mSession = mService.userSessions.getItem(mSession.getSessionID());

                    sessionTitle.setText(mSession.getTitle());
                    sessionDate.setText(PrivoRaUtility.formatDate(mSession.getStartDate(), "MMM d, Y h:mma"));
                    sessionDuration.setText(mSession.getDuration());
                    sessionDetails.setText(mSession.getDescription());
                    // The drive toggle is shown only for sessions that have drive.
                    btnDriveToggle.setVisibility(mSession.isHasDrive() ? View.VISIBLE : View.GONE);
                } catch (Exception e) {
                    Log.e("PrivoRaError","Caught an error trying to refresh SessionActivity UI : " + e.toString());
                }
            }
        });
    }

    /**
     * Reloads the chart from the temp log manager using the current filters and the session's
     * start and end dates.
     */
    private void refreshChart() {
        try {

            // In mode 1 the filters are rebuilt on every call, so devices added to the session
            // later still appear.
            if (driveState ==1) {
                chartFilters = defaultChartFilters();
            }

            if (mChartHandlerThread == null) {
                mChartHandlerThread = new HandlerThread("FBSessionChartHandler");
                mChartHandlerThread.setPriority(Thread.MAX_PRIORITY);
                mChartHandlerThread.start();
            }

            if (mChartHandler == null) {
                if (!mChartHandlerThread.isAlive()) {

                }
                mChartHandler = new Handler(mChartHandlerThread.getLooper());
            }

            if (mSession != null) {
                JSONObject f = mService.fbTempLogManager.getTempLogs(chartFilters, mSession.getStartDate(), mSession.getEndDate());
                // With no data, the previous chart stays as it is.
                if (f != null && f.length() > 0) {
                    JSONArray chartData = PrivoRaUtility.transformTempLogsToChartData(f, mSession);
                    mChartManager.setStartDate(mSession.getStartDate());
                    // Only mode 3 narrows each series to its drive control channel; modes 1 and 2
                    // clear the filter.
                    if (driveState == 3) {
                        mChartManager.setFilter(driveChartChannelFilters());
                    } else {
                        mChartManager.setFilter(null);
                    }
                    mChartManager.loadData(chartData, false);
                }
            }
        } catch (Exception e) {
            Log.e("PrivoRaError", "Exception refreshChart SessionActivity : " + e);
        }
    }

    /**
     * Required by the share listener interface; it only returns false.
     */
    @Override
    public boolean onShareTargetSelected(ShareActionProvider source, Intent intent){
        return false;
    }


}
