/*
 * Shows one device channel's current reading, alarm limits, range stats and a chart, and redraws
 * them every five seconds between onResume and onPause and on two local broadcasts. onCreate finds
 * the channel from the "channelNumber" and "deviceID" extras, restores or sets up the time range,
 * and builds the chart holder and the channel row. refreshUI does every redraw: it fetches the
 * device, session and channel from the service again, recomputes stats for rangeStart to rangeEnd,
 * fills the text views, and passes filter, start date and device IDs to the chart holder. The
 * options menu switches between the live session range and a past range, and isHistorical chooses
 * whether stats, filter and device list use the device ID or historicalFilter.
 */
package io.privora.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.charts.CombinedChart;

import io.privora.android.DashboardWidgets.Chart.ChartViewHolder;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBChannel;
import io.privora.android.models.FBChartManager;
import io.privora.android.models.FBChartMarker;
import io.privora.android.models.FBDevice;
import io.privora.android.models.FBTemp;
import io.privora.android.models.Session;

import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class SingleChannelActivity extends AppCompatActivity implements ChartViewHolder.ChartViewHolderDelegate {


    private Bundle mBundle;
    private PrivoRaService mService;
    private FBChannel mChannel;
    /**
     * Kept from the intent extras so onResume and refreshUI can fetch the channel again from the
     * service's device list, instead of relying on the mChannel held here.
     */
    private Integer channelNumber;
    private String deviceID;
    private Session mSession;
    private ChartViewHolder chartViewHolder;
    private ConstraintLayout channelViewHolder;
    CombinedChart chartView;
    /**
     * Start of the shown range; it stays null in live mode when there is no session, and refreshUI
     * fills it from the session start once one exists.
     */
    private Date rangeStart;
    /**
     * End of the shown range; refreshUI resets it to the current time on every call.
     */
    private Date rangeEnd;
    /**
     * True after a past range is picked from the menu; it makes stats, filter and device IDs use
     * historicalFilter in place of the device ID.
     */
    private boolean isHistorical;
    /**
     * Built in onCreate as "<boardID>_<channelNumber>", for example board B7 and channel 3 give
     * "B7_3", and used as the key for past-range requests.
     */
    private String historicalFilter;
    private DialogInterface.OnClickListener dialogClickListener;
    private AlertDialog.Builder builder;
    /**
     * A new handler is made on each onResume and cleared in onPause, so only one five-second loop
     * runs at a time.
     */
    private Handler refreshHandler;
    private Number mSessionID;
    FBChartMarker mChartMarker;
    FBChartManager mChartManager;

    TextView channelName, deviceName, currentTemp, timestamp, rangeLow, rangeHigh, rangeAvg, minTemp, maxTemp;
    ConstraintLayout singleChannelLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        // All setup runs in one try, so an exception at any step is only logged and every field
        // set after that step stays null.
        try {

            setContentView(R.layout.activity_single_channel);

            mService = PrivoRaService.getInstance(this);

            // The session can be null here, so each later use checks for it.
            mSession = mService.getLatestKnownSession();

            try {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            } catch (Exception e){
                Log.e("PrivoRaError", "Cannot add action bar to Single Channel activity : " + e.toString());
            }
            mBundle = getIntent().getExtras();
            // Bundle.getInt returns 0 when the key is missing; a missing extras bundle throws here
            // and the outer catch logs it.
            channelNumber = mBundle.getInt("channelNumber");
            deviceID = mBundle.getString("deviceID");

            FBDevice device = mService.userDevices.getItem(deviceID);
            mChannel = device.getChannel(channelNumber);

            boolean isRestored = false;
            // Saved values win over the defaults below; the keys match those written in
            // onSaveInstanceState and hold epoch milliseconds from Date.getTime, which is what the
            // Date constructor takes.
            if (savedInstanceState != null){
                try {
                    rangeStart = new Date(savedInstanceState.getLong("rangeStartSeconds"));
                    rangeEnd = new Date(savedInstanceState.getLong("rangeEndSeconds"));
                    historicalFilter = savedInstanceState.getString("historicalFilter");
                    isHistorical = savedInstanceState.getBoolean("isHistorical");
                    isRestored = true;
                } catch (Exception e){
                    Log.e("PrivoRaError", String.format("Exception restore savedInstance Single Channel : %s", e));
                }

            }

            // Live defaults: the range runs from the session start to now, and the past-range key
            // is made from the board ID and the channel number.
            if (!isRestored){
                rangeStart = mSession != null ? mSession.getStartDate() : null;
                rangeEnd = new Date();
                historicalFilter = String.format("%s_%s", device.getBoardID(), mChannel.getNumber());
            }


            singleChannelLayout = (ConstraintLayout) findViewById(R.id.singleChannelInfo);

            ConstraintLayout chartContainer = (ConstraintLayout) findViewById(R.id.chart_container);
            // Inflating with a root attaches widget_chart to chartContainer and returns the
            // container, so v is chartContainer itself.
            View v = getLayoutInflater().inflate(R.layout.widget_chart, chartContainer);
            chartViewHolder = new ChartViewHolder(v, this, mSession != null ? mSession.getSessionID() : null);
            // Hidden until the first refreshUI has given it filters, a start date and device IDs
            // and made it visible.
            chartViewHolder.itemView.setVisibility(View.INVISIBLE);
            chartViewHolder.setCanAddNote(false);
            chartViewHolder.setSparkline(true);


            // Inflated without attaching so its layout params and ID can be set before addView.
            channelViewHolder = (ConstraintLayout) LayoutInflater.from(getBaseContext()).inflate(R.layout.channel_row, singleChannelLayout, false);
            channelName = (TextView) channelViewHolder.findViewById(R.id.txtChannelName);
            deviceName = (TextView) channelViewHolder.findViewById(R.id.lblDeviceName);
            currentTemp = (TextView) channelViewHolder.findViewById(R.id.lblCurrentTemp);
            timestamp = (TextView) channelViewHolder.findViewById(R.id.lblMatrixTimestamp);
            rangeLow = (TextView) channelViewHolder.findViewById(R.id.lblRangeLow);
            rangeHigh = (TextView) channelViewHolder.findViewById(R.id.lblRangeHigh);
            rangeAvg = (TextView) channelViewHolder.findViewById(R.id.lblRangeAvg);
            minTemp = (TextView) channelViewHolder.findViewById(R.id.channel_row_min_temp);
            maxTemp = (TextView) channelViewHolder.findViewById(R.id.channel_row_max_temp);

            CombinedChart sparkline = (CombinedChart) channelViewHolder.findViewById(R.id.sparkLineView);
            sparkline.setNoDataText("");



            // A size of 0 by 0 means match-constraint in ConstraintLayout, so the four connections
            // below stretch the row to fill singleChannelLayout.
            ConstraintLayout.LayoutParams cDescriptionParms = new ConstraintLayout.LayoutParams(0,0);
            channelViewHolder.setLayoutParams(cDescriptionParms);
            // ConstraintSet links views by ID, so the row needs an ID that no other view in this
            // layout uses.
            channelViewHolder.setId(324234);

            singleChannelLayout.addView(channelViewHolder);

            ConstraintSet set = new ConstraintSet();
            // The clone must come after addView so the set includes the new row; connecting all
            // four sides to the parent pins the row edge to edge.
            set.clone(singleChannelLayout);
            set.connect(channelViewHolder.getId(), ConstraintSet.TOP, singleChannelLayout.getId(), ConstraintSet.TOP, 0);
            set.connect(channelViewHolder.getId(), ConstraintSet.RIGHT, singleChannelLayout.getId(), ConstraintSet.RIGHT, 0);
            set.connect(channelViewHolder.getId(), ConstraintSet.LEFT, singleChannelLayout.getId(), ConstraintSet.LEFT, 0);
            set.connect(channelViewHolder.getId(), ConstraintSet.BOTTOM, singleChannelLayout.getId(), ConstraintSet.BOTTOM, 0);
            set.applyTo(singleChannelLayout);
            this.setTitle("Channel Detail");


            final SingleChannelActivity activity = this;

            // Any press on the channel area opens the editor; returning true on ACTION_DOWN takes
            // the whole gesture, and other actions return false.
            singleChannelLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            activity.startEditActivity();
                            return true;
                        }
                    } catch(Exception e){
                        Log.e("PrivoRaError", String.format("Exception onTouch singleChannel %s", e));
                    }

                    return false;
                }
            });

            // mSessionReceiver turns both actions into refreshUI. It is registered here and
            // removed only in onDestroy, so broadcasts still redraw while the activity is paused.
            IntentFilter intentFilter = new IntentFilter("UISessionChartUpdate");
            intentFilter.addAction("UIHistoricalChartUpdate");

            LocalBroadcastManager.getInstance(this).registerReceiver(mSessionReceiver, intentFilter);


        } catch (Exception e){
            Log.e("PrivoRaError", String.format("Exception caught in onCreate of SingleChannelActivity : %s", e.toString()));
        }

    }

    /**
     * Fetches the device and channel again from the service using mChannel's device ID and number,
     * then opens ManageChannel2 with the keys "channel_number" and "device_id", which differ from
     * this activity's own extra keys.
     */
    private void startEditActivity(){

        FBDevice d = mService.userDevices.getItem(mChannel.getDeviceID());
        FBChannel c = d.getChannel(mChannel.getNumber());

        Intent singleChannelIntent = new Intent(this, ManageChannel2.class);
        Bundle b = new Bundle();
        b.putInt("channel_number", c.getNumber());
        b.putString("device_id", d.getDeviceID());
        singleChannelIntent.putExtras(b);
        startActivity(singleChannelIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSession = mService.getLatestKnownSession();
        try {
            if (mSession != null) {
                // Asks the service for fresh session detail before the first redraw below.
                mService.requestSessionDetail(mSession.getSessionID());
            }

            FBDevice device = mService.userDevices.getItem(deviceID);
            mChannel = device.getChannel(channelNumber);



        } catch(Exception e){
            Log.e("PrivoRaError", String.format("Exception onResume SingleChannelActivity : %s", e));
        }

        // Redraws at once, then the runnable below redraws every 5000 ms by posting itself again
        // until onPause removes it.
        refreshUI();

        refreshHandler = new Handler(Looper.getMainLooper());

        refreshHandler.postDelayed(new Runnable() {
            public void run() {
                refreshUI();
                refreshHandler.postDelayed(this, 5000);
            }
        }, 5000);

    }

    /**
     * Both actions lead to the same full redraw; any other action is ignored.
     */
    private BroadcastReceiver mSessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action= intent.getAction();
            switch(action){

                case "UISessionChartUpdate":
                    refreshUI();
                    break;
                case "UIHistoricalChartUpdate":
                    refreshUI();
                    break;
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // A null token removes every pending post on this handler, which stops the self-posting
        // refresh loop.
        refreshHandler.removeCallbacksAndMessages(null);

    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSessionReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_single_channel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home opens MainActivity instead of finishing. The edit and Time Range cases break and fall
     * through to the superclass, while home returns true at once.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                Intent i = new Intent(this, MainActivity.class);
                startActivity(i);
                return true;
            case R.id.edit_single_channel:
                startEditActivity();
                break;
            case R.id.single_channel_historical_menu:

                // A preselect of -1 means no item starts out checked; returning true from
                // onSelection lets the pick stand, and the pick is read through getSelectedIndex
                // when the positive button is pressed.
                new MaterialDialog.Builder(this)
                        .title("Time Range")
                        .items(R.array.historical_options)
                        .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {


                                return true;
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Set before the switch, and case 0 clears it again.
                                isHistorical = true;

                                int days = 3;
                                // Item index maps to days back from now: 1 gives 1, 2 gives 3, 3
                                // gives 7, and any other index gives 1. For example, index 3 gives
                                // a start of now minus 7 days. Index 0 returns to the live session
                                // and fetches nothing.
                                switch(dialog.getSelectedIndex()){
                                    case 0:
                                        isHistorical = false;
                                        try {
                                            mSession = mService.getLatestKnownSession();
                                            // With no session this throws and is logged, so
                                            // rangeStart keeps its old value while rangeEnd still
                                            // moves to now.
                                            rangeStart = mSession.getStartDate();
                                        } catch(Exception e){
                                            Log.e("PrivoRaError", String.format("Error in get Start Date of mSession : %s", e.toString()));
                                        }
                                        rangeEnd = new Date();
                                        refreshUI();
                                        return;
                                    case 1:
                                        days = 1;
                                        break;
                                    case 2:
                                        days = 3;
                                        break;
                                    case 3:
                                        days = 7;
                                        break;
                                    default:
                                        days = 1;
                                        break;
                                }


                                // Joda DateTime in local time; adding -days steps back, so 7 gives
                                // exactly one week before now.
                                DateTime now = new DateTime();
                                DateTime calcDate = now.plusDays(days *  -1);

                                // Both ends use a pattern that ends in a numeric zone offset and
                                // are joined as "<start>_<end>" for the request below.
                                String start = PrivoRaUtility.formatDate(calcDate.toDate(), "yyyy-MM-dd'T'HH:mm:ssZ");
                                String end = PrivoRaUtility.formatDate(now.toDate(), "yyyy-MM-dd'T'HH:mm:ssZ");

                                rangeStart = calcDate.toDate();
                                rangeEnd = new Date();

                                // This branch does not call refreshUI; the screen updates on the
                                // next broadcast or the next five-second tick.
                                mService.apiGetHistoricalChart(historicalFilter, String.format("%s_%s", start, end) );


                            }
                        })
                        .positiveText("Set range")
                        .build()
                           .show();

                break;
        }

         return super.onOptionsItemSelected(item);
    }

    /**
     * An exception at any step is logged and the remaining steps are skipped, so the views can
     * show a partial update.
     */
    private void refreshUI(){

        try {

            FBDevice device = mService.userDevices.getItem(deviceID);
            mSession = mService.getLatestKnownSession();
            // rangeStart is only filled when unset, so a chosen past start survives each refresh,
            // while a null start gets the session start once a session appears.
            if (rangeStart == null && mSession != null) {
                rangeStart = mSession.getStartDate();
            }
            // The end moves to now on every call, so in live mode the range grows with each
            // five-second tick.
            rangeEnd = new Date();

            mChannel = device.getChannel(channelNumber);
            // Stats are computed under historicalFilter for a past range and under the device ID
            // for the live range, over the same start and end dates.
            if (isHistorical){
                mService.setChannelTempStats(mChannel, historicalFilter, rangeStart, rangeEnd);
            } else {
                mService.setChannelTempStats(mChannel, deviceID, rangeStart, rangeEnd);
            }



            FBTemp t = mChannel.getCurrentTemp();
            if (null != channelName){
                channelName.setText(mChannel.getLabel());
            }

            if (null != deviceName){
                deviceName.setText(device.getTitle());
                if (null != minTemp){
                    String min = mChannel.getAlarmDisplay("min",device.getDegreeType());
                    // A missing alarm limit shows as empty text; the max text gets a trailing
                    // space when present.
                    min = min == null ? "" : min;
                    minTemp.setText(min);
                }
                if (null != maxTemp){
                    String max = mChannel.getAlarmDisplay("max",device.getDegreeType());
                    max = max == null ? "" : max + " ";
                    maxTemp.setText(max);
                }
            }
            // Nothing below is updated when there is no current temperature, because each range
            // value borrows its unit suffix from it.
            if (null != currentTemp && t != null) currentTemp.setText(String.format("%s%s",PrivoRaUtility.formatNumber(t.getTemperatureValue(), "#.#"), t.getDegreeString()));

            if (null != timestamp && t != null) timestamp.setText(PrivoRaUtility.formatDate(t.getDate(), "M/d h:mm:ssa"));


            if (null != rangeHigh && mChannel.getRangeHighTemp() != null && t!= null) rangeHigh.setText(String.format("%s%s",PrivoRaUtility.formatNumber(mChannel.getRangeHighTemp(), "#.#"), t.getDegreeString()));



            if (null != rangeLow && mChannel.getRangeLowTemp() != null  && t!= null) rangeLow.setText(String.format("%s%s", PrivoRaUtility.formatNumber(mChannel.getRangeLowTemp(), "#.#"), t.getDegreeString()));


            if (null != rangeAvg && mChannel.getRangeAvgTemp() != null && t!= null) rangeAvg.setText(String.format("%s%s", PrivoRaUtility.formatNumber(mChannel.getRangeAvgTemp(), "#.#"), t.getDegreeString()));


            // Filters, start date and device IDs must be set before refresh() so the chart draws
            // with the current range and mode.
            chartViewHolder.itemView.setVisibility(View.VISIBLE);
            chartViewHolder.setChartFilters(getFilter());

            chartViewHolder.setStartDate(rangeStart);

            chartViewHolder.setDeviceIDs(getDeviceIds());

            chartViewHolder.refresh();

            // Posted so the height change runs after the current layout pass, fixing the info area
            // at 130 dp converted to pixels.
            channelViewHolder.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams lp = singleChannelLayout.getLayoutParams();
                    lp.height = (int)PrivoRaUtility.convertDPtoPX(130);
                    singleChannelLayout.setLayoutParams(lp);
                }
            });

        } catch (Exception e){
            Log.e("PrivoRaError", "Caught an error trying to refresh SessionActivity UI : " + e.toString());
        }
    }

    /**
     * A past range gives a one-item list holding historicalFilter; the live range uses the
     * session's device IDs, so a null session throws here and refreshUI's catch logs it.
     */
    private ArrayList<String> getDeviceIds(){

        ArrayList<String> deviceIds = new ArrayList<>();

        if (isHistorical){
            deviceIds.add(this.historicalFilter);
        } else {
            deviceIds = mSession.getDeviceIds();
        }


        return deviceIds;
    }

    /**
     * Builds {key: {channelNumber: channelJSON}}, where key is historicalFilter in past mode or
     * the channel's device ID in live mode; for example, live channel 2 on device D1 gives {"D1":
     * {"2": {...}}}. Exceptions are ignored, so the object may come back empty.
     */
    private JSONObject getFilter() {

        JSONObject filter = new JSONObject();
        JSONObject devicesFilter = null;

        try {
            if (isHistorical) {

                devicesFilter = new JSONObject();

                devicesFilter.put(mChannel.getNumber().toString(), FBChannel.toJSON(mChannel));
                filter.put(this.historicalFilter, devicesFilter);

            } else {
                devicesFilter = new JSONObject();
                devicesFilter.put(mChannel.getNumber().toString(), FBChannel.toJSON(mChannel));

                filter.put(mChannel.getDeviceID(), devicesFilter);

            }
        } catch(Exception e){

        }

        return filter;
    }

    /**
     * Chart taps take no action on this screen; this method and noteHighlightClicked exist only to
     * meet the delegate interface.
     */
    @Override
    public void tempHighlightClicked(Integer pos, String deviceID, Date sessionTimestamp, Integer channelNumber) {

    }

    @Override
    public void noteHighlightClicked(Integer pos, String deviceID) {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        outState.putString("historicalFilter", this.historicalFilter);
        outState.putBoolean("isHistorical", this.isHistorical);

        try {
            // A null rangeStart throws here; the catch logs it and the key is left out.
            outState.putLong("rangeStartSeconds", this.rangeStart.getTime());
        } catch (Exception e){
            Log.e("PrivoRaError", String.format("rangeStart not set : %s", e.toString()));
        }

        // The saved end is the time of saving, not the stored rangeEnd field.
        outState.putLong("rangeEndSeconds", new Date().getTime());





        super.onSaveInstanceState(outState);
    }
}
