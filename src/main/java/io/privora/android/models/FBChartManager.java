/*
 * Sets up an MPAndroidChart combined chart either as a full interactive chart or as a bare spark
 * line. It turns per-channel JSON series into line data sets and overlays instant readings and
 * notes as scatter points. It also sets the axis ranges and passes taps, zooms and pans to a
 * listener. Every x value is in seconds relative to startDate, so startDate should be set before
 * loadData or updateLimitLines runs. mDeviceChartData, keyed "device|channel_id", holds the
 * per-channel TempCollections that loadData rebuilds and that note placement reads. The filter
 * limits which channels, readings and notes are drawn, and the loading flag makes loadData skip a
 * call that arrives while another is running.
 */
package io.privora.android.models;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.CombinedChartRenderer;

import io.privora.android.R;
import io.privora.android.analyzemanagement.chart.AnalysisConeFillFormatter;
import io.privora.android.analyzemanagement.chart.AnalysisConeLineChartRenderer;
import io.privora.android.core.PrivoRaUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the model class that manages the chart display:
 * setting up the chart, drawing the limit lines, loading data and reporting highlights.
 */
public class FBChartManager implements OnChartGestureListener {

    /**
     * Chart view that receives every setting. The constructor registers this manager as its
     * gesture listener before any setup runs.
     */
    private FBCombinedChartView mChart;
    private Session session;
    /**
     * Maps a device id to an object whose keys are channel ids. When it is null or empty, every
     * channel, reading and note is drawn.
     */
    private JSONObject filter = new JSONObject();
    /**
     * True while loadData runs. A second call made meanwhile returns at once, without redrawing
     * and without calling chartRefreshed.
     */
    private boolean loading;

    /**
     * When true, loadData keeps the previous minX..maxY and leaves the left axis minimum and
     * maximum as they were.
     */
    private boolean lockAxis;
    private boolean sparkLine;
    private boolean isAnalyze;

    /**
     * Extents of the line data from the last load when the axis was unlocked. They set the axes
     * whenever the input has channels.
     */
    private Number minX;
    private Number maxX;
    private Number minY;
    private Number maxY;
    /**
     * Origin of the x axis: an x value is the epoch seconds minus startDate's epoch seconds.
     * loadData rewrites endDate from the largest x it drew.
     */
    private Date startDate;
    private Date endDate;
    private Date highlightTime;

    /**
     * In analyze mode, holds the x of the last entry of the most recent series from a non-analysis
     * device.
     */
    private Number predictionX;

    public FBCombinedChartView getmChart() {
        return mChart;
    }

    private FBChartManagerListener mListener;

    /**
     * Reading JSON objects. loadData replaces the list with copies that also carry device,
     * channel, absolute x, y and type.
     */
    private ArrayList<JSONObject> instantReadings;
    private ArrayList<FBNote> notes;


    /**
     * Line data sets built by the latest loadData. The list is replaced at the start of every
     * call.
     */
    private ArrayList<ILineDataSet> channels = new ArrayList<ILineDataSet>();

    /**
     * Per-channel point collections keyed "device|channel_id". Note placement looks up the nearest
     * point here.
     */
    private HashMap<String,TempCollection> mDeviceChartData;

    /**
     * The line sets whose analysis channel id contains "high" or "low" are handed to this single
     * formatter and use it as their fill formatter.
     */
    private AnalysisConeFillFormatter analysisConeFillFormatter;

    /**
     * Scatter sets rebuilt by each loadData. The value-selected listener reads notesDataSet to
     * find a note close to a tap.
     */
    ScatterDataSet instantReadingsDataSet;
    ScatterDataSet notesDataSet;

    Handler mChartLoadHandler = null;
    HandlerThread mChartLoadHandlerThread = null;

    /**
     * The sparkLine flag picks the setup path once, here. Changing it later only changes how
     * loadData treats readings, notes and the legend.
     */
    public FBChartManager(FBCombinedChartView chart, boolean sparkLine) {
        mChart = chart;
        mChart.setOnChartGestureListener(this);
        analysisConeFillFormatter = new AnalysisConeFillFormatter();
        mDeviceChartData = new HashMap<String,TempCollection>();

        this.sparkLine = sparkLine;

        if(sparkLine) {
            initSparkLine();
        } else{
            initChart();
        }
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    /**
     * Does not rerun chart setup. It only changes the branches in loadData that skip readings and
     * notes and keep the legend hidden.
     */
    public void setSparkLine(boolean sparkLine) {
        this.sparkLine = sparkLine;
    }

    public void setNotes(ArrayList<FBNote> notes) {
        this.notes = notes;
    }

    public ArrayList<JSONObject> getInstantReadings() {
        return instantReadings;
    }

    public void setInstantReadings(ArrayList<JSONObject> instantReadings) {
        this.instantReadings = instantReadings;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }


    public boolean isAnalyze() {
        return isAnalyze;
    }

    public void setAnalyze(boolean analyze) {
        isAnalyze = analyze;
    }

    public boolean isLockAxis() {
        return lockAxis;
    }

    public void setLockAxis(boolean lockAxis) {
        this.lockAxis = lockAxis;
    }

    public void setListener(FBChartManagerListener listener) {
        mListener = listener;
    }

    /**
     * Resets the zoom, then fits the viewport so the whole data range shows again.
     */
    public void resetZoom() {
        mChart.resetZoom();
        mChart.fitScreen();
    }



    /**
     * The renderer is chosen only when this runs. initChart calls it once, so after setAnalyze
     * changes the mode the caller must call it again. The spark line path never calls it.
     */
    public void setRenderer() {
        if(isAnalyze()) {
            AnalysisConeLineChartRenderer analysisConeLineChartRenderer = new AnalysisConeLineChartRenderer(mChart,mChart.getAnimator(),mChart.getViewPortHandler());
            mChart.setRenderer(analysisConeLineChartRenderer);
        } else{
            CombinedChartRenderer combinedChartRenderer = new CombinedChartRenderer(mChart,mChart.getAnimator(),mChart.getViewPortHandler());
            mChart.setRenderer(combinedChartRenderer);

        }
    }

    /**
     * Replaces the vertical limit lines on the x axis.
     *
     * @param limitLines times of the lines in seconds since the epoch
     */
    public void updateLimitLines(ArrayList<Number> limitLines) {

        // Lines are removed first so each call replaces the set. With no startDate the chart is
        // left with no limit lines at all.
        mChart.getXAxis().removeAllLimitLines();

        if(this.startDate == null) {
            return;
        }
        for(Number l : limitLines) {
            // Converts epoch seconds to chart x. With startDate at 1,000,000 s and a line at
            // 1,003,600 s, the line is drawn at x = 3600. The millisecond value is
            // integer-divided, so sub-second parts of startDate are dropped.
            LimitLine ll = new LimitLine((float) (l.doubleValue() - this.startDate.getTime() / 1000) ,"");
            ll.setLineWidth(0.5f);
            ll.setLineColor(ContextCompat.getColor(PrivoRaUtility.getApplication(), R.color.privoRaBlue));
            ll.disableDashedLine();

            ll.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);

            mChart.getXAxis().addLimitLine(ll);
        }
    }

    /**
     * Initializes the chart for use in Monitoring or History mode w/axis labels etc.
     */
    private void initChart() {

        // Full chart: taps highlight values, dragging pans with deceleration, and only the x
        // direction can be scaled.
        mChart.setTouchEnabled(true);

        mChart.setHighlightPerTapEnabled(true);

        mChart.setDragDecelerationFrictionCoef(0.9f);

        mChart.setDragEnabled(true);
        mChart.setScaleXEnabled(true);
        // Vertical scaling is off, so the temperature range stays as loadData set it while the
        // user zooms along time.
        mChart.setScaleYEnabled(false);

        mChart.setDrawGridBackground(false);
        mChart.setNoDataText("Loading...");

        mChart.setDescription(null);

        mChart.setBackgroundColor(ContextCompat.getColor(PrivoRaUtility.getApplication(),R.color.fbc_SystemBackgroundColor));

        // Set up our Y Axis (Temperature) Values
        YAxis leftAxis = mChart.getAxisLeft();

        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setDrawGridLines(true);
        leftAxis.setDrawLabels(true);

        // The right axis is off here. loadData turns it on with a fixed 0–100 range as soon as a
        // fan channel is drawn.
        mChart.getAxisRight().setEnabled(false);

        // Setup our X Axis (TimeStamp)
        XAxis xAxis = mChart.getXAxis();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(10f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setCenterAxisLabels(false);
        // Starts with exactly five labels at whole-second granularity. onChartScale switches to
        // four centered labels after zooming in.
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(5, true);
        // Turns relative x seconds back into wall-clock labels. The format depends on how long the
        // shown range is.
        xAxis.setValueFormatter(new ValueFormatter() {
            private SimpleDateFormat mFormat;
            private SimpleDateFormat mFormat2;

            public int getDecimalDigits() {
                return 0;
            }

            {
                mFormat = new SimpleDateFormat("h:mma");
                mFormat2 = new SimpleDateFormat("M/d h:mma");
            }
            @Override
            public String getFormattedValue(float value) {

                if(getStartDate() != null) {
                    // Adds startDate's epoch seconds back to the truncated x. For example, x =
                    // 3600.7 becomes startDate + 3600 s.
                    long m = (long) value + getStartDate().getTime() / 1000;

                    Date d = new Date();

                    // When no end date has been set yet, the range is measured up to the current
                    // time.
                    Date maxDate = getEndDate() != null? getEndDate() : d;

                    // show the day as well once the range exceeds 24.5 hours
                    if(maxDate.getTime() - getStartDate().getTime() > 88200000L) {
                        // A range of 24 hours gets labels like "h:mma"; a range of 25 hours
                        // crosses the limit and gets "M/d h:mma" labels.
                        return mFormat2.format(new Date(m * 1000));
                    } else{
                        return mFormat.format(new Date(m * 1000));
                    }
                } else{
                    // Without a start date there is no origin, so the raw x number is shown.
                    return String.valueOf(value);
                }
            }
        });

        // Setup our Legend
        Legend mLegend = mChart.getLegend();
        mLegend.setEnabled(true);
        mLegend.setTextSize(12f);
        mLegend.setFormSize(20f);
        mLegend.setForm(Legend.LegendForm.SQUARE);
        mLegend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        mLegend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        mLegend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        mLegend.setDrawInside(false);
        mLegend.setWordWrapEnabled(true);
        mLegend.setYEntrySpace(20f);

        // The right padding leaves room at the edge. loadData narrows it to 5 once the fan axis
        // takes that space.
        mChart.setExtraRightOffset(25);
        mChart.setExtraLeftOffset(5);
        mChart.setExtraBottomOffset(10);

        // Final local copy so the anonymous listener below can reach the chart.
        final FBCombinedChartView chart = mChart;

        // A tap produces a JSON highlight. It goes either to chartNoteValueHighlighted, when a
        // note is tapped or close by, or to chartTempValueHighlighted for a temperature point.
        mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // Finds the data set that owns the highlighted entry. Without one there is nothing
                // to report.
                IDataSet<? extends Entry> set = chart.getData().getDataSetByHighlight(h);

                if (set == null) {
                    return;
                }

                // Common fields: the set's color, the entry's data object, and the tap position in
                // pixels under "coordinates".
                JSONObject currentHighlight = new JSONObject();

                try {
                    currentHighlight.put("color", set.getColor());
                    currentHighlight.put("data", e.getData());

                    JSONObject hRect = new JSONObject();
                    hRect.put("x", h.getXPx());
                    hRect.put("y", h.getYPx());

                    currentHighlight.put("coordinates", hRect);
                } catch (Exception ex) {
                    Log.e("PrivoRaError", String.format("Exception onValueSelected : %s", ex.toString()));
                }

                // x range of the selected data set
                float xMin = 0;
                float yMin = 0;
                float yMax = 0;

                try {
                    // Despite its name, xMin holds the width of the selected set's x range. It
                    // scales the tolerance used to find nearby notes.
                    xMin = set.getXMax() - set.getXMin();
                } catch (Exception ex) {
                    Log.e("PrivoRaError", e.toString());
                }
                yMax = set.getYMax();

                if (set.getYMin() > 0) {
                    yMin = set.getYMin();
                } else {
                    yMin = set.getYMin();
                }

                // first check the object's associated type

                FBNote selectedNote = null;
                // A tap directly on a note entry yields the FBNote itself, so no search is needed.
                if (e.getData().getClass().equals(FBNote.class)) {
                    selectedNote = (FBNote) e.getData();
                }

                if (selectedNote == null) {
                    // Picks the note nearest to the tap. A note qualifies only if its y is within
                    // 0.2, its x is within 20% of the set's width, and the summed distance is
                    // under that same 20%. Example: with a width of 3600, the tolerance is 720 s.
                    // A note at (1000, 70.1) tapped at (1300, 70) scores 300.1 and is chosen.
                    float closestNoteDistance = 100000;

                    // if we got here we came from a tempCollection highlight instead
                    // lets see if we're on a note instead and find the closest one

                    if(notesDataSet!=null) {
                        for (Entry entry : notesDataSet.getValues()) {

                            if (Math.abs(entry.getY() - h.getY()) < 0.2) {
                                if (Math.abs(entry.getX() - h.getX()) < xMin * 0.2) {
                                    float distance = Math.abs(entry.getX() - h.getX()) + Math.abs(entry.getY() - h.getY());
                                    if (distance < xMin * 0.2 && distance < closestNoteDistance) {
                                        closestNoteDistance = distance;
                                        selectedNote = (FBNote) entry.getData();
                                    }
                                }
                            }

                        }
                    }


                }
                // The note path replaces "data" with the note uuid and returns, so a note tap
                // never reaches the temperature callback. It still returns when no listener is
                // set.
                if (selectedNote != null) {
                    try {
                        if (mListener != null) {
                            currentHighlight.put("data", selectedNote.getNote_uuid());

                            mListener.chartNoteValueHighlighted(currentHighlight);
                        }
                    } catch (JSONException ex) {
                        Log.e("PrivoRaError", "Closest note " + e.toString());
                    }

                    return;
                }

                // Rebuilds the absolute time of the tapped point from startDate plus x seconds.
                // This requires startDate to be set.
                Calendar highlightTime = Calendar.getInstance();
                highlightTime.setTime(startDate);
                highlightTime.add(Calendar.SECOND,(int)e.getX());

                try {
                    // Line and reading entries built by loadData carry a JSONObject with "channel"
                    // and "device". A missing key throws, which is logged and reported as nothing.
                    JSONObject entryData = (JSONObject) e.getData();
                    currentHighlight.put("timeString", PrivoRaUtility.formatDateWithTimeZone(highlightTime.getTime(), "h:mm a", DateTimeZone.getDefault()));
                    currentHighlight.put("tempString", PrivoRaUtility.formatTemp(e.getY(), "#.#"));

                    currentHighlight.put("highlightDate", highlightTime.getTime());

                    currentHighlight.put("channel", entryData.getInt("channel"));
                    currentHighlight.put("device", entryData.getString("device"));

                    if (entryData.has("type")) {
                        currentHighlight.put("type", entryData.getString("type"));

                        // Instant readings report the primary color instead of the scatter set's
                        // color.
                        if (entryData.getString("type").equals("instant_reading")) {
                            currentHighlight.put("color", PrivoRaUtility.getCurrentActivity().getResources().getColor(R.color.colorPrimary));
                        }
                    }

                    if (session != null) {
                        currentHighlight.put("session_id", session.getSessionID());
                    }

                    if (mListener != null) {
                        mListener.chartTempValueHighlighted(currentHighlight);
                    }
                } catch (JSONException ex) {
                    Log.e("PrivoRaError", e.toString());
                }
            }

            @Override
            public void onNothingSelected() {

            }
        });
        // Runs last so the renderer matches the analyze flag as it stands at construction.
        setRenderer();
    }

    /**
     * Forces the chart to recompute and redraw. Any exception from the chart is silently dropped.
     */
    public void refreshLayout() {
        try {
            mChart.notifyDataSetChanged();
            mChart.invalidate();
        } catch (Exception ex) {
        }
    }

    public ValueFormatter getXValueFormatter() {
        return  mChart.getXAxis().getValueFormatter();
    }

    /**
     * Spark line: no taps, dragging or scaling. Axis labels, grid lines and the legend are hidden.
     * No value-selected listener is attached and no renderer is set here.
     */
    private void initSparkLine() {

        mChart.setTouchEnabled(true);

        mChart.setHighlightPerTapEnabled(false);

        mChart.setDragDecelerationFrictionCoef(0.9f);

        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(false);

        mChart.setDrawGridBackground(false);
        mChart.setNoDataText("Loading...");

        mChart.setDescription(null);

        mChart.setBackgroundColor(ContextCompat.getColor(PrivoRaUtility.getApplication(),R.color.fbc_SystemBackgroundColor));

        // Set up our Y Axis (Temperature) Values
        YAxis leftAxis = mChart.getAxisLeft();

        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawLabels(false);

        mChart.getAxisRight().setEnabled(false);

        // Setup our X Axis (TimeStamp)
        XAxis xAxis = mChart.getXAxis();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawLabels(false);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setCenterAxisLabels(false);
        xAxis.setGranularity(1f);

        Legend mLegend = mChart.getLegend();
        mLegend.setEnabled(false);

        mChart.setPinchZoom(false);
    }

    /**
     * Clears both the drawn values and the cached per-channel collections. loadData calls this
     * before its channel loop, so every load rebuilds those collections.
     */
    public void clearChart() {
        try {
            mChart.clearValues();
            mChart.invalidate();
        } catch (Exception ex) {
        }


        mDeviceChartData.clear();
    }
    /**
     * Loads the channel data, instant readings and notes into the chart.
     * @param chanData channels with "device", "channel_id", "label" and "x"/"y" arrays
     * @param animated not used
     */
    public void loadData(final JSONArray chanData, boolean animated) {

        // Collects the line data and optional scatter data that are handed to the chart in one
        // setData call.
        final CombinedData datas = new CombinedData();
        // The field is replaced even when the loading guard below returns early.
        channels = new ArrayList<>();

        try {

            if (loading) {
                Log.d("PrivoRaDebug", "chart already loading");
                return;
            }


            loading = true;
            Log.d("PrivoRaDebug", "Chart Manager loadData");


            // This local array shadows the field. Inside the loop, this.channels refers to the
            // list of line sets, and the later channels.length() check counts the input channels.
            final JSONArray channels;

            if (chanData == null) {

                channels = new JSONArray();
            } else {
                channels = chanData;
            }


            try{
                clearChart();
            } catch (Exception e) {
                Log.e("PrivoRaError","Error clearing Chart : " + e.toString());
            }



            List<LegendEntry> legendEntries = new ArrayList<LegendEntry>();

            // Each channel is processed independently. Any exception inside one iteration skips
            // that channel only.
            for (int i = 0, len = channels.length(); i < len; i++) {
                try {

                    JSONObject chanJson = channels.getJSONObject(i);

                    String label = chanJson.getString("label");

                    //Check if filter has some filtering, if it does only show those channels
                    if (this.filter != null && this.filter.length() > 0) {
                        JSONObject deviceFilter = filter.getJSONObject(chanJson.getString("device"));

                        //If we found a filter for this device, we now look for wether the device is listed
                        if (deviceFilter == null || !deviceFilter.has(chanJson.getString("channel_id"))) {
                            continue;
                        }
                    }
                    int color;

                    TempCollection chanTemps;

                    // The same code keys mDeviceChartData and is passed to isFan and isSetpoint.
                    // Note placement builds a matching key from the note's device and channel.
                    String channelCode = chanJson.getString("device") + "|" + chanJson.getString("channel_id");

                    // The map is empty at the start of each load. A channel code repeated later in
                    // the same array reuses the earlier collection, and its points merge by
                    // timestamp.
                    if (this.mDeviceChartData.containsKey(channelCode)) {
                        chanTemps = this.mDeviceChartData.get(channelCode);
                    } else {
                        chanTemps = new TempCollection();
                    }

                    JSONArray arrayX = chanJson.getJSONArray("x");
                    JSONArray arrayY = chanJson.getJSONArray("y");

                    boolean isFan = PrivoRaUtility.isFan(channelCode);
                    Number currentY = 0;

                    // a point that fails here drops the rest of this channel
                    for (int j = 0; j < arrayX.length(); j++) {

                        int time = arrayX.getInt(j);

                        // A missing or non-numeric y leaves currentY null, and the point is then
                        // stored as an empty item that getValues leaves out.
                        currentY = null;
                        try {
                            currentY = arrayY.getDouble(j);
                        } catch (Exception ey) {

                        }


                        if (startDate != null) {
                            // Shifts epoch seconds to chart x. Without startDate the raw epoch
                            // seconds are kept and only an error is logged.
                            time = (int) (time - (startDate.getTime() / 1000));
                        } else {
                            Log.e("PrivoRaError", "Start Date is nil when attempting to add to chart");
                        }


                        // Temperatures are rounded to 1 decimal and fan values to 0. Items are
                        // keyed by timestamp, so a second point at the same time replaces the
                        // first.
                        TempItem tempItem = new TempItem(time, currentY == null ? null : PrivoRaUtility.round(currentY.doubleValue(), isFan ? 0 : 1));
                        chanTemps.addTempItem(tempItem);

                    }

                    // Defaults for a plain temperature channel: width 2, filled at alpha 85,
                    // linear, on the left axis.
                    float lineWidth = 2f;
                    boolean fill = true;
                    int alpha = 85;
                    LineDataSet.Mode lineMode = LineDataSet.Mode.LINEAR;

                    YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

                    Log.d("ChartDebug", "about to getSeparatedValues");
                    List<ArrayList<Entry>> seriesToHandle = chanTemps.getSeparatedValues();

                    int[] colorList = PrivoRaUtility.defaultColors();

                    // The number that justNumbers extracts from channel_id picks the palette color
                    // modulo its length. For example, 3 maps to colorList[3 % length]. The same
                    // number is stored as "channel" in each entry. A channel id without digits
                    // throws, and the channel is skipped.
                    int firstAvailableColor = Integer.parseInt(PrivoRaUtility.justNumbers(chanJson.getString("channel_id")));
                    color = colorList[firstAvailableColor % colorList.length];

                    // Setpoints draw as thin, unfilled, stepped lines. Fans go to the right axis
                    // in green, and plain temperature channels keep the defaults.
                    if (PrivoRaUtility.isSetpoint(channelCode)) {
                        lineMode = LineDataSet.Mode.STEPPED;
                        color = PrivoRaUtility.getTransparentColor(PrivoRaUtility.colorFromHex("#1044A2"), 0.8);
                        fill = false;
                        lineWidth = 1f;
                        alpha = 85;

                    } else if (!PrivoRaUtility.isFan(channelCode)) {

                    } else {
                        color = PrivoRaUtility.getTransparentColor(PrivoRaUtility.colorFromHex("#0ABC09"), 0.6);
                        axisDependency = YAxis.AxisDependency.RIGHT;

                        lineWidth = 1f;

                        alpha = 60;

                        // Once any fan channel loads, the right axis is fixed to 0–100. Nothing in
                        // loadData turns it off again.
                        YAxis rightAxis = mChart.getAxisRight();
                        rightAxis.setEnabled(true);
                        rightAxis.setAxisMaximum(100f);
                        rightAxis.setAxisMinimum(0f);
                        rightAxis.setDrawTopYLabelEntry(true);

                        mChart.setExtraRightOffset(5);

                    }

                    // Gives a channel one legend entry even when it is split into several series.
                    // Analysis channels mark it set without adding an entry, so they get none.
                    boolean legendSet = false;

                    // Each gap-separated series becomes its own LineDataSet, so the line breaks
                    // across the gap.
                    for (ArrayList<Entry> channelEntries : seriesToHandle) {

                        for (Entry em : channelEntries) {
                            // Data attached to each entry; the value-selected listener reads it
                            // back.
                            JSONObject dataDict = new JSONObject();
                            dataDict.put("channel", firstAvailableColor);

                            String device = chanJson.getString("device");

                            dataDict.put("device", device);

                            // A device id containing "fan_" or "setpoint_" is labelled "drive",
                            // and anything else is labelled "temp".
                            if (device.indexOf("fan_") > -1 || device.indexOf("setpoint_") > -1) {
                                dataDict.put("type", "drive");
                            } else {
                                dataDict.put("type", "temp");
                            }

                            // In analyze mode, entries from non-analysis devices are relabelled
                            // "analysis_logs".
                            if(isAnalyze() && !PrivoRaUtility.isAnalyze(device)) {
                                dataDict.put("type","analysis_logs");
                            }
                            em.setData(dataDict);
                        }
                        if (isAnalyze() && !PrivoRaUtility.isAnalyze(chanJson.getString("device"))) {
                            // Records the last x of each such series, so after the loop it holds
                            // the last one processed.
                            predictionX = channelEntries.get(channelEntries.size() - 1).getX();
                        }

                        if(isAnalyze() && chanJson.getString("device").contains("compare_") ) {
                            // Changing the local color also recolors this channel's later series
                            // and its legend entry.
                            color = PrivoRaUtility.colorFromHex("#d1d1d1");
                        }



                        LineDataSet lineSet = new LineDataSet(channelEntries, label);
                        lineSet.setLineWidth(lineWidth);

                        lineSet.setDrawValues(false);
                        lineSet.setDrawCircles(false);

                        lineSet.setMode(lineMode);
                        lineSet.setAxisDependency(axisDependency);

                        lineSet.enableDashedHighlightLine(10f, 5f, 0f);

                        lineSet.setColor(color);
                        lineSet.setDrawFilled(fill);
                        lineSet.setFillColor(color);
                        lineSet.setFillAlpha(alpha);

                        // Analysis devices use the primary color with no fill. Only their high and
                        // low bounds get the shared cone fill formatter, a faint alpha and dashed
                        // lines.
                        if (PrivoRaUtility.isAnalyze(chanJson.getString("device"))) {
                            lineSet.setDrawFilled(false);
                            lineSet.setColor(PrivoRaUtility.getApplication().getResources().getColor(R.color.colorPrimary));

                            lineSet.setFillColor(PrivoRaUtility.getApplication().getResources().getColor(R.color.colorPrimary));
                            if(chanJson.getString("channel_id").contains("high")) {
                                analysisConeFillFormatter.setUpperDataSet(lineSet);
                                lineSet.setDrawFilled(true);
                                lineSet.setFillFormatter(analysisConeFillFormatter);
                                lineSet.setFillAlpha(15);
                                lineSet.enableDashedLine(2,2,0);

                            }
                            if(chanJson.getString("channel_id").contains("low")) {
                                analysisConeFillFormatter.setLowerDataSet(lineSet);
                                lineSet.setDrawFilled(true);
                                lineSet.setFillFormatter(analysisConeFillFormatter);
                                lineSet.setFillAlpha(15);
                                lineSet.enableDashedLine(2,2,0);

                            }
                            lineSet.setLineWidth(1f);

                            if(!legendSet) {
                                legendSet = true;
                            }
                        }

                        lineSet.setDrawHighlightIndicators(true);

                        this.channels.add(lineSet);

                        if (!legendSet) {
                            // If the series needed separation then it does have an existing
                            // legend so we only modify the first instance of it in our chart to
                            // avoid duplicating a legend for channel.
                            Log.d("PrivoRaDebug", "Adding legend entry");

                            String labelName = chanJson.getString("label");

                            Legend.LegendForm form = lineSet.getForm();
                            float formSize = lineSet.getFormSize();
                            float formLineWidth = lineSet.getFormLineWidth();
                            DashPathEffect formLineDashEffect = lineSet.getFormLineDashEffect();

                            legendEntries.add(new LegendEntry(
                                    labelName,
                                    form,
                                    formSize,
                                    formLineWidth,
                                    formLineDashEffect,
                                    color
                            ));

                            legendSet = true;
                        }
                    }

                    Log.d("PrivoRaDebug", "Put this tempcollection into our device chart log");
                    // Stored so note placement below can find this channel's points.
                    this.mDeviceChartData.put(channelCode, chanTemps);

                } catch (Exception ex) {
                    // skip the channel that failed to load
                }

            }


            // Readings become a scatter set only on the full chart and outside analyze mode. On
            // any other path the set stays null.
            instantReadingsDataSet = null;

            if (this.instantReadings != null && this.instantReadings.size() > 0) {

                if(!this.sparkLine && !isAnalyze()) {
                    ArrayList<Entry> rd_entries = new ArrayList<>();

                    ArrayList<JSONObject> rearrangedArray = new ArrayList<JSONObject>();

                    for (JSONObject reading : this.instantReadings) {
                        JSONObject formatteadReading;
                        Number x;

                        String device_uuid = reading.getString("device_uuid");
                        // Readings are always treated as channel 1, both for filtering and in the
                        // data they carry.
                        Integer channel = 1;


                        boolean inFilter = false;

                        // A reading matches a filter entry when the key appears anywhere in its
                        // device_uuid and that entry's object has key "1". An exception here
                        // aborts the rest of loadData through the outer catch.
                        if (this.filter != null) {
                            Iterator<String> keysIterator = this.filter.keys();
                            String filterDevice;
                            while (keysIterator.hasNext()) {
                                filterDevice = keysIterator.next();

                                if (device_uuid.indexOf(filterDevice) > -1) {
                                    JSONObject deviceFilter = this.filter.getJSONObject(filterDevice);
                                    if (deviceFilter.length() > 0) {
                                        boolean isChannelFiltered = deviceFilter.has(channel.toString());

                                        if (isChannelFiltered) {
                                            inFilter = true;

                                        }
                                    }
                                }
                            }
                        }

                        // Copies the reading through its JSON text, then adds the fields that the
                        // listener and note placement read.
                        String values = reading.toString();
                        formatteadReading = new JSONObject(values);

                        formatteadReading.put("device", device_uuid);
                        formatteadReading.put("channel_id", channel);
                        formatteadReading.put("channel", channel);
                        formatteadReading.put("device_id", device_uuid);


                        // templog_date must hold a Date object, not text. The original Date is put
                        // back into the copy, because the text round trip would not keep it as a
                        // Date.
                        Date time = (Date) reading.get("templog_date");
                        formatteadReading.put("templog_date", time);

                        // The copy stores absolute epoch seconds in "x", while the chart entry
                        // gets the relative value.
                        x = time.getTime() / 1000;

                        formatteadReading.put("x", x);
                        formatteadReading.put("y", (float) reading.getDouble("temp"));


                        formatteadReading.put("type", "instant_reading");


                        Entry dataE = new Entry();

                        if (this.startDate != null) {
                            float x_transform = (float) (formatteadReading.getDouble("x") - (this.startDate.getTime() / 1000));
                            dataE.setX(x_transform);
                        } else {
                            dataE.setX(time.getTime() / 1000);
                        }


                        dataE.setY((float) reading.getDouble("temp"));

                        dataE.setData(formatteadReading);

                        if (inFilter || this.filter == null || this.filter.length() == 0) {
                            rd_entries.add(dataE);
                        }

                        // Every reading is kept in the rearranged list, including those that were
                        // filtered out, so later loads and note placement still see all of them.
                        rearrangedArray.add(formatteadReading);
                    }

                    this.instantReadings = (ArrayList<JSONObject>) rearrangedArray.clone();

                    instantReadingsDataSet = new ScatterDataSet(rd_entries, "Spark");

                    instantReadingsDataSet.setScatterShapeSize(PrivoRaUtility.convertDPtoPX(13f));
                    instantReadingsDataSet.setScatterShape(ScatterChart.ScatterShape.CIRCLE);

                    instantReadingsDataSet.setColor(PrivoRaUtility.getCurrentActivity().getResources().getColor(R.color.colorPrimary));
                    instantReadingsDataSet.setDrawValues(false);

                    instantReadingsDataSet.setHighlightEnabled(true);
                }

            }



            // Notes are drawn only on the full chart and outside analyze mode, which is the same
            // condition that reformats the readings above.
            notesDataSet = null;

            if (this.notes != null && (!this.sparkLine &&!this.isAnalyze())) {

                ArrayList<Entry> notes_entries = new ArrayList<>();

                for (FBNote note : this.notes) {

                    boolean inFilter = false;

                    if (this.filter != null) {
                        Iterator<String> keysIterator = this.filter.keys();
                        String filterDevice;
                        while (keysIterator.hasNext()) {
                            filterDevice = keysIterator.next();

                            // Uses the same substring match on the device as readings, but checks
                            // the note's own channel against the filter.
                            if (note.getDevice().indexOf(filterDevice) > -1) {
                                JSONObject deviceFilter = this.filter.getJSONObject(filterDevice);
                                if (deviceFilter.length() > 0) {
                                    boolean isChannelFiltered = deviceFilter.has(note.getChannel().toString());

                                    if (isChannelFiltered) {
                                        inFilter = true;

                                    }
                                }
                            }
                        }
                    }


                    // Note time relative to startDate. Without startDate the note sits at x = 0.
                    float x = 0;

                    if (startDate != null) {
                        x = note.getNote_time().getTime() / 1000 - (this.startDate.getTime() / 1000);
                    }

                    String chanKey = String.format("%s|%d", note.getDevice(), note.getChannel());

                    // A note with no matching reading or channel data is drawn at y = 50.
                    double y = 50;
                    Number xN;
                    Number yN;
                    if (chanKey != null) {
                        boolean filteredFound = false;
                        // First choice is an instant reading on the same device and channel at
                        // exactly the note's x. Its y is read with getInt, so a reading of 71.8
                        // places the note at 71.
                        for (JSONObject ir : this.instantReadings != null ? this.instantReadings : new ArrayList<JSONObject>()) {
                            if (chanKey.equals(String.format("%s|%s", ir.getString("device_uuid"), ir.getString("channel")))) {
                                xN = (Number) ir.getInt("x");
                                yN = (Number) ir.getInt("y");

                                if((xN.doubleValue() - (this.startDate.getTime() / 1000)) != x ) {
                                    continue;
                                }
                                filteredFound = true;
                                y = yN.doubleValue();
                                break;
                            }
                        }

                        // Otherwise the note snaps to the first point of its channel that lies
                        // after it. With points (0, 70), (600, 72), (1200, 74) and a note at 700,
                        // it lands at (1200, 74). If no point lies after it, x is kept and y takes
                        // the last temperature.
                        if (!filteredFound) {

                            TempCollection chartData = this.mDeviceChartData.get(chanKey);
                            if (chartData != null) {
                                ArrayList<TempItem> sortedValues = chartData.sortValuesByTimestamp();
                                int i = 0;
                                for (i = 0; i < sortedValues.size(); i++) {
                                    TempItem v = sortedValues.get(i);
                                    y = (double) v.getTemp();

                                    if (v.getTimestamp() > x) {
                                        x = v.getTimestamp();
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    Entry dataE = new Entry();

                    dataE.setX(x);
                    dataE.setY((float) y);

                    dataE.setData(note);

                    if (inFilter || this.filter == null || this.filter.length() == 0) {
                        notes_entries.add(dataE);
                    }

                }

                // The set is created even when it holds no entries. It is added to the chart only
                // when notes exist.
                notesDataSet = new ScatterDataSet(notes_entries, "Notes");

                notesDataSet.setScatterShapeSize(PrivoRaUtility.convertDPtoPX(10f));
                notesDataSet.setScatterShape(ScatterChart.ScatterShape.CIRCLE);

                notesDataSet.setColor(ContextCompat.getColor(PrivoRaUtility.getApplication(), R.color.fbc_note_highlight), 255);
                notesDataSet.setScatterShapeHoleColor(Color.parseColor("white"));

                notesDataSet.setDrawValues(false);

                notesDataSet.setHighlightEnabled(true);

            }

            Log.d("PrivoRaDebug", "Set the LineData channels");
            LineData data = new LineData(this.channels);

            datas.setData(data);

            // Unless the axis is locked, extents come from the line data only, so the scatter
            // points do not widen them.
            if(!isLockAxis()) {
                maxY = data.getYMax();
                maxX = data.getXMax();
                minY = data.getYMin();
                minX = data.getXMin();
            }

            ScatterData scatterData = new ScatterData();


            if(instantReadingsDataSet != null && this.instantReadings.size()>0) {
                scatterData.addDataSet(instantReadingsDataSet);
            }

            if(notesDataSet !=null && this.notes.size()>0) {
                scatterData.addDataSet(notesDataSet);
            }

            if(scatterData.getDataSets().size()>0) {
                datas.setData(scatterData);
            }

            mChart.setHighlightPerDragEnabled(true);


            // Compares the new labels with the current legend entries, position by position. A
            // shorter legend throws and counts as a change, and so does a length mismatch after
            // setData.
            boolean legendHasChanged = false;

            Legend mLegend = mChart.getLegend();

            LegendEntry[] legendData = mLegend.getEntries();
            int i = 0;

            try {
                for (i = 0; i < legendEntries.size(); i++) {

                    if (!legendEntries.get(i).label.equals(legendData[i].label)) {
                        legendHasChanged = true;
                        break;
                    }
                }
            } catch (Exception ex) {
                legendHasChanged = true;
            }

            mChart.getLegend().setCustom(legendEntries);
            // More than eight entries hides the legend. The spark line never re-enables it.
            if(legendEntries.size()>8) {
                mChart.getLegend().setEnabled(false);
            } else if (!this.sparkLine) {
                mChart.getLegend().setEnabled(true);
            }

            mChart.setData(datas);

            if(mChart.getLegend().getEntries().length != legendEntries.size()) {
                legendHasChanged = true;
            }

            Log.d("PrivoRaDebug", "setCustom on the legend");

            // With no input channels, the axes fit whatever scatter data exists, padded when the
            // range is zero. A single point at (1200, 50) gives x 300..2100 and y 40..60.
            if (channels.length() == 0) {
                float xMin = mChart.getData().getXMin();
                float xMax = mChart.getData().getXMax();

                float yMin = mChart.getData().getYMin();
                float yMax = mChart.getData().getYMax();

                if (xMin == xMax) {
                    xMin -= 15 * 60;
                    xMax += 15 * 60;
                }

                if (yMin == yMax) {
                    yMin -= 10;
                    yMax += 10;
                }

                mChart.getXAxis().setAxisMinimum(xMin);
                mChart.getXAxis().setAxisMaximum(xMax);

                YAxis leftAxis = mChart.getAxisLeft();
                leftAxis.setAxisMinimum(yMin);
                leftAxis.setAxisMaximum(yMax);

            } else {

                // The x axis uses the stored extents, which may be values kept from an earlier
                // load when the axis is locked.
                mChart.getXAxis().setAxisMinimum(minX.floatValue());
                mChart.getXAxis().setAxisMaximum(maxX.floatValue());

                if(!isLockAxis()) {
                    // Non-negative data starts the left axis at 0, and the top gets 20 of
                    // headroom. Temperatures from 65 to 80 give an axis of 0..100.
                    if (minY.doubleValue() >= 0) {
                        mChart.getAxisLeft().setAxisMinimum(0);
                    } else {
                        mChart.getAxisLeft().setAxisMinimum(minY.floatValue());
                    }

                    mChart.getAxisLeft().setAxisMaximum(maxY.floatValue() + 20);
                }
            }


            Log.d("PrivoRaDebug", "About to invalidate");


            // A full data refresh happens only when the legend changed. A redraw always happens.
            if (legendHasChanged) {
                mChart.notifyDataSetChanged();
            }
            mChart.invalidate();
        } catch (Exception ex) {
            Log.e("PrivoRaError", String.format("Exception in LoadData FBChartManager : %s", ex));
            ex.printStackTrace();
        }

        // now that were done loading the data on the chart set the end date from the last x value
        Log.d("PrivoRaDebug", "Setting the end date on chart");

        try {

            // The end date is startDate plus the largest x. An xMax of 7200 puts it two hours
            // after startDate. A failure, such as a missing startDate, is only logged.
            float width = mChart.getData().getXMax();

            setEndDate(new Date((long) (width * 1000.0f) + getStartDate().getTime()));

        } catch (Exception ex) {
            Log.e("PrivoRaError", "Exception calculating end Date : " + ex.toString());

        }
        Log.d("PrivoRaDebug", "All done loadData!");

        // Reached after both success and a caught failure, so the guard is cleared and the
        // listener is told the chart refreshed either way.
        loading = false;
        if (mListener != null) {
            mListener.chartRefreshed();
        }
    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartLongPressed(MotionEvent me) {

    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {

    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {

    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

    }

    /**
     * A scale factor above 1 on either axis switches to four centered labels that are not forced.
     * Otherwise the five fixed labels set up in initChart return.
     */
    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

        XAxis xAxis = mChart.getXAxis();


        if (scaleX <= 1 && scaleY <= 1) {

            xAxis.setCenterAxisLabels(false);
            xAxis.setGranularity(1f);
            xAxis.setLabelCount(5, true);
        } else {
            xAxis.setCenterAxisLabels(true);
            xAxis.setGranularity(1f);
            xAxis.setLabelCount(4, false);
        }
        // Zooming clears any shown highlight. There is no null check, so a listener must be set
        // before the user can zoom.
        mListener.clearChartHighlights();

    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {

        // Panning clears highlights too, with the same need for a listener.
        mListener.clearChartHighlights();

    }


    /**
     * Callbacks for the hosting screen: a temperature point tapped, a note tapped or near the tap,
     * loadData finished, and highlights to clear after a zoom or pan.
     */
    public interface FBChartManagerListener {
        void chartTempValueHighlighted(JSONObject currentHighlight);

        void chartNoteValueHighlighted(JSONObject currentHighlight);

        void chartRefreshed();

        void clearChartHighlights();
    }

    /**
     * This inner class holds the temps of one channel in the chart datasets.
     * It takes these items and does the following conversions
     *  - separates them into an array of series's separated by certain times
     *  - sorts them
     *  - converts them to entries
     */
    public class TempCollection {

        /**
         * Keyed by the timestamp's string form, so at most one item is kept per timestamp.
         */
        private HashMap<String, TempItem> temps = new HashMap<String, TempItem>();
        private LineDataSet dataSet;


        /**
         * A later item with the same timestamp replaces the earlier one.
         */
        public void addTempItem(TempItem item) {
            String ti = String.valueOf(item.getTimestamp());
            temps.put(ti, item);
        }


        /**
         * Splits the sorted non-empty points wherever consecutive x values are at least 5400 s (90
         * min) apart. With x = 0, 600, 7000, 7600 the break lands at index 2, and the result is
         * [0, 600] and [7000, 7600]. A gap is counted only when the previous x is above 0. Any
         * exception yields the list built so far.
         */
        public List<ArrayList<Entry>> getSeparatedValues() {
            List<ArrayList<Entry>> series = new ArrayList<ArrayList<Entry>>();

            try {
                ArrayList<Entry> vals = this.getValues();

                // throws on an empty list, which leaves the result empty
                float lastValue = vals.get(vals.size() - 1).getX();

                ArrayList<Integer> breakAt = new ArrayList<Integer>();

                int index = 0;

                long d1 = 0;
                long d2 = 0;

                long startDateSeconds = startDate.getTime() / 1000;

                long endDateSeconds = startDate.getTime() / 1000;

                for (Entry p : vals) {


                    // A zero d2 is treated as unset and takes the current x, so the step that
                    // follows a point at x = 0 is never measured as a gap.
                    if (d2 == 0) {

                        d2 = (long) p.getX();
                    }

                    d1 = (long) p.getX();

                    // we've reached a gap of 90 minutes or longer
                    if ((p.getX() - d2) >= 90 * 60 && d2 > 0) {

                        breakAt.add(index);
                    }

                    d2 = d1;

                    index++;
                }
                // Once any break exists, the list size is appended so the final stretch after the
                // last gap also becomes a series.
                if (breakAt.size() > 0) {
                    breakAt.add(vals.size());
                }


                // With no gap, the result is one series holding a copy of all the points.
                if (breakAt.size() == 0) {
                    series.add(new ArrayList(vals));
                } else {
                    int last = 0;
                    for (int i = 0; i < breakAt.size(); i++) {

                        // Each break index ends one series and starts the next, and the appended
                        // size closes the last series.
                        series.add(new ArrayList(vals.subList(last, breakAt.get(i))));

                        last = breakAt.get(i);

                    }
                }

            } catch (Exception ex) {
            }

            return series;
        }

        /**
         * Returns the points in time order, skipping items whose temperature was missing.
         */
        public ArrayList<Entry> getValues() {
            ArrayList<TempItem> dSet;

            dSet = sortValuesByTimestamp();

            ArrayList<Entry> values = new ArrayList<Entry>();

            for (TempItem item : dSet) {

                if (item.isEmpty() == false) {
                    values.add(new Entry(item.getTimestamp(), item.getTemp()));
                }
            }

            return values;
        }

        /**
         * Sorts every item, including empty ones, by its float timestamp and returns a new list in
         * ascending time order.
         */
        public ArrayList<TempItem> sortValuesByTimestamp() {
            List<Map.Entry<String, TempItem>> list = new LinkedList<Map.Entry<String, TempItem>>(temps.entrySet());

            Collections.sort(list, new Comparator<Object>() {
                public int compare(Object temp1, Object temp2) {

                    return ((Float) ((Map.Entry<String, TempItem>) temp1).getValue().getTimestamp()).compareTo(((Map.Entry<String, TempItem>) temp2).getValue().getTimestamp());
                }
            });

            ArrayList<TempItem> results = new ArrayList<TempItem>();

            for (Iterator<Map.Entry<String, TempItem>> it = list.iterator(); it.hasNext(); ) {
                Map.Entry<String, TempItem> entry = it.next();
                results.add(entry.getValue());
            }

            return results;
        }

        public LineDataSet getDataSet() {
            return dataSet;
        }

        public void setDataSet(LineDataSet dataSet) {
            this.dataSet = dataSet;
        }
    }

    /**
     * This is an inner class used in the TempCollection Class.
     * It just allows us to store each temp based on it's json object timestamp and temperature
     * in an easy to manipulate subclass.
     */
    public class TempItem {
        /**
         * temp is stored as a Float, or left null when the reading had no value.
         */
        private float timestamp;
        private Number temp;

        public TempItem(float timestamp, Number temp) {
            if (temp != null) {
                this.temp = temp.floatValue();
            }

            this.timestamp = timestamp;
        }

        public boolean isEmpty() {
            // A null temperature marks a point that getValues leaves out.
            return temp == null ? true : false;
        }

        public float getTemp() {
            return temp.floatValue();
        }

        public float getTimestamp() {
            return timestamp;
        }
    }

    public HashMap<String,TempCollection> getmDeviceChartData() {
        return mDeviceChartData;
    }

    /**
     * A null map is ignored. The map is kept by reference, so the clearChart call inside loadData
     * empties the caller's map as well.
     */
    public void setmDeviceChartData(HashMap<String,TempCollection> chartData) {

        if(chartData != null) {
            this.mDeviceChartData = chartData;
        }
    }


    public boolean isLoading() {
        return loading;
    }

    /**
     * Lets a caller set or reset the guard that loadData checks before it starts.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public JSONObject getFilter() {
        return filter;
    }

    /**
     * Pass null or an empty object to show everything. Otherwise each device id maps to an object
     * keyed by channel id.
     */
    public void setFilter(JSONObject filter) {
        this.filter = filter;
    }
}
