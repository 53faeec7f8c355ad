/*
 * Shows and edits the drive settings of one device, whose ID arrives in the launching intent, as a
 * list form built from rows and sections. buildForm reads the device and its FBDriveSettings from
 * the shared service and picks sections by device kind: Yoder devices, pellet drive types, or
 * neither. When a row value changes, the form's listener writes it into the device's settings
 * object and schedules a debounced send over BLE (only while connected) and MQTT. A shutdown
 * button, a control-channel dialog and an optional device picker also send requests or switch
 * devices. The picker and the channel dialog then call buildForm again to replace the whole form.
 */
package io.privora.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.OnFormRowClickListener;
import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.FormItemDescriptor;
import com.quemb.qmbform.descriptor.FormOptionsObject;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;

import io.privora.android.core.PrivoRaConstants;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBAlert;
import io.privora.android.models.FBChannel;
import io.privora.android.models.FBDevice;
import io.privora.android.models.FBDriveSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Keeps the current device ID, the service handle and the form objects between rebuilds; buildForm
 * replaces descriptor and formManager on each call.
 */
public class DriveSettingsActivity extends AppCompatActivity {
    private FormManager formManager;
    private FormDescriptor descriptor;
    /**
     * The same ListView is handed to every new FormManager, so a rebuild replaces the rows it
     * shows.
     */
    private ListView mListView;
    private FBAlert mAlert;
    private SectionDescriptor sectionDescriptorLidDetection;
    private SectionDescriptor sectionDescriptorSpeaker;
    /**
     * Shared by the pellet-only section and the non-Yoder, non-pellet PID section; their
     * conditions exclude each other, so at most one is built per form.
     */
    private SectionDescriptor sectionDescriptorAdvanced;
    private SectionDescriptor sectionDescriptorDeviceSelection;
    private boolean edited = false;
    private RowDescriptor startTimeDescriptor;
    private RowDescriptor stopTimeDescriptor;
    /**
     * Set from the intent extra and replaced when the device picker changes; getDevice and
     * getDriveSettings look it up again on each call.
     */
    private String deviceID;
    private boolean showDevicePicker;
    private PrivoRaService mService;
    /**
     * Created while the activity is constructed on the main thread, so the delayed sends posted by
     * sendDriveSettingsUpdate run on that thread.
     */
    private Handler mUpdateHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Everything below runs inside one try, so a missing extras bundle or a failed lookup
            // is only logged and the activity stays open with an empty list.
            setContentView(R.layout.activity_drive_settings);
            Bundle extras = getIntent().getExtras();
            this.mListView = (ListView) findViewById(R.id.driveSettingsListView);
            mListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves the touch unconsumed, so the list's own scrolling and
                    // row clicks still happen.
                    return false;
                }
            });
            mService = PrivoRaService.getInstance(this);
            deviceID = extras.getString("deviceID");
            try {
                // Bundle.getBoolean gives false when the key is absent; the catch sets the same
                // default if the call throws.
                showDevicePicker = extras.getBoolean("showDevicePicker");
            } catch (Exception e) {
                showDevicePicker = false;
            }
            buildForm();
        } catch (Exception e) {
            Log.e("PrivoRaError", String.format("Exception caught onCreate DriveSettingsActivity: %s", e));
        }

    }

    /**
     * Returns null instead of throwing when the lookup fails, for example when userDevices is not
     * yet loaded; callers must allow for that.
     */
    private FBDevice getDevice(){
        FBDevice device = null;
        try {
            device = mService.userDevices.getItem(deviceID);
        } catch (Exception e){ }

        return device;
    }

    /**
     * Null when there is no device or when reading its settings throws, so the rows that read
     * driveSettings will throw and end buildForm early.
     */
    private FBDriveSettings getDriveSettings(){
        FBDevice device = getDevice();
        FBDriveSettings ds = null;
        try {
            ds = device.getDriveSettings();
        } catch (Exception e){ }

        return ds;
    }
    /**
     * Builds a fresh descriptor, adds sections in a fixed order (picker, pit control, lid
     * detection, speaker, then advanced), and binds them to the list only at the end. Any
     * exception before formManager.setup is swallowed, so the list keeps the form it had before,
     * or none on the first call.
     */
    private void buildForm() {
        final FBDriveSettings driveSettings = getDriveSettings();
        final FBDevice currentDevice = getDevice();
        try {
            List<FormOptionsObject> boardOptions;
            descriptor = FormDescriptor.newInstance();
            // The title uses the board ID, so a null device throws here, before any section is
            // added.
            this.setTitle(String.format("%s Drive Settings", currentDevice.getBoardID()));
            final FBDevice selectedDevice = mService.userDevices.getItem(this.deviceID);

            // The picker appears only when the launching intent asked for it.
            boolean shouldShowDevicePicker = showDevicePicker;
            if (shouldShowDevicePicker) {
                sectionDescriptorDeviceSelection = SectionDescriptor.newInstance("drive_device_selection", "Drive Device");
                List<FormOptionsObject> driveDeviceOptions = new ArrayList<>();

                // Each option stores the device ID as its value and shows the device title, so a
                // picker change delivers an ID string to the value listener.
                for (FBDevice d : mService.userDevices.getList()) {
                    driveDeviceOptions.add(FormOptionsObject.createFormOptionsObject(d.getDeviceID(), d.getTitle()));
                }
                // The spinner starts on the device this form is for.
                RowDescriptor activeDeviceRow = RowDescriptor.newInstance("active_device", "selectorSpinnerInline", "Drive Device", new Value(selectedDevice.getDeviceID()));
                activeDeviceRow.setDataSource(null);
                activeDeviceRow.setSelectorOptions(driveDeviceOptions);
                sectionDescriptorDeviceSelection.addRow(activeDeviceRow);
                descriptor.addSection(sectionDescriptorDeviceSelection);
            }

            // Pit Control appears for Yoder devices and for pellet drive types.
            if (currentDevice.isYoder()||currentDevice.getDriveType() == PrivoRaConstants.PRIVORA_DRIVE_TYPE_PELLET){


                SectionDescriptor driveOptionsSection = SectionDescriptor.newInstance("pit_control_section","Pit Control");
                RowDescriptor bootDevice = RowDescriptor.newInstance("shutdown_command","button","Shutdown");
                bootDevice.setOnFormRowClickListener(new OnFormRowClickListener() {
                    @Override
                    public void onFormRowClick(FormItemDescriptor formItemDescriptor) {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Positive sends a shutdown request and closes the activity. Both
                                // button cases break out to the log line below, and any other
                                // button value returns without logging.
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        FBDevice dev = mService.userDevices.getItem(deviceID);
                                        try{
                                            // org.json accepts the single-quoted text when
                                            // parsing, and toString writes standard double-quoted
                                            // JSON.
                                            JSONObject message = new JSONObject("{'request_type':'shutdown'}");
                                            mService.sendDatatoPrivoRa(dev,message.toString());
                                            mService.publishDeviceMQTT(deviceID,"device",message.toString());
                                        } catch(Exception e){

                                        }
                                        // Runs even when building or sending the message threw,
                                        // since that exception is swallowed just above.
                                        finish();
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                    default:
                                        return;
                                }

                                Log.d("PrivoRaDebug", "User chose not to shutdown pit : "+deviceID);
                            }
                        };
                        // The dialog is shown on the activity returned by
                        // PrivoRaUtility.getCurrentActivity(), not on this instance directly.
                        AlertDialog.Builder builder = new AlertDialog.Builder(PrivoRaUtility.getCurrentActivity());
                        builder.setMessage("This will begin the shutdown process on your pit.").setTitle("Initiate Shutdown").setPositiveButton("Shutdown", dialogClickListener)
                                .setNegativeButton("Cancel", dialogClickListener).show();
                    }
                });

                // FORM_COLOR_VALUE in the cell config gives the Shutdown button its colour.
                HashMap<String, Object> exampleColor = new HashMap<>();
                exampleColor.put("FORM_COLOR_VALUE", PrivoRaUtility.colorFromHex("#0949BC"));
                bootDevice.setCellConfig(exampleColor);

                driveOptionsSection.addRow(bootDevice);
                descriptor.addSection(driveOptionsSection);
            }

            // Lid detection is for every non-Yoder device, pellet drives included; reading
            // driveSettings here throws if the settings are null.
            if (!currentDevice.isYoder()){
                sectionDescriptorLidDetection = SectionDescriptor.newInstance("section_lid_detection", "Lid Detection Settings");
                RowDescriptor ld = RowDescriptor.newInstance("lid_detection", "booleanSwitch", "Lid Detection", new Value(driveSettings.getLidDetect()));
                sectionDescriptorLidDetection.addRow(ld);
                RowDescriptor<Integer> duration = new RowDescriptor();
                duration = RowDescriptor.newInstance("lid_duration", "integer", "Duration Minutes", new Value(driveSettings.getLidDetectDuration()));
                duration.setOnFormRowClickListener(new OnFormRowClickListener() {
                    @Override
                    public void onFormRowClick(FormItemDescriptor formItemDescriptor) {
                    }
                });
                sectionDescriptorLidDetection.addRow(duration);
                // Detail rows carry a null value and only show text; they never reach the settings
                // switch.
                sectionDescriptorLidDetection.addRow(RowDescriptor.newInstance("lid_description", "detail", "Lid detection will turn off your fan if a steep decline in temperature occurs. The fan will remain off for the length of the duration, in minutes.", null));
                descriptor.addSection(sectionDescriptorLidDetection);
            }

            // The speaker section is only for devices that are neither Yoder nor pellet.
            boolean shouldAddSpeakerSection = !currentDevice.isYoder()&&(currentDevice.getDriveType() != PrivoRaConstants.PRIVORA_DRIVE_TYPE_PELLET);
            if (shouldAddSpeakerSection) {
                sectionDescriptorSpeaker = SectionDescriptor.newInstance("notification_alerts", "Notifications & Alerts");
                sectionDescriptorSpeaker.addRow(RowDescriptor.newInstance("speaker", "booleanSwitch", "Internal Speaker", new Value(driveSettings.getSpeakerStatus())));
                sectionDescriptorSpeaker.addRow(RowDescriptor.newInstance("speaker_description", "detail", "If enabled, the internal speaker of the fan cable will beep when temperature alerts are triggered.", null));
                descriptor.addSection(sectionDescriptorSpeaker);
            }

            boolean shouldAddPWMSection = currentDevice.getDriveType()==PrivoRaConstants.PRIVORA_DRIVE_TYPE_PELLET;
            if (shouldAddPWMSection) {
                sectionDescriptorAdvanced = SectionDescriptor.newInstance("advanced", "Advanced Settings");
                // The row shows the device's current control channel and is read again on every
                // rebuild.
                RowDescriptor pwmChannelRow = RowDescriptor.newInstance("control_channel", "detailInline", "Control Channel", new Value(selectedDevice.getDriveControlChannel()));


                pwmChannelRow.setOnFormRowClickListener(new OnFormRowClickListener() {
                    @Override
                    public void onFormRowClick(FormItemDescriptor formItemDescriptor) {
                        final FBDevice currentDevice = selectedDevice;
                        // The channel is looked up on each click, so it reflects the device's
                        // state at that moment.
                        final FBChannel channel = currentDevice.getChannel(currentDevice.getDriveControlChannel());
                        ArrayList<String> headers = new ArrayList<>();
                        // List position i stands for channel number i+1. For example, choosing the
                        // third label sends channel 3.
                        for (FBChannel ch : selectedDevice.getSortedChannels().values()) {
                            headers.add(ch.getLabel());
                        }
                        MaterialDialog dialog = new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                                .title("Select a Channel")
                                .items(headers)
                                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                        // Returning true lets the radio selection change; the
                                        // choice only takes effect when Ok is pressed.
                                        return true;
                                    }
                                })
                                .onPositive(new MaterialDialog.SingleButtonCallback() {

                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {

                                        Integer selectedIndex = dialog.getSelectedIndex();

                                        // Channel numbers are 1-based, list indices 0-based
                                        if (channel.getNumber() - 1!= selectedIndex) {
                                            // A request is sent only when the choice differs from
                                            // the current channel, so pressing Ok on the current
                                            // channel does nothing.
                                            setControlledChannel(selectedIndex + 1);
                                        }
                                    }
                                })

                                .positiveText("Ok")
                                .build();
                        // Preselects the current channel. Channel 2 becomes index 1.
                        dialog.setSelectedIndex(channel.getNumber()-1);

                        dialog.show();
                    }
                });

                sectionDescriptorAdvanced.addRow(pwmChannelRow);
                descriptor.addSection(sectionDescriptorAdvanced);
            }

            boolean shouldAddPIDSection = !currentDevice.isYoder()&&(currentDevice.getDriveType() != PrivoRaConstants.PRIVORA_DRIVE_TYPE_PELLET);
            if (shouldAddPIDSection) {
                sectionDescriptorAdvanced = SectionDescriptor.newInstance("advanced", "Advanced Settings");

                boardOptions = new ArrayList<>();

                // A PID mode above 4 is not in the fixed list, so it gets its own option with its
                // own value so that the spinner can still show the stored mode.
                if (driveSettings.getPidMode() > 4){
                    boardOptions.add(FormOptionsObject.createFormOptionsObject(driveSettings.getPidMode(), "-- Pre-release --"));
                }

                // Option values do not follow display order: picking "v2.0" stores pid_mode 3, and
                // "v0.5" stores 1.
                boardOptions.add(FormOptionsObject.createFormOptionsObject(4, "v3.0 (Recommended)"));
                boardOptions.add(FormOptionsObject.createFormOptionsObject(3, "v2.0"));
                boardOptions.add(FormOptionsObject.createFormOptionsObject(0, "v1.0"));
                boardOptions.add(FormOptionsObject.createFormOptionsObject(1, "v0.5"));
                boardOptions.add(FormOptionsObject.createFormOptionsObject(2, "v0.7"));

                // The spinner matches the stored pid mode against the option values above.
                RowDescriptor boardRow = RowDescriptor.newInstance("pid_mode", "selectorSpinnerInline", "PID Mode", new Value(driveSettings.getPidMode()));
                boardRow.setDataSource(null);
                boardRow.setSelectorOptions(boardOptions);
                sectionDescriptorAdvanced.addRow(boardRow);


                boardOptions = new ArrayList<>();
                boardOptions.add(FormOptionsObject.createFormOptionsObject(0, "Normal"));
                boardOptions.add(FormOptionsObject.createFormOptionsObject(1, "Large"));
                boardRow = RowDescriptor.newInstance("fan_mode", "selectorSpinnerInline", "Fan Mode", new Value(driveSettings.getFanMode()));

                boardRow.setSelectorOptions(boardOptions);
                sectionDescriptorAdvanced.addRow(boardRow);

                RowDescriptor<Integer> maxSpeed = new RowDescriptor();
                maxSpeed = RowDescriptor.newInstance("max_speed", "integer", "Max Fan Speed %", new Value(driveSettings.getMaxSpeed()));

                maxSpeed.setOnFormRowClickListener(new OnFormRowClickListener() {
                    @Override
                    public void onFormRowClick(FormItemDescriptor formItemDescriptor) {
                    }
                });
                sectionDescriptorAdvanced.addRow(maxSpeed);
                sectionDescriptorAdvanced.addRow(RowDescriptor.newInstance("advanced_description", "detail", "Adjust these options if you are comfortable experimenting with the logic used to control your fan.", null));

                descriptor.addSection(sectionDescriptorAdvanced);
            }

            // Every row change sets edited; the lid_duration case breaks straight to that same
            // line.
            descriptor.setOnFormRowValueChangedListener(new OnFormRowValueChangedListener() {
                @Override
                public void onValueChanged(RowDescriptor rowDescriptor, Value<?> oldValue, Value<?> newValue) {
                    switch (rowDescriptor.getTag()) {
                        case "lid_duration":
                            break;
                    }
                    edited = true;
                }
            });

            formManager = new FormManager();
            // Binds the new descriptor to the list, replacing the rows from any earlier buildForm
            // call.
            formManager.setup(descriptor, mListView, this);
            formManager.setOnFormRowClickListener(new OnFormRowClickListener() {
                @Override
                public void onFormRowClick(FormItemDescriptor formItemDescriptor) {

                }
            });

            formManager.setOnFormRowValueChangedListener(new OnFormRowValueChangedListener() {
                @Override
                public void onValueChanged(RowDescriptor rowDescriptor, Value<?> oldValue, Value<?> newValue) {
                    // The settings object is fetched fresh on every change, so edits accumulate on
                    // the device's own FBDriveSettings instance.
                    FBDriveSettings ds = getDriveSettings();
                    try {
                        switch (rowDescriptor.getTag()) {
                            // Option values in the device picker are device IDs, so the new value
                            // is a String. The form is rebuilt for the chosen device, whose
                            // settings stay its own: nothing is stored or sent.
                            case "active_device":
                                String deviceValue = (String) newValue.getValue();
                                deviceID = deviceValue;
                                mService.setActiveDriveDevice(deviceID);
                                buildForm();
                                return;
                            case "lid_detection":
                                // Switch rows deliver Boolean values. A value of another type
                                // throws ClassCastException, which the outer catch absorbs, so
                                // nothing is stored or sent.
                                ds.setLidDetect((Boolean) newValue.getValue());
                                break;
                            case "lid_duration":
                                try {
                                    // Going through Number accepts any numeric type from the
                                    // integer row. If the conversion fails, the old duration
                                    // stays, but the settings are still stored and sent below.
                                    ds.setLidDetectDuration(((Number) newValue.getValue()).intValue());
                                } catch (Exception e) {

                                }
                                break;
                            case "speaker":
                                ds.setSpeakerStatus((Boolean) newValue.getValue());
                                break;
                            case "pid_mode":
                                // Spinner values are the Integer option values built above, such
                                // as 4 for "v3.0".
                                ds.setPidMode((Integer)newValue.getValue());
                                break;
                            case "fan_mode":
                                ds.setFanMode((Integer)newValue.getValue());
                                break;
                            case "max_speed":
                                try {
                                    // The max speed is passed through as an int with no range
                                    // check here. A failed conversion is logged, and the unchanged
                                    // settings are still sent.
                                    ds.setMaxSpeed(((Number) newValue.getValue()).intValue());
                                } catch (Exception e){
                                    Log.e("PrivoRaError", String.format("Exception setting max speed: %s",e));

                                }
                                break;
                        }

                        // Runs after every other handled tag, and after unknown tags too. Each change
                        // stores the settings on the device and schedules a debounced send.
                        getDevice().setDriveSettings(ds);
                        sendDriveSettingsUpdate();

                    } catch (Exception e) {

                    }
                }
            });
        } catch (Exception e){

        }

    }
    /**
     * Sends a control request whose cc field is the channel number as a string: channel 3 gives
     * "3". BLE is used only while connected, and MQTT always. The form is then rebuilt even if
     * sending failed, so the row shows whatever the device reports at that point.
     */
    public void setControlledChannel(int channel) {
        // Send the new control channel to the device
        try {
            FBDevice selectedDevice = getDevice();
            String cc = String.format("%s",channel);
            JSONObject updatedCD = new JSONObject();
            updatedCD.put("request_type","control");
            updatedCD.put("cc",cc);
            if (selectedDevice.isBleConnected()) {
                mService.sendDatatoPrivoRa(selectedDevice, updatedCD.toString());
            }
            mService.publishDeviceMQTT(selectedDevice.getDeviceID(), "device", updatedCD.toString());

        } catch (Exception e){
            Log.e("PrivoRaError", "Exception setControlledChannel : "+e.toString());
        }
        // The rebuild rereads getDriveControlChannel for the Control Channel row.
        buildForm();

    }
    private void sendDriveSettingsUpdate() {
        // Debounce per device: clearing that device's pending send first means a burst of edits
        // within 800 ms produces only one send to it, while a send pending for another device
        // still goes out. The runnable reads the settings when it runs, so the last edit wins.
        final FBDevice selectedDevice = getDevice();
        // The device object is the token. If getDevice returned null, the token is null, and
        // removeCallbacksAndMessages(null) clears every pending send on this handler.
        mUpdateHandler.removeCallbacksAndMessages(selectedDevice);
        mUpdateHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                try {
                    // toDictionary gives the full settings object, so each send carries every
                    // drive setting, not just the changed one, with request_type added.
                    JSONObject updatedCD = selectedDevice.getDriveSettings().toDictionary();
                    updatedCD.put("request_type","drivesettings");
                    if (selectedDevice.isBleConnected()) {
                        mService.sendDatatoPrivoRa(selectedDevice, updatedCD.toString());
                    }
                    mService.publishDeviceMQTT(selectedDevice.getDeviceID(), "device", updatedCD.toString());

                } catch (Exception e){
                    // Failures, including a null device or null settings when the send runs, are
                    // only logged; the edit is not retried.
                    Log.e("PrivoRaError", String.format("Exception sendProbeUpdate : %s",e));
                }
            }
        }, selectedDevice, SystemClock.uptimeMillis() + 800);
    }

}
