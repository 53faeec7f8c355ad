/*
 * Shows one device from the service's userDevices list and keeps the view current while the screen
 * is in front. refreshUI looks the device up by the id from the launch intent and fills the name,
 * a status block and a channel list. It runs on resume, on each registered service broadcast,
 * after a rename and every 5 seconds from a Handler loop. The buttons open sub-screens with the
 * id, rename through apiUpdateDevice, or remove the device through removePrivoRa. A device that is
 * no longer in the list ends the screen at the next refresh.
 */
package io.privora.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBChannel;
import io.privora.android.models.FBDevice;
import io.privora.android.models.FBTemp;

import org.json.JSONObject;

/**
 * The screen of the device named by the "device" extra: its name, status and channels, with
 * rename, removal from the account, and the device's own settings screens.
 */
public class DeviceActivity extends AppCompatActivity {
    private PrivoRaService mService;
    private String mDeviceID;
    private TextView lblName;
    private TextView lblStatus;
    private TextView lblChannels;
    /**
     * Created anew in each onResume; onPause drops its pending callbacks, which ends the refresh
     * loop.
     */
    private Handler refreshHandler;

    /**
     * The action is not checked; every registered broadcast triggers a full redraw.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshUI();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        mService = PrivoRaService.getInstance(this);
        mDeviceID = getIntent().getExtras().getString("device");

        lblName = (TextView) findViewById(R.id.lblDeviceName);
        lblStatus = (TextView) findViewById(R.id.lblDeviceStatus);
        lblChannels = (TextView) findViewById(R.id.lblDeviceChannels);

        // Each sub-screen reads the device id under its own extra name.
        openOnClick(R.id.btnDeviceAdvanced, DeviceActivityAdvanced.class, "device_id");
        openOnClick(R.id.btnDeviceWifi, ManageWifi2.class, "deviceID");
        openOnClick(R.id.btnDeviceProbes, ProbeList.class, "deviceID");
        openOnClick(R.id.btnDeviceDrive, DriveSettingsActivity.class, "deviceID");

        findViewById(R.id.btnDeviceRename).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up at click time, so the dialog shows the current title; when the device
                // is already gone, no dialog opens.
                final FBDevice device = mService.userDevices.getItem(mDeviceID);
                if (device == null) return;
                new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                        .title(R.string.device_rename)
                        .input(null, device.getTitle(), false, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                try {
                                    JSONObject deviceData = new JSONObject();
                                    deviceData.put("title", input.toString().trim());
                                    // The trimmed text is both sent and stored locally, so the
                                    // screen and the cloud get the same title.
                                    mService.apiUpdateDevice(mDeviceID, deviceData.toString());
                                    // Shown at once; the next device list from the cloud carries it too.
                                    device.setTitle(input.toString().trim());
                                    refreshUI();
                                } catch (Exception e) {
                                    Log.e("PrivoRaError", "Exception renaming device : " + e);
                                }
                            }
                        })
                        .positiveText("Ok")
                        .negativeText("Cancel")
                        .show();
            }
        });

        findViewById(R.id.btnDeviceRemove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                        .title(R.string.device_remove)
                        .content(getString(R.string.device_remove_confirm, lblName.getText()))
                        .positiveText("Ok")
                        .negativeText("Cancel")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // The screen closes at once, without waiting for the removal to be
                                // confirmed.
                                mService.removePrivoRa(mDeviceID);
                                finish();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Binds a button to open screen, with the device id under extraName; the id is read when the
     * button is clicked.
     */
    private void openOnClick(int buttonID, final Class<?> screen, final String extraName) {
        findViewById(buttonID).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceActivity.this, screen);
                intent.putExtra(extraName, mDeviceID);
                startActivity(intent);
            }
        });
    }

    private void refreshUI() {
        FBDevice device = mService.userDevices.getItem(mDeviceID);
        // The device is gone once it has been removed from the account.
        if (device == null) {
            finish();
            return;
        }
        // Any exception from the device getters is logged and leaves the labels partly filled, up
        // to the failing step.
        try {
            setTitle(device.getTitle());
            lblName.setText(device.getTitle());

            StringBuilder status = new StringBuilder();
            status.append("Model: ").append(device.getModel()).append('\n');
            status.append("Hardware ID: ").append(device.getBoardID()).append('\n');
            status.append("Firmware: ").append(device.getVersionFirmware()).append('\n');
            status.append("Bluetooth: ").append(device.isBleConnected() ? "Connected" : "Not connected").append('\n');
            // Only the exact text "wifionline" counts as online; any other value, null included,
            // shows "Offline".
            boolean wifiOnline = "wifionline".equals(device.getWifiStatus());
            // For example, SSID "Home" and strength 3 give "Wi-Fi: Online Home 3".
            status.append("Wi-Fi: ").append(wifiOnline ? String.format("Online %s %s", device.getSsid(), device.getWifiStrength()) : "Offline");
            // The battery line is added only when a percentage is known; otherwise the block ends
            // at the Wi-Fi line.
            if (device.getvBattPer() != null) {
                status.append('\n').append("Battery: ").append(PrivoRaUtility.formatNumber(device.getvBattPer(), "###")).append('%');
            }
            lblStatus.setText(status.toString());

            StringBuilder channels = new StringBuilder();
            // One line per channel, in the sorted map's order; a channel with no current reading
            // shows "--", as in "2. Probe: --".
            for (FBChannel channel : device.getSortedChannels().values()) {
                FBTemp temp = channel.getCurrentTemp();
                // A newline goes only between lines, so the text has no trailing line break.
                if (channels.length() > 0) channels.append('\n');
                channels.append(String.format("%s. %s: %s", channel.getNumber(), channel.getLabel(),
                        temp == null ? "--" : temp.formatTemperatureWithDegree()));
            }
            lblChannels.setText(channels.toString());

            // Sensors have neither Wi-Fi nor a drive of their own.
            findViewById(R.id.btnDeviceWifi).setVisibility(device.isSensor() ? View.GONE : View.VISIBLE);
            findViewById(R.id.btnDeviceDrive).setVisibility(device.supportsDrive() ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            Log.e("PrivoRaError", "Exception in refreshUI on DeviceActivity : " + e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filt = new IntentFilter("UIDeviceUpdate");
        filt.addAction("UIDevicesRefreshed");
        filt.addAction("UIDeviceLogUpdate");
        filt.addAction("UIRealtimeUpdate");
        filt.addAction("UIChannelUpdate");
        filt.addAction("UIWifiStatusUpdate");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filt);
        // Drawn at once here, because the first timed run is 5000 ms away.
        refreshUI();

        // New readings send no broadcast, so the channels are refreshed every 5000 ms while the
        // screen is in front; onPause clears the callbacks.
        refreshHandler = new Handler(Looper.getMainLooper());
        refreshHandler.postDelayed(new Runnable() {
            public void run() {
                refreshUI();
                // The runnable reposts itself each time, so it keeps running until its callbacks
                // are removed.
                refreshHandler.postDelayed(this, 5000);
            }
        }, 5000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing null removes every pending post on this handler, which stops the self-reposting
        // refresh while the screen is hidden.
        refreshHandler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }
}
