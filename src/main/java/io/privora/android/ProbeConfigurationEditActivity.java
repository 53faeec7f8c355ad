/*
 * Edits the options of one probe channel on a device: probe type, extensions and calibration
 * offset. deviceID and the 1-based channelNumber come from saved state or intent extras, and
 * refreshUI loads the matching FBProbeOptions into probeOptions and labels the three buttons.
 * Confirming any dialog changes probeOptions, stores it on the device, sends it with
 * sendProbeUpdate and refreshes the labels. probeOptions stays null until the first refreshUI,
 * which onResume runs before any button can be tapped. A local "UIProbeConfigUpdate" broadcast
 * also triggers refreshUI.
 */
package io.privora.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBDevice;
import io.privora.android.models.FBProbeOptions;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

public class ProbeConfigurationEditActivity extends AppCompatActivity {
    /**
     * The 1-based channel shown in the title; the device's option list is read at channelNumber -
     * 1.
     */
    private Number channelNumber;
    private String deviceID;
    private PrivoRaService fbs;
    /**
     * The channel entry being edited; each refreshUI replaces it from the device's list, so
     * dialogs act on the last loaded object.
     */
    private FBProbeOptions probeOptions;

    private Button btnProbeType;
    private Button btnExtensions;
    private Button btnOffset;



    @Override
    protected void onResume() {
        super.onResume();
        refreshUI();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_probe_configuration_edit);

        boolean didRestore = false;
        fbs = PrivoRaService.getInstance(this);

        // Saved state wins over intent extras on re-creation; Bundle.getInt returns 0 for an
        // absent key instead of throwing, so didRestore becomes true whenever a bundle exists.
        if (savedInstanceState != null){
            try {
                deviceID = savedInstanceState.getString("deviceID");
                channelNumber = savedInstanceState.getInt("channelNumber");
                didRestore = true;
            }
            catch(Exception e)
            {

            }
        }

        if (!didRestore){
            Bundle extras = this.getIntent().getExtras();
            deviceID = extras.getString("deviceID");
            channelNumber = extras.getInt("channelNumber");
        }

        fbs.userDevices.getItem(deviceID);

        btnProbeType = (Button) findViewById(R.id.btnProbeType);
        btnExtensions = (Button) findViewById(R.id.btnExtensions);
        btnOffset = (Button) findViewById(R.id.btnOffset);

        // For example, channelNumber 3 gives the title "Channel 3".
        setTitle(String.format("Channel %s", channelNumber));

        btnProbeType.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final FBDevice fd = getCurrentDevice();
                MaterialDialog mDialog = new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                        .title("Probe Type")
                        .items(PrivoRaUtility.getDefaultProbeTypes(fd).values())
                        .itemsCallbackSingleChoice(
                                -1,
                                new MaterialDialog.ListCallbackSingleChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                        return true;
                                    }
                                })
                        .itemsIds(probeOptions.getProbeIds(fd))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // The selected row indexes the id array, e.g. row 2 picks
                                // getProbeIds(fd)[2]; the preselection below means Ok without a
                                // tap keeps the current type.
                                int selectedProbeId = probeOptions.getProbeIds(fd)[dialog.getSelectedIndex()];
                                probeOptions.setProbeType(selectedProbeId);
                                // The options are stored on the device before sendProbeUpdate,
                                // which serialises them through fd.getProbeOptionsString(), so the
                                // send carries the new value.
                                saveProbeOptions(probeOptions);
                                sendProbeUpdate();
                                refreshUI();
                            }
                        })
                        .positiveText("Ok")
                        .build();

                mDialog.setSelectedIndex(probeOptions.getProbeTypeIndex(fd));
                mDialog.show();
            }
        });

        btnExtensions.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getCurrentDevice();
                MaterialDialog mDialog = new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                        .title("Probe Extensions")
                        .items(PrivoRaUtility.getDefaultExtensions())
                        .itemsCallbackSingleChoice(
                                -1,
                                new MaterialDialog.ListCallbackSingleChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                        return true;
                                    }
                                })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // The extension is stored as the chosen row index, so the order of
                                // getDefaultExtensions defines the stored values.
                                int selectedExtension = dialog.getSelectedIndex();
                                probeOptions.setExtensions(selectedExtension);
                                saveProbeOptions(probeOptions);
                                sendProbeUpdate();
                                refreshUI();
                            }
                        })
                        .positiveText("Ok")
                        .build();

                // Preselects the current extension value as the row index, which matches how it
                // was stored.
                mDialog.setSelectedIndex(probeOptions.getExtensions().intValue());

                mDialog.show();
            }
        });

        btnOffset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getCurrentDevice();
                new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                    .title("Calibration offset")
                    .content(null)
                    .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                    .input("Enter your calibration offset", probeOptions.getOffset().toString(), new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                            try {
                                // Parsed with the US locale, so "." is the decimal point whatever
                                // the phone's locale; e.g. "-1.5" becomes -1.5, and unparseable
                                // text throws, leaving the options unsaved and unsent.
                                Number offset = NumberFormat.getInstance(Locale.US).parse(input.toString());
                                probeOptions.setOffset(offset);
                                saveProbeOptions(probeOptions);
                                sendProbeUpdate();
                                refreshUI();
                            } catch (Exception e) {

                            }
                        }
                    })
                    .build()
                    .show();
            }
        });

        // Registered in onCreate and unregistered in onDestroy, so broadcasts refresh the labels
        // for the activity's whole life, even while paused.
        IntentFilter filter = new IntentFilter("UIProbeConfigUpdate");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Built as a field initializer, so the receiver already exists when onCreate registers it.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case "UIProbeConfigUpdate":
                    refreshUI();
            }
        }
    };

    private void refreshUI(){
        try {
            FBDevice fd = getCurrentDevice();

            // Channel 1 reads index 0; an out-of-range channel throws and is logged, and the
            // previous labels stay.
            probeOptions = fd.getProbeOptions().get(channelNumber.intValue() - 1);
            btnProbeType.setText(probeOptions.getProbeTypeAsString());
            btnExtensions.setText(probeOptions.getExtensionsAsString());
            btnOffset.setText(probeOptions.getOffsetAsString());

            // Extensions are hidden for these two models; nothing in this activity makes the
            // button visible again.
            if (fd.getModel().equals("FBRFS") || fd.getModel().equals("FBXIR")) {
                btnExtensions.setVisibility(View.GONE);
            }
        }
        catch(Exception e)
        {
            Log.e("PrivoRaError", "Exception refreshUI Probe Edit : %s", e);
        }
    }

    /**
     * Returns null if the lookup throws; callers then fail inside their own try blocks and log the
     * error.
     */
    private FBDevice getCurrentDevice(){
        FBDevice fd = null;
        try {
            fd = fbs.userDevices.getItem(deviceID);
        } catch(Exception e){
            Log.e("PrivoRaError", String.format("Exception getCurrentDevice probeEdit : %s", e));
        }

        return fd;
    }

    private void sendProbeUpdate() {
        JSONObject jsonObj = new JSONObject();
        try {
            FBDevice fd = getCurrentDevice();
            FBDevice pairedFd;
            // A sensor also pushes its settings through the device it is paired to, passing the
            // option at index 1 of its list.
            if(fd.isSensor()) {
                pairedFd = fbs.userDevices.getItem(fd.getPairedToDeviceID());
                fbs.sendSensorSettings(pairedFd, fd.getDeviceID(), fd.getBoardID(), fd.getProbeOptions().get(1),  null, null);
            }

            jsonObj.put("request_type", "probes");
            jsonObj.put("value", fd.getProbeOptionsString());

            // The update goes over BLE when connected and over MQTT otherwise; the API update
            // below runs in both cases.
            if(fd.isBleConnected())
                fbs.sendDatatoPrivoRa(fd, jsonObj.toString());
            else
                fbs.publishDeviceMQTT(fd.getDeviceID(), "device", jsonObj.toString());

            fbs.apiUpdateProbeConfig(fd.getDeviceID(), fd.getProbeOptionsString());
        } catch(Exception e){
            Log.e("PrivoRaError", String.format("Exception sendProbeUpdate : %s", e));
        }
    }

    private void saveProbeOptions(FBProbeOptions options){
        try {
            FBDevice fd = getCurrentDevice();
            fd.setProbeOption(options);
        } catch(Exception e){
            Log.e("PrivoRaError", String.format("Exception sendProbeUpdate : %s", e));
        }
    }

    /**
     * Saves the pair that onCreate reads back; the channel is stored with intValue because a
     * Bundle has no Number entry.
     */
    protected void onSaveInstanceState(Bundle icicle) {
        icicle.putString("deviceID", this.deviceID);
        icicle.putInt("channelNumber", this.channelNumber.intValue());
        super.onSaveInstanceState(icicle);
    }
}
