/*
 * Shows one session's temperature chart as a dashboard cell, and overlays short-lived popups when
 * the chart reports a highlighted temperature point or note. The constructor wires a chart manager
 * (which calls back into this holder), a marker, and a local broadcast receiver that is registered
 * only while the cell is attached. `setSessionID` picks the session and copies its date range.
 * `refresh` throttles itself, fetches temperature logs for a device list, converts them to chart
 * data, chooses a channel filter, and hands notes, instant readings and data to the manager. The
 * highlight callbacks add a reused inflated view to the constraint layout, position it, and
 * schedule its removal on a `Handler`; `lastRefresh`, `chartLoading` and `highlightHandler` are
 * the state these paths share.
 */
package io.privora.android.DashboardWidgets.Chart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;

import io.privora.android.DashboardWidgets.DashboardWidgetCell;
import io.privora.android.R;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.fragments.RealtimeChartFragment;
import io.privora.android.models.FBChannel;
import io.privora.android.models.FBChartManager;
import io.privora.android.models.FBChartMarker;
import io.privora.android.models.FBCombinedChartView;
import io.privora.android.models.FBDevice;
import io.privora.android.models.FBNote;
import io.privora.android.models.Session;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the chart manager's listener, so highlight and refresh callbacks from the chart land
 * here. Click actions are forwarded to the delegate taken from the hosting context.
 */
public class ChartViewHolder extends DashboardWidgetCell implements FBChartManager.FBChartManagerListener {
    private FBChartManager mChartManager;
    private FBChartMarker mChartMarker;
    /**
     * Query bounds for the temperature logs in `refresh`; they are copied from the session in
     * `setSessionID` and can be replaced through the setters.
     */
    private Date startDate;
    private Date endDate;
    /**
     * When non-null, this filter takes precedence over the drive-layer filters that `refresh`
     * would otherwise build.
     */
    private JSONObject chartFilters;
    /**
     * Stays null until `setSessionID` finds a session. `refresh` and the highlight code look the
     * session up by this id.
     */
    private Integer mSessionID;
    private PrivoRaService mService;
    private BroadcastReceiver mReceiver;
    private View realtimeView;
    private TextView mWaitingMessage;
    /**
     * When false, the temperature popup hides its add-note icon and shows a "M/d h:mma" date
     * instead of the supplied time string.
     */
    private boolean canAddNote = true;
    private RealtimeChartFragment.OnFragmentInteractionListener mListener;
    private FlowLayout realtimeContainer;
    private Timer chartRefreshTimer;
    private TimerTask chartRefreshTimerTask;
    private LineChart mChart;
    ConstraintLayout constraintLayout;
    private Context context;
    /**
     * Timestamp of the last accepted refresh, used for the one-second throttle; setting it to null
     * lets the next `refresh` run at once.
     */
    private Date lastRefresh;
    /**
     * If set, `defaultChartFilters` returns this list as-is instead of deriving device ids from
     * the session.
     */
    private ArrayList<String> deviceIDs;
    private boolean refreshing;
    private ChartViewHolderDelegate delegate;
    private Handler highlightHandler;
    private Runnable highlightRunnable;
    /**
     * Guards against a nested refresh while this holder is already preparing chart data; it is
     * reset on both the normal path and the exception path.
     */
    private boolean chartLoading;
    /**
     * Applied to the RecyclerView layout params by `show`; `getHeight` does not read it.
     */
    private int height;
    /**
     * Inflated once in the constructor and reused: each highlight removes the view, re-adds it to
     * `constraintLayout` and repositions it.
     */
    View tempHighlight, noteHighlight;
    private Handler loadDeviceChannelHander;
    private Runnable loadDeviceChannelRunnable;

    /**
     * The start date is forwarded to the manager at once, while `setEndDate` only stores its
     * value, which is used on the next `refresh` query.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
        this.mChartManager.setStartDate(this.startDate);
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setDeviceIDs(ArrayList<String> deviceIDs) {
        this.deviceIDs = deviceIDs;
    }

    public FBChartManager getChartManager() {
        return this.mChartManager;
    }

    public void setCanAddNote(boolean canAddNote) {
        this.canAddNote = canAddNote;
    }

    /**
     * The context must implement `ChartViewHolderDelegate`, because the cast below throws
     * `ClassCastException` otherwise. The manager is built before the marker, since the marker
     * takes the manager's x-value formatter.
     */
    public ChartViewHolder(View view, Context context, Integer sessionID) {
        super(view);
        this.constraintLayout = (ConstraintLayout)view.findViewById(R.id.chart_layout);
        this.context = context;
        this.setDelegate((ChartViewHolderDelegate)context);
        this.mService = PrivoRaService.getInstance(this.context);
        this.mChartManager = new FBChartManager((FBCombinedChartView)view.findViewById(R.id.chartWidget), false);
        this.mChartManager.setListener(this);
        this.mChartMarker = new FBChartMarker(this.context, this.mChartManager.getXValueFormatter(), R.layout.fbchartmarker);


        // Clearing `lastRefresh` in each branch bypasses the one-second throttle in `refresh`.
        // "UIChannelUpdate" is in the filter but reaches the default branch, which does nothing.
        this.mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                String action = intent.getAction();

                switch(action) {
                    case "UIDriveLayerStateChanges":
                        ChartViewHolder.this.lastRefresh = null;
                        ChartViewHolder.this.refresh();
                        break;
                    // Example: if the latest known session is 12 and the extra is "15", the holder
                    // switches to 15, clears the chart, then refreshes. A missing or non-numeric
                    // "sessionid" extra makes `Integer.valueOf` throw inside `onReceive`.
                    case "UISessionCreated":
                        ChartViewHolder.this.lastRefresh = null;
                        Session currentSession = mService.getLatestKnownSession();
                        if(currentSession != null) {
                            String newID = intent.getStringExtra("sessionid");
                            if (currentSession.getSessionID().intValue() != Integer.valueOf(newID).intValue()) {
                                ChartViewHolder.this.setSessionID(Integer.valueOf(newID));
                                ChartViewHolder.this.mChartManager.clearChart();
                            }
                            ChartViewHolder.this.refresh();
                        }
                        break;
                    // This branch only clears the throttle and does not refresh. A missing
                    // "session_id" extra defaults to 0, which matches only a session id of 0.
                    case "UISessionChartUpdate":
                        int chartUpdateSessionID = intent.getIntExtra("session_id", 0);
                        if (ChartViewHolder.this.mSessionID != null && chartUpdateSessionID == ChartViewHolder.this.mSessionID.intValue()) {
                            ChartViewHolder.this.lastRefresh = null;
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        // Must run after `mService` and `mChartManager` exist, because `setSessionID` uses both.
        this.setSessionID(sessionID);
        final IntentFilter filter = new IntentFilter("UISessionCreated");
        filter.addAction("UIChannelUpdate");
        filter.addAction("UISessionChartUpdate");
        filter.addAction("UIDriveLayerStateChanges");
        // The receiver is registered only while the cell is attached, so a dashboard that is
        // taken down releases its holder.
        this.itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                LocalBroadcastManager.getInstance(ChartViewHolder.this.context).registerReceiver(ChartViewHolder.this.mReceiver, filter);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                LocalBroadcastManager.getInstance(ChartViewHolder.this.context).unregisterReceiver(ChartViewHolder.this.mReceiver);
            }
        });
        // Inflated with no parent, so these views have no layout params until they are added to
        // `constraintLayout`. That is why the highlight methods read the params only after
        // `addView`.
        LayoutInflater inflater = LayoutInflater.from(this.context);
        this.noteHighlight = inflater.inflate(R.layout.chart_highlight_note, (ViewGroup)null, false);
        this.tempHighlight = inflater.inflate(R.layout.chart_highlight_temp, (ViewGroup)null, false);


    }

    /**
     * Any exception raised by the manager is logged and swallowed, leaving the previous sparkline
     * mode in place.
     */
    public void setSparkline(boolean sparkline) {
        try {
            this.mChartManager.setSparkLine(Boolean.valueOf(sparkline).booleanValue());

        } catch (Exception e) {
            Log.e("PrivoRaError", e.toString());
        }
    }

    public void setChartFilters(JSONObject chartFilters) {
        this.chartFilters = chartFilters;
    }

    public void setDelegate(ChartViewHolderDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * A null id means "use the latest known session". If no session is found, the current id and
     * dates are left unchanged. Session detail is requested only on the first successful
     * assignment, while `mSessionID` is still null.
     */
    public void setSessionID(Integer sessionID) {
        Object session;
        if(sessionID == null) {
            session = this.mService.getLatestKnownSession();
        } else {
            session = this.mService.userSessions.getItem(sessionID);
        }

        if(session != null) {
            if(this.mSessionID == null) {
                this.mService.requestSessionDetail(((Session)session).getSessionID());
            }

            this.mSessionID = ((Session)session).getSessionID();
            this.startDate = ((Session)session).getStartDate();
            this.endDate = ((Session)session).getEndDate();
            this.mChartManager.setStartDate(this.startDate);
        }

    }

    /**
     * Assumes the item sits in a RecyclerView, because the params are cast to
     * `RecyclerView.LayoutParams`. The stored height is applied, so `setHeight` should be called
     * before `show`.
     */
    @Override
    public void show() {
        this.itemView.setVisibility(View.VISIBLE);
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) this.itemView.getLayoutParams();
        params.height=this.height;
        this.mChartManager.refreshLayout();
        this.itemView.setLayoutParams(params);
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Always returns 600dp converted to pixels, independent of the `height` field.
     */
    @Override
    public int getHeight(){
        return (int) PrivoRaUtility.convertDPtoPX(600);
    }

    /**
     * A cell that is not visible skips the work, and `lastRefresh` is left untouched.
     */
    @Override
    public void refresh() {
        if(this.itemView.getVisibility() != View.VISIBLE) {
            return;
        } else {
            super.refresh();

            if(this.lastRefresh == null) {
                this.lastRefresh = new Date();
            } else {
                // The integer division truncates toward zero. Example: 999 ms gives 0 and returns
                // early, 1000 ms gives 1 and proceeds. A clock moved back by 500 ms gives 0
                // (throttled), and by 1500 ms gives |-1| = 1 (proceeds).
                long elapsed = (new Date()).getTime() - this.lastRefresh.getTime();
                if(Math.abs(elapsed / 1000) < 1) {
                    Log.d("PrivoRaDebug", "CHART LOADER! Too soon to update the chart!");
                    return;
                }
            }

            // The timestamp is restamped before any early return below, so a failed attempt still
            // throttles retries for one second.
            this.lastRefresh = new Date();

            try {
                Session session = this.mService.userSessions.getItem(this.mSessionID);
                if(session == null) {
                    return;
                }
                // If the manager is already loading, the whole refresh is skipped. `chartLoading`
                // additionally blocks re-entry during this holder's own preparation.
                if(!this.mChartManager.isLoading()){
                    if(chartLoading){return;}
                    else {
                        chartLoading = true;
                    }
                    // Data is loaded only if the logs are non-null and either the logs or the
                    // session's instant readings are non-empty. Otherwise the chart keeps its
                    // previous content.
                    JSONObject tLogs = this.mService.fbTempLogManager.getTempLogs(this.defaultChartFilters(), this.startDate, this.endDate);
                    if(tLogs != null && (tLogs.length() > 0 || session.getInstantReadings().length() > 0)) {
                        JSONArray data = PrivoRaUtility.transformTempLogsToChartData(tLogs, session);
                        this.mChartManager.setStartDate(session.getStartDate());
                        // Filter precedence: an explicit `chartFilters`, then drive-layer filters
                        // when the state is not "UIDriveLayerOff", otherwise no filter. The state
                        // "UIDriveLayerOn" builds filters for every device; any other non-off
                        // state limits them to the active drive device.
                        if(this.chartFilters != null) {
                            this.mChartManager.setFilter(this.chartFilters);
                        } else if(!this.mService.getDriveLayerState().equals("UIDriveLayerOff")) {
                            FBDevice activeDriveDevice = this.mService.getActiveDriveDevice();
                            if(this.mService.getDriveLayerState().equals("UIDriveLayerOn")) {
                                activeDriveDevice = null;
                            }

                            JSONObject driveFilters = this.driveChartChannelFilters(activeDriveDevice != null?activeDriveDevice.getDeviceID():null);
                            if(driveFilters != null) {
                                this.mChartManager.setFilter(driveFilters);
                            } else {
                                this.mChartManager.setFilter(null);
                            }
                        } else {
                            this.mChartManager.setFilter(null);
                        }
                        // Loading is checked again after the filter is set, so the data load is
                        // skipped if the manager reports loading at this point. Notes and instant
                        // readings are set before `loadData`.
                        if(!this.mChartManager.isLoading()) {
                            Session jRealtimeSession = this.mService.userSessions.getItem(this.mSessionID);
                            this.mChartManager.setNotes(jRealtimeSession.getNotes());
                            this.mChartManager.setInstantReadings(jRealtimeSession.getInstantReadingsAsArrayList());
                            this.mChartManager.loadData(data, true);
                        }

                    }
                    chartLoading = false;
                }
            } catch (Exception exception) {
                chartLoading = false;
                Log.e("PrivoRaError", exception.toString());
            }
        }


    }

    /**
     * No extra work is needed here once the manager finishes a refresh.
     */
    @Override
    public void chartRefreshed() {
    }

    /**
     * Builds a map of the form {deviceID: {channelNumber: channelJSON}, "fan_"+deviceID:
     * {"1":"1"}, "setpoint_"+deviceID: {"1":"1"}}. A null `filterDeviceID` includes every session
     * device. In the "UIDriveLayerOnFiltered" state, only each device's drive control channel is
     * kept. Devices with no matching channel are left out, and the result is never null.
     */
    private JSONObject driveChartChannelFilters(String filterDeviceID) {
        JSONObject filters = new JSONObject();
        boolean filteronedevice = this.mService.getDriveLayerState().equals("UIDriveLayerOnFiltered");

        try {
            Session session = this.mService.userSessions.getItem(this.mSessionID);

            for(String deviceID : session.getDeviceIds()) {
                JSONObject channelDictionary = new JSONObject();

                try {
                    JSONObject sessionDevice = session.getSessionDevice(deviceID);
                    if(filterDeviceID == null || filterDeviceID.equals(deviceID)) {
                        // A device without a drive control channel makes `intValue()` throw. That
                        // exception is logged by the per-device catch, and the device is left out
                        // of the map.
                        int filteredChannel = session.getDriveControlChannel(deviceID).intValue();
                        JSONArray deviceChannels = sessionDevice.getJSONArray("channels");

                        // A failure partway through the channel loop is swallowed. Channels
                        // already added for that device are kept.
                        try {
                            for(int chanIndex = 0; chanIndex < deviceChannels.length(); ++chanIndex) {
                                JSONObject chanData = deviceChannels.getJSONObject(chanIndex);
                                if((chanData.getInt("channel") == filteredChannel || !filteronedevice) && chanData != null) {
                                    FBChannel channel = FBChannel.fromJSON(chanData);
                                    channelDictionary.put(channel.getNumber().toString(), FBChannel.toJSON(channel));
                                }
                            }
                        } catch (Exception sessionException) {
                        }
                    }
                } catch (Exception exception) {
                    Log.e("PrivoRaError", "Drivechartchannelfilters exception1 : " + exception);
                }

                if(channelDictionary.length() > 0) {
                    filters.put(deviceID, channelDictionary);
                    filters.put("fan_" + deviceID, new JSONObject("{\'1\':\'1\'}"));
                    filters.put("setpoint_" + deviceID, new JSONObject("{\'1\':\'1\'}"));
                }
            }
        } catch (Exception driveLayerException) {
            Log.e("PrivoRaError", "Drivechartchannelfilters exception2 : " + driveLayerException);
        }

        return filters;
    }

    /**
     * Example: devices A and B, where only A has a drive control channel and the layer is on,
     * yield [A, fan_A, setpoint_A, B].
     */
    private ArrayList<String> defaultChartFilters() {
        if(this.deviceIDs != null) {
            return this.deviceIDs;
        } else {
            ArrayList<String> deviceIDList = new ArrayList();

            try {
                Session session = this.mService.userSessions.getItem(this.mSessionID);

                for(String deviceID : session.getDeviceIds()) {

                    try {
                        // The device id is added before any lookup that may throw, so every
                        // session device stays in the list even when its channel data is unusable.
                        deviceIDList.add(deviceID);
                        JSONObject sessionDevice = session.getSessionDevice(deviceID);
                        Integer driveControlChannel = session.getDriveControlChannel(deviceID);
                        if(driveControlChannel == null) {
                            continue;
                        }

                        JSONArray chanArray = sessionDevice.getJSONArray("channels");
                        // Drive control channels are treated as 1-based, so channel 2 is read from
                        // index 1. A lookup failure skips the fan and setpoint ids for that
                        // device.
                        JSONObject deviceChannel =  chanArray.getJSONObject(driveControlChannel.intValue() - 1);
                        FBChannel channel = FBChannel.fromJSON(deviceChannel);
                        JSONObject channelDict = new JSONObject();
                        channelDict.put(channel.getNumber().toString(), (Object)channel);
                        if(!this.mService.getDriveLayerState().equals("UIDriveLayerOff")) {
                            deviceIDList.add("fan_" + deviceID);
                            deviceIDList.add("setpoint_" + deviceID);
                        }
                    } catch (Exception sessionException) {
                    }
                }
            } catch (Exception driveLayerException) {
            }

            return deviceIDList;
        }
    }
    /**
     * The previous popup is removed and any pending hide is cancelled first. A missing
     * "coordinates" object throws and leaves no popup at all.
     */
    @Override
    public void chartTempValueHighlighted(JSONObject coords) {
        Log.d("CHART_CALLBACK", "chart temp selected!");
        this.constraintLayout.removeView(this.tempHighlight);
        if(this.highlightHandler != null ){
            this.highlightHandler.removeCallbacksAndMessages(null);
        }
        try {
            coords.getJSONObject("coordinates");
            this.constraintLayout.addView(tempHighlight);
            // Sized to 175x36dp and pinned to the top-right corner of the layout with zero
            // margins; the coordinates are not used for placement.
            ViewGroup.LayoutParams lp2 = tempHighlight.getLayoutParams();
            lp2.width =(int)PrivoRaUtility.convertDPtoPX(175.0F);
            lp2.height = (int)PrivoRaUtility.convertDPtoPX(36.0F);
            tempHighlight.setLayoutParams(lp2);

            TextView lbl = (TextView) this.tempHighlight.findViewById(R.id.lbl_temp_time);
            TextView temp = (TextView) this.tempHighlight.findViewById(R.id.lbl_temp);
            ImageView add_note = (ImageView) this.tempHighlight.findViewById(R.id.add_note);
            ConstraintLayout tmpLayout = (ConstraintLayout) tempHighlight.findViewById(R.id.constraint_layout_temp_highlight);
            boolean isDrive = false;
            // Points whose data type is "drive" get no click action and no add-note icon. A
            // missing "data" or "type" is logged and treated as not drive.
            try {
                JSONObject innerData = coords.getJSONObject("data");
                if (innerData != null && innerData.getString("type").equals("drive")) {
                    isDrive = true;
                }
            } catch (JSONException e) {
                Log.e("PrivoRaError", e.toString());
                e.printStackTrace();
            }

            if(!isDrive) {
                tmpLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(ChartViewHolder.this.delegate != null){
                            try {
                                // "highlightDate" must hold a `Date` object, not a string, or the
                                // cast throws `ClassCastException`.
                                ChartViewHolder.this.delegate.tempHighlightClicked(coords.getInt("channel"), coords.getString("device"), (Date)coords.get("highlightDate"),  mSessionID);
                            } catch (JSONException e) {
                                Log.e("PrivoRaError", e.toString());
                            }
                        }
                    }
                });
                add_note.setVisibility(View.VISIBLE);
            }
            else {
                tmpLayout.setOnClickListener(null);
                add_note.setVisibility(View.GONE);
            }

            lbl.setText(coords.getString("timeString"));
            temp.setText(coords.getString("tempString"));
            tmpLayout.setBackgroundColor(coords.getInt("color"));
            if(!canAddNote){
                add_note.setVisibility(View.GONE);
                lbl.setText(PrivoRaUtility.formatDate((Date) coords.get("highlightDate"),"M/d h:mma"));
            }
            ConstraintSet tmpSet = new ConstraintSet();
            tmpSet.clone(constraintLayout);
            tmpSet.connect(tempHighlight.getId(), ConstraintSet.TOP, constraintLayout.getId(), ConstraintSet.TOP,0);
            int right = 0;
            tmpSet.connect(tempHighlight.getId(), ConstraintSet.RIGHT, constraintLayout.getId(), ConstraintSet.RIGHT, right);
            tmpSet.applyTo(constraintLayout);

            //Start the hide timer.

            this.highlightHandler = new Handler();
            this.highlightRunnable = new Runnable() {
                @Override
                public void run() {
                    ChartViewHolder.this.clearChartHighlights();
                }
            };
            // The temperature popup hides itself after 2 seconds through `clearChartHighlights`.
            this.highlightHandler.postDelayed(highlightRunnable, 2000);


        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }


    }

    /**
     * The "data" field carries the note uuid. If the session has no such note, the method returns
     * after the old popup has already been removed.
     */
    @Override
    public void chartNoteValueHighlighted(JSONObject coords) {
        this.constraintLayout.removeView(this.noteHighlight);

        if(this.highlightHandler != null ){
            this.highlightHandler.removeCallbacksAndMessages(null);
        }
        try {
            JSONObject lp = coords.getJSONObject("coordinates");
            String note_uuid = coords.getString("data");
            Session session = mService.userSessions.getItem(mSessionID);
            FBNote note = session.getNote(note_uuid);
            if(note == null ){
                return;
            }

            this.constraintLayout.addView(noteHighlight);
            ViewGroup.LayoutParams lp2 =  noteHighlight.getLayoutParams();
            lp2.width =(int)PrivoRaUtility.convertDPtoPX(130.0F);
            lp2.height = (int)PrivoRaUtility.convertDPtoPX(50.0F);
            noteHighlight.setLayoutParams(lp2);

            TextView lbl = (TextView) this.noteHighlight.findViewById(R.id.lbl_note_time);
            TextView temp = (TextView) this.noteHighlight.findViewById(R.id.lbl_note_text);
            ImageView note_image = (ImageView) this.noteHighlight.findViewById(R.id.note_image);
            TextView lbl_media = (TextView) this.noteHighlight.findViewById(R.id.lbl_media_count);
            ConstraintLayout tmpLayout = (ConstraintLayout) noteHighlight.findViewById(R.id.constraint_layout_note_highlight);

            tmpLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(ChartViewHolder.this.delegate != null){
                        ChartViewHolder.this.delegate.noteHighlightClicked(note.getSession_id(), note.getNote_uuid());
                    }
                }
            });
            lbl.setText(PrivoRaUtility.formatDate(note.getNote_time(), "h:mm a"));
            temp.setText(note.getNote_text());
            // Shows the first media image, plus a "+N" count of the rest. Example: 3 media items
            // give "+2".
            if(note.getMedia().size() > 0){
                note_image.setVisibility(View.VISIBLE);
                note_image.setImageBitmap(note.getMedia().get(0).getLoadedImage());
                note_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if(note.getMedia().size() > 1){
                    lbl_media.setVisibility(View.VISIBLE);
                    lbl_media.setText(String.format("+%d", note.getMedia().size() - 1));
                }
                else {
                    lbl_media.setVisibility(View.GONE);
                }
            }
            else {
                note_image.setVisibility(View.GONE);
                lbl_media.setVisibility(View.GONE);
            }
            // "x" is treated as the bubble's centre. The final left margin subtracts half of the
            // layout-param width from it.
            double x = lp.getDouble("x");
            double y = lp.getDouble("y");
            final int padding = (int)PrivoRaUtility.convertDPtoPX(16);
            int left = 0;
            // Keep the note bubble inside the chart's horizontal bounds.
            if(x - noteHighlight.getWidth()/2 < left + padding){
                x = x + noteHighlight.getWidth()/2 +left + padding;
            }
            if(x + noteHighlight.getWidth()/2 > constraintLayout.getWidth() - padding){
                x = constraintLayout.getWidth() - noteHighlight.getWidth()/2 -padding;
            }
            x = Math.round(x);
            y = Math.round(y);
            ConstraintSet tmpSet = new ConstraintSet();
            tmpSet.clone(constraintLayout);
            tmpSet.connect(noteHighlight.getId(), ConstraintSet.TOP, constraintLayout.getId(), ConstraintSet.TOP,(int)y);
            int right = (int)x;
            tmpSet.connect(noteHighlight.getId(), ConstraintSet.LEFT, constraintLayout.getId(), ConstraintSet.LEFT, right - noteHighlight.getLayoutParams().width/2);
            tmpSet.applyTo(constraintLayout);


            //Start the hide timer.

            this.highlightHandler = new Handler();
            this.highlightRunnable = new Runnable() {
                @Override
                public void run() {
                    ChartViewHolder.this.clearChartHighlights();
                }
            };
            // The note popup stays for 4 seconds, twice as long as the temperature popup.
            this.highlightHandler.postDelayed(highlightRunnable, 4000);


        } catch (JSONException e) {
            Log.e("PrivoRaError", e.toString());
        }
    }

    /**
     * Both popups are removed, because removing a view that is not a child does nothing. Any
     * pending hide is cancelled, and the scheduled runnables also call this method.
     */
    @Override
    public void clearChartHighlights() {
        this.constraintLayout.removeView(this.noteHighlight);
        this.constraintLayout.removeView(this.tempHighlight);
        if(this.highlightHandler != null ){
            this.highlightHandler.removeCallbacksAndMessages(null);
        }
    }


    Handler mChartHandler = null;
    Handler mHtHandler;
    Handler mUiHandler;
    HandlerThread handlerThread;
    HandlerThread mChartHandlerThread = null;
    Handler mChartLoadHandler = null;
    HandlerThread mChartLoadHandlerThread = null;
    /**
     * Implemented by the hosting context, which the constructor casts to this type.
     * `tempHighlightClicked` receives the channel, device, highlighted date and session id of the
     * tapped point.
     */
    public interface ChartViewHolderDelegate {
        void tempHighlightClicked(Integer channel, String device, Date newDate, Integer sessionId);
        void noteHighlightClicked(Integer sessionId, String noteUUID);
    }
}
