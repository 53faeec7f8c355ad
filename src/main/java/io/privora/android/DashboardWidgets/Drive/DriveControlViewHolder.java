/*
 * Runs a dashboard card that shows and controls the fan drive of the service's active drive
 * device. State is read from the device's drive log JSON: "mt" for mode, "sp" for set point, "d"
 * for fan fraction, "tc" for control channel and "c" for last check-in. refresh() renders that
 * state into the labels. Taps on the labels open MaterialDialog prompts, and each confirmed value
 * becomes a JSON "control" command. That command goes over BLE when connected and is always
 * published over MQTT, then refresh() runs again. Nearly every getter re-reads the active device
 * from the service, so the card follows a device switch without being rebuilt.
 */
package io.privora.android.DashboardWidgets.Drive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import io.privora.android.DashboardWidgets.DashboardWidgetCell;
import io.privora.android.DriveSettingsActivity;
import io.privora.android.R;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBChannel;
import io.privora.android.models.FBDevice;
import io.privora.android.models.FBTemp;
import io.privora.android.models.Session;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apmem.tools.layouts.FlowLayout;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

public class DriveControlViewHolder extends DashboardWidgetCell {
    /**
     * Shared service instance from the constructor; it supplies the active drive device, the
     * stored dashboard mode and the BLE and MQTT command transports.
     */
    public PrivoRaService mService;

    private FBDevice mDevice;
    private ArrayList<FBChannel> mChannels;
    private Integer mSessionID;
    private Date lastRefresh;
    private boolean refreshing;
    /**
     * Last known 1-based control channel number. getDriveControlChannel uses it only when the
     * drive log has no positive "tc".
     */
    private int controlChannel;

    private Context context;
    private ImageView btnDriveLogo;

    private TextView lblSetPoint;
    private TextView lblCurrentTemp;
    private TextView lblFanSpeed;
    private TextView lblDriveDevice;
    private TextView lblDriveControlChannel;
    private TextView lblInactiveControl;
    private TextView lblDriveMode;
    private TextView mWaitingMessage;
    private FlowLayout realtimeContainer;
    private BroadcastReceiver mReceiver;
    private View mView;
    private boolean offlineWarning = false;
    private static int DRIVE_PAGE_REFRESH_MILLISECONDS = 2000;
    private Handler refreshHandler;
    private Handler loadDeviceChannelHander;
    private Runnable loadDeviceChannelRunnable;


    public DriveControlViewHolder(View view, final Context context) {
        super(view);

        this.context = context;
        mService = PrivoRaService.getInstance(context);
        this.mDevice = this.getDriveDevice();

        mView = view;
        lblCurrentTemp = (TextView) view.findViewById(R.id.lblDriveCurrentTemp);
        lblSetPoint = (TextView) mView.findViewById(R.id.lblDriveSetPoint);
        lblFanSpeed = (TextView) mView.findViewById(R.id.lblDriveFanPer);
        lblDriveDevice = (TextView) mView.findViewById(R.id.lblDriveDevice);
        lblDriveControlChannel = (TextView) mView.findViewById(R.id.lblDriveControlChannel);
        lblDriveMode = (TextView) mView.findViewById(R.id.lblDriveMode);
        btnDriveLogo = (ImageView) mView.findViewById(R.id.btnDriveLogo);
        // refresh() sets this label's visibility without a null check whenever the channel label
        // exists, so both ids must be in the same layout.
        lblInactiveControl = (TextView) mView.findViewById(R.id.inactive_channel_label);

        ImageButton btnSettings = (ImageButton) view.findViewById(R.id.btnDriveSettings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, DriveSettingsActivity.class);
                Bundle anBundle = new Bundle();
                // Reads the active device id at click time, not the device cached at construction,
                // so the settings screen opens on whatever device is active now.
                anBundle.putString("deviceID", getDriveDevice().getDeviceID());
                anBundle.putBoolean("showDevicePicker", true);
                i.putExtras(anBundle);

                context.startActivity(i);
            }
        });

        btnDriveLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The logo toggles the drive layer only in realtime dashboard mode. A missing
                // stored mode leaves the click without effect.
                final String dashboardMode = mService.readData("FBDashboardMode");
                if (dashboardMode != null) {
                    if (dashboardMode.equals("FBRealtimeView")) {
                        mService.toggleDriveLayerState();
                        refresh();
                    }
                }
            }
        });

        lblSetPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FBDevice device = mDevice;
                // The prefill comes from getSetPointString, which is empty when "sp" is missing or
                // not positive, so the hint text shows instead of a zero.
                new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                        .title("Set Point Temperature")
                        .content(null)
                        .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED)
                        .input("Enter a target temperature", getSetPointString(), new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                try {
                                    Number n;
                                    // Empty input becomes 0. setSetPoint then sends setpoint "0",
                                    // the same payload setDriveOff sends.
                                    if (input.toString().equals("")) {
                                        n = Integer.valueOf(0);
                                    }
                                    else {
                                        // Parsing with Locale.US makes "72.5" read as a decimal on
                                        // any device locale. A ParseException falls to the catch
                                        // below, so nothing is sent.
                                        n = NumberFormat.getInstance(Locale.US).parse(input.toString());
                                    }
                                    setSetPoint(n);
                                }
                                catch (Exception ex)
                                {
                                    Log.e("PrivoRaError", String.format("Exception click setpoint : %s", ex));
                                }
                            }
                        }).build().show();

            }
        });

        if (lblFanSpeed != null) {
            lblFanSpeed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // get the device from driveController
                    final FBDevice device = getDriveDevice();
                    // A zero fan speed is prefilled as blank so the hint shows. For example, "d"
                    // 0.45 gives a prefill of "45".
                    String f = PrivoRaUtility.formatNumber(getFanPer(), "##");
                    if (getFanPer() == 0) {
                        f = "";
                    }

                    new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                            .title("Set Fan Speed Manually")
                            .content("Enter a fan speed between 0 and 100%. Manual mode disables the set point. Return to Automatic mode by entering a set point.")
                            .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED)
                            .input("Enter a fan speed percentage", f, new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(MaterialDialog dialog, CharSequence input) {
                                    try {
                                        Number n;
                                        if (input.toString().equals("")) {
                                            n = Integer.valueOf(0);
                                        }
                                        else {
                                            n = NumberFormat.getInstance(Locale.US).parse(input.toString());
                                        }
                                        // setFanSpeed clamps to 0..100 and converts the percentage
                                        // to a fraction before sending.
                                        setFanSpeed(n);
                                    }
                                    catch (Exception ex)
                                    {
                                        Log.e("PrivoRaError", String.format("Exception click setpoint : %s", ex));
                                    }
                                }
                            }).build().show();

                }
            });
        }

        if (lblDriveControlChannel != null) {
            lblDriveControlChannel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDevice = getDriveDevice();
                    final FBChannel channel = getControlChannel();
                    // no control channel yet: start without a selection
                    final int currentIndex = channel != null ? channel.getNumber() - 1 : -1;
                    ArrayList list = new ArrayList();
                    // Labels are listed in sorted-channel order, and index i is sent back as
                    // channel i+1. The i-th sorted label therefore stands for channel number i+1.
                    for (FBChannel c :mDevice.getSortedChannels().values())
                    {
                        list.add(c.getLabel());
                    }

                    final MaterialDialog channelDialog = new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                            .title("Select a Channel")
                            .items(list)
                            .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    // Returning true accepts the radio selection without sending
                                    // anything; the command is sent only from the Ok button.
                                    return true;
                                }
                            })
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    int i = dialog.getSelectedIndex();
                                    // Confirming the channel that is already controlled sends no
                                    // command.
                                    if (currentIndex != i) {
                                        setControlledChannel(i+1);
                                    }
                                }
                            })
                            .positiveText("Ok")
                            .build();

                    // The selection is applied after build(), because the builder was given -1 as
                    // its initial choice.
                    channelDialog.setSelectedIndex(currentIndex);
                    channelDialog.show();
                }
            });
        }


        if (lblDriveMode != null) {
            lblDriveMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int mode = getDriveMode();
                    // The order Auto, Manual, Off matches modes 2, 1 and 0 in reverse, which is
                    // why the preselected index is 2 - mode below.
                    final ArrayList modes = new ArrayList();
                    modes.add("Auto");
                    modes.add("Manual");
                    modes.add("Off");

                    final MaterialDialog modeDialog = new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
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
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    String selection = (String)modes.get(dialog.getSelectedIndex());
                                    // A choice acts only when it differs from the current derived
                                    // mode. Manual and Auto send nothing directly: setDriveMode
                                    // opens the fan speed or set point dialog, and that dialog
                                    // sends the command.
                                    if (selection == "Off") {
                                        if (getDriveMode() != 0) {
                                            setDriveMode(0);
                                        }
                                    }
                                    if (selection == "Manual") {
                                        if (getDriveMode() != 1) {
                                            setDriveMode(1);
                                        }
                                    }
                                    if (selection == "Auto") {
                                        if (getDriveMode() != 2) {
                                            setDriveMode(2);
                                        }
                                    }
                                }
                            })
                            .positiveText("Ok")
                            .build();

                    // Example: mode 1 gives index 1 ("Manual"), and mode 0 gives index 2 ("Off").
                    modeDialog.setSelectedIndex(2-mode);
                    modeDialog.show();
                }
            });
        }

        // A channel update also clears lastRefresh before re-rendering; a realtime update only
        // re-renders.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "UIChannelUpdate":
                        lastRefresh = null;
                        refresh();
                        break;
                    case "UIRealtimeUpdate":
                        refresh();
                        break;
                }
            }
        };

        refresh();
    }

    public FBDevice getmDevice() {
        return this.mDevice;
    }

    public void setmDevice(FBDevice mDevice) {
        this.mDevice = mDevice;
    }

    @Override
    public int getType() {
        return super.getType();
    }

    /**
     * Starts from the reported "mt" and forces 0 when both set point and fan percent are 0, or
     * when the last check-in is over 60 s old. If the log or "mt" is missing, the result is 0. If
     * only "c" fails to parse, the reported "mt" is kept.
     */
    public int getDriveMode() {
        int mode = 0;
        try {
            this.mDevice = getDriveDevice();
            JSONObject driveLog = this.mDevice.getDriveLog();
            mode = driveLog.getInt("mt");

            try {
                double driveTargetTemp = getSetPoint();
                double driveFanPer = getFanPer();
                if (driveTargetTemp == 0 && driveFanPer == 0) {
                    mode = 0;
                }
                else {
                    String checkin = this.mDevice.getDriveLog().getString("c");
                    Date lastcheckin = PrivoRaUtility.dateFromString(checkin);
                    // The long millisecond difference is divided as an integer before widening, so
                    // 60 999 ms gives 60 and still counts as fresh. 61 000 ms gives 61 and forces
                    // mode 0.
                    double secondsSinceLastCheckin = (new Date().getTime() - lastcheckin.getTime() ) / 1000;
                    if (secondsSinceLastCheckin > 60) {
                        mode = 0;
                    }
                }
            }
            catch (Exception ex1)
            {
                Log.e("PrivoRaError", "Exception in getDriveMode");
            }
        }
        catch (Exception ex) {
            Log.e("PrivoRaError", "Exception in getDriveMode");
        }
        return mode;
    }

    @Override
    public void refresh() {
        super.refresh();
        this.mDevice = getDriveDevice();
        // Looked up before the null-device check. getControlChannel catches its own failures and
        // returns null, so this line cannot abort refresh.
        FBChannel driveChannel = this.getControlChannel();
        if (this.mDevice == null) {
            // no drive device available!
            Log.e("PrivoRaError", "No drive device available");
            return;
        }

        try {
            String mode = mService.readData("FBDashboardMode");
            // If no dashboard mode is stored, equals throws and is caught below, leaving the logo
            // image unchanged.
            if (mode.equals("FBRealtimeView")) {
                if (mService.getDriveLayerState().equals("UIDriveLayerOn")) {
                    btnDriveLogo.setImageResource(R.drawable.drive_toggle_on);
                }
                else if (mService.getDriveLayerState().equals("UIDriveLayerOnFiltered")) {
                    btnDriveLogo.setImageResource(R.drawable.drive_toggle_on_filtered);
                }
                else {
                    btnDriveLogo.setImageResource(R.drawable.drive_toggle_off);
                }
            }
            else {
                btnDriveLogo.setImageResource(R.drawable.drive_toggle_off);
            }
        }
        catch (Exception ex)
        {
            Log.e("PrivoRaError", "Exception setting drive toggle button : " + ex);
        }

        int mode;
        try {
            mode = this.getDriveMode();
            // When the device is reachable by neither WiFi nor BLE and the derived mode is already
            // 0, the offline flag is latched. Nothing in this class resets it.
            if (mDevice.getWifiStatus().equals("wifioffline") && mDevice.isBleConnected() != true)  {
                if (getDriveMode() == 0) {
                    if (offlineWarning == false) {
                        offlineWarning = true;
                    }
                    mode = 0;
                }
            }

            // update title
            if (lblDriveDevice != null) {
                this.lblDriveDevice.setText(mDevice.getTitle());
            }

            if (lblDriveControlChannel != null) {
                if (driveChannel != null) {

                    lblDriveControlChannel.setText(driveChannel.getLabel());
                    // A control channel with no current temperature gets the inactive marker; with
                    // no channel at all, the marker is hidden and the label asks for a selection.
                    if (driveChannel.getCurrentTemp() == null) {
                        lblInactiveControl.setVisibility(View.VISIBLE);
                    }
                    else {
                        lblInactiveControl.setVisibility(View.GONE);
                    }
                }
                else {
                    lblDriveControlChannel.setText("Select channel");
                    lblInactiveControl.setVisibility(View.GONE);
                }
            }

            if (lblCurrentTemp != null) {
                try {
                    // A null channel or null temperature throws here, and the catch shows "--"
                    // instead of stopping the rest of refresh.
                    FBTemp t = driveChannel.getCurrentTemp();
                    String tempStr = String.format("%s%s", t.getTemperature(), t.getDegreeString());
                    if (tempStr != null) {
                        lblCurrentTemp.setText(tempStr);
                    } else {
                        lblCurrentTemp.setText("--");
                    }
                } catch (Exception ex) {
                    Log.e("PrivoRaError", String.format("refreshUI Exception : %s", ex));
                    lblCurrentTemp.setText("--");
                }
            }

            // Off returns early, so set point and fan labels show "--" even when the log still
            // holds values.
            if (mode == 0) {
                // device is off
                if (lblDriveMode != null) {
                    this.lblDriveMode.setText("Off");
                }

                if (lblFanSpeed != null) {
                    this.lblFanSpeed.setText("--");
                }

                if (lblSetPoint != null) {
                    this.lblSetPoint.setText("--");
                }
                return;
            }
            if (mode == 1) {
                if (lblDriveMode != null) {
                    this.lblDriveMode.setText("Manual");
                }
            }
            else if (mode == 2) {
                if (lblDriveMode != null) {
                    this.lblDriveMode.setText("Auto");
                }
            }
            // A set point of 0, including a missing "sp", is treated as not set.
            if (getSetPoint() == 0) {
                // setpoint is not set
                if (lblSetPoint != null) {
                    this.lblSetPoint.setText("--");
                }
            }
            else {
                // setpoint is set
                if (lblSetPoint != null) {
                    this.lblSetPoint.setText(this.getSetPointString());
                }
            }
            // Any drive log counts as a fan reading. If "d" is absent, getFanPerString returns ""
            // and the label goes blank rather than "--".
            if (this.mDevice.getDriveLog() != null) {
                // we have a reading on fan speed
                if (lblFanSpeed != null) {
                    this.lblFanSpeed.setText(this.getFanPerString());
                }

                // Lid detection overrides the fan percentage with "LID". This block has no label
                // null check, so a missing fan label throws and is only logged.
                try {
                    FBDevice d = this.getDriveDevice();
                    if (d.isLidDetectActive()) {
                        this.lblFanSpeed.setText("LID");
                    }
                }
                catch (Exception ex) {
                    Log.e("PrivoRaError", ex.toString());
                }

            }
            else {
                // we do not have a reading on fan speed
                if (lblFanSpeed != null) {
                    this.lblFanSpeed.setText("--");
                }
            }

        }
        catch (Exception ex) {
            Log.e("PrivoRaError", ex.toString());
        }
    }


    /**
     * Returns the raw "sp" value, or 0 when the device, the log or the key is missing. Only a bad
     * "sp" is logged; the outer failures are silent.
     */
    public double getSetPoint(){
        double setPoint = 0;
        try {
            this.mDevice = getDriveDevice();
            JSONObject log = this.mDevice.getDriveLog();
            if (log != null) {
                try {
                    setPoint = log.getDouble("sp");
                }
                catch (Exception ex) {
                    Log.e("PrivoRaError", "Exception getSetPoint : " + ex.toString());
                }

            }
        }
        catch (Exception ex) {
        }
        return setPoint;
    }

    /**
     * Uses getInt, so a set point of 72.5 shows as "72". Values of 0 or below, and any failure,
     * give "".
     */
    public String getSetPointString(){
        String result = "";
        try {
            this.mDevice = getDriveDevice();
            JSONObject log = this.mDevice.getDriveLog();
            if (log != null) {
                int v = log.getInt("sp");
                if (v > 0) {
                    result = PrivoRaUtility.formatNumber(v, "0");
                }
            }
        }
        catch (Exception ex) {
        }
        return result;
    }


    /**
     * "d" holds a fraction of full speed and is scaled to a percentage: 0.45 gives 45.0. Any
     * failure gives 0.
     */
    public double getFanPer(){
        double fanper = 0;
        try {
            this.mDevice = getDriveDevice();
            JSONObject log = this.mDevice.getDriveLog();
            if (log != null) {
                fanper = log.getDouble("d")  * 100.0;
            }
        }
        catch (Exception ex) {
        }
        return fanper;
    }

    /**
     * Same scaling as getFanPer, formatted with "##" and a percent sign: 0.45 gives "45%". Without
     * a log it returns "".
     */
    public String getFanPerString(){
        String result = "";
        try {
            this.mDevice = getDriveDevice();
            JSONObject log = this.mDevice.getDriveLog();
            if (log != null) {
                double v = log.getDouble("d") * 100.0;
                result = String.format("%s%%",PrivoRaUtility.formatNumber(Double.valueOf(v), "##"));
            }
        }
        catch (Exception ex) {
        }
        return result;
    }

    /**
     * Looks the id up in the service's device collection and makes it the active drive device;
     * failures are swallowed.
     */
    private void setDevice(String deviceID) {
        try {
            mDevice = mService.userDevices.getItem(deviceID);
            mService.setActiveDriveDevice(deviceID);

            lblDriveDevice.setText(mDevice.getTitle());
        }
        catch (Exception ex)
        {
        }

    }

    /**
     * Only mode 0 sends a command at once. Modes 1 and 2 simulate a tap on the fan or set point
     * label so the user enters the value that starts the drive. A null label throws and is logged.
     */
    public void setDriveMode(int mode) {
        try {
            mDevice = this.getDriveDevice();
            // if mode is 0, stop drive ; mode 1 is manual mode, show the enter fan speed dialog
            // if mode is 2, show the enter set point dialog
            switch (mode) {
                case (0):
                    this.setDriveOff();
                    break;
                case (1):
                    lblFanSpeed.performClick();
                    break;
                case (2):
                    lblSetPoint.performClick();
                    break;
            }
        }
        catch (Exception ex) {
            Log.e("PrivoRaError", "setDriveMode Error : " + ex.toString());
        }
    }

    /**
     * Clamps to 0..100, then sends the fraction formatted "0.00": 45 becomes "0.45", and 150 is
     * clamped to 100 and becomes "1.00". refresh() runs even when sending fails.
     */
    public void setFanSpeed(Number speed) {

        try {

            if (speed.doubleValue() > 100) {
                speed = 100;
            }
            else if (speed.doubleValue() < 0) {
                speed = 0;
            }

            this.mDevice = this.getDriveDevice();
            String value = PrivoRaUtility.formatUSNumber(speed.doubleValue() / 100.0, "0.00");
            JSONObject commandFanSpeed = new JSONObject();
            commandFanSpeed.put("request_type", "control");
            commandFanSpeed.put("t", "fan");
            commandFanSpeed.put("p", value);


            // BLE delivery is added only when connected; MQTT publishing happens either way.
            if (this.mDevice.isBleConnected()) {
                mService.sendDatatoPrivoRa(this.mDevice, commandFanSpeed.toString());
            }
            mService.publishDeviceMQTT(this.mDevice.getDeviceID(), "device", commandFanSpeed.toString());
        }
        catch (Exception ex) {
            Log.e("PrivoRaError", "Exception setFanSpeed : " + ex.toString());
        }
        refresh();
    }

    /**
     * The local drive log is updated before the command is sent, so refresh() shows the new
     * channel at once. The fresh "c" also keeps getDriveMode's 60 s check from forcing Off.
     */
    public void setControlledChannel(int channel) {
        try {
            this.mDevice = this.getDriveDevice();
            String value = String.format("%s", channel);

            try {
                controlChannel = channel;

                mDevice.getDriveLog().put("tc", controlChannel);
                mDevice.getDriveLog().put("c", PrivoRaUtility.formatDateWithTimeZone(
                        new Date(),
                        "yyyy-MM-dd HH:mm:ss z",
                        DateTimeZone.UTC));
            }
            catch (Exception e) {}


            JSONObject command = new JSONObject();
            command.put("request_type", "control");
            // The channel goes out as a string: channel 3 is sent as "3".
            command.put("cc", value);

            if (this.mDevice.isBleConnected()) {
                mService.sendDatatoPrivoRa(this.mDevice, command.toString());
            }
            mService.publishDeviceMQTT(this.mDevice.getDeviceID(), "device", command.toString());
        }
        catch (Exception ex) {
            Log.e("PrivoRaError", "Exception setControlledChannel : " + ex.toString());
        }
        refresh();
    }

    /**
     * Clamps to 0..1000 and sends the Number's own toString. Parsed input is a Long when whole
     * ("225") and a Double otherwise ("72.5"), and a clamped value becomes the Integer 1000 or 0.
     */
    public void setSetPoint(Number setPoint) {
        try {
            if (setPoint.doubleValue() > 1000) {
                setPoint = 1000;
            }
            else if (setPoint.doubleValue() < 0) {
                setPoint = 0;
            }

            this.mDevice = this.getDriveDevice();
            String value = PrivoRaUtility.formatUSNumber(setPoint, "#");
            JSONObject command = new JSONObject();
            command.put("request_type", "control");
            command.put("t", "fan");
            command.put("setpoint", setPoint.toString());

            if (this.mDevice.isBleConnected()) {
                mService.sendDatatoPrivoRa(this.mDevice, command.toString());
            }
            mService.publishDeviceMQTT(this.mDevice.getDeviceID(), "device", command.toString());
        }
        catch (Exception ex) {
            Log.e("PrivoRaError", "Exception setSetPoint : " + ex.toString());
        }
        refresh();
    }



    /**
     * Stops the drive by sending setpoint "0" on the fan target, then re-renders.
     */
    public void setDriveOff() {
        try {
            this.mDevice = this.getDriveDevice();
            JSONObject command = new JSONObject();
            command.put("request_type", "control");
            command.put("t", "fan");
            command.put("setpoint", "0");

            if (this.mDevice.isBleConnected()) {
                mService.sendDatatoPrivoRa(this.mDevice, command.toString());
            }
            mService.publishDeviceMQTT(this.mDevice.getDeviceID(), "device", command.toString());
        }
        catch (Exception ex) {
            Log.e("PrivoRaError", "Exception setDriveOff : " + ex.toString());
        }
        refresh();
    }

    /**
     * Resolves the channel number through getDriveControlChannel and asks the device for it. The
     * result is null when the device is missing or the lookup throws.
     */
    public FBChannel getControlChannel() {
        FBChannel channel = null;
        try {
            this.controlChannel = this.getDriveControlChannel();
            this.mDevice = this.getDriveDevice();

            channel = this.mDevice.getChannel(this.controlChannel);
        }
        catch (Exception ex) {
            Log.e("PrivoRaError", String.format("Exception getControlChannel : %s", ex));
        }
        return channel;
    }

    /**
     * Precedence: a positive "tc" from the drive log, then the stored controlChannel, then 1. For
     * example, with controlChannel 0 and no log the result is 1, and with "tc" 4 it is 4.
     */
    public int getDriveControlChannel() {
        int i = this.controlChannel;
        if (i <= 0) {
            i = 1;
        }
        try {
            this.mDevice = this.getDriveDevice();
            JSONObject driveLog = this.mDevice.getDriveLog();
            int log = driveLog.getInt("tc");
            if (log > 0) {
                i = log;
            }
        }
        catch (Exception ex) {
            Log.e("PrivoRaError", String.format("Exception getDriveControlChannel : %s", ex));
        }
        return i;
    }

    /**
     * Always asks the service, so the result follows the active device. refresh() treats it as
     * possibly null.
     */
    public FBDevice getDriveDevice() {
        FBDevice d;
        d = mService.getActiveDriveDevice();
        return d;
    }

    /**
     * Sizes the card from 100 dp converted to pixels, writes that into the item's layout params
     * and returns the pixel value.
     */
    @Override
    public int getHeight() {
        int height = (int) PrivoRaUtility.convertDPtoPX(100);
        ViewGroup.LayoutParams params = this.itemView.getLayoutParams();

        if (height > PrivoRaUtility.convertDPtoPX(100)) {
            params.height = super.getHeight();
        }
        else {
            params.height = height;
        }
        this.itemView.setLayoutParams(params);
        return height;
    }

    /**
     * Returns the service's latest known session; nothing in this class reads it.
     */
    public Session getDriveSession() {
        Session s;
        s = mService.getLatestKnownSession();
        return s;
    }

    /**
     * Label accessors. Replacing a label here does not move the click listener the constructor
     * attached to the original view.
     */
    public TextView getLblSetPoint() {
        return lblSetPoint;
    }

    public void setLblSetPoint(TextView lblSetPoint) {
        this.lblSetPoint = lblSetPoint;
    }

    public TextView getLblCurrentTemp() {
        return lblCurrentTemp;
    }

    public void setLblCurrentTemp(TextView lblCurrentTemp) {
        this.lblCurrentTemp = lblCurrentTemp;
    }

    public TextView getLblFanSpeed() {
        return lblFanSpeed;
    }

    public void setLblFanSpeed(TextView lblFanSpeed) {
        this.lblFanSpeed = lblFanSpeed;
    }

    public TextView getLblDriveDevice() {
        return lblDriveDevice;
    }

    public void setLblDriveDevice(TextView lblDriveDevice) {
        this.lblDriveDevice = lblDriveDevice;
    }

    public TextView getLblDriveControlChannel() {
        return lblDriveControlChannel;
    }

    public void setLblDriveControlChannel(TextView lblDriveControlChannel) {
        this.lblDriveControlChannel = lblDriveControlChannel;
    }

    public TextView getLblDriveMode() {
        return lblDriveMode;
    }

    public void setLblDriveMode(TextView lblDriveMode) {
        this.lblDriveMode = lblDriveMode;
    }



}
