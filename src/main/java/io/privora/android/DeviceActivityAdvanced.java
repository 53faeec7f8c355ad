/*
 * Shows an advanced settings screen for one user device, found by the "device_id" intent extra,
 * and turns each control into a JSON request keyed by "request_type". Most of these requests go
 * over Bluetooth only when the device reports a BLE connection and are always published over MQTT;
 * several are then copied into the local device model right away. LED brightness and readings
 * interval go instead through mService.sendSensorSettings, in sendLEDStatus and
 * sendReadingsInterval, and each ends by calling refreshUI. refreshUI reloads the device from the
 * service's device list, shows or hides rows by firmware version and model, and reposts itself
 * every 30 seconds on refreshHandler. onResume must create that handler and runnable before the
 * first refreshUI call, and onPause removes the pending callback.
 */
package io.privora.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import io.privora.android.core.PrivoRaBluetooth;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBDevice;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class DeviceActivityAdvanced extends AppCompatActivity {
    /**
     * Shared service instance used for the device list, Bluetooth sends, MQTT publishes, log
     * requests and API calls.
     */
    private PrivoRaService mService;
    /**
     * The device this screen edits. refreshUI and the debounced contrast send replace it with a
     * fresh lookup by ID, so a reference held elsewhere can go stale.
     */
    private FBDevice mDevice;
    private Button btnFanTest;
    private LinearLayout cmdApplyUpdates;
    private Button cmdManualFirmware;
    private LinearLayout cmdPushLogs;
    private Switch degreeTypeToggle;
    private Switch temperatureFilter;
    private Switch nightModeToggle;
    private Button btnFixBluetooth;
    private LinearLayout nightModeRow;
    private LinearLayout screenContrastRow;
    private LinearLayout probeConfigurationRow;
    private LinearLayout fanDebugLayout;
    private NumberPicker screenContrastPicker;
    /**
     * Shared by several click handlers; each one assigns a new listener just before it builds its
     * own dialog.
     */
    private DialogInterface.OnClickListener dialogClickListener;
    /**
     * Reassigned for each AlertDialog. The LED and interval handlers declare a local
     * MaterialDialog with the same name that hides this field.
     */
    private AlertDialog.Builder builder;
    /**
     * Holds the pending debounced contrast send. It is created in onCreate, so the runnable runs
     * on the main thread.
     */
    private Handler handlerContrastAdjust;
    private Date dteContrastAdjusted;
    private LinearLayout ledStatusRow;
    private Button ledStatusButton;
    private LinearLayout readingsIntervalRow;
    private Button readingsIntervalButton;
    private EditText txtFanDebug;
    /**
     * Created in onResume. refreshUI posts to it, so refreshUI can only run after onResume has set
     * it.
     */
    private Handler refreshHandler;
    /**
     * Calls refreshUI; refreshUI posts it back with a 30-second delay, which forms the refresh
     * loop.
     */
    private Runnable refreshRunnable;

    @Override
    protected void onCreate(Bundle savedInstaneState){
        super.onCreate(savedInstaneState);
        setContentView(R.layout.activity_device_advanced);
        mService = PrivoRaService.getInstance(PrivoRaUtility.getApplication());
        Bundle extras = getIntent().getExtras();
        final String device_id = extras.getString("device_id");
        // The controls below read from this object right away, so the ID must resolve to a device
        // in the service's list.
        mDevice = mService.userDevices.getItem(device_id);
        setTitle("Advanced Device Settings");

        new AlertDialog.Builder(this);

        cmdApplyUpdates = (LinearLayout)findViewById(R.id.applyUpdatesRow);
        cmdManualFirmware = (Button) findViewById(R.id.device_advanced_manual_update);
        cmdPushLogs = (LinearLayout)findViewById(R.id.sendDeviceLogsRow);
        degreeTypeToggle = (Switch) findViewById(R.id.degreeTypeToggle);

        screenContrastRow = (LinearLayout) findViewById(R.id.screenContrastRow);
        screenContrastPicker = (NumberPicker) findViewById(R.id.pickScreenContrast);
        probeConfigurationRow = (LinearLayout)findViewById(R.id.probeConfigurationRow);

        // Degree type 2 means Fahrenheit and leaves the switch off; any other value turns it on
        // and labels it C°. For example, a value of 1 gives a checked switch showing "C°".
        degreeTypeToggle.setChecked(mDevice.getDegreeType().intValue() != 2);
        degreeTypeToggle.setText(mDevice.getDegreeType().intValue() == 2 ? "F°" : "C°");
        temperatureFilter = (Switch) findViewById(R.id.smartTempToggle);
        // Only a filter value of exactly 1 counts as on; 0 or any other value shows "Off".
        temperatureFilter.setChecked(mDevice.getTemperatureFilter().intValue() == 1);
        temperatureFilter.setText(mDevice.getTemperatureFilter().intValue() == 1 ? "On" : "Off");

        nightModeToggle = (Switch)findViewById(R.id.nightModeToggle);
        nightModeRow = (LinearLayout)findViewById(R.id.backlightTimeoutRow);

        readingsIntervalRow = (LinearLayout)findViewById(R.id.readingsIntervalRow);
        readingsIntervalButton = (Button)findViewById(R.id.readingsIntervalButton);
        ledStatusRow = (LinearLayout)findViewById(R.id.ledStatusRow);
        ledStatusButton = (Button) findViewById(R.id.ledStatusButton);
        fanDebugLayout = (LinearLayout)findViewById(R.id.fanDebugLayout);

        btnFixBluetooth = (Button)findViewById(R.id.btnFixBluetooth);
        handlerContrastAdjust = new Handler();

        // Contrast values run from 1 to 20. Wrapping means scrolling past 20 comes back to 1.
        screenContrastPicker.setMinValue(1);
        screenContrastPicker.setMaxValue(20);
        screenContrastPicker.setWrapSelectorWheel(true);

        //Debounce contrast changes: only send after 2 seconds without further changes
        screenContrastPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                try{
                    // Clearing every pending message on this handler restarts the 2-second window
                    // on each change. For example, moving 5→6→7 within one second sends a single
                    // request, for 7, two seconds after the last move.
                    handlerContrastAdjust.removeCallbacksAndMessages(null);
                }
                catch(Exception ex){

                }

                handlerContrastAdjust.postDelayed(new Runnable() {
                    public void run() {
                        try{
                            mDevice = mService.userDevices.getItem(device_id); //Refresh the device in preparation of sending an update

                            JSONObject settingsData = new JSONObject();
                            settingsData.put("request_type", "contrast");
                            // Reads the picker's value when the runnable runs, not newVal, so the
                            // last settled value is what gets sent. The value is sent as a string.
                            settingsData.put("value", String.format("%s", screenContrastPicker.getValue()));
                            Log.d("PrivoRaDebug", String.format("Sending contrast adjustment : %s", settingsData.toString()));
                            String strSettings = settingsData.toString();

                            // The Bluetooth send happens only with a live BLE link. The MQTT
                            // publish below runs either way, so an offline Bluetooth link still
                            // reaches the device through MQTT.
                            if(mDevice.isBleConnected()){
                                mService.sendDatatoPrivoRa(mDevice, strSettings);
                            }

                            mService.publishDeviceMQTT(mDevice.getDeviceID(), "device", strSettings);
                            // Stores the new contrast on the freshly loaded model straight after
                            // sending, without waiting for the device to confirm.
                            mDevice.setScreenContrast(screenContrastPicker.getValue());

                            //Request a log update
                            mService.requestDeviceLog(mDevice.getDeviceID());
                        }
                        catch(Exception ex){
                            Log.e("PrivoRaError", String.format("Exception sending contrast : %s", ex));
                        }
                    }
                }, 2000);
            }
        });

        probeConfigurationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The probe list gets the device ID under the key "deviceID", which differs from
                // the "device_id" key this screen reads.
                Intent ProbeListIntent = new Intent(DeviceActivityAdvanced.this, ProbeList.class);
                ProbeListIntent.putExtra("deviceID", mDevice.getDeviceID());
                startActivity(ProbeListIntent);
            }
        });

        btnFixBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Does nothing when the device reports no BLE connection; otherwise it only
                // fetches the Bluetooth singleton for the service.
                if(mDevice.isBleConnected()){
                    PrivoRaBluetooth.getInstance(mService);
                }
            }
        });

        cmdApplyUpdates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Only the positive button starts the recovery API call. Cancel and dismissal do
                // nothing. refreshUI always hides this row.
                dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                mService.apiGetDeviceRecovery(mDevice.getDeviceID());
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                // Dialogs use the activity returned by PrivoRaUtility.getCurrentActivity() as
                // their context, not this activity directly.
                builder = new AlertDialog.Builder(PrivoRaUtility.getCurrentActivity());
                builder.setMessage("This functionality is for troubleshooting purposes - this does not update your PrivoRa's firmware. Applying an update to your PrivoRa may take several minutes.  Be sure your PrivoRa remains powered on and close to your phone during this process.")
                        .setPositiveButton("Ok", dialogClickListener)
                        .setNegativeButton("Cancel", dialogClickListener).show();
            }
        });

        cmdManualFirmware.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                boolean canUpdate = false;

                // Only the exact status "wifionline" allows the update. A null status or any other
                // value leads to the Wi-Fi error dialog in the else branch.
                if(mDevice.getWifiStatus() != null && mDevice.getWifiStatus().equals("wifionline")) {
                    canUpdate = true;
                }

                if(canUpdate){
                    dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    try{
                                        JSONObject firmwareData = new JSONObject();
                                        firmwareData.put("request_type", "execute");
                                        // First of two stages: an "execute" request now, then an
                                        // "executePy" request 30 seconds later. Both carry their
                                        // command strings exactly as written.
                                        firmwareData.put("filename", "/home/root/firmware/updateFirmware.sh fbu 3.2.0 > file.log 2>&1");
                                        PrivoRaUtility.makeToast("Sending update request to PrivoRa");
                                        // Both update requests go through sendDatatoPrivoRa
                                        // only, with no BLE-connected check and no MQTT publish.
                                        mService.sendDatatoPrivoRa(mDevice, firmwareData.toString());

                                        // This Handler is separate from refreshHandler, so onPause
                                        // does not cancel it. The second stage fires 30,000 ms
                                        // later even if the screen has closed.
                                        new Handler().postDelayed(new Runnable() {
                                            public void run() {
                                                try {
                                                    JSONObject firmwareUpdate = new JSONObject();
                                                    firmwareUpdate.put("request_type", "executePy");
                                                    firmwareUpdate.put("filename", "/home/root/firmware/updateFirmware.sh fbj 3.2.1 > file.log 2>&1");
                                                    PrivoRaUtility.makeToast("Preparing to complete firmware update");
                                                    mService.sendDatatoPrivoRa(mDevice, firmwareUpdate.toString());
                                                }
                                                catch(Exception ex){
                                                    // A failure while building or sending the second
                                                    // stage is only logged; the first stage has already
                                                    // been sent.
                                                    Log.e("PrivoRaBleError", "Sending fbj update to " + mDevice.getBleAddress() + ": " + ex.toString());
                                                }
                                            }
                                        }, 30000);
                                    }
                                    catch(Exception ex){
                                        // A failure here stops the second stage from being
                                        // scheduled at all, because postDelayed comes after the
                                        // send.
                                        Log.e("PrivoRaBleError", "Sending fbu update to " + mDevice.getBleAddress() + ": " + ex.toString());
                                    }
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };

                    builder = new AlertDialog.Builder(PrivoRaUtility.getCurrentActivity());
                    builder.setTitle(R.string.manual_update);
                    builder.setMessage(R.string.initiate_firmware_update)
                            .setPositiveButton("Ok", dialogClickListener)
                            .setNegativeButton("Cancel", dialogClickListener).show();
                }
                else{
                    //Display error message
                    dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    break;
                            }
                        }
                    };

                    builder = new AlertDialog.Builder(PrivoRaUtility.getCurrentActivity());
                    builder.setTitle(R.string.wifi_info_title);
                    builder.setMessage(R.string.updating_error)
                            .setPositiveButton("Ok", dialogClickListener).show();
                }
            }
        });

        cmdPushLogs.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                try{
                                    JSONObject logRequest = new JSONObject();
                                    // Asks the device to push its partial logs, over Bluetooth
                                    // when connected and always over MQTT.
                                    logRequest.put("request_type","pushpartiallogs");
                                    Log.d("GFStats", "Sending logs request to PrivoRa");
                                    PrivoRaUtility.makeToast("Sending logs request to PrivoRa");

                                    if(mDevice.isBleConnected()){
                                        mService.sendDatatoPrivoRa(mDevice, logRequest.toString());
                                    }

                                    mService.publishDeviceMQTT(mDevice.getDeviceID(), "device", logRequest.toString());
                                    // Removes the service's gap-fill timer for this device ID once
                                    // the log request has gone out.
                                    mService.removeGapFillTimer(mDevice.getDeviceID());
                                }
                                catch(Exception ex){
                                    Log.e("PrivoRaBleError", "Sending logs request update to " + mDevice.getBleAddress() + ": " + ex.toString());
                                }
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                builder = new AlertDialog.Builder(PrivoRaUtility.getCurrentActivity());
                builder.setTitle("Send Device Logs");
                builder.setMessage("This action will pull system logs from your PrivoRa over Bluetooth and submit them for analysis while troubleshooting." +
                        "Be sure your PrivoRa is connected to your app via Bluetooth. Please confirm to proceed.")
                        .setPositiveButton("Ok", dialogClickListener)
                        .setNegativeButton("Cancel", dialogClickListener).show();
            }
        });

        nightModeToggle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The label is updated before the request is built, so it follows the switch even
                // if sending later fails.
                nightModeToggle.setText(nightModeToggle.isChecked() ? "On" : "Off");
                try {
                    JSONObject nightModeData = new JSONObject();
                    nightModeData.put("request_type", "nightmode");
                    // Sent as a JSON boolean. The temperature filter request, by contrast, sends
                    // the strings "true" and "false".
                    nightModeData.put("value", nightModeToggle.isChecked());
                    Log.d("PrivoRaBleDebug", "Sending nightmode change to PrivoRa : " + (nightModeToggle.isChecked() ? "true" : "false"));
                    String strNightModeData = nightModeData.toString();

                    if(mDevice.isBleConnected()){
                        mService.sendDatatoPrivoRa(mDevice, strNightModeData);
                    }

                    mService.publishDeviceMQTT(mDevice.getDeviceID(), "device", strNightModeData);
                    // Stored as 1 or 0. refreshUI reads 1 as on when it reloads the device.
                    mDevice.setNightMode(nightModeToggle.isChecked() ? 1 : 0);
                }
                catch(Exception ex){
                    Log.e("PrivoRaBleError", "Error sending/preparing nightmode change on PrivoRa " + mDevice.getBleAddress() + ": " + ex.toString());
                }
            }
        });

        temperatureFilter.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The switch has already flipped when the click arrives, so negating isChecked
                // gives the value before the click. For example, off→tap makes isChecked true and
                // originalValue false; Cancel then puts it back to off.
                final Boolean originalValue = !temperatureFilter.isChecked();
                builder = new AlertDialog.Builder(PrivoRaUtility.getCurrentActivity());
                // Title and message follow the new state, so a switch just turned on asks to turn
                // the filter on.
                builder.setTitle(temperatureFilter.isChecked() ? "Turn On Smart Temp Filter" : "Turn Off Smart Temp Filter");
                builder.setMessage(temperatureFilter.isChecked() ? "Recommended for normal use. Ensure your PrivoRa is within Bluetooth range to proceed" :
                        "Provided for rapid and dynamic temperature testing. Ensure your PrivoRa is within Bluetooth range to proceed");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                         temperatureFilter.setText(temperatureFilter.isChecked() ? "On" : "Off");
                         try {
                             JSONObject temperatureFilterData = new JSONObject();
                             temperatureFilterData.put("request_type", "settempfilter");
                             // Sent as the strings "true" and "false", not a JSON boolean.
                             temperatureFilterData.put("temperaturefilter", temperatureFilter.isChecked() ? "true" : "false");
                             PrivoRaUtility.makeToast((temperatureFilter.isChecked() ? "Enabling" : "Disabling") + " Smart Temp Filter on PrivoRa");

                             Log.d("PrivoRaBleDebug", "Sending temperaturefilter change to PrivoRa : " + (temperatureFilter.isChecked() == false ? "false" : "true"));
                             String strTemperatureFilterData = temperatureFilterData.toString();

                             if(mDevice.isBleConnected()){
                                 mService.sendDatatoPrivoRa(mDevice, strTemperatureFilterData);
                             }

                             mService.publishDeviceMQTT(mDevice.getDeviceID(), "device", strTemperatureFilterData);
                             // Stored as 1 or 0, the same encoding onCreate reads, where 1 means
                             // on.
                             mDevice.setTemperatureFilter(temperatureFilter.isChecked() ? 1 : 0);
                         }
                         catch(Exception ex){
                             Log.e("PrivoRaBleError", "Error sending/preparing temperature filter change on PrivoRa "
                                     + mDevice.getBleAddress() + ": " + ex.toString());
                         }
                     }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                     public void onClick(DialogInterface dialog, int whichButton) {
                         // Cancel restores both the check state and the label from the value
                         // captured before the click.
                         temperatureFilter.setChecked(originalValue);
                         temperatureFilter.setText(originalValue == true ? "On" : "Off");
                     }
                 }
                 ).show();
            }
        });

        degreeTypeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pre-click capture as the temperature filter: the switch has already
                // toggled, so its negation is the old state.
                final Boolean originalValue = !degreeTypeToggle.isChecked();
                builder = new AlertDialog.Builder(PrivoRaUtility.getCurrentActivity());
                builder.setTitle("Change Degree Type");
                builder.setMessage(R.string.change_degree_type);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Checked means Celsius here, matching onCreate, where any value other
                        // than 2 turns the switch on.
                        degreeTypeToggle.setText(degreeTypeToggle.isChecked() ? "C°" : "F°");
                        try {
                            JSONObject degreeTypeData = new JSONObject();
                            degreeTypeData.put("request_type", "setdegreetype");
                            // Checked sends "1" and unchecked sends "2", the reverse of onCreate's
                            // mapping, where 2 means F°. Unlike the other toggles, this one does
                            // not update the local model.
                            degreeTypeData.put("degreetype", degreeTypeToggle.isChecked() ? "1" : "2");
                            PrivoRaUtility.makeToast("Changing degree type on PrivoRa");

                            Log.d("PrivoRaBleDebug", "Sending DegreeType change to PrivoRa : " + (degreeTypeToggle.isChecked() == false ? "2" : "1"));
                            String strDegreeTypeData = degreeTypeData.toString();

                            if(mDevice.isBleConnected()){
                                mService.sendDatatoPrivoRa(mDevice, strDegreeTypeData);
                            }

                            mService.publishDeviceMQTT(mDevice.getDeviceID(), "device", strDegreeTypeData);
                        }
                        catch(Exception ex){
                            Log.e("PrivoRaBleError", "Error sending/preparing degreetype change on PrivoRa " + mDevice.getBleAddress() + ": " + ex.toString());
                        }
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int whichButton) {
                        degreeTypeToggle.setChecked(originalValue);
                        // Restores the pre-click state, with its matching C° or F° label.
                        degreeTypeToggle.setText(originalValue == true ? "C°" : "F°");
                    }
                }).show();
            }
        });

        degreeTypeToggle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the click listener above still
                // receives taps.
                return false;
            }
        });

        ledStatusButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Number ledStatus = mDevice.ledIntensity;
                // A device with no stored intensity is treated as 2, the normal level.
                if(ledStatus == null){ledStatus = 2;} //Set to normal by default

                final ArrayList<String> arrLedStatus = new ArrayList<String>();
                arrLedStatus.add("Off");
                arrLedStatus.add("Dim");
                arrLedStatus.add("Normal");
                arrLedStatus.add("Bright");
                int preSelectedIndex = 2;

                // Levels 0 to 3 preselect the item at the same index. Any other value preselects
                // index 0, "Off".
                if(ledStatus.intValue() == 0){
                    preSelectedIndex = 0;
                }
                else if(ledStatus.intValue() == 1){
                    preSelectedIndex = 1;
                }
                else if(ledStatus.intValue() == 2){
                    preSelectedIndex = 2;
                }
                else if(ledStatus.intValue() == 3){
                    preSelectedIndex = 3;
                }
                else{
                    preSelectedIndex = 0;
                }

                // Starts with no selection (-1). setSelectedIndex after build then applies the
                // preselected index before the dialog is shown.
                MaterialDialog builder = new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                        .title("Set LED Brightness")
                        .items(arrLedStatus)
                        .itemsCallbackSingleChoice(
                                -1,
                                new MaterialDialog.ListCallbackSingleChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        // Returning true lets the radio choice change on tap; the
                                        // value is only sent when OK is pressed.
                                        return true;// allow selection
                                    }
                                })

                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // The comparisons match the same string literals that were added
                                // to arrLedStatus, so Off, Dim, Normal and Bright map to levels 0,
                                // 1, 2 and 3.
                                String selectedItem = arrLedStatus.get(dialog.getSelectedIndex());

                                if(selectedItem == "Off"){
                                    sendLEDStatus(0);
                                }

                                if(selectedItem == "Dim"){
                                    sendLEDStatus(1);
                                }

                                if(selectedItem == "Normal"){
                                    sendLEDStatus(2);
                                }

                                if(selectedItem == "Bright"){
                                    sendLEDStatus(3);
                                }
                            }
                        })
                        .positiveText("Ok")
                        .build();
                builder.setSelectedIndex(preSelectedIndex);
                builder.show();
            }
        });

        readingsIntervalButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Number transmitInterval = mDevice.transmitInterval;
                // A device with no stored interval is treated as 60 seconds.
                if(transmitInterval == null){transmitInterval = 60;} //Set to 1 minute by default

                final ArrayList<String> arrReadingIntervals = new ArrayList<String>();
                arrReadingIntervals.add("30 seconds");
                arrReadingIntervals.add("1 minute");
                arrReadingIntervals.add("5 minutes");
                arrReadingIntervals.add("10 minutes");
                // An interval other than 30, 60, 300 or 600 seconds keeps index 0, so "30 seconds"
                // is preselected.
                int preSelectedIndex = 0;

                if(transmitInterval.intValue() == 30){
                    preSelectedIndex = 0;
                }
                else if(transmitInterval.intValue() == 60){
                    preSelectedIndex = 1;
                }
                else if(transmitInterval.intValue() == 300){
                    preSelectedIndex = 2;
                }
                else if(transmitInterval.intValue() == 600){
                    preSelectedIndex = 3;
                }

                // Same dialog pattern as the LED picker: built with no selection, then preselected
                // before it is shown.
                MaterialDialog builder = new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                        .title("Select a Broadcast Interval")
                        .items(arrReadingIntervals)
                        .itemsCallbackSingleChoice(
                                -1,
                                new MaterialDialog.ListCallbackSingleChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        return true;// allow selection
                                    }
                                })

                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // The labels map back to seconds: "30 seconds"→30, "1 minute"→60,
                                // "5 minutes"→300, "10 minutes"→600.
                                String selectedItem = arrReadingIntervals.get(dialog.getSelectedIndex());

                                if(selectedItem == "30 seconds"){
                                    sendReadingsInterval(30);
                                }

                                if(selectedItem == "1 minute"){
                                    sendReadingsInterval(60);
                                }

                                if(selectedItem == "5 minutes"){
                                    sendReadingsInterval(300);
                                }

                                if(selectedItem == "10 minutes"){
                                    sendReadingsInterval(600);
                                }
                            }
                        })
                        .positiveText("Ok")
                        .build();
                builder.setSelectedIndex(preSelectedIndex);
                builder.show();
            }
        });
    }

    /**
     * Sends only the LED field; the other two setting arguments are null. It then stores the level
     * locally and refreshes the screen.
     */
    private void sendLEDStatus(Number ledStatus){
        String bleAddress = mDevice.getDeviceID();
        String pairedToDeviceID = mDevice.getBoardID();
        FBDevice deviceToUse = mDevice;
        // A sensor whose model contains "FBRFS" sends through the paired device looked up from the
        // service's list. Every other device sends through itself.
        if(mDevice.isSensor() && mDevice.getModel().contains("FBRFS")){
            deviceToUse = this.mService.userDevices.getItem(mDevice.getPairedToDeviceID());
        }

        // The device ID goes in the second position and the board ID in the third.
        // sendReadingsInterval passes the same values in the same places, though its local names
        // are swapped.
        mService.sendSensorSettings(deviceToUse, bleAddress, pairedToDeviceID,
                null, null, ledStatus);
        // Set before refreshUI, which reloads mDevice from the list and then labels
        // ledStatusButton from the reloaded model.
        mDevice.ledIntensity = ledStatus;

        Log.d("PrivoRaBleDebug", "Submitting LED intensity " + ledStatus);

        refreshUI();
    }

    /**
     * Sends only the interval field, in the fifth position, with the LED argument null.
     */
    private void sendReadingsInterval(Number readingInterval){
        String bleAddress = mDevice.getBoardID();
        String pairedToDeviceID = mDevice.getDeviceID();
        FBDevice deviceToUse = mDevice;
        // Unlike sendLEDStatus, every sensor routes through its paired device here, whatever its
        // model.
        if(mDevice.isSensor()) {
            deviceToUse = this.mService.userDevices.getItem(mDevice.getPairedToDeviceID());
        }

        mService.sendSensorSettings(deviceToUse, pairedToDeviceID, bleAddress,
                null, readingInterval, null);
        mDevice.transmitInterval = readingInterval; //Set it now locally

        Log.d("PrivoRaBleDebug", "Submitting readings interval " + readingInterval);
        refreshUI();
    }

    /**
     * Everything is inside one try, so an exception skips the remaining row updates, but the
     * reschedule at the end still runs.
     */
    private void refreshUI(){
        try{
            // Reloads the device by ID, so values changed elsewhere in the service's list show up
            // on the next refresh.
            mDevice = this.mService.userDevices.getItem(mDevice.getDeviceID());
            LinearLayout smartFilterRow  = (LinearLayout)findViewById(R.id.smartFilterRow);
            LinearLayout degreeTypeRow = (LinearLayout)findViewById(R.id.degreeTypeRow);
            LinearLayout applyUpdatesRow = (LinearLayout)findViewById(R.id.applyUpdatesRow);
            LinearLayout sendDeviceLogsRow = (LinearLayout)findViewById(R.id.sendDeviceLogsRow);

            screenContrastPicker.setValue(mDevice.getScreenContrast().intValue());

            // The apply-updates row is hidden on every refresh, whatever the device or version.
            applyUpdatesRow.setVisibility(View.GONE);

            // The night mode row and its current state appear only when the firmware version meets
            // "2.5.6" according to meetsVersionRequirements.
            if(PrivoRaUtility.meetsVersionRequirements(mDevice.getVersionFirmware(), "2.5.6")){
                nightModeToggle.setChecked(mDevice.getNightMode().intValue() == 1);
                nightModeToggle.setText(mDevice.getNightMode().intValue() == 1 ? "On" : "Off");
                nightModeRow.setVisibility(View.VISIBLE);
            }
            else{
                nightModeRow.setVisibility(View.GONE);
            }

            smartFilterRow.setVisibility(View.VISIBLE);

            // The contrast row depends on the Java version meeting "6.5.3", not on the firmware
            // version.
            if(PrivoRaUtility.meetsVersionRequirements(mDevice.getVersionJava(), "6.5.3")){
                screenContrastRow.setVisibility(View.VISIBLE);
            }
            else{
                screenContrastRow.setVisibility(View.GONE);
            }

            // The nested try keeps a failure in the probe-row check from skipping the model rules
            // and labels below.
            try{
                if(mDevice.isYoder() || !PrivoRaUtility.meetsVersionRequirements(mDevice.getVersionJava(), "6.9.6")){
                    probeConfigurationRow.setVisibility(View.GONE);
                }
                else{
                    probeConfigurationRow.setVisibility(View.VISIBLE);
                }
            }
            catch(Exception ex){

            }

            //Hide certain features based upon the device
            if(mDevice.getModel().contains("YFB")){
                // The model rules run after the version checks, so they win. For example, a "YFB"
                // model hides the contrast row even when its Java version meets "6.5.3". Only the
                // first matching model branch applies.
                nightModeRow.setVisibility(View.GONE);
                smartFilterRow.setVisibility(View.GONE);
                screenContrastRow.setVisibility(View.GONE);
                probeConfigurationRow.setVisibility(View.GONE);
                ledStatusRow.setVisibility(View.GONE);
                readingsIntervalRow.setVisibility(View.GONE);
            }
            else if(mDevice.getModel().contains("FBRFS")){
                nightModeRow.setVisibility(View.GONE);
                smartFilterRow.setVisibility(View.GONE);
                screenContrastRow.setVisibility(View.GONE);
                sendDeviceLogsRow.setVisibility(View.GONE);
                degreeTypeRow.setVisibility(View.GONE);
            }
            else if(mDevice.getModel().contains("FBXIR")){
                screenContrastRow.setVisibility(View.GONE);
                ledStatusRow.setVisibility(View.GONE);
                readingsIntervalRow.setVisibility(View.GONE);
            }

            if(mDevice.isSensor()){
                // A null intensity keeps the "Normal" label, and so does any level other than 0, 1
                // or 3.
                String strLedStatus = "Normal"; //Default to 2, normal mode
                if(mDevice.ledIntensity != null){
                    if(mDevice.ledIntensity.intValue() == 0){
                        strLedStatus = "Off";
                    }
                    else if(mDevice.ledIntensity.intValue() == 1){
                        strLedStatus = "Dim";
                    }
                    else if(mDevice.ledIntensity.intValue() == 3){
                        strLedStatus = "Bright";
                    }
                    else{
                        //All other cases / 2
                        strLedStatus = "Normal";
                    }
                }

                ledStatusButton.setText(strLedStatus);
            }

            if(mDevice.isSensor()){
                Number transmitInterval = mDevice.transmitInterval;
                // A null interval shows "1 minute", the same default the picker uses. Unlisted
                // values, such as 120, show "Custom".
                if(transmitInterval != null && transmitInterval.intValue() == 30){
                    readingsIntervalButton.setText("30 seconds");
                }
                else if(transmitInterval == null || transmitInterval.intValue() == 60){
                    readingsIntervalButton.setText("1 minute");
                }
                else if(transmitInterval.intValue() == 300){
                    readingsIntervalButton.setText("5 minutes");
                }
                else if(transmitInterval.intValue() == 600){
                    readingsIntervalButton.setText("10 minutes");
                }
                else{
                    readingsIntervalButton.setText("Custom");
                }
            }

            // The fan debug layout is hidden on every refresh.
            fanDebugLayout.setVisibility(View.GONE);
        }
        catch(Exception ex){
            Log.e("PrivoRaError", "Error in refreshUI on Advanced activity : " + ex.toString());
        }

        // Posted even after an exception, so the 30-second loop keeps running until onPause
        // removes the runnable.
        refreshHandler.postDelayed(refreshRunnable, 30000); //Loop every 30 seconds to refresh the screen
    }

    @Override
    protected void onPause(){
        super.onPause();
        // removeCallbacks drops every pending post of this runnable, which stops the loop while
        // the screen is not in front.
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new handler and runnable are made on each resume. onPause has already removed the
        // previous runnable's posts.
        refreshHandler = new Handler();
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                refreshUI();
            }
        };
        // Refreshes right away, and this first call also starts the 30-second loop.
        refreshUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button returns RESULT_OK with an "edittextvalue" extra and finishes the activity.
        // The superclass handler is still called afterwards.
        if(item.getItemId() == android.R.id.home){
            Intent returnIntent = new Intent();
            returnIntent.putExtra("edittextvalue", "value_here");
            setResult(RESULT_OK,returnIntent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
