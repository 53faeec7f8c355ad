/*
 * Shows and controls one device's fan drive: the control channel's temperature, the drive mode,
 * set point, fan speed and a chart of the latest session. Every reader goes through
 * getDriveDevice, which re-fetches the device from the service by ID, and then reads keys of its
 * drive log JSON ("mt", "sp", "d", "tc", "c"). Dialog choices become JSON control commands, sent
 * over Bluetooth when connected and always published over MQTT, then refreshUI redraws. refreshUI
 * runs from onCreateView, onResume, a 2-second main-thread timer and local broadcasts; onResume
 * starts the timer and receiver and onPause stops both.
 */
package io.privora.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.charts.LineChart;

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

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimerTask;

import org.apmem.tools.layouts.FlowLayout;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

public class DriveFragment extends Fragment {
    /**
     * Delay between timer-driven refreshUI calls; the runnable created in onResume reposts itself
     * with this delay on every run.
     */
    private static int DRIVE_PAGE_REFRESH_MILLISECONDS = 2000;
    private PrivoRaService mService;
    private BroadcastReceiver mReceiver;

    private OnFragmentInteractionListener mListener;
    private View driveView;

    /**
     * ID of the session the chart currently shows; null until a UISessionCreated broadcast sets
     * it, and until then UISessionChartUpdate broadcasts are ignored.
     */
    private Integer mSessionID;

    private FBCombinedChartView chartView;
    private LineChart mChart;
    private FBChartManager mChartManager;
    private FBChartMarker mChartMarker;
    private FBDevice mDevice;
    private ArrayList<FBChannel> mChannels;
    private TimerTask chartRefreshTimerTask;
    private Date lastRefresh;

    //Fields
    private boolean refreshing;

    private TextView mWaitingMessage;
    /**
     * Reset to false in onResume and set once by refreshUI when the device is offline over Wi-Fi,
     * not on Bluetooth and in mode 0.
     */
    private boolean offlineWarning = false;

    //UI Elements
    private TextView lblDriveControlChannel;
    private TextView lblDriveDevice;
    private TextView lblDriveMode;
    private TextView lblFanSpeed;
    private TextView lblSetPoint;
    private TextView lblCurrentTemp;
    private LinearLayout driveDeviceWrapper, driveControlChannelWrapper, driveModeWrapper;

    //These fields must be cached per FragmentInstance
    private int controlChannel;

    // Container Activity must implement this interface
    public interface OnFragmentInteractionListener {
        /**
         * Receives the drive device's ID when the settings menu item is tapped; onAttach requires
         * the host context to implement this.
         */
        public void onDriveSettingsClicked(String deviceID);
    }

    /**
     * Main-looper handler carrying the self-reposting refresh runnable; it is created in onResume,
     * so onPause relies on onResume having run first.
     */
    private Handler refreshHandler;
    private Handler loadDeviceChannelHander;
    private Runnable loadDeviceChannelRunnable;

    private FlowLayout realtimeContainer;
    public DriveFragment() {
    }
    /**
     * Takes no arguments, so nothing is stored in the fragment's bundle; device, channel and
     * session state live in fields of each instance.
     */
    public static DriveFragment newInstance() {
        DriveFragment fragment = new DriveFragment();
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_drive, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled; the drive device's ID goes to the host, and any
        // failure, such as having no drive device, is logged, with the super result returned in
        // every case.
        if (item.getItemId() == R.id.drive_settings) {
            try {
                if (mListener != null) {
                    mListener.onDriveSettingsClicked(this.getDriveDevice().getDeviceID());
                }
            } catch (Exception e) {
                Log.e("PrivoRaError", String.format("Exception onOptionsItemSelected DriveFragment : %s", e));
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's menu_drive items, including the settings entry, would not be
        // added to the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The service instance is fetched here, before refreshUI at the end of this method,
        // because every getter reads devices and sessions through it.
        mService = PrivoRaService.getInstance(getContext());
        driveView = inflater.inflate(R.layout.fragment_drive, container, false);

        //Store UI References
        lblCurrentTemp = driveView.findViewById(R.id.lblDriveCurrentTemp);
        lblSetPoint = driveView.findViewById(R.id.lblDriveSetPoint);
        lblFanSpeed = driveView.findViewById(R.id.lblDriveFanPer);
        lblDriveDevice = driveView.findViewById(R.id.lblDriveDevice);
        lblDriveControlChannel = driveView.findViewById(R.id.lblDriveControlChannel);
        lblDriveMode = driveView.findViewById(R.id.lblDriveMode);
        driveDeviceWrapper = driveView.findViewById(R.id.driveDeviceWrapper);
        driveControlChannelWrapper = driveView.findViewById(R.id.driveControlChannelWrapper);
        driveModeWrapper = driveView.findViewById(R.id.driveModeWrapper);

        //Setup FBChart
        chartView = driveView.findViewById(R.id.driveChartView);
        // The chart manager owns the chart data; refreshChart later sets its start date and filter
        // and loads temperature logs into it.
        mChartManager = new FBChartManager(chartView, false);
        mChartMarker = new FBChartMarker(getContext(), mChartManager.getXValueFormatter(), R.layout.fbchartmarker);

        //Capture tap on Set Point and present dialog
        lblSetPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up the current device so mDevice is up to date before the dialog reads the
                // set point from its drive log.
                DriveFragment.this.getDriveDevice();
                //Show Dialog
                new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                        .title("Set Point Temperature")
                        .content(null)
                        .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                        .input("Enter a target temperature", getSetPointString(), new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                try {
                                    Number t;
                                    // An empty entry counts as 0, which setSetPoint sends as
                                    // setpoint "0", the same command setDriveOff sends.
                                    if (input.toString().equals("")) {
                                        t = 0;
                                    } else {
                                        // Parsing with the US locale expects "." as the decimal
                                        // point; NumberFormat.parse yields a Long such as 225 for
                                        // "225" or a Double for "225.5", and a ParseException is
                                        // logged so nothing is sent.
                                        t = NumberFormat.getInstance(Locale.US).parse(input.toString());
                                    }
                                    setSetPoint(t);
                                } catch (Exception e) {
                                    Log.e("PrivoRaError", String.format("Exception click setpoint : %s", e));
                                }
                            }
                        }).build().show();
            }
        });

        //Capture tap on Fan Speed and present dialog
        lblFanSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DriveFragment.this.getDriveDevice();

                //Default fan speed
                String FanSpeed = PrivoRaUtility.formatNumber(getFanPer(), "##");
                // Zero speed leaves the field empty instead of showing "0", so the user types a
                // new value.
                if (getFanPer() == 0) {
                    FanSpeed = "";
                }

                //Show Dialog
                new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                        .title("Set Fan Speed Manually")
                        .content("Enter a fan speed between 0 and 100%. Manual mode disables the set point. Return to Automatic mode by entering a set point.")
                        .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                        .input("Enter a fan speed percentage", FanSpeed, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                try {
                                    Number t;
                                    if (input.toString().equals("")) {
                                        // Empty input becomes 0, which setFanSpeed sends as "p"
                                        // "0.00".
                                        t = 0;
                                    } else {
                                        t = NumberFormat.getInstance(Locale.US).parse(input.toString());
                                    }
                                    // setFanSpeed clamps the value into 0 to 100 before building
                                    // the command, so out-of-range entries such as 150 become 100.
                                    setFanSpeed(t);
                                } catch (Exception e) {
                                    Log.e("PrivoRaError", String.format("Exception click setpoint : %s", e));
                                }
                            }
                        }).build().show();
            }
        });

        driveDeviceWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole row forwards taps to the label, so both open the same device dialog.
                lblDriveDevice.performClick();
            }
        });

        //Capture tap on Active Drive Device (device selector)
        lblDriveDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDevice = DriveFragment.this.getDriveDevice();

                // The list shows only drive-enabled devices from the service; each dialog index
                // matches its position in this list.
                final ArrayList<FBDevice> devices = mService.getDriveEnabledDevices();
                final ArrayList<String> deviceNames = new ArrayList<String>();
                int DefaultIndex = 0;
                for (FBDevice d : devices) {
                    // Preselects the row whose ID matches the current device; with no match or no
                    // device, the first row (index 0) stays selected.
                    if (mDevice != null && d.getDeviceID().equals(mDevice.getDeviceID())) {
                        DefaultIndex = devices.indexOf(d);
                    }
                    int channelIndex = devices.indexOf(d);
                    deviceNames.add(d.getTitle());
                }

                final MaterialDialog deviceSelectionDialog = new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                        .title("Select a PrivoRa")
                        .items(deviceNames)
                        .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // Returning true keeps the radio choice without closing the
                                // dialog; the choice is applied only when Ok is pressed.
                                return true;
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                //Set the selected device as the drive device
                                int selectedDeviceIndex = dialog.getSelectedIndex();
                                FBDevice selectedDevice = devices.get(selectedDeviceIndex);

                                // setDevice stores the chosen device in mDevice; later
                                // getDriveDevice calls look it up again by that ID, so the choice
                                // holds for this fragment instance.
                                DriveFragment.this.setDevice(selectedDevice.getDeviceID());
                                DriveFragment.this.refreshUI();
                            }

                        })
                        .positiveText("Ok")
                        .build();

                deviceSelectionDialog.setSelectedIndex(DefaultIndex);

                deviceSelectionDialog.show();

            }
        });

        driveControlChannelWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lblDriveControlChannel.performClick();
            }
        });

        //Capture tap on Control Channel (channel selector)
        lblDriveControlChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDevice = DriveFragment.this.getDriveDevice();

                //Get channels
                final FBChannel selectedChannel = DriveFragment.this.getControlChannel();
                final ArrayList<String> channelLabels = new ArrayList<String>();
                // Labels are listed in the device's sorted channel order, and below the dialog
                // index maps to channel number as index + 1, so the third label selects channel 3.
                for (FBChannel c : mDevice.getSortedChannels().values()) {
                    channelLabels.add(c.getLabel());
                }

                final MaterialDialog channelSelectionDialog = new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                        .title("Select a Channel")
                        .items(channelLabels)
                        .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                return true;
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                //Set the selected channel as the current channel for the device
                                int selectedChannelIndex = dialog.getSelectedIndex();

                                // A command is sent only when the chosen channel differs from the
                                // current one; for example, with channel 2 current, picking index
                                // 1 does nothing.
                                if (selectedChannel.getNumber() - 1 != selectedChannelIndex) {
                                    DriveFragment.this.setControlledChannel(selectedChannelIndex + 1);
                                }
                            }

                        })
                        .positiveText("Ok")
                        .build();

                // Preselects the current channel: channel 4 maps to index 3.
                channelSelectionDialog.setSelectedIndex(selectedChannel.getNumber() - 1);

                channelSelectionDialog.show();

            }
        });

        driveModeWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lblDriveMode.performClick();
            }
        });

        //Catch tap on drive mode
        lblDriveMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the mode once to preselect a row; the Ok handler reads it again so it
                // compares against the mode at the time of confirming.
                int driveMode = DriveFragment.this.getDriveMode();
                final ArrayList<String> modes = new ArrayList<String>();
                modes.add("Auto");
                modes.add("Manual");
                modes.add("Off");
                final MaterialDialog modeSelectionDialog = new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                        .title("Select a Mode")
                        .items(modes)
                        .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                return true;
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                //Apply the selected mode if it differs from the current one
                                String selectedMode = modes.get(dialog.getSelectedIndex());
                                // Off maps to code 0, Manual to 1 and Auto to 2; setDriveMode runs
                                // only when the chosen code differs from the current one.
                                if (selectedMode == "Off") {
                                    if (DriveFragment.this.getDriveMode() != 0) {
                                        //Set selected mode code
                                        setDriveMode(0);
                                    }
                                }
                                if (selectedMode == "Manual") {
                                    if (DriveFragment.this.getDriveMode() != 1) {
                                        //Set selected mode code
                                        setDriveMode(1);
                                    }
                                }
                                if (selectedMode == "Auto") {
                                    if (DriveFragment.this.getDriveMode() != 2) {
                                        //Set selected mode code
                                        setDriveMode(2);
                                    }
                                }
                            }
                        })
                        .positiveText("Ok")
                        .build();
                // Rows run opposite to mode codes: mode 2 (Auto) selects row 0, mode 1 (Manual)
                // row 1 and mode 0 (Off) row 2.
                modeSelectionDialog.setSelectedIndex(2 - driveMode);

                modeSelectionDialog.show();
            }
        });

        //Setup Filters and Broadcast Receiver
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The receiver is registered in onResume and unregistered in onPause, so these
                // updates arrive only while the fragment is resumed.
                switch (action) {
                    case "UISessionChartUpdate":
                        int session_id = intent.getIntExtra("session_id", 0);
                        // Chart updates for other sessions are ignored; an int-to-Integer
                        // comparison here unboxes mSessionID, so the null check must come first.
                        if (mSessionID != null) {
                            if (session_id == mSessionID) {
                                lastRefresh = null;
                                refreshUI();
                            }
                        }
                        break;
                    case "UISessionCreated":
                        lastRefresh = null;
                        Session latestSession = mService.getLatestKnownSession();
                        if (latestSession != null) {
                            // When the latest known session differs from the session the chart
                            // shows, the chart restarts at that session's start and drops old
                            // points before the UI refresh.
                            if (!latestSession.getSessionID().equals(mSessionID)) {
                                mChartManager.setStartDate(latestSession.getStartDate());
                                mChartManager.clearChart();
                                mSessionID = latestSession.getSessionID();
                            }
                        }
                        refreshUI();
                        break;
                    // Realtime updates only redraw; unlike the other actions they leave
                    // lastRefresh unchanged.
                    case "UIRealtimeUpdate":
                        refreshUI();
                        break;
                    case "UIChannelUpdate":
                        lastRefresh = null;
                        refreshUI();
                        break;
                    default:

                }
            }
        };

        // Fills the labels once at view creation, before onResume adds the timer and the broadcast
        // updates.
        refreshUI();

        return driveView;
    }

    @Override
    public void onPause() {
        super.onPause();
        //Stop Refresh Timer
        refreshHandler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared so the offline flag can be set again after each resume.
        offlineWarning = false;
        refreshUI(); //Make sure UI is fresh
        try {
            mDevice = getDriveDevice();
            Session latestSession = getDriveSession();
            if (mDevice != null) {
                // Requests drive data for the latest session's start-to-end range; if there is no
                // session, the exception is logged and both requests are skipped, but the timer
                // and receiver below still start.
                mService.apiGetDeviceDriveData(mDevice.getDeviceID(), PrivoRaUtility.getAPIDateString(latestSession.getStartDate()), PrivoRaUtility.getAPIDateString(latestSession.getEndDate()));
            }
            mService.apiGetSessionDetail(latestSession.getSessionID());
        } catch (Exception e) {
            Log.e("PrivoRaError", String.format("Exception in onResume DriveFragment : %s", e));
        }

        //Create refresh timer for drive page elements
        refreshHandler = new Handler(Looper.getMainLooper());
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshUI();
                // Reposting from inside run keeps the refresh repeating every
                // DRIVE_PAGE_REFRESH_MILLISECONDS until onPause removes it.
                refreshHandler.postDelayed(this, DRIVE_PAGE_REFRESH_MILLISECONDS);
            }
        }, DRIVE_PAGE_REFRESH_MILLISECONDS);

        IntentFilter filter = new IntentFilter("UIRealtimeUpdate");
        filter.addAction("UISessionCreated");
        filter.addAction("UIChannelUpdate");
        filter.addAction("GapFillSent");
        filter.addAction("UISessionChartUpdate");
        // Registered after the first refreshUI above, so broadcasts only add refreshes on top of
        // the initial one.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, filter);
    }


    //Drive Mode returns a Drive Mode Constant
    public int getDriveMode() {
        // Stays 0 (off) if the device or its "mt" key is missing, because the exception skips the
        // rest.
        int driveMode = 0;
        double fanSpeed = 0.0;
        double setPoint = 0.0;
        try {
            mDevice = this.getDriveDevice();
            JSONObject driveLog = mDevice.getDriveLog();

            // "mt" holds the mode code; the checks below may override it to 0.
            driveMode = driveLog.getInt("mt");
            setPoint = getSetPoint();
            fanSpeed = getFanPer();

            //If the set and speed are both set to zero, the mode is definitely off
            if (setPoint == 0.0 && fanSpeed == 0.0) {
                driveMode = 0;
            } else {
                //Check to see if the last drivelog is within 60 seconds
                Date lastLog = PrivoRaUtility.dateFromString(mDevice.getDriveLog().getString("c"));
                Date now = new Date();

                // Age in whole seconds; a log written 90 000 ms ago gives 90, which is above 60,
                // so the drive counts as off.
                Long seconds = (now.getTime() - lastLog.getTime()) / 1000;
                if (seconds > 60) {
                    driveMode = 0;
                }
            }

        } catch (Exception e) {
            Log.e("PrivoRaError", "Exception in getDriveMode");
        }
        return driveMode;
    }

    public void refreshUI() {
        mDevice = this.getDriveDevice();

        FBChannel controlChannel = getControlChannel();

        // With no device nothing is updated and refreshChart is not reached, because of the early
        // return.
        if (mDevice == null) {
            Log.e("PrivoRaError", "No drive device available");
            return;
        } else {


            //Offline and not BT connected: treat drive as off
            int mode = getDriveMode();

            // getDriveMode is called again here instead of reusing mode, so the drive log is read
            // a second time.
            if ((mDevice.getWifiStatus().equals("wifioffline"))  && !mDevice.isBleConnected() && this.getDriveMode() == 0) {
                mode = 0;
                if (!offlineWarning) {
                    offlineWarning = true;
                }
            }

            //Update Fields and Lables
            this.lblDriveDevice.setText(mDevice.getTitle());

            String ChannelLabel = "Select channel";
            if (controlChannel != null) {
                ChannelLabel = controlChannel.getLabel();
                this.lblDriveControlChannel.setText(ChannelLabel);
            } else {
                this.lblDriveControlChannel.setText("Select channel");
            }

            try {
                // A null control channel or temperature throws here and the catch shows "--".
                FBTemp currentTemp = controlChannel.getCurrentTemp();
                String tempString = String.format("%s%s", currentTemp.getTemperature(), currentTemp.getDegreeString());
                if (tempString != null) {
                    this.lblCurrentTemp.setText(tempString);
                } else {
                    this.lblCurrentTemp.setText("--");
                }
            } catch (Exception e) {
                Log.e("PrivoRaError", String.format("refreshUI Exception : %s", e));
                this.lblCurrentTemp.setText("--");
            }

            // 0 = off, 1 = manual, 2 = automatic
            if (mode == 0) {
                this.lblDriveMode.setText("Off");
                this.lblFanSpeed.setText("--");
                this.lblSetPoint.setText("--");
            } else {
                if (mode == 1) {
                    this.lblDriveMode.setText("Manual");
                } else if (mode == 2) {
                    this.lblDriveMode.setText("Auto");
                }
                // A set point of exactly 0 shows "--"; otherwise the formatted string from "sp" is
                // shown.
                if (this.getSetPoint() == 0) {
                    this.lblSetPoint.setText("--");
                } else {
                    this.lblSetPoint.setText(getSetPointString());
                }
                if (mDevice.getDriveLog() != null) {
                    this.lblFanSpeed.setText(getFanPerString());
                } else {
                    this.lblFanSpeed.setText("--");
                }
            }
        }

        // Reached on every refresh that has a device, so the chart redraws at the timer's rate
        // unless the chart manager is still loading.
        refreshChart();
    }

    //Returns the current Set Point
    private double getSetPoint() {
        // Returns 0.0 when there is no device, no drive log or no "sp" key; only the missing key
        // is logged.
        double setPoint = 0.0;
        try {
            mDevice = this.getDriveDevice();
            JSONObject driveLog = mDevice.getDriveLog();
            if (driveLog != null) {
                try {
                    setPoint = driveLog.getDouble("sp");
                } catch (Exception e) {
                    Log.e("PrivoRaError", "Exception getSetPoint : " + e.toString());
                }
            }
        } catch (Exception e) {

        }
        return setPoint;
    }

    //Returns the set point as a formatted string
    private String getSetPointString() {
        String setPointString = "";

        try {
            mDevice = this.getDriveDevice();
            JSONObject driveLog = mDevice.getDriveLog();
            if (driveLog != null) {
                // "sp" is read with getInt, so a stored 225.7 becomes 225 and the string drops the
                // fraction; 0 or below gives an empty string.
                int setPointInt = driveLog.getInt("sp");
                if (setPointInt > 0) {
                    setPointString = PrivoRaUtility.formatNumber(setPointInt, "#");
                }
            }
        } catch (Exception e) {

        }
        return setPointString;
    }

    //Returns the value of fan speed as a double
    private double getFanPer() {
        double fanPer = 0.0;
        try {
            mDevice = this.getDriveDevice();

            JSONObject driveLog = mDevice.getDriveLog();
            if (driveLog != null) {
                // "d" is a fraction of full speed; 0.45 becomes 45.0. A missing device, log or key
                // returns 0.0.
                double rawFanPer = driveLog.getDouble("d");
                fanPer = rawFanPer * 100;
            }
        } catch (Exception e) {

        }
        return fanPer;
    }

    //Returns the fan speed as a formatted string
    private String getFanPerString() {
        String fanSpeedString = "";

        try {
            mDevice = this.getDriveDevice();

            JSONObject driveLog = mDevice.getDriveLog();
            if (driveLog != null) {
                Double rawFanPer = driveLog.getDouble("d");
                // Same scaling as getFanPer, formatted with the "##" pattern; %% adds a literal
                // percent sign, so 0.45 shows as "45%". An empty string is returned when there is
                // no log.
                fanSpeedString = String.format("%s%%", PrivoRaUtility.formatNumber((rawFanPer * 100), "##"));
            }
        } catch (Exception e) {

        }
        return fanSpeedString;
    }

    private void setDevice(String deviceID) {
        try {
            // Looks the device up by ID in the service's device list; any failure is ignored,
            // leaving the label unchanged.
            this.mDevice = this.mService.userDevices.getItem(deviceID);
            this.lblDriveDevice.setText(this.mDevice.getTitle());
        } catch (Exception e) {
        }
    }

    private void setDriveMode(int mode) {
        try {
            this.mDevice = this.getDriveDevice();
            // Choosing a mode sends no mode code: Manual opens the fan speed dialog, Auto opens
            // the set point dialog, and only Off sends a command directly.
            switch (mode) {
                case 1:
                    this.lblFanSpeed.performClick();
                    break;
                case 2:
                    this.lblSetPoint.performClick();
                    break;
                case 0:
                    this.setDriveOff();
                    break;
                default:
                    //No drive mode change
            }
        } catch (Exception e) {
            Log.e("PrivoRaError", "setDriveMode Error : " + e.toString());
        }

    }

    private void setFanSpeed(Number speed) {
        try {
            // Clamps to 0 to 100; when clamped, speed becomes an Integer, which the formatting
            // below accepts like any Number.
            if (speed.doubleValue() > 100) {
                speed = 100;
            } else if (speed.doubleValue() < 0) {
                speed = 0;
            }

            this.mDevice = this.getDriveDevice();
            //Publish Speed Command to API
            String s = PrivoRaUtility.formatNumber(speed, "#");
            // The device receives the speed as a two-decimal fraction: 73 becomes "0.73" and 100
            // becomes "1.00".
            String p = PrivoRaUtility.formatNumber((speed.doubleValue() / 100), "0.00");

            JSONObject fanCommand = new JSONObject();
            fanCommand.put("request_type", "control");
            fanCommand.put("t", "fan");
            fanCommand.put("p", p);

            // Bluetooth is used only when connected, but the MQTT publish to "<deviceID>/device"
            // always happens, so a connected device gets the command both ways.
            if (this.mDevice.isBleConnected()) {
                mService.sendDatatoPrivoRa(this.mDevice, fanCommand.toString());
            }

            mService.publishMQTT(String.format("%s/device", this.mDevice.getDeviceID()), fanCommand.toString());

        } catch (Exception e) {
            Log.e("PrivoRaError", "Exception setFanSpeed : " + e.toString());
        }
        // Runs even after a failure, so the UI always shows the latest drive log state.
        this.refreshUI();
    }

    private void setControlledChannel(int channel) {
        try {
            this.mDevice = this.getDriveDevice();
            String c = String.format("%s", channel);

            try {
                //Update the drivelog
                this.controlChannel = channel;
                this.mDevice.getDriveLog().put("tc", this.controlChannel);
                this.mDevice.getDriveLog().put("c", PrivoRaUtility.formatDateWithTimeZone(new Date(), "yyyy-MM-dd HH:mm:ss z", DateTimeZone.UTC));
            } catch (Exception e) {
            }

            JSONObject fanCommand = new JSONObject();
            fanCommand.put("request_type", "control");
            // The channel number is sent as a string, for example "3".
            fanCommand.put("cc", c);

            if (this.mDevice.isBleConnected()) {
                mService.sendDatatoPrivoRa(this.mDevice, fanCommand.toString());
            }

            mService.publishMQTT(String.format("%s/device", this.mDevice.getDeviceID()), fanCommand.toString());

        } catch (Exception e) {
            Log.e("PrivoRaError", "Exception setControlledChannel : " + e.toString());
        }
        this.refreshUI();
    }

    private void setSetPoint(Number t) {
        try {
            // Clamps to 0 to 1000; clamped values become Integer 1000 or 0.
            if (t.doubleValue() > 1000) {
                t = 1000;
            } else if (t.doubleValue() < 0) {
                t = 0;
            }

            this.mDevice = this.getDriveDevice();
            //Publish Set Point Command to API
            String s = PrivoRaUtility.formatNumber(t, "#");

            JSONObject spCommand = new JSONObject();
            spCommand.put("request_type", "control");
            spCommand.put("t", "fan");
            // The set point is sent as the Number's own string: a parsed "225" gives "225" and
            // "225.5" gives "225.5".
            spCommand.put("setpoint", t.toString());

            if (this.mDevice.isBleConnected()) {
                mService.sendDatatoPrivoRa(this.mDevice, spCommand.toString());
            }

            mService.publishMQTT(String.format("%s/device", this.mDevice.getDeviceID()), spCommand.toString());

        } catch (Exception e) {
            Log.e("PrivoRaError", "Exception setSetPoint : " + e.toString());
        }
        this.refreshUI();
    }

    private void setDriveOff() {
        try {
            this.mDevice = this.getDriveDevice();
            //Publish Off Command to API
            JSONObject offCommand = new JSONObject();
            offCommand.put("request_type", "control");
            offCommand.put("t", "fan");
            // Off is sent as a set point of "0" with no fan value; getDriveMode also reports off
            // when both set point and fan speed read 0.
            offCommand.put("setpoint", "0");

            if (this.mDevice.isBleConnected()) {
                mService.sendDatatoPrivoRa(this.mDevice, offCommand.toString());
            }

            mService.publishMQTT(String.format("%s/device", this.mDevice.getDeviceID()), offCommand.toString());
        } catch (Exception e) {
            Log.e("PrivoRaError", "Exception setDriveOff : " + e.toString());
        }
        this.refreshUI();
    }

    public void refreshChart() {
        try {
            mDevice = this.getDriveDevice();
            Session driveSession = getDriveSession();
            FBChannel controlChan = getControlChannel();

            // Loading is skipped while the chart manager is still processing, so a timer tick
            // during a long load does not start a second one.
            if (mChartManager.isLoading()) {
                //Do Nothing, Manager is currently processing data
            } else {

                if (mDevice != null) {
                    // Three log series are fetched per device: its temperatures, keyed by the bare
                    // device ID, plus fan_ and setpoint_ prefixed series.
                    ArrayList<String> keys = new ArrayList<>();
                    keys.add(mDevice.getDeviceID());
                    keys.add(String.format("fan_%s", mDevice.getDeviceID()));
                    keys.add(String.format("setpoint_%s", mDevice.getDeviceID()));
                    // An open session has no end date, so its range runs up to now.
                    Date endDate = new Date();
                    if (driveSession.getEndDate() != null) {
                        endDate = driveSession.getEndDate();
                    }
                    JSONObject data = mService.fbTempLogManager.getTempLogs(keys, driveSession.getStartDate(), endDate);

                    if (data != null && data.length() > 0) {
                        JSONArray deviceTempLogs = PrivoRaUtility.transformTempLogsToChartData(data, driveSession);

                        mChartManager.setStartDate(driveSession.getStartDate());

                        JSONObject driveFilter = new JSONObject();
                        try {
                            JSONObject valueDict = new JSONObject();
                            // The filter keeps only the control channel from the device's
                            // temperatures, keyed by its channel number, for example "2".
                            valueDict.put(controlChan.getNumber().toString(), FBChannel.toJSON(controlChan));
                            driveFilter.put(String.format("%s", mDevice.getDeviceID()), valueDict);
                            JSONObject fanValueDict = new JSONObject();
                            // The fan and setpoint series share the same fixed filter JSON, built
                            // once.
                            fanValueDict.put("1", new JSONObject("{\"1\":\"1\"}"));
                            driveFilter.put(String.format("fan_%s", mDevice.getDeviceID()), fanValueDict);
                            driveFilter.put(String.format("setpoint_%s", mDevice.getDeviceID()), fanValueDict);
                        } catch (Exception e) {

                        }

                        mChartManager.setFilter(driveFilter);
                        mChartManager.loadData(deviceTempLogs, false);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("PrivoRaError", String.format("Exception refresh Drive Chart : %s", e));
        }
    }

    public FBChannel getControlChannel() {
        FBChannel controlChannel = null;
        try {
            // Refreshes the cached channel number first, so the number used below reflects the
            // drive log's "tc".
            this.controlChannel = this.getDriveControlChannel();
            mDevice = this.getDriveDevice();
            controlChannel = mDevice.getChannel(this.controlChannel);
        } catch (Exception e) {
            Log.e("PrivoRaError", String.format("Exception getControlChannel : %s", e));
        }
        return controlChannel;
    }

    //Gets the current control channel # from the device log (cached to DriveFrag object)
    public int getDriveControlChannel() {
        // Precedence: a "tc" above zero in the drive log wins, then a cached number above zero,
        // then 1. For example, cached 3 with "tc" 2 gives 2; cached 3 with no "tc" gives 3.
        int controlChannelNumber = 1;
        if (this.controlChannel > 0) {
            controlChannelNumber = this.controlChannel;
        }
        try {
            mDevice = this.getDriveDevice();
            JSONObject driveLog = mDevice.getDriveLog();
            int tempControlChannelNumber = driveLog.getInt("tc");
            if (tempControlChannelNumber > 0) {
                controlChannelNumber = tempControlChannelNumber;
            }

        } catch (Exception e) {

        }

        return controlChannelNumber;
    }

    public FBDevice getDriveDevice() {
        // The first call takes the service's active drive device and gives it an empty drive log
        // if it has none, so readers can call drive log methods.
        if (this.mDevice == null) {
            try {
                this.mDevice = mService.getActiveDriveDevice();
                if (mDevice.getDriveLog() == null) {
                    mDevice.setDriveLog(new JSONObject());
                }
            } catch (Exception e) {
                Log.e("PrivoRaError", String.format("Exception getDriveDevice : %s", e));
            }
        } else {
            // Later calls look the stored ID up again in the service's device list, so each caller
            // gets the list's current object for that device.
            mDevice = mService.userDevices.getItem(this.mDevice.getDeviceID());
        }
        return mDevice;
    }

    public Session getDriveSession() {
        // The drive session is always the service's latest known session, not one chosen in this
        // fragment.
        return mService.getLatestKnownSession();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws at once, so every later
        // mListener use has a listener until onDetach clears it.
        if (context instanceof DriveFragment.OnFragmentInteractionListener) {
            mListener = (DriveFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
