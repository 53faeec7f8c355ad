/*
 * Lists temperature channels from all of the user's devices in a ListView inside a dashboard cell.
 * Each row shows the current reading, alarm limits, range stats for the latest known session and a
 * sparkline chart. refresh() runs at most about once per second: it loads the session's temp logs
 * on a dedicated HandlerThread, converts them to chart data and posts the result to the main
 * thread, where it replaces chartData and redraws the rows. Meanwhile reloadChannels rebuilds the
 * channel list on the calling thread, filtering by the stored "showActiveTemps" setting and by
 * each channel's source. ChannelListAdapter caches one inflated row per channel number and device
 * id, and touches on a row open a single-channel or manage-channel screen.
 */
package io.privora.android.DashboardWidgets.Matrix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.privora.android.DashboardWidgets.DashboardWidgetCell;
import io.privora.android.ManageChannel2;
import io.privora.android.R;
import io.privora.android.SingleChannelActivity;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.fragments.MatrixFragment;
import io.privora.android.models.FBChannel;
import io.privora.android.models.FBChartManager;
import io.privora.android.models.FBCombinedChartView;
import io.privora.android.models.FBDevice;
import io.privora.android.models.FBTemp;
import io.privora.android.models.Session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatrixTempsViewHolder extends DashboardWidgetCell {

    private Context context;
    private PrivoRaService mService;
    /**
     * Time of the last refresh that passed the throttle; null lets the next refresh through at
     * once.
     */
    private Date lastRefresh;
    private boolean reloadingChannels;
    /**
     * Set true only while refresh is past the throttle, and cleared at the end of the same call.
     */
    private boolean refreshing;

    /**
     * Item clicks on the list are forwarded only when this listener is non-null.
     */
    private MatrixFragment.OnFragmentInteractionListener mListener;
    private ListView channelList;
    private TextView mWaitingMessage;

    private HandlerThread matrixHandlerThread;

    /**
     * Backing list shared with listAdapter: the adapter's clear and add change it, and getCount
     * reads its size directly.
     */
    private ArrayList<FBChannel> channels;
    private ArrayAdapter<FBChannel> listAdapter;

    private Handler refreshHandler;
    private BroadcastReceiver mReceiver;
    private Menu menu;
    private Session mSession;
    /**
     * Replaced only on the main thread by the runnable posted from the background chart job, then
     * read by getView for each sparkline.
     */
    private JSONArray chartData;
    /**
     * Used by show(); getHeight ignores it and returns a fixed size.
     */
    private int height;


    public MatrixTempsViewHolder(View view, Context context) {
        super(view);
        this.context = context;
        this.mService = PrivoRaService.getInstance(this.context);
        this.channelList = itemView.findViewById(R.id.channelsList);
        this.mWaitingMessage = itemView.findViewById(R.id.textWaitingMessage);
        this.channels = new ArrayList<>();
        // The adapter is built on the channels list itself, so adapter changes and channels.size()
        // always agree.
        this.listAdapter = new ChannelListAdapter(this.context, R.layout.channel_row, this.channels);
        this.channelList.setAdapter(listAdapter);
        this.channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    FBChannel cn = (FBChannel) parent.getItemAtPosition(position);
                    mListener.onChannelClicked(cn);
                }
            }
        });


        // Writes the default filter mode only when no value is stored, so a user's choice is kept.
        if(this.mService.readData("showActiveTemps") == null) {
            this.mService.commitData("showActiveTemps", "PrivoRaShowActiveChannels");
        }

        // On "UIChannelUpdate" or "UIRealtimeUpdate" it clears lastRefresh so the throttle lets
        // the following refresh run at once.
        this.mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "UIChannelUpdate":
                    case "UIRealtimeUpdate":
                        lastRefresh = null;
                        refresh();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void show() {
        itemView.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        ((RecyclerView.LayoutParams)params).height = height;
        itemView.setLayoutParams(params);
    }

    @Override
    public void refresh() {
        // Skipped entirely while the cell is hidden, so hidden cells make no data calls.
        if(this.itemView.getVisibility() != View.VISIBLE) return;
        super.refresh();
        try {
            // Only update the chart every 1 second at the fastest, to reduce data calls.
            if (lastRefresh == null) {
                lastRefresh = new Date();
            } else {
                // Whole seconds by integer division: 1500 ms gives 1 and passes, while 999 ms
                // gives 0 and returns.
                Long timeDiff = Math.abs((new Date().getTime() - lastRefresh.getTime()) / 1000);
                if (timeDiff < 1) {
                    Log.d("PrivoRaDebug", "CHART LOADER MATRIX! Too soon to update the chart!");
                    return;
                }
            }
            // The timestamp is updated even when the refreshing check below then returns.
            lastRefresh = new Date();
            if(this.refreshing) return;
            this.refreshing = true;

            // The session is read here on the calling thread; the background job and getView both
            // read it through this field.
            this.mSession = this.mService.getLatestKnownSession();

            // The thread is created once and reused, so chart jobs from successive refreshes run
            // one after another on its looper.
            if(this.matrixHandlerThread == null) {
                this.matrixHandlerThread = new HandlerThread("MatrixChartThread");
                this.matrixHandlerThread.start();
            }
            Looper bgLooper = this.matrixHandlerThread.getLooper();
            Handler bgHandler = new Handler(bgLooper);
            // chartData is built on the background thread and handed to the main thread, which
            // redraws the rows. Rows drawn before the job finishes use the previous chart data, or none.
            bgHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Prepare the chart data!
                        JSONObject temps = mService.fbTempLogManager.getTempLogs(mSession.getDeviceIds(), mSession.getStartDate(), mSession.getEndDate());
                        // Built from the logs for the session's devices and date range; it is
                        // final so the main-thread runnable can capture it.
                        final JSONArray newChartData = PrivoRaUtility.transformTempLogsToChartData(temps, mSession);
                        // chartData and the adapter are touched only on the main thread, which the
                        // list view needs for notifyDataSetChanged.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                chartData = newChartData;
                                listAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (Exception e) {
                        // On failure chartData keeps its previous value, so the sparklines keep
                        // showing older data.
                        Log.e("PrivoRaError", "Exception getTempLogs from refreshUI MatrixFragment.java : " + e.toString());
                    }
                }
            });

            // Runs right away without waiting for the chart job, so the rows drawn now use the old
            // chartData.
            reloadChannels();

        } catch (Exception e) {
            // Clears the flag so that an exception in the middle of a reload does not block later
            // reloads.
            this.reloadingChannels = false;
            Log.e("PrivoRaError", "Exception in refresh MatrixTempsViewHolder : " + e.toString());
        }
        // Reached after success and after a caught exception; the throttle returns above exit
        // before the flag is ever set.
        this.refreshing = false;
    }

    /**
     * Rebuilds the list from scratch: devices in getSortedList order, and each device's channels
     * in getSortedChannels order.
     */
    private void reloadChannels() {
        if(this.reloadingChannels) return;
        this.reloadingChannels = true;
        this.listAdapter.clear();
        String showSetting = this.mService.readData("showActiveTemps");
        Collection<FBDevice> devices = this.mService.userDevices.getSortedList();
        Iterator<FBDevice> iterator = devices.iterator();
        boolean includeFlag = false;
        while (iterator.hasNext()) {
            FBDevice device = iterator.next();
            Collection<FBChannel> enabledChannels = device.getSortedChannels().values();
            Iterator<FBChannel> channel_iterator = enabledChannels.iterator();
            while (channel_iterator.hasNext()) {
                FBChannel channel = channel_iterator.next();
                // Each channel starts included; the filters below can only change this for its own
                // channel.
                includeFlag = true;

                // In active-only mode a channel stays only when it has a current reading and is
                // enabled; in any other mode it stays in at this point.
                if (showSetting.equals("PrivoRaShowActiveChannels")) {
                    // The logic goes like this....
                    // If the current settings is 'show active temps' and the current temp is null, then skip it
                    if (channel.getCurrentTemp() == null || !channel.getEnabled()) {
                        includeFlag = false;
                    } else {
                        includeFlag = true;
                    }
                }

                // A non-null source overrides the check above: 1 always includes, 2 always
                // excludes, and any other source in active-only mode excludes a channel that is
                // not realtime-persisted. For example, source 3 in active mode with a reading but
                // no realtime persist is left out. A null source keeps the earlier decision.
                if(channel.getSource() != null) {
                    if(channel.getSource() == 1) {
                        includeFlag = true;
                    } else if(channel.getSource() == 2) {
                        includeFlag = false;
                    } else if(showSetting.equals("PrivoRaShowActiveChannels") && !channel.isRealtimePersist()) {
                        includeFlag = false;
                    }
                }
                if(includeFlag) {
                    this.listAdapter.add(channel);
                }
            }
        }
        this.reloadingChannels = false;
        // The waiting message shows only when no channel passed the filters.
        this.mWaitingMessage.setVisibility(channels.size() > 0 ? View.GONE : View.VISIBLE);
    }

    public class ChannelListAdapter extends ArrayAdapter<FBChannel> {
        /**
         * Used as a map from a "number-deviceId" key to the row View built for that channel. A
         * channel's row is reused on every getView call, whatever convertView is passed in.
         */
        JSONObject viewGroupCache = new JSONObject();

        public ChannelListAdapter(Context context,
                                  int textViewResourceId) {
            super(context, textViewResourceId);
        }

        public ChannelListAdapter(Context context, int resource,
                                  List<FBChannel> items) {
            super(context, resource, items);
        }

        @Override
        public int getCount() {
            // Counts the outer channels list, the same list the adapter was built on.
            return channels.size();
        }

        // GET VIEW
        @Override
        public View getView(int position_, View v, ViewGroup parent) {
            int position = Integer.valueOf(position_);
            View vi = null;
            FBChannel p = null;
            try {
                // A lookup failure is logged and p stays null.
                p = getItem(position);
            } catch (Exception e) {
                Log.e("PrivoRaError", e.toString());
            }
            if (p != null) {
                // Get cached view
                String cacheKey = String.format("%s-%s", p.getNumber(),
                        p.getDeviceID());
                if (viewGroupCache.has(cacheKey)) {
                    try {
                        vi = (View) viewGroupCache.get(cacheKey);
                    } catch (JSONException e) {
                        Log.e("PrivoRaError", e.toString());
                        vi = null;
                    }
                }

                if (vi == null) {
                    // Otherwise inflate a new view
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    // Inflated with no parent, then kept in the cache so later calls for this
                    // channel reuse it.
                    vi = inflater.inflate(R.layout.channel_row, null);
                    try {
                        viewGroupCache.put(cacheKey, vi);
                    } catch (JSONException e) {
                        Log.e("PrivoRaError", e.toString());
                    }
                }


                // Asks the service to set the channel's range stats for the session's dates before
                // the range labels below are read; with no session the stats are left as they
                // were.
                if (mSession != null) {
                    mService.setChannelTempStats(p, p.getDeviceID(), mSession.getStartDate(),
                            mSession.getEndDate());
                }

                FBTemp currentTemp = p.getCurrentTemp();

                // Display the current temperature
                TextView txtChannelName = (TextView) vi.findViewById(R.id.txtChannelName);
                TextView lblDeviceName = (TextView) vi.findViewById(R.id.lblDeviceName);
                TextView lblCurrentTemp = (TextView) vi.findViewById(R.id.lblCurrentTemp);
                TextView lblMatrixTimestamp = (TextView) vi.findViewById(R.id.lblMatrixTimestamp);
                TextView lblRangeLow = (TextView) vi.findViewById(R.id.lblRangeLow);
                TextView lblRangeHigh = (TextView) vi.findViewById(R.id.lblRangeHigh);
                TextView lblRangeAvg = (TextView) vi.findViewById(R.id.lblRangeAvg);
                TextView lblMinTemp = (TextView) vi.findViewById(R.id.channel_row_min_temp);
                TextView lblMaxTemp = (TextView) vi.findViewById(R.id.channel_row_max_temp);

                if (txtChannelName != null) {
                    txtChannelName.setText(p.getLabel());
                }

                if (lblDeviceName != null) {
                    FBDevice channelDevice = mService.userDevices.getItem(p.getDeviceID());
                    lblDeviceName.setText(channelDevice.getTitle());
                    // Show the alarm settings below the device name
                    if (lblMinTemp != null) {
                        String minTempString = p.getAlarmDisplay("min", channelDevice.getDegreeType());
                        if(minTempString != null && !minTempString.equals("")) {
                            lblMinTemp.setText(minTempString);
                        } else {
                            lblMinTemp.setText("");
                        }
                    }
                    if (lblMaxTemp != null) {
                        String maxTempString = p.getAlarmDisplay("max", channelDevice.getDegreeType());
                        if(maxTempString != null && !maxTempString.equals("")) {
                            // The max alarm text gets two trailing spaces; the min text gets none.
                            lblMaxTemp.setText(maxTempString + "  ");
                        } else {
                            lblMaxTemp.setText("");
                        }
                    }
                }

                // These labels are only set when there is a current reading; otherwise a cached
                // row keeps whatever text it showed before.
                if (lblCurrentTemp != null && currentTemp != null) {
                    lblCurrentTemp.setText(String.format("%s%s", PrivoRaUtility.formatNumber(currentTemp.getTemperatureValue(), "#.#"), currentTemp.getDegreeString()));
                }
                if (lblMatrixTimestamp != null && currentTemp != null) {
                    // The reading's time is shown with the pattern "M/d h:mm:ssa".
                    lblMatrixTimestamp.setText(PrivoRaUtility.formatDate(currentTemp.getDate(), "M/d h:mm:ssa"));
                }
                if (lblRangeHigh != null && p.getRangeHighTemp() != null && currentTemp != null) {
                    lblRangeHigh.setText(String.format("%s%s", PrivoRaUtility.formatNumber(p.getRangeHighTemp(), "#.#"), currentTemp.getDegreeString()));
                }

                if (lblRangeLow != null && p.getRangeLowTemp() != null && currentTemp != null) {
                    lblRangeLow.setText(String.format("%s%s", PrivoRaUtility.formatNumber(p.getRangeLowTemp(), "#.#"), currentTemp.getDegreeString()));
                }

                if (lblRangeAvg != null && p.getRangeAvgTemp() != null && currentTemp != null) {
                    lblRangeAvg.setText(String.format("%s%s", PrivoRaUtility.formatNumber(p.getRangeAvgTemp(), "#.#"), currentTemp.getDegreeString()));
                }

                // SparkLine
                FBCombinedChartView sparkline = (FBCombinedChartView) vi.findViewById(R.id.sparkLineView);
                // A new chart manager is created for the sparkline on every getView call.
                FBChartManager chartManager = new FBChartManager(sparkline, true);
                Log.d("PrivoRaDebug", "Loading sparkline chart");
                // The chart loads only with non-empty chart data and a known session. The filter
                // has the form {deviceId: {channelNumber: channel JSON}}, so only this channel's
                // series is drawn.
                if (chartData != null && chartData.length() > 0 && mSession != null) {
                    chartManager.setStartDate(mSession.getStartDate());
                    try
                    {
                        JSONObject filter = new JSONObject();
                        JSONObject filter_channels = new JSONObject();
                        filter_channels.put(p.getNumber().toString(), FBChannel.toJSON(p));
                        filter.put(p.getDeviceID(), filter_channels);
                        chartManager.setFilter(filter);
                        chartManager.loadData(chartData, false);
                    } catch(Exception ex) {
                        Log.e("PrivoRaError","Error while creating filter JSON in matrix view : " + ex.toString());

                    }
                }

                // Click Handlers
                // 1. Single Channel View
                final FBChannel clickedChannel = p;
                // On finger-up it opens SingleChannelActivity with "channelNumber" and "deviceID".
                // Returning true for every event means the sparkline consumes all its touches.
                sparkline.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            FBDevice d = mService.userDevices.getItem(clickedChannel.getDeviceID());
                            Intent intent = new Intent(PrivoRaUtility.getCurrentActivity(), SingleChannelActivity.class);
                            Bundle b = new Bundle();
                            b.putInt("channelNumber", clickedChannel.getNumber());
                            b.putString("deviceID", d.getDeviceID());
                            intent.putExtras(b);
                            context.startActivity(intent);
                        }
                        return true;
                    }
                });

                // 2. Manage Channel View
                vi.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // The channel is looked up again on its device, and the screen gets
                            // the keys "channel_number" and "device_id", which are named
                            // differently from the sparkline's extras.
                            FBDevice channelDevice = mService.userDevices.getItem(clickedChannel.getDeviceID());
                            FBChannel c = channelDevice.getChannel(clickedChannel.getNumber());
                            Intent intent = new Intent(PrivoRaUtility.getCurrentActivity(), ManageChannel2.class);
                            Bundle b = new Bundle();
                            b.putInt("channel_number", c.getNumber());
                            b.putString("device_id", channelDevice.getDeviceID());
                            intent.putExtras(b);
                            context.startActivity(intent);
                        }
                        return true;
                    }
                });


            } else {
                ((LinearLayout) vi.findViewById(R.id.channelRowContainer)).setVerticalGravity(View.GONE);
            }
            return vi;
        }

    }

    /**
     * Only show() uses this value.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public int getHeight() {
        // Always 600dp converted to pixels, whatever setHeight stored.
        return (int) PrivoRaUtility.convertDPtoPX(600);
    }

    @Override
    public int getType() {
        // This cell reports widget type 1.
        return 1;
    }

}
