/*
 * A dashboard cell that charts an analysis's temperature logs and lays two extra views over the
 * chart: a short-lived value highlight box and a translucent evaluation zone. updateChart gets
 * logs and a start time from the service's analysis manager, gathers limit lines, and passes the
 * data to the chart manager. The chart manager calls back through chartRefreshed, which schedules
 * drawEvaluationZone 100 ms later and notifies the delegate. A tapped point either shows a
 * highlight box that clears after 2 s, or sets each standard layer's evaluation span, locks
 * look-ahead, redraws and unlocks 300 ms later. loadAnalyze must be called before any of this
 * runs.
 */
package io.privora.android.analyzemanagement.views.analyzeRows;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.MPPointD;

import io.privora.android.DashboardWidgets.DashboardWidgetCell;
import io.privora.android.R;
import io.privora.android.analyzemanagement.models.FBAnalyze;
import io.privora.android.analyzemanagement.models.FBAnalyzeLayer;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBChartManager;
import io.privora.android.models.FBChartMarker;
import io.privora.android.models.FBCombinedChartView;
import io.privora.android.models.Session;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyzeRowChart extends DashboardWidgetCell
        implements FBChartManager.FBChartManagerListener {

    /**
     * Stored by setRange and setStartTime; setStartTime also passes the value to the chart
     * manager, whose start date drawEvaluationZone uses as time zero.
     */
    private Date startTime;
    private Date stopTime;
    /**
     * Stamped on each updateChart call that gets past the null-analysis check, including calls
     * that then stop because loading is set.
     */
    private Date lastRefresh;
    private ArrayList<String> deviceIDs;
    /**
     * Row height in pixels, saved by setHeight and reused by show and by the evaluation zone's
     * height.
     */
    private int height;

    private Context context;
    private PrivoRaService mService;
    private FBChartManager mChartManager;
    private FBChartMarker mChartMarker;
    private FBAnalyze analyze;

    private BroadcastReceiver mReceiver;
    /**
     * While true, updateChart returns before fetching any logs.
     */
    private boolean loading;
    private boolean chartLoading;
    /**
     * Set true for the body of updateChart; it stays true when the loading flag makes updateChart
     * return early.
     */
    private boolean refreshingChart;

    /**
     * Holds the pending auto-clear of the highlight box, so a new highlight can cancel the old
     * timer.
     */
    private Handler highlightHandler;
    /**
     * Both overlays are inflated once with no parent and then added to and removed from
     * constraintLayout many times; each add is preceded by a remove so each view is attached at
     * most once.
     */
    View evaluationHandle;
    View tempHighlight;
    ConstraintLayout constraintLayout;

    /**
     * Told through evaluationChanged each time the chart reports a refresh.
     */
    private AnalyzeChartDelegate delegate;

    public void setDelegate(AnalyzeChartDelegate newDelegate) {
        delegate = newDelegate;
    }

    public void setStartTime(Date value) {
        startTime = value;
        mChartManager.setStartDate(value);
    }

    /**
     * Order matters: the layout and service must exist before the chart manager is set up in
     * analyze mode with this cell as its listener, and before the overlays and receiver are built.
     */
    public AnalyzeRowChart(View v,Context cntxt, AnalyzeChartDelegate newDelegate) {

        super(v);

        constraintLayout = (ConstraintLayout) v.findViewById(R.id.chart_layout);
        context = cntxt;
        if (newDelegate != null) {
            setDelegate(newDelegate);
        }

        mService = PrivoRaService.getInstance(context);

        FBCombinedChartView tc = (FBCombinedChartView)v.findViewById(R.id.chartWidget);
        mChartManager = new FBChartManager(tc,false);
        mChartManager.setListener(this);
        mChartManager.setAnalyze(true);
        mChartManager.setRenderer();

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        evaluationHandle = layoutInflater.inflate(R.layout.analyze_evaluation_zone,null, false);
        tempHighlight = layoutInflater.inflate(R.layout.chart_highlight_temp, null, false);

        //Receive notice when actual chart refreshes
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "UISessionChartUpdate":
                        intent.getIntExtra("session_id", 0);
                        break;

                    case "UIDriveLayerStateChanges":
                        refresh();
                        break;

                    // If the new session id differs from the latest known one, the chart is
                    // cleared before refreshing so old data are not shown. For example, latest 12
                    // and extra "13" clears then refreshes, while "12" only refreshes. With no
                    // latest session, nothing happens.
                    case "UISessionCreated":
                        Session currentSession = mService.getLatestKnownSession();
                        if (currentSession != null) {
                            String updatedSessionID = intent.getStringExtra("sessionid");
                            if (currentSession.getSessionID().intValue() != Integer.valueOf(updatedSessionID).intValue()) {
                                mChartManager.clearChart();
                            }
                            refresh();
                        }
                        break;

                }
            }
        };
    }

    public void loadAnalyze(FBAnalyze analyze) {
        this.analyze = analyze;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean flag) {
        loading = flag;
    }

    /**
     * Runs 300 ms after a standard-layer tap: it drops the axis lock, marks the chart manager as
     * not loading, and reloads so the axis can move again.
     */
    public void unlockLookAhead() {
        analyze.lookAheadLocked = false;
        mChartManager.setLoading(false);
        updateChart();
    }

    private Runnable highlightRunnable;
    private Runnable unlockLookAheadRunnable;
    private Handler unlockHandler;

    /**
     * Picks a branch: analysis devices (per PrivoRaUtility.isAnalyze) or analyses of type 2 get
     * the highlight box, and everything else sets evaluation spans on the layers.
     */
    @Override
    public void chartTempValueHighlighted(JSONObject highlightItem) {
        PrivoRaService service = PrivoRaService.getInstance(PrivoRaUtility.getCurrentActivity());
        try {
            if (PrivoRaUtility.isAnalyze(highlightItem.getString("device")) || analyze.analyze_type.intValue() == 2) {
                Log.d("CHART_CALLBACK", "chart temp selected!");
                // Removes any earlier box and cancels its timer, so only one box and one pending
                // clear exist at a time.
                constraintLayout.removeView(tempHighlight);
                if (highlightHandler != null) {
                    highlightHandler.removeCallbacksAndMessages(null);
                }

                try {
                    // getJSONObject throws when "coordinates" is missing, so the box is shown only
                    // for items that have coordinates; the throw lands in the inner catch.
                    highlightItem.getJSONObject("coordinates");
                    constraintLayout.addView(tempHighlight);
                    ViewGroup.LayoutParams layoutParams = tempHighlight.getLayoutParams();
                    // The box has a fixed size of 175 by 36 dp, converted to pixels.
                    layoutParams.width = (int) PrivoRaUtility.convertDPtoPX(175f);
                    layoutParams.height = (int) PrivoRaUtility.convertDPtoPX(36f);
                    tempHighlight.setLayoutParams(layoutParams);

                    ImageView imgNote;
                    TextView lblTime;
                    TextView lblTemp;
                    ConstraintLayout colorView;

                    lblTime = (TextView) tempHighlight.findViewById(R.id.lbl_temp_time);
                    lblTemp = (TextView) tempHighlight.findViewById(R.id.lbl_temp);
                    imgNote = (ImageView) tempHighlight.findViewById(R.id.add_note);
                    colorView = (ConstraintLayout) tempHighlight.findViewById(R.id.constraint_layout_temp_highlight);

                    JSONObject data = highlightItem.getJSONObject("data");
                    if (data != null) {
                        data.getString("type").equals("drive");
                    }
                    // The box is shown read-only: its click is removed and the note icon is
                    // hidden.
                    colorView.setOnClickListener(null);
                    imgNote.setVisibility(View.GONE);

                    lblTime.setText(highlightItem.getString("timeString"));
                    lblTemp.setText(highlightItem.getString("tempString"));

                    colorView.setBackgroundColor(highlightItem.getInt("color"));
                    imgNote.setVisibility(View.GONE);

                    // Replaces the timeString text set above with highlightDate formatted as "M/d
                    // h:mma".
                    lblTime.setText(PrivoRaUtility.formatDate((Date) highlightItem.get("highlightDate"), "M/d h:mma"));

                    // Pins the box to the top-right corner of the chart layout.
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(constraintLayout);
                    constraintSet.connect(tempHighlight.getId(), ConstraintSet.TOP, constraintLayout.getId(), ConstraintSet.TOP, 0);
                    constraintSet.connect(tempHighlight.getId(), ConstraintSet.RIGHT, constraintLayout.getId(), ConstraintSet.RIGHT, 0);
                    constraintSet.applyTo(constraintLayout);

                    highlightHandler = new Handler();
                    highlightRunnable = new Runnable() {
                        @Override
                        public void run() {
                            clearChartHighlights();
                        }
                    };
                    // The box removes itself after 2000 ms unless a newer highlight cancels the
                    // timer first.
                    highlightHandler.postDelayed(highlightRunnable, 2000);
                } catch (JSONException ex) {
                    Log.e("PrivoRaError", ex.toString());
                }
            }
            else {  //standard layers
                // Layers whose type is above 1 are skipped and keep their span.
                for (int i = 0; i < analyze.layers.length(); i++) {
                    try {
                        FBAnalyzeLayer layer = (FBAnalyzeLayer) analyze.layers.get(i);
                        if (layer.layer_type.intValue() > 1) {
                            continue;
                        }
                        // Layers with no limit line are skipped and keep their old span.
                        Number currentLimitLine = service.analyzeManager.getLayerLimitLine(layer);
                        if (currentLimitLine == null) {
                            continue;
                        }
                        // getTime()/1000 is long division, so milliseconds are dropped before the
                        // subtraction.
                        Number selectedTime = ((Date)highlightItem.get("highlightDate")).getTime()/1000;
                        // Span is the limit line minus the tapped time. For example, a limit of
                        // 1000 and a tap at 940 give 60; a tap at or after the limit gives a span
                        // of 5.
                        Number span = currentLimitLine.doubleValue() - selectedTime.doubleValue();
                        if (!(span.doubleValue() > 0)) {
                            span = 5;
                        }
                        layer.evaluationSpan = span;

                    } catch (JSONException ex) {
                        Log.e("PrivoRaError", ex.toString());
                        ex.printStackTrace();
                    }
                }
                // updateChart passes lookAheadLocked to setLockAxis, so the redraw below happens
                // with the axis locked. Any earlier unlock timer is cancelled, so only the latest
                // tap's unlock is pending.
                analyze.lookAheadLocked = true;
                if (unlockHandler != null) {
                    unlockHandler.removeCallbacksAndMessages(null);
                    unlockHandler = null;
                }
                unlockHandler = new Handler();
                unlockLookAheadRunnable = new Runnable() {
                    @Override
                    public void run() {
                        unlockLookAhead();
                    }
                };
                unlockHandler.postDelayed(unlockLookAheadRunnable, 300);

                updateChart();
            }
        } catch (JSONException ex) {
            // A missing "device" or "highlightDate" key ends the callback here after logging, and
            // nothing is drawn.
            Log.e("PrivoRaError", ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Called both by the 2 s timer and by the chart manager; it removes the box and cancels any
     * pending clear.
     */
    @Override
    public void clearChartHighlights() {
        constraintLayout.removeView(tempHighlight);
        if (highlightHandler != null) {
            highlightHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void chartNoteValueHighlighted(JSONObject highlightItem) {
    }

    public interface AnalyzeChartDelegate {
        void tempHighlightClicked(Number temp,String deviceID,Date time,Number probe_index);
        void evaluationChanged();
    }

    /**
     * Only stores the range; updateChart takes its start time from the analysis manager, not from
     * these fields.
     */
    public void setRange(Date startTime, Date stopTime) {
        this.startTime = startTime;
        this.stopTime = stopTime;
    }

    @Override
    public int getType() {
        return super.getType();
    }

    @Override
    public void refresh() {
        super.refresh();
        updateChart();
    }


    /**
     * Fetches logs, resets zoom, sets the session and start date, builds chart points, updates
     * limit lines for type 1 analyses, then loads the data. With no logs it clears the chart
     * instead.
     */
    public void updateChart() {

        if (analyze == null) {
            return;
        }

        refreshingChart = true;
        lastRefresh = new Date();

        if (this.isLoading()) {
            return;
        }
        JSONObject logsObj = null;
        try {
            // Any exception while fetching is logged and treated as having no logs, which clears
            // the chart below.
            logsObj = mService.analyzeManager.getAnalysisTemplogs(analyze);
        }
        catch (Exception ex) {
            Log.e("PrivoRaError", ex.toString());
        }

        if (logsObj != null && logsObj.length() > 0) {

            // Zoom is reset before new data arrive so the earlier view range does not carry over.
            mChartManager.resetZoom();

            Session session = mService.getLatestKnownSession();
            mChartManager.setSession(session);

            Date startDate = mService.analyzeManager.getAnalysisStartTime(analyze);
            this.setStartTime(startDate);

            JSONArray xy = PrivoRaUtility.transformTempLogsToChartData(logsObj,session);

            //update limit lines
            if (analyze.getAnalyzeType() == 1) {

                ArrayList<Number> limitLines = new ArrayList<Number>();
                for (int i = 0; i < analyze.layers.length(); i++) {
                    try {
                        FBAnalyzeLayer layer = (FBAnalyzeLayer) analyze.layers.get(i);
                        Number limitLineValue = mService.analyzeManager.getLayerLimitLine(layer);
                        if (limitLineValue != null) {
                            limitLines.add(limitLineValue);
                        }
                        if (layer.layer_type.intValue() == 1) {
                            Number evaluationStartLine = mService.analyzeManager.getLayerEvaluationStartLine(layer);
                            if (evaluationStartLine != null) {
                                limitLines.add(evaluationStartLine);
                            }
                        }
                    } catch (JSONException ex) {
                        Log.e("PrivoRaError", ex.toString());
                    }
                }
                mChartManager.updateLimitLines(limitLines);

            }

            // Data are loaded only when the chart manager is not already loading; otherwise this
            // pass is skipped.
            mChartManager.setFilter(null);
            if (!mChartManager.isLoading()) {
                mChartManager.setLockAxis(analyze.lookAheadLocked);
                mChartManager.loadData(xy, true);
            }
        }
        else {
            mChartManager.clearChart();
        }
        refreshingChart = false;
    }

    /**
     * The evaluation zone is drawn 100 ms after the refresh callback, but the delegate is told at
     * once, before the zone is drawn.
     */
    @Override
    public void chartRefreshed() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                drawEvaluationZone();
            }
        }, 100);

        delegate.evaluationChanged();
    }

    /**
     * For each type 1 layer, turns its evaluation start and limit times into x pixels measured
     * from the chart start date, then sizes and places the shared overlay over that span.
     */
    private void drawEvaluationZone() {
        PrivoRaService service = PrivoRaService.getInstance(PrivoRaUtility.getCurrentActivity());

        for (int i = 0; i < analyze.layers.length(); i++) {
            try {
                FBAnalyzeLayer layer = (FBAnalyzeLayer) analyze.layers.get(i);
                if (layer.layer_type.intValue() == 1) {
                    Number limitLine = service.analyzeManager.getLayerLimitLine(layer);
                    Number startTime = service.analyzeManager.getLayerEvaluationStartLine(layer);
                    // A layer with no limit line is skipped, and the zone stays as it was.
                    if (limitLine == null) {
                        continue;
                    }

                    // Offsets are in seconds from the chart start. For example, start S,
                    // evaluation start S+600 and limit S+1800 map offsets 600 and 1800 to pixels,
                    // and the width is their pixel difference.
                    float endOffset = (float) (limitLine.doubleValue() - mChartManager.getStartDate().getTime()/1000);
                    float endPX = (float)mChartManager.getmChart().getPixelForValues(endOffset,0,YAxis.AxisDependency.LEFT).x;
                    float beginOffset = (float) (startTime.doubleValue() - mChartManager.getStartDate().getTime()/1000);
                    float beginPX = (float)mChartManager.getmChart().getPixelForValues(beginOffset,0,YAxis.AxisDependency.LEFT).x;


                    constraintLayout.removeView(evaluationHandle);
                    constraintLayout.addView(evaluationHandle);
                    // The y pixel of the chart's top value gives the zone's top edge.
                    MPPointD yTopPX = mChartManager.getmChart().getPixelForValues(0,mChartManager.getmChart().getYChartMax(),YAxis.AxisDependency.LEFT);

                    ViewGroup.LayoutParams layoutParams = evaluationHandle.getLayoutParams();
                    layoutParams.width = (int) (endPX - beginPX);
                    // Height is the row height minus 60, minus the top offset, minus the legend
                    // form size in pixels.
                    layoutParams.height = height - 60 - (int) yTopPX.y - (int) PrivoRaUtility.convertDPtoPX(mChartManager.getmChart().getLegend().getFormSize());

                    evaluationHandle.setLayoutParams(layoutParams);

                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(constraintLayout);
                    constraintSet.connect(evaluationHandle.getId(), ConstraintSet.TOP, constraintLayout.getId(), ConstraintSet.TOP, (int)yTopPX.y);
                    // The left margin is beginPX rounded, so the zone starts at the evaluation
                    // start line.
                    constraintSet.connect(evaluationHandle.getId(), ConstraintSet.LEFT, constraintLayout.getId(), ConstraintSet.LEFT, Math.round(beginPX));
                    constraintSet.applyTo(constraintLayout);

                    evaluationHandle.setAlpha(0.2f);
                    evaluationHandle.setVisibility(View.VISIBLE);
                }
                else {
                    // The same view is shared by all layers, so a later layer of another type
                    // hides a zone drawn for an earlier one.
                    evaluationHandle.setVisibility(View.GONE);
                }
            }
            catch (JSONException ex) {
                Log.e("PrivoRaError", ex.toString());
                ex.printStackTrace();
            }
        }
    }



    @Override
    public void hide() {
        super.hide();
    }

    @Override
    public void show() {

        itemView.setVisibility(View.VISIBLE);
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)itemView.getLayoutParams();
        layoutParams.height = height;
        itemView.setLayoutParams(layoutParams);

    }

    @Override
    public int getHeight() {
        return super.getHeight();
    }

    /**
     * Sets the chart layout's height and keeps the value for show and for the zone height.
     */
    public void setHeight(int height) {
        ViewGroup.LayoutParams layoutParams = constraintLayout.getLayoutParams();
        layoutParams.height = height;
        constraintLayout.setLayoutParams(layoutParams);
        this.height = height;

    }
}
