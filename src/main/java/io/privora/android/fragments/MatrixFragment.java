/*
 * Shows one row per channel of the user's devices. Each row has the current temperature, the
 * session's low, high and average, the alarm limits and a sparkline. refreshUI runs from
 * broadcasts, from a five-second main-thread handler loop and from the menu. It reads the latest
 * session, posts a list rebuild to the main thread and posts a log fetch to a background
 * HandlerThread. The fetch fills chartData and then posts another rebuild, so the sparklines
 * appear on the second pass. The saved value "showActiveTemps" chooses between all channels and
 * active channels only. The menu toggles it, and reloadChannels and updateMenuTitles read it.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.privora.android.R;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBChannel;
import io.privora.android.models.FBChartManager;
import io.privora.android.models.FBCombinedChartView;
import io.privora.android.models.FBDevice;
import io.privora.android.models.FBTemp;
import io.privora.android.models.Session;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatrixFragment extends Fragment {

    /**
     * Shared service instance, set in onCreateView; it holds the saved mode, the devices, the
     * sessions and the temperature logs.
     */
    private PrivoRaService mService;
    private OnFragmentInteractionListener mListener;

    // Receiver to listen for UI Intents
    private BroadcastReceiver mReceiver;

    /**
     * Replaced on each refreshUI. It is read by the background log fetch and by every row's
     * sparkline setup.
     */
    private Session mSession;
    /**
     * Written on the matrix thread after each fetch and read on the main thread when rows are
     * bound. It stays null until the first fetch succeeds.
     */
    private JSONArray chartData;

    // track the menu items
    private Menu menu;

    // Track whether chart is being refreshed
    private boolean refreshing;

    // Prevent reloading of channels
    private boolean reloadingChannels;

    // The thread which loads the matrix view
    private HandlerThread matrixHandlerThread;

    // List of channels to display as a matrix
    private ListView channelList;

    // ListAdapter to bind the matrix data to the view
    private ArrayAdapter<FBChannel> listAdapter;

    // Refresh handler
    private Handler refreshHandler;

    // Waiting to load label
    private TextView mWaitingMessage;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MatrixFragment() {
    }

    @SuppressWarnings("unused")
    public static MatrixFragment newInstance() {
        MatrixFragment fragment = new MatrixFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // enable action bar items
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu m, MenuInflater inflater) {
        // Kept so that updateMenuTitles can find the toggle item later, when reloadChannels runs.
        menu = m;
        inflater.inflate(R.menu.menu_matrix, m);
        updateMenuTitles();
        super.onCreateOptionsMenu(m, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // Asks the host to show the realtime dashboard in place of this matrix view.
            case R.id.action_chart_view:
                // switch to the chart/dashboard view
                mListener.onSwitchDashboard("PrivoRaDashBoardRealtime");
                return true;

            case R.id.action_toggle_active:
                String mode = this.mService.readData("showActiveTemps");

                // Flips the mode: "PrivoRaShowAllChannels" becomes active, and active becomes all.
                // A null mode also becomes "PrivoRaShowAllChannels".
                if (mode != null && mode.equals("PrivoRaShowActiveChannels") == false ) {
                    mode = "PrivoRaShowActiveChannels";
                } else {
                    mode = "PrivoRaShowAllChannels";
                }

                // Saves the mode before refreshUI, because reloadChannels reads it back from the
                // service to filter the rows and set the menu title.
                this.mService.commitData("showActiveTemps", mode);

                refreshUI();

                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_matrix, container, false);

        // Get the shared instance of PrivoRaService
        mService = PrivoRaService.getInstance(this.getContext());

        // Get the channelList ListView
        channelList = (ListView) view.findViewById(R.id.channelsList);

        mWaitingMessage = (TextView) view.findViewById(R.id.textWaitingMessage);

        ArrayList<FBChannel> rowItems = new ArrayList<FBChannel>();
        // Starts empty; reloadChannels fills it on the main thread.
        listAdapter = new ChannelListAdapter(getActivity(), R.layout.channel_row, rowItems);
        channelList.setAdapter(listAdapter);
        channelList.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // mListener is cleared in onDetach, so a click after detach is ignored.
                if (null != mListener){
                    FBChannel selectedChannel = (FBChannel) parent.getItemAtPosition(position);
                    mListener.onChannelClicked(selectedChannel);
                }
            }
        });

        String mode = this.mService.readData("showActiveTemps");

        // Stores the active-only default the first time, so later reads of the mode in
        // reloadChannels get a value.
        if (mode == null) {
            this.mService.commitData("showActiveTemps", "PrivoRaShowActiveChannels");
        }

        // Built once per view and registered only between onResume and onPause.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String type = intent.getAction();
                switch (type) {
                    case "UIChannelUpdate":
                        refreshUI();
                        break;
                    // Realtime updates get the same full refresh as channel updates.
                    case "UIRealtimeUpdate":
                        refreshUI();


                        break;

                }
            }
        };

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("UIRealtimeUpdate");
        filter.addAction("UIChannelUpdate");

        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this.getContext());
        bm.registerReceiver(mReceiver, filter);

        // Sets the session before the first refresh; refreshUI reads it again anyway.
        mSession = mService.getLatestKnownSession();

        refreshUI();

        // Set the refresh handler to use the UI thread
        refreshHandler = new Handler(Looper.getMainLooper());

        // Run the refresher every 5 seconds
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshUI();

                // Re-posts itself, so after the first run at 5 s it repeats every 5 s until
                // onPause clears the handler.
                refreshHandler.postDelayed(this, 5*1000);
            }
        }, 5*1000);


        // If a session is known, asks the service for its detail by session id.
        Session mSession = this.mService.getLatestKnownSession();
        if ( mSession != null ) {
            this.mService.apiGetSessionDetail(mSession.getSessionID());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this.getContext());
        bm.unregisterReceiver(mReceiver);

        // A null token removes every pending callback and message on this handler, which stops the
        // five-second loop.
        refreshHandler.removeCallbacksAndMessages(null);
    }

    private void updateMenuTitles() {
        String mode = this.mService.readData("showActiveTemps");
        // make sure menu has been set
        if ( this.menu == null || mode == null) {
            // Does nothing until the menu is inflated and a mode is stored.
            return;
        }


        MenuItem item = this.menu.findItem(R.id.action_toggle_active);

        if (item == null) {
            // Stops here if the inflated menu has no toggle item.
            return;
        }

        // The title names the mode the item switches to, not the current one.
        if ( this.mService.readData("showActiveTemps").equals("PrivoRaShowActiveChannels")){
            item.setTitle("Show All Channels");
        } else {
            item.setTitle("Show Active Channels");
        }
    }

    private void refreshUI() {
        try {
            // refreshing is set here and cleared at the end of this method, after the background
            // fetch has been posted but not finished.
            if (refreshing) return;

            refreshing = true;

            Log.d("PrivoRaDebug", "REFRESHUI MATRIX");

            // try to refresh session data
            mSession = this.mService.getLatestKnownSession();

            // reload the channel list
            reloadChannels();

            // The thread is created once and reused for every refresh. onDetach quits it and sets
            // it to null, so the next refresh starts a new one.
            if (matrixHandlerThread == null) {
                matrixHandlerThread = new HandlerThread("MatrixChartThread");
                matrixHandlerThread.start();
            }

            Looper looper = matrixHandlerThread.getLooper();

            // A handler on the thread's looper runs the fetch off the main thread.
            Handler mHandler = new Handler(looper);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Loads logs for the session's devices between its start and end dates.
                        // Any exception, including one from a null session, is only logged, and
                        // chartData keeps its old value.
                        JSONObject logs = mService.fbTempLogManager.getTempLogs(mSession.getDeviceIds(),
                                mSession.getStartDate(),
                                mSession.getEndDate());

                        // Transform the data for the chart
                        chartData = PrivoRaUtility.transformTempLogsToChartData(logs, mSession);

                        // reload channels from new chart data
                        reloadChannels();

                    } catch (Exception e) {
                        Log.e("PrivoRaError", "Exception getTempLogs from refreshUI MatrixFragment.java : " + e.toString());
                    }
                }
            });

        } catch (Exception e) {
            Log.e("PrivoRaError", "Exception in refreshUI MatrixFragment.java : " + e.toString());
        }

        // Runs even after an exception, so a failure does not block later refreshes.
        refreshing = false;
    }

    private void reloadChannels() {

          // The flag is set before posting and cleared inside the posted run, so a call made
          // before that run executes is skipped.
          if ( reloadingChannels ) return;

          reloadingChannels = true;

        // update the list on the UI thread
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean showChannels = false;

                // Each run rebuilds the list from scratch, ordered by device and then by the
                // device's sorted channels.
                listAdapter.clear();

                // Read inside the run, so a toggle saved just before still applies.
                String mode = mService.readData("showActiveTemps");
                // Keeps the toggle title in step with the mode on every rebuild.
                updateMenuTitles();
                ArrayList<FBDevice> userDevices = mService.userDevices.getSortedList();

                for (FBDevice device: userDevices ) {
                    // loop through channels in device
                    for (FBChannel channel : device.getSortedChannels().values() ) {

                        // in active mode, hide channels without a current temp or that are disabled
                        Boolean shouldShowChannel = !(mode.equals("PrivoRaShowActiveChannels") &&
                                (channel.getCurrentTemp() == null || channel.getEnabled() == false));
                        // In active mode, an enabled channel with a current temperature is shown,
                        // and a disabled channel or one with no temperature is skipped. In
                        // all-channels mode every channel is shown.
                        if ( shouldShowChannel ) {
                            listAdapter.add(channel);
                            showChannels = true;
                        }
                    }
                }

                // Cleared on the main thread once the adapter is rebuilt, which allows the next
                // reload.
                reloadingChannels = false;
                // The waiting message shows only when no row was added.
                mWaitingMessage.setVisibility((showChannels) ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other host fails here with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // dismiss the matrixHandler thread
        if ( matrixHandlerThread != null) {
            // quit stops the thread's looper; tasks posted to it after this do not run.
            matrixHandlerThread.quit();
            matrixHandlerThread = null;
        }

        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onChannelClicked(FBChannel filteredChannel);
        void onSwitchDashboard(String dashboardId);
    }

    /**
     * Binds each FBChannel to a channel_row view with labels from the channel, its device and its
     * current reading, plus a sparkline.
     */
    public class ChannelListAdapter extends ArrayAdapter<FBChannel> {

        /**
         * Builds an adapter with no initial list; the fragment itself uses the list constructor.
         */
        public ChannelListAdapter(Context context, int resource) {
            super(context, resource);
        }

        public ChannelListAdapter(Context context, int resource, List<FBChannel> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // always inflate a fresh row view
            LayoutInflater l = LayoutInflater.from(getContext());
            // convertView is never reused, so each call builds a new row with its own chart
            // manager and touch listener.
            View v = l.inflate(R.layout.channel_row, null);

            /*
             * Recall that the variable position is sent in as an argument to this method.
             * The variable simply refers to the position of the current object in the list. (The ArrayAdapter
             * iterates through the list we sent it)
             *
             * Therefore, i refers to the current Item object.
             */
            FBChannel i = getItem(position);

            // A null item is not bound; its row container is hidden instead.
            if (i != null) {

                // May be null; every label that needs a current temperature or its unit is then
                // left as inflated.
                FBTemp t = i.getCurrentTemp();

                TextView txtChannelName = (TextView) v.findViewById(R.id.txtChannelName);
                TextView lblDeviceName = (TextView) v.findViewById(R.id.lblDeviceName);
                TextView lblCurrentTemp = (TextView) v.findViewById(R.id.lblCurrentTemp);
                TextView lblMatrixTimestamp = (TextView) v.findViewById(R.id.lblMatrixTimestamp);
                TextView lblRangeLow = (TextView) v.findViewById(R.id.lblRangeLow);
                TextView lblRangeHigh = (TextView) v.findViewById(R.id.lblRangeHigh);
                TextView lblRangeAvg = (TextView) v.findViewById(R.id.lblRangeAvg);
                TextView lblAlarmLow = (TextView) v.findViewById(R.id.channel_row_min_temp);
                TextView lblAlarmHigh = (TextView) v.findViewById(R.id.channel_row_max_temp);

                // Each label is set only if the row layout contains it.
                if (txtChannelName != null) {
                    txtChannelName.setText(i.getLabel());
                }

                if (lblDeviceName != null) {
                    // Finds the owning device by the channel's device id, for its title and degree
                    // type.
                    FBDevice dev = mService.userDevices.getItem(i.getDeviceID());
                    lblDeviceName.setText(dev.getTitle());

                    if ( lblAlarmLow != null ) {
                        // The alarm text comes from the channel for "min" or "max" in the device's
                        // degree type.
                        String alarm = i.getAlarmDisplay("min", dev.getDegreeType());
                        if ( alarm == null ) {
                            lblAlarmLow.setText("");
                        }
                        lblAlarmLow.setText(alarm);
                    }

                    if ( lblAlarmHigh != null ) {
                        String alarm = i.getAlarmDisplay("max", dev.getDegreeType());
                        if ( alarm == null ) {
                            lblAlarmHigh.setText("");
                        }
                        lblAlarmHigh.setText(alarm);
                    }

                }

                // Shows the reading followed by its degree string.
                if (lblCurrentTemp != null && t != null) {
                    lblCurrentTemp.setText(String.format("%s%s", t.getTemperature(), t.getDegreeString()));
                }

                if (lblMatrixTimestamp != null && t != null) {
                    // The date is formatted as month/day plus 12-hour time with seconds and an
                    // AM/PM marker.
                    lblMatrixTimestamp.setText(PrivoRaUtility.formatDate(t.getDate(), "M/d h:mm:ssa"));
                }

                // The range labels use the current reading's degree string, so they stay blank
                // when there is no current reading.
                if (lblRangeHigh != null && i.getRangeHighTemp() != null && t != null) {
                    lblRangeHigh.setText(String.format("%s%s", i.getRangeHighTemp().toString(), t.getDegreeString()));
                }

                if (lblRangeLow != null && i.getRangeLowTemp() != null && t != null) {
                    lblRangeLow.setText(String.format("%s%s", i.getRangeLowTemp().toString(), t.getDegreeString()));
                }

                if (lblRangeAvg != null && i.getRangeAvgTemp() != null && t != null) {
                    lblRangeAvg.setText(String.format("%s%s", i.getRangeAvgTemp().toString(), t.getDegreeString()));
                }


                FBCombinedChartView sparkline = (FBCombinedChartView) v.findViewById(R.id.sparkLineView);

                // A new manager is made per row, passing true as its second argument.
                FBChartManager sparkLineManager = new FBChartManager(sparkline, true);

                Log.d("PrivoRaDebug", "Loading sparkline chart");
                // The sparkline loads only after a fetch has produced non-empty chartData and a
                // session is known; otherwise it is left empty.
                if (chartData != null && chartData.length() > 0 && mSession != null) {
                    sparkLineManager.setStartDate(mSession.getStartDate());
                    try {
                        // The filter has the shape {deviceID: {channelNumber: channel JSON}}, so
                        // the chart draws only this row's channel.
                        JSONObject filter = new JSONObject();
                        JSONObject channelFilter = new JSONObject();
                        channelFilter.put(i.getNumber().toString(), FBChannel.toJSON(i));
                        filter.put(i.getDeviceID(), channelFilter);
                        sparkLineManager.setFilter(filter);
                        // Loads the shared chartData through the filter, with false as its second
                        // argument.
                        sparkLineManager.loadData(chartData, false);
                    } catch (Exception e) {
                        Log.e("PrivoRaError", "Error while creating filter JSON in matrix view : " + e.toString());
                    }
                }


                // Consume all touches on the sparkline
                sparkline.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        event.getAction();

                        // Returning true consumes every touch, so the sparkline itself never
                        // handles gestures.
                        return true;
                    }
                });
            } else {
                // Rows for null items are hidden.
                LinearLayout row = (LinearLayout) v.findViewById(R.id.channelRowContainer);
                row.setVisibility(View.GONE);
            }

            return v;
        }
    }

    /**
     * Gives callers outside the fragment the adapter that holds the displayed channels.
     */
    public ArrayAdapter<FBChannel> getListAdapter() { return listAdapter; }

}
