/*
 * Shows a live temperature chart for the service's latest known session, above a row of cells with
 * each channel's current reading. While resumed, the fragment listens for local broadcasts,
 * rebuilds the channel cells on the main thread every 3 seconds after a 1-second start, and asks
 * for a chart redraw every 5 seconds from a Timer thread. Every redraw goes through refreshUI,
 * which allows at most one pass per second, reads temperature logs on a background HandlerThread
 * and posts the converted chart data back to the main looper for loading. mSessionID ties the
 * chart to one session; when a newer session appears, the chart is cleared and restarted at that
 * session's start. On pause the chart manager's device data is handed back to the service.
 */
package io.privora.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.mikephil.charting.charts.LineChart;

import io.privora.android.PrivoRaApplication;
import io.privora.android.R;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBChannel;
import io.privora.android.models.FBChartManager;
import io.privora.android.models.FBChartMarker;
import io.privora.android.models.FBCombinedChartView;
import io.privora.android.models.FBDevice;
import io.privora.android.models.FBTemp;
import io.privora.android.models.Session;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link RealtimeChartFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class RealtimeChartFragment extends Fragment {

    /**
     * Session the chart currently shows; null until refreshUI or a UISessionCreated broadcast sets
     * it from the service's latest known session.
     */
    private Integer mSessionID;
    
    private PrivoRaService mService;
    private LineChart mChart;
    private View realtimeView;
    private Timer chartRefreshTimer;
    /**
     * Recreated in every onResume and cancelled in onPause, because a TimerTask that has been
     * cancelled cannot be scheduled again.
     */
    private TimerTask chartRefreshTimerTask;
    private TextView mWaitingMessage;
    /**
     * Holds channels in the same order as the cells added to realtimeContainer, so a cell's child
     * index in the container picks its channel on click.
     */
    private ArrayList<FBChannel> mChannels;

    private BroadcastReceiver mReceiver;

    private FBChartMarker mChartMarker;
    private FBChartManager mChartManager;
    /**
     * Main-thread poll: the runnable reposts itself every 3 seconds until removeCallbacks runs in
     * onPause, onStop or onDetach.
     */
    private Handler loadDeviceChannelHander;
    private Runnable loadDeviceChannelRunnable;
    private FlowLayout realtimeContainer;

    HandlerThread ht;
    Handler mHtHandler;
    Handler mUiHandler;
    /**
     * Background thread for reading temperature logs; refreshUI starts it on first use and
     * onDetach quits it. The handler is rebuilt on each refresh but always uses this one thread's
     * Looper.
     */
    Handler mChartHandler = null;
    HandlerThread mChartHandlerThread = null;
  
    /**
     * Time of the last accepted refreshUI pass; setting it to null lets the next call skip the
     * one-second throttle.
     */
    private Date lastRefresh;
   
    public RealtimeChartFragment() {
        // Required empty public constructor
    }

    /**
     * Keeps loadDeviceChannels from starting again while it is rebuilding the cells.
     */
    private boolean refreshing;

    public static RealtimeChartFragment newInstance(String s, String s1) {
        RealtimeChartFragment fragment = new RealtimeChartFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        menuInflater.inflate(R.menu.menu_realtime, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_detail_view:
                // Asks the host to switch to the detail dashboard; mListener is set in onAttach.
                mListener.onSwitchDashboard("PrivoRaDashBoardDetail");
                break;
            case R.id.shareSessionRealtime:
                try {
                    // Shares the latest known session; any exception here, including one from a
                    // null session, is only logged.
                    Session s =  mService.getLatestKnownSession();
                    mService.apiGetSessionShare(s.getSessionID());
                } catch (Exception x) {
                    Log.e("PrivoRaError", String.format("Share Error: %s", x.toString()));
                }

                break;
        }

        // Both handled items still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregister receiver from the LocalBroadcastManager, which will prevent any receipt of events.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        // Cancel any remaining timers or handlers associated with this fragment.
        try {
            // The try catches the case where onResume never created these fields, so the failed
            // access is logged instead of thrown.
            chartRefreshTimerTask.cancel();
            chartRefreshTimer.purge();
            loadDeviceChannelHander.removeCallbacks(loadDeviceChannelRunnable);
        } catch (Exception x) {
            Log.e("PrivoRaError", "onStop error realtimeFragment " + x.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mService = PrivoRaService.getInstance(getContext());
        // Inflate the layout for this fragment
        realtimeView = inflater.inflate(R.layout.fragment_realtime_chart, container, false);
        View chartView = realtimeView.findViewById(R.id.realtimeNativeChart);
        mChartManager = new FBChartManager((FBCombinedChartView)chartView,false);
        mChartMarker = new FBChartMarker(getActivity(),mChartManager.getXValueFormatter(),R.layout.fbchartmarker);
        // One Timer per view. onPause only cancels its task, so the Timer can take a new task on
        // resume. onDestroyView and onDetach cancel the Timer itself, after which it can no longer
        // schedule anything.
        chartRefreshTimer = new Timer();
        mWaitingMessage = (TextView)realtimeView.findViewById(R.id.textWaitingMessage);
        realtimeContainer = (FlowLayout)realtimeView.findViewById(R.id.realtimeContainer);
        
        // The receiver is built here but only registered in onResume, and it is unregistered in
        // onPause, onStop and onDetach, so broadcasts reach it only while the fragment is resumed.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // GapFillSent is registered in onResume but has no case here, so it is ignored.
                switch (action) {
                    case "UIRealtimeUpdate":
                        // Update the UI, part of which is our chart.
                        refreshUI();
                        break;
                    case "UISessionChartUpdate": {
                        // This is the session that has new data in it.
                        int sessionID = intent.getIntExtra("session_id", 0);
                        // Is the marker for the session in our context?
                        if (mSessionID != null && sessionID == mSessionID) {
                            // Then yes, we have temps for this session.
                            // Update chart
                            lastRefresh = null;
                            // lastRefresh was cleared just above, so this call skips the
                            // one-second throttle in refreshUI.
                            refreshUI();
                        }
                        break;
                    }
                    case "UISessionCreated": {
                        lastRefresh = null;
                        // PrivoRaService created a new Session.
                        // Which means we need to tell ourselves to "refresh"
                        // So long as we aren't already observing that Session.
                        Session s = mService.getLatestKnownSession();
                        if (s != null) {
                            // It is possible we don't have any sessions.
                            // We have a session we could use.
                            // Are we already in that session?
                            String tmpSession = intent.getStringExtra("sessionid");
                            Integer sessionID = Integer.valueOf(tmpSession);

                            // When the latest known session differs from the session the chart
                            // shows, the chart is reset to that session's start date and emptied
                            // before redrawing.
                            if (!s.getSessionID().equals(mSessionID)) {
                                // Nope, not in that session already
                                mChartManager.setStartDate(s.getStartDate());
                                mChartManager.clearChart();
                                mSessionID = s.getSessionID();
                            }

                            refreshUI();
                        }
                        break;
                    }
                    // A channel change rebuilds the cells first, then redraws with the throttle
                    // bypassed.
                    case "UIChannelUpdate":
                        lastRefresh = null;
                        loadDeviceChannels();
                        refreshUI();
                        break;
                }
            }
        };

        // First draw happens before the receiver is registered; refreshUI returns early when the
        // service has no session yet.
        refreshUI();
        
        return realtimeView;
    }

    @Override
    public void onResume() {
        try {
            super.onResume();

            // Fetched again here, this time with the application context rather than the
            // fragment's.
            mService = PrivoRaService.getInstance(PrivoRaApplication.getContext());

            Session s = mService.getLatestKnownSession();

            if (s != null) {
                mService.requestSessionDetail(s.getSessionID());
            }

            IntentFilter intentFilter = new IntentFilter("UIRealtimeUpdate");
            intentFilter.addAction("UISessionCreated");
            intentFilter.addAction("UIChannelUpdate");
            intentFilter.addAction("GapFillSent");
            intentFilter.addAction("UISessionChartUpdate");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, intentFilter);

            // Cells are built once now; the runnable below rebuilds them 1 second later and every
            // 3 seconds after that.
            loadDeviceChannels();
            loadDeviceChannelHander = new Handler(Looper.getMainLooper());
            loadDeviceChannelRunnable = new Runnable() {
                @Override
                public void run() {
                    loadDeviceChannels();
                    // Reposting from inside run keeps the poll going until removeCallbacks is
                    // called with this same runnable.
                    loadDeviceChannelHander.postDelayed(loadDeviceChannelRunnable, 3000);
                    Log.d("PrivoRaDebug", "loadDeviceChannels");
                }
            };
            loadDeviceChannelHander.postDelayed(loadDeviceChannelRunnable, 1000);

            chartRefreshTimerTask = new TimerTask() {
                @Override
                public void run() {
                    refreshUI();
                }
            };

            // Fires after 1 ms and then every 5000 ms on the Timer's own thread, so here refreshUI
            // runs off the main thread; it is synchronized and throttled to one pass per second.
            chartRefreshTimer.scheduleAtFixedRate(chartRefreshTimerTask, 1, 5000);

        } catch (Exception x) {
            Log.e("PrivoRaError", "Exception onResume RealtimeChartFragment : " + x.toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        // purge removes the cancelled task from the Timer's queue; the Timer itself stays usable
        // for the next resume.
        chartRefreshTimerTask.cancel();
        chartRefreshTimer.purge();
        loadDeviceChannelHander.removeCallbacks(loadDeviceChannelRunnable);
        // Hands the chart's device data back to the service when leaving the screen.
        mService.setmDeviceChartData(mChartManager.getmDeviceChartData());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at once with a RuntimeException, so
        // mListener is non-null from attach until detach.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Unregisters again even if onPause already did; LocalBroadcastManager does nothing for a
        // receiver that is no longer registered.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);

        mListener = null;
        try {
            chartRefreshTimerTask.cancel();

        } catch (Exception x) {
            Log.e("PrivoRaError", "chartRefreshTimer cancel issue : " + x.toString());
        }

        chartRefreshTimer.cancel();
        chartRefreshTimer.purge();

        try {
            loadDeviceChannelHander.removeCallbacks(loadDeviceChannelRunnable);
        } catch (Exception e) {
            Log.e("PrivoRaError", "loadDeviceChannelHandler error : " + e.toString());
        }

        // The chart thread exists only once refreshUI has posted work; clearing its queue before
        // quitting drops log reads that have not started yet.
        if (mChartHandler != null) {
            mChartHandler.removeCallbacksAndMessages(null);
            mChartHandler = null;
            mChartHandlerThread.quit();
            mChartHandlerThread = null;
        }

        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        chartRefreshTimer.cancel();
    }


    private OnFragmentInteractionListener mListener;

    /**
     * Host callbacks: switch the dashboard by a fragment ID string, and open a channel picked from
     * the cell row.
     */
    public interface OnFragmentInteractionListener {
        void onSwitchDashboard(String fragID);
        void onChannelClicked(FBChannel channel);
    }

    /**
     * Rebuilds the cell row from every channel of every user device, in each device's sorted
     * order. A channel that is disabled or has no current temperature still gets a cell, hidden
     * with GONE, so each cell's child index matches its index in mChannels. Example: devices with
     * 2 and 3 channels give 5 cells at indices 0 to 4, even if some are hidden. The waiting
     * message is shown only when no cell is visible.
     */
    private void loadDeviceChannels() {
        if (refreshing) {
            // If this method is being called again and we are already "refreshing", then we shouldn't continue on
            // and instead return for now.
            return;
        } else {
            refreshing = true;
        }

        // removeAllViewsInLayout drops the old cells without requesting a layout; the addView
        // calls below request one for the new cells.
        realtimeContainer.removeAllViewsInLayout();
        mChannels = new ArrayList<>();
        LayoutInflater layoutInflater;
        Context context = getContext();
        // A detached fragment has no context; the flag is reset first so a later call can still
        // run.
        if (context == null) {
            refreshing = false;
            return;
        }
        boolean hasEnabledChannel = false;
        for (FBDevice device : mService.userDevices.getList()) {
            for(FBChannel c : device.getSortedChannels().values()) {
                mChannels.add(c);
                layoutInflater = LayoutInflater.from(context);
                // Inflated with no parent; the container's layout params are applied when the cell
                // is added below.
                View realtimeCell = layoutInflater.inflate(R.layout.realtime_cell, null, false);
                TextView realtimeLabel = (TextView)realtimeCell.findViewById(R.id.realtimeLabel);
                TextView realtimeTemp = (TextView)realtimeCell.findViewById(R.id.realtimeTemp);
                realtimeLabel.setText(c.getLabel());
                FBTemp fbt = c.getCurrentTemp();
                if ((fbt == null) || (!c.getEnabled())) {
                    realtimeCell.setVisibility(View.GONE);
                } else {
                    hasEnabledChannel = true;
                    // The value and its degree string are joined with no space between them.
                    realtimeTemp.setText(String.format("%s%s",fbt.getTemperature(),fbt.getDegreeString()));
                }
                realtimeContainer.addView(realtimeCell);
                realtimeCell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Finds the channel by the cell's position in its parent, which relies on
                        // mChannels having been rebuilt in the same order as the cells.
                        ViewGroup parent = (ViewGroup) v.getParent();
                        Integer i = parent.indexOfChild(v);
                        FBChannel c = mChannels.get(i);
                        mListener.onChannelClicked(c);
                    }
                });
            }
        }

        mWaitingMessage.setVisibility(hasEnabledChannel ? View.GONE : View.VISIBLE);
        refreshing = false;
    }

    /**
     * Schedules a chart reload for the latest known session, at most once per second. The throttle
     * compares whole seconds: a call 999 ms after the last pass gives 999 / 1000 = 0 and returns,
     * while 1000 ms gives 1 and goes on. It also returns when there is no session or the chart
     * manager is still loading. Otherwise it drops any pending job on the chart thread and posts a
     * new one that reads logs from the session start to its end, or to now for an open session.
     */
    private synchronized void refreshUI() {

        // Heavy weight operation... update chart.
        // How long ago was the last update?

        if (lastRefresh == null) {
            lastRefresh = new Date();
        } else {
            Date now = new Date();
            long diff = now.getTime() - lastRefresh.getTime();
            // in seconds
            long diffs = diff / 1000;
            if (diffs < 1) {
                Log.d("PrivoRaDebug", "Too soon to update the chart!");
                return;
            }
        }

        // Stamped before the checks below, so a pass that then returns for no session or a loading
        // chart still counts toward the throttle.
        lastRefresh = new Date();

        try {
            Session s = this.mService.getLatestKnownSession();

            if (s == null)
                return;

            if (this.mSessionID == null || s.getSessionID() != mSessionID) {
                // Track the latest known session.
                this.mSessionID = s.getSessionID();
            }

            if (this.mChartManager.isLoading()) {
                return;
            }

            final Session session = s;
            // An open session has no end date, so logs are read up to the current time.
            final Date endDate = session.getEndDate() == null ? new Date() : session.getEndDate();

            if (mChartHandler != null) {
                // Drops a job that was posted but not started, so only the newest request runs.
                mChartHandler.removeCallbacksAndMessages(null);
            }

            if (this.mChartHandlerThread == null) {
                this.mChartHandlerThread = new HandlerThread("FBRealtimeChartHandler");
                this.mChartHandlerThread.start();
            }

            mChartHandler = new Handler(this.mChartHandlerThread.getLooper());

            mChartHandler.post(new Runnable() {
                @Override
                public void run() {
                synchronized(Thread.currentThread()) {
                    // Reads the logs for all user devices over the session window on the chart
                    // thread, away from the main thread.
                    JSONObject templogs = mService.fbTempLogManager.getTempLogs(mService.userDevices.getDeviceIDs(), session.getStartDate(),endDate);

                    // An empty or missing result leaves the chart as it is.
                    if (templogs != null && templogs.length() > 0) {
                        // Conversion also stays on the background thread; only loadData is posted
                        // to the main looper.
                        final JSONArray cData = PrivoRaUtility.transformTempLogsToChartData(templogs, session);
                        mChartManager.setStartDate(session.getStartDate());
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                mChartManager.loadData(cData, false);
                            }
                        });
                    }

                }

                }
            });
        } catch (Exception x) {
            // Errors are only logged; the chart keeps its previous data.
            Log.e("PrivoRaError",x.toString());
        }
    }

}
