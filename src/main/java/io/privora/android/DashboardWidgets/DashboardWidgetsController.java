/*
 * Shows a fixed vertical list of ten dashboard widgets and keeps them current while the fragment
 * is resumed. The adapter gives each position its own view type, so each widget's view holder is
 * built once and kept in a field of the controller; binding does nothing. A 2-second polling loop,
 * local broadcasts, menu actions and the spark detail callback all request refreshes, and most go
 * through triggerRefreshUI, which debounces them by 200 ms. refreshUI then reads service state to
 * choose which widgets show, adds up the heights of the fixed-size ones, and hands the remaining
 * RecyclerView height to the spark table, the matrix or the chart.
 */
package io.privora.android.DashboardWidgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.privora.android.DashboardWidgets.Chart.ChartViewHolder;
import io.privora.android.DashboardWidgets.Drive.DriveControlViewHolder;
import io.privora.android.DashboardWidgets.DriveProgramStatus.DriveProgramStatus;
import io.privora.android.DashboardWidgets.Matrix.MatrixTempsViewHolder;
import io.privora.android.DashboardWidgets.PelletControl.PelletControlViewHolder;
import io.privora.android.DashboardWidgets.Realtime.RealtimeTempsViewHolder;
import io.privora.android.DashboardWidgets.SessionDetail.SessionDetailViewHolder;
import io.privora.android.DashboardWidgets.SparkDetail.SparkDetailViewHolder;
import io.privora.android.DashboardWidgets.SparkReadings.SparkReadingsViewHolder;
import io.privora.android.DashboardWidgets.Yoder.YoderControlViewHolder;
import io.privora.android.DriveProgramManagement.DriveProgramManager;
import io.privora.android.R;
import io.privora.android.core.PrivoRaConstants;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBDevice;
import io.privora.android.models.Session;

public class DashboardWidgetsController extends Fragment implements SparkDetailViewHolder.SparkDetailListener {

    /**
     * These indexes are both adapter positions and view types, because getItemViewType returns the
     * position, so their order is the order on screen and getItemCount must return one more than
     * the largest index.
     */
    final static int WIDGET_INDEX_STATUS_BAR = 0;
    final static int WIDGET_INDEX_DRIVE_CONTROL = 1;
    final static int WIDGET_INDEX_YODER_CONTROL = 2;
    final static int WIDGET_INDEX_DRIVE_PELLET_CONTROL = 3;
    final static int WIDGET_INDEX_SPARK = 4;
    final static int WIDGET_INDEX_REALTIME = 5;
    final static int WIDGET_INDEX_SESSION_DETAIL = 6;
    final static int WIDGET_INDEX_SPARK_READINGS = 7;
    final static int WIDGET_INDEX_MATRIX = 8;
    final static int WIDGET_INDEX_CHART = 9;

    /**
     * Set in onCreateView and used by the resume, menu and refresh code, so none of those may run
     * before the view is created.
     */
    PrivoRaService fbs;
    private OnFragmentInteractionListener mListener;
    RecyclerView widgets;
    private BroadcastReceiver mReceiver;
    private DashboardWidgetCellAdapter widgetCellAdapter;
    /**
     * Each holder field stays null until the adapter creates that widget's cell, which is why
     * refreshUI checks every holder for null before touching it.
     */
    private DriveProgramStatus statusBarViewHolder;
    private DriveControlViewHolder driveControlViewHolder;
    private YoderControlViewHolder yoderControlViewHolder;
    private PelletControlViewHolder pelletControlViewHolder;
    private SparkDetailViewHolder sparkDetailViewHolder;
    private RealtimeTempsViewHolder realtimeTempsViewHolder;
    private SessionDetailViewHolder sessionDetailViewHolder;
    private SparkReadingsViewHolder sparkReadingsViewHolder;
    private MatrixTempsViewHolder matrixTempsViewHolder;
    private ChartViewHolder chartViewHolder;
    /**
     * True while refreshUI runs; a call that arrives during a refresh, such as toggleSparkTable
     * from a widget callback, returns at once instead of nesting.
     */
    private boolean refreshing;

    /**
     * Both listeners are handed to their holders only inside onCreateViewHolder, so they must be
     * assigned before the cells are first created to have any effect.
     */
    public SparkReadingsViewHolder.SparkReadingOptions sparkReadingOptions;
    public SessionDetailViewHolder.SessionDetailViewHolderListener sessionDetailViewHolderListener;

    View widgetsView;

    /**
     * The polling loop's handler and task; replaced on every resume and cleared on pause.
     */
    private Handler widgetRefreshHandler = null;
    private Runnable widgetRefreshRunnable = null;
    /**
     * Holds the one pending debounced refresh; null when no refresh is waiting.
     */
    private Handler widgetTriggerRefreshHandler = null;

    public DashboardWidgetsController() {
        // Required empty public constructor
    }

    public static DashboardWidgetsController newInstance(String param1, String param2) {
        DashboardWidgetsController fragment = new DashboardWidgetsController();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reuses the view from an earlier call, so the RecyclerView, adapter, existing holders and
        // receiver all survive the fragment returning from the back stack.
        if (widgetsView != null) {
            return widgetsView;
        }

        widgetsView = inflater.inflate(R.layout.fragment_dashboard_widgets_controller, container, false);

        fbs = PrivoRaService.getInstance(PrivoRaUtility.getApplication());

        widgets = (RecyclerView) widgetsView.findViewById(R.id.widgetContainer);

        // Scrolling is switched off; refreshUI sizes the widgets to fit the container height
        // instead.
        LinearLayoutManager llm = new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollVertically() {

                return false;
            }
        };

        llm.setOrientation(LinearLayoutManager.VERTICAL);

        widgets.setLayoutManager(llm);
        widgetCellAdapter = new DashboardWidgetCellAdapter();
        widgets.setAdapter(widgetCellAdapter);

        // All four actions lead to the same debounced refresh, and any other action is ignored, so
        // several broadcasts in a burst cost a single refresh.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "UIChannelUpdate":
                        triggerRefreshUI();
                        break;
                    case "UISessionDetailUpdate":
                        triggerRefreshUI();
                        break;
                    case "PrivoRaDriveActivated":
                        triggerRefreshUI();
                        break;
                    case "FBWidgetChange":
                        triggerRefreshUI();
                        break;
                }
            }
        };

        return widgetsView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears any loop left from an earlier resume so two polling loops never run at once.
        if (widgetRefreshHandler != null) {
            widgetRefreshHandler.removeCallbacksAndMessages(null);
            widgetRefreshHandler = null;
        }

        widgetRefreshHandler = new Handler();
        widgetRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                // Reposts itself every 2000 ms; because the first post has no delay, a refresh is
                // requested right after resume and then every 2 s, each landing about 200 ms later
                // through the debounce, until onPause removes the callbacks.
                triggerRefreshUI();
                widgetRefreshHandler.postDelayed(this, 2000);
            }
        };

        widgetRefreshHandler.postDelayed(widgetRefreshRunnable, 0);

        // Update the widgets
        IntentFilter intentFilter = new IntentFilter("PrivoRaDriveActivated");
        intentFilter.addAction("UIChannelUpdate");
        intentFilter.addAction("UISessionDetailUpdate");
        intentFilter.addAction("FBWidgetChange");
        // Registered here and unregistered in onPause, so broadcasts are only handled while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, intentFilter);

        // When no session is known yet, getSessionID on a null session throws and the chart
        // request is skipped, letting the rest of onResume go on.
        try {
            Session activeSession = fbs.getLatestKnownSession();
            fbs.apiGetSessionChart(activeSession.getSessionID());
        } catch (Exception e) {

        }
        fetchAPIData();
    }

    /**
     * Runs on every resume, asking the service for the latest session and the device list.
     */
    private void fetchAPIData() {

        fbs.apiGetLatestSession();
        fbs.apiGetDevices(false);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the polling loop and removes the receiver started in onResume.
        widgetRefreshHandler.removeCallbacksAndMessages(null);
        // Cleared so onResume's null check finds no handler from this pause.
        widgetRefreshHandler = null;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the empty marker interface; attaching to any other context fails
        // with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_dashboard, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        try {
            // The toggle's title names the mode a tap switches to: "Detail" while in realtime
            // mode, "Chart" otherwise.
            MenuItem toggleViewItem = menu.findItem(R.id.toggle_dashboard_button);
            String currentView = fbs.readData("FBDashboardMode");
            toggleViewItem.setTitle((currentView.equals("FBRealtimeView")) ? "Detail" : "Chart");

            MenuItem actionDetailViewToggleItem = menu.findItem(R.id.action_detail_view_toggle_active);

            // The show-active item only applies outside realtime mode; its title offers the other
            // choice, and a missing stored value counts as active-only, giving "Show All".
            if (currentView.equals("FBRealtimeView")) {
                actionDetailViewToggleItem.setVisible(false);
            } else {
                String currentShowActive = fbs.readData("showActiveTemps");
                if (currentShowActive == null || currentShowActive.equals("PrivoRaShowActiveChannels")) {
                    actionDetailViewToggleItem.setTitle("Show All");
                } else {
                    actionDetailViewToggleItem.setTitle("Show Active");
                }
            }
        } catch (Exception e) {

        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_detail_view_toggle_active:
                // Flips the stored choice between the two values; with nothing stored yet the
                // first tap stores show-all, matching the title shown in onPrepareOptionsMenu.
                String currentShowActive = fbs.readData("showActiveTemps");
                if (currentShowActive == null || currentShowActive.equals("PrivoRaShowActiveChannels")) {
                    fbs.commitData("showActiveTemps", "PrivoRaShowAllChannels");
                } else {
                    fbs.commitData("showActiveTemps", "PrivoRaShowActiveChannels");
                }
                triggerRefreshUI();
                break;
            case R.id.toggle_dashboard_button:
                this.toggleRealtimeView();
                break;
            case R.id.shareSessionRealtime:
                // With no known session the share call throws and is only logged.
                try {
                    Session s = fbs.getLatestKnownSession();
                    fbs.apiGetSessionShare(s.getSessionID());
                } catch (Exception e) {
                    Log.e("PrivoRaError", String.format("Share Error: %s", e.toString()));
                }
                break;
            default:
                break;
        }
        // Handled items still fall through to super, so the return value is always super's result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    public interface OnFragmentInteractionListener {
    }

    /**
     * Ten cells, each with its own view type, so RecyclerView builds one holder per widget and
     * never reuses one widget's holder for another. Every created holder is stored on the
     * controller and starts hidden until refreshUI decides to show it.
     */
    public class DashboardWidgetCellAdapter extends RecyclerView.Adapter<DashboardWidgetCell> {

        private LayoutInflater getLayoutInflator() {
            return LayoutInflater.from(getActivity());
        }

        @Override
        public void onViewAttachedToWindow(DashboardWidgetCell holder) {
            super.onViewAttachedToWindow(holder);
        }

        @Override
        public DashboardWidgetCell onCreateViewHolder(ViewGroup parent, int viewType) {

            // Widget index are hardcoded to work correctly
            LayoutInflater inflater = getLayoutInflator();

            // Each case inflates the widget layout at full width, creates the holder with the
            // fragment's context, stores it and hides it.
            switch (viewType) {
                case WIDGET_INDEX_STATUS_BAR:
                    View statusBarCell = inflater.inflate(R.layout.widget_program_status, parent, false);

                    statusBarCell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

                    statusBarViewHolder = new DriveProgramStatus(statusBarCell, getContext());

                    statusBarViewHolder.hide();
                    // Only the status bar holder gets navigation switched on here.
                    statusBarViewHolder.setNavigationEnabled(true);

                    return statusBarViewHolder;
                case WIDGET_INDEX_DRIVE_CONTROL:
                    View driveControlCell = inflater.inflate(R.layout.widget_drive_control, parent, false);
                    driveControlCell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    driveControlViewHolder = new DriveControlViewHolder(driveControlCell, getContext());
                    driveControlViewHolder.hide();

                    return driveControlViewHolder;
                case WIDGET_INDEX_YODER_CONTROL:

                    View yoderControlCell = inflater.inflate(R.layout.widget_yoder_control, parent, false);
                    yoderControlCell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    yoderControlViewHolder = new YoderControlViewHolder(yoderControlCell, getContext());
                    yoderControlViewHolder.hide();

                    return yoderControlViewHolder;
                case WIDGET_INDEX_DRIVE_PELLET_CONTROL:
                    View pelletControlCell = inflater.inflate(R.layout.widget_pellet_control, parent, false);
                    pelletControlCell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    pelletControlViewHolder = new PelletControlViewHolder(pelletControlCell, getContext());
                    pelletControlViewHolder.hide();

                    return pelletControlViewHolder;
                case WIDGET_INDEX_SPARK:
                    View sparkDetailCell = inflater.inflate(R.layout.widget_spark_detail, parent, false);
                    sparkDetailCell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    sparkDetailViewHolder = new SparkDetailViewHolder(sparkDetailCell, getContext());

                    sparkDetailViewHolder.hide();
                    return sparkDetailViewHolder;
                case WIDGET_INDEX_REALTIME:
                    View realtimeCell = inflater.inflate(R.layout.widget_realtime, parent, false);
                    realtimeCell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    realtimeTempsViewHolder = new RealtimeTempsViewHolder(realtimeCell, getContext());
                    realtimeTempsViewHolder.hide();

                    return realtimeTempsViewHolder;
                case WIDGET_INDEX_SESSION_DETAIL:

                    View sessionDetailCell = inflater.inflate(R.layout.widget_session_detail, parent, false);
                    // The session detail cell starts with a layout height of 50 px; refreshUI
                    // later sets it to 50 dp through setHeight when a session exists.
                    sessionDetailCell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 50));

                    sessionDetailViewHolder = new SessionDetailViewHolder(sessionDetailCell, getContext());
                    // Uses whatever listener the controller held at creation; later changes to
                    // sessionDetailViewHolderListener do not reach an existing holder.
                    sessionDetailViewHolder.setListener(sessionDetailViewHolderListener);
                    sessionDetailViewHolder.hide();

                    return sessionDetailViewHolder;
                case WIDGET_INDEX_SPARK_READINGS:

                    View sparkTableCell = inflater.inflate(R.layout.widget_spark_readings, parent, false);
                    sparkTableCell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

                    Session latestSession = fbs.getLatestKnownSession();

                    // The readings table gets the latest session ID, or -1 when no session is
                    // known; refreshUI later replaces the session on every pass.
                    sparkReadingsViewHolder = new SparkReadingsViewHolder(sparkTableCell, getContext(), (latestSession != null) ? latestSession.getSessionID() : -1);

                    sparkReadingsViewHolder.hide();
                    // Same rule as the session detail listener: sparkReadingOptions is read only
                    // when this cell is created.
                    sparkReadingsViewHolder.setDelegate(sparkReadingOptions);

                    return sparkReadingsViewHolder;
                case WIDGET_INDEX_MATRIX:

                    View matrixCell = inflater.inflate(R.layout.widget_matrix, parent, false);
                    // Matrix and chart cells start at MATCH_PARENT height; refreshUI then gives
                    // them only the height left over by the widgets above.
                    matrixCell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));

                    matrixTempsViewHolder = new MatrixTempsViewHolder(matrixCell, getContext());
                    matrixTempsViewHolder.hide();

                    return matrixTempsViewHolder;
                case WIDGET_INDEX_CHART:

                    View chartCell = inflater.inflate(R.layout.widget_chart, parent, false);

                    chartCell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));

                    Session chartSession = fbs.getLatestKnownSession();

                    // Without a known session the chart starts with a null session ID; refreshUI
                    // sets the ID once a session exists.
                    chartViewHolder = new ChartViewHolder(chartCell, getContext(), (chartSession != null) ? chartSession.getSessionID() : null);

                    chartViewHolder.hide();

                    return chartViewHolder;
                // An unknown view type only asks for a refresh and returns null; with ten items
                // and position as the type this case is not reached.
                default:
                    triggerRefreshUI();
                    break;
                }
                return null;
        }

        @Override
        public int getItemViewType(int position) {
            // Position is the view type, which keeps each widget in its own holder pool.
            return position;
        }

        /**
         * Nothing is bound here; refreshUI pushes content into the holders directly through the
         * stored fields.
         */
        @Override
        public void onBindViewHolder(DashboardWidgetCell holder, int position) {

        }

        @Override
        public int getItemCount() {
            // Must match the count of WIDGET_INDEX constants.
            return 10;
        }
    }

    /**
     * Debounces refresh requests: each call cancels the pending refresh and posts a new one, so
     * triggers at 0, 100 and 150 ms produce one refresh at about 350 ms.
     */
    public void triggerRefreshUI() {

        if (widgetTriggerRefreshHandler != null) {
            widgetTriggerRefreshHandler.removeCallbacksAndMessages(null);
            Log.e("PrivoRaDebug", "TriggerRefresh!");
        }

        // Debounce the refresh so it runs 200ms after the last trigger
        widgetTriggerRefreshHandler = new Handler();
        widgetTriggerRefreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cleared before refreshUI so a trigger raised during the refresh schedules a new
                // one rather than cancelling a finished task.
                widgetTriggerRefreshHandler = null;
                refreshUI();
            }
        }, 200);
    }

    /**
     * Shows or hides every widget and sizes the flexible one. height sums the pixels taken by
     * visible widgets above; heightAvailable is the RecyclerView's current height, which is 0
     * before the first layout.
     */
    public void refreshUI() {
        try {
            if (refreshing) {
                return;
            }

            refreshing = true;
            Session latestSession = fbs.getLatestKnownSession();

            // Figure out and manage the UI state and visible cells and height
            int height = 0;
            int heightAvailable = widgets.getHeight();

            // The status bar shows only when the active drive device has a running program,
            // reserving 50 dp; if convertDPtoPX(50) returns 150, height grows by 150.
            if (statusBarViewHolder != null) {

                DriveProgramManager programManager = DriveProgramManager.getInstance(fbs);
                FBDevice d = fbs.getActiveDriveDevice();
                String programID = (d != null) ? programManager.getRunningProgramByDevice(d.getDeviceID()) : null;
                if (programID != null) {
                    statusBarViewHolder.setDeviceID(d.getDeviceID());
                    statusBarViewHolder.setProgramID(programID);
                    statusBarViewHolder.setHeight((int)PrivoRaUtility.convertDPtoPX(50));
                    height += (int)PrivoRaUtility.convertDPtoPX(50);
                    statusBarViewHolder.setDashboardView(true);
                    statusBarViewHolder.show();
                } else {
                    statusBarViewHolder.setHeight(0);
                    statusBarViewHolder.hide();
                }

                statusBarViewHolder.refresh();
            }

            // Drive controls are handled only once all three holders exist; at most one is shown,
            // picked by drive type: Yoder for the YFB type with isYoder true, pellet for the
            // pellet type, the generic drive control for any other, and only the shown one's
            // height is counted.
            if (driveControlViewHolder != null && yoderControlViewHolder != null && pelletControlViewHolder != null) {

                if (fbs.driveActive()) {
                    FBDevice d = fbs.getActiveDriveDevice();

                    if (d.getDriveType() == PrivoRaConstants.PRIVORA_DRIVE_TYPE_YFB && d.isYoder()) {

                        yoderControlViewHolder.show();
                        yoderControlViewHolder.refresh();
                        height += yoderControlViewHolder.getHeight();
                        driveControlViewHolder.hide();
                        pelletControlViewHolder.hide();

                    } else if (d.getDriveType() == PrivoRaConstants.PRIVORA_DRIVE_TYPE_PELLET) {

                        pelletControlViewHolder.show();
                        pelletControlViewHolder.refresh();
                        height += pelletControlViewHolder.getHeight();
                        yoderControlViewHolder.hide();
                        driveControlViewHolder.hide();

                    } else {
                        driveControlViewHolder.show();
                        driveControlViewHolder.refresh();
                        height += driveControlViewHolder.getHeight();
                        yoderControlViewHolder.hide();
                        pelletControlViewHolder.hide();
                    }
                } else {
                    driveControlViewHolder.hide();
                    yoderControlViewHolder.hide();
                    pelletControlViewHolder.hide();
                }
            }

            // The spark table needs a known session, spark table mode 1 and at least one instant
            // reading; when true it takes the leftover space ahead of the matrix and chart.
            boolean sparkTableVisible = (latestSession != null && fbs.getSparkTableWidgetMode() == 1 && latestSession.getInstantReadings().length() > 0);
            boolean realtimeVisible = false;
            boolean chartVisible = false;
            boolean matrixVisible = false;
            // Realtime mode enables the realtime temps and the chart; any other mode value enables
            // the matrix instead.
            if (fbs.getRealtimeWidgetMode().equals("FBRealtimeView")) {
                realtimeVisible = true;
                chartVisible = true;
            } else {
                matrixVisible = true;
            }

            // TODO : Move more of the smart display management onto the widgets
            if (sparkDetailViewHolder != null) {
                // Reassigned on every pass so toggleSparkTable from this widget always reaches
                // this controller.
                sparkDetailViewHolder.sparkDetailListener = this;
                // Hidden only when there is neither an active spark nor a session with instant
                // readings; otherwise it takes 50 dp.
                if (fbs.getActiveSpark() == null && (latestSession == null || latestSession.getInstantReadings().length() == 0)) {
                    sparkDetailViewHolder.hide();
                } else {
                    height += (int)PrivoRaUtility.convertDPtoPX(50);
                    sparkDetailViewHolder.show();
                    sparkDetailViewHolder.refresh();
                }
            }

            if (realtimeTempsViewHolder != null) {
                if (realtimeVisible){
                    // The realtime widget is refreshed before its height is read, so the added
                    // height reflects its current content.
                    realtimeTempsViewHolder.refresh();
                    int realtimeHeight = realtimeTempsViewHolder.getHeight();

                    if (realtimeHeight == 0) {
                        realtimeTempsViewHolder.hide();
                    }

                    height += realtimeHeight;

                    realtimeTempsViewHolder.show();
                } else {
                    realtimeTempsViewHolder.hide();
                }
            }

            if (sessionDetailViewHolder != null) {
                // Session detail needs a session with an ID above 0 and then takes 50 dp.
                if (latestSession == null || latestSession.getSessionID() <= 0) {
                    sessionDetailViewHolder.hide();
                } else {
                    sessionDetailViewHolder.setSessionID(latestSession.getSessionID());
                    sessionDetailViewHolder.setHeight((int) PrivoRaUtility.convertDPtoPX(50));
                    sessionDetailViewHolder.refresh();
                    sessionDetailViewHolder.show();
                    height += (int) PrivoRaUtility.convertDPtoPX(50);
                }
            }

            if (sparkReadingsViewHolder != null) {
                fbs.getActiveSpark();
                // The session is passed on every pass, even while the table is hidden, so it is
                // current when the table next shows.
                sparkReadingsViewHolder.setSession(fbs.getLatestKnownSession());

                if (sparkTableVisible) {
                    ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    // Takes all space left below the widgets counted so far; with a 1600 px
                    // container and 400 px used it gets 1200 px.
                    sparkReadingsViewHolder.setHeight(heightAvailable - height);
                    Log.d("Spark Readings Height: ", String.format("%d", height));
                    sparkReadingsViewHolder.show();
                    sparkReadingsViewHolder.refresh();
                } else {
                    sparkReadingsViewHolder.hide();
                }
            }

            if (matrixTempsViewHolder != null) {
                // The matrix shows only in matrix mode and only when the spark table is not taking
                // the leftover space, which it then receives.
                if (matrixVisible && !sparkTableVisible) {
                    int matrixHeight = heightAvailable - height;
                    matrixTempsViewHolder.setHeight(matrixHeight);
                    matrixTempsViewHolder.show();
                    matrixTempsViewHolder.refresh();
                } else {

                    matrixTempsViewHolder.hide();
                }
            }

            if (chartViewHolder != null) {
                // The spark table takes precedence over the chart. Otherwise the chart needs
                // realtime mode, a session, and height above 0 from widgets above it; with nothing
                // shown above, height stays 0 and the chart stays hidden.
                if (sparkTableVisible) {
                    chartViewHolder.hide();
                } else {
                    if (chartVisible && height > 0 && latestSession != null) {
                        chartViewHolder.setSessionID(latestSession.getSessionID());
                        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

                        chartViewHolder.setHeight(heightAvailable - height);
                        chartViewHolder.show();
                        chartViewHolder.refresh();
                    } else {
                        chartViewHolder.hide();
                    }
                }
            }
        } catch (Exception e) {
            // A failure anywhere stops this pass partway, leaving later widgets as they were until
            // the next refresh.
            Log.e("PrivoRaError", "Exception refreshUI DashboardWidgetsController : " + e);
        }

        // Reset after the catch so an exception cannot leave the flag set and block every later
        // refresh.
        refreshing = false;
    }

    /**
     * Switches between realtime and matrix mode, turns the spark table off, stores the new mode,
     * and invalidates the options menu so onPrepareOptionsMenu recomputes the titles before the
     * debounced refresh.
     */
    private void toggleRealtimeView() {

        String currentView = fbs.getRealtimeWidgetMode();
        String newView = currentView.equals("FBRealtimeView") ? "FBMatrixView" : "FBRealtimeView";
        fbs.commitData("spark_table_view", "0");
        fbs.commitData("FBDashboardMode", newView);

        getActivity().invalidateOptionsMenu();

        this.triggerRefreshUI();
    }

    /**
     * Stores "1" or "0" for the spark table and refreshes at once without the debounce; if a
     * refresh is already in progress the call returns early and the next poll picks up the change.
     */
    @Override
    public void toggleSparkTable(boolean sparkTableEnabled) {
        fbs.commitData("spark_table_view", sparkTableEnabled ? "1" : "0");
        this.refreshUI();
    }
}
