/*
 * Shows a form for one device's WiFi: the current connection when there is one, network name and
 * password fields with a Connect button, an optional nearby-network scan, and a reset. The device
 * id comes from the launching intent, and the handlers look the device up in the shared service's
 * device list. Connect and reset pass work to the service and then close the screen without
 * waiting. Scan results arrive as a local broadcast; the receiver registered in onCreate either
 * opens a picker or fills an empty network name, depending on whether the scan button asked for
 * them, and it is unregistered in onDestroy.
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.OnFormRowClickListener;
import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.FormItemDescriptor;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;
import com.quemb.qmbform.view.FormEditTextInlineFieldCell;

import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBAlert;
import io.privora.android.models.FBDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageWifi extends AppCompatActivity {

    /**
     * Key into the service's device list, read from the "deviceID" extra.
     */
    private String deviceID;

    private ListView mListView;
    private FormManager formManager;
    private PrivoRaService mService;
    private FBAlert mAlert;
    private FormDescriptor descriptor;
    private SectionDescriptor sectionWifiInformation;
    /**
     * Network-name row; the picker and prepopulateSSID both write into it, and the broadcast
     * receiver reads it to see whether it is still empty.
     */
    private RowDescriptor ssidRow;

    /**
     * Created only when the service reports that the device is on WiFi.
     */
    private RowDescriptor rowCurrentSSID;
    /**
     * Decides what the next scan broadcast does: open the network picker when true, or only
     * prefill an empty SSID when false.
     */
    private boolean siteScanClicked;
    /**
     * True until the scan button is first pressed; only that first press can show cached results
     * straight away.
     */
    private boolean siteScanFirstClick = true;

    private boolean edited = false;
    private Handler mUpdateHandler = new Handler();
    private BroadcastReceiver mSiteScanReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_manage_wifi);

            Bundle extras = getIntent().getExtras();

            mListView = (ListView) findViewById(R.id.manageWiFiListView);
            // Returning false leaves every touch to the list's own handling.
            mListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

            mService = PrivoRaService.getInstance(this);
            deviceID = extras.getString("deviceID");


            // Only the scan-result action is delivered, through the app's local broadcast manager.
            IntentFilter alarmFilter = new IntentFilter("privora_wifi_site_scan_received");
            LocalBroadcastManager.getInstance(this).registerReceiver(mSiteScanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    switch (intent.getAction()) {
                        case "privora_wifi_site_scan_received":
                            // The empty-name check keeps a broadcast from overwriting a name the
                            // user has already typed or picked.
                            if (siteScanClicked == true)
                                displayWiFiScanResults();
                            else if (ssidRow.getValue().getValue().toString().isEmpty())
                                prepopulateSSID();
                            // Reset after either branch, so each scan request from the button
                            // opens at most one picker.
                            siteScanClicked = false;
                            break;
                    }
                }
            }, alarmFilter);

            buildForm();

        } catch (Exception ex) {
            Log.e("PrivoRaError", String.format("Exception caught onCreate DriveSettingsActivity: %s", ex));
        }
    }

    /**
     * Fills the network name with the phone's current SSID. With site-scan support, it fills the
     * name only if that SSID appears in the device's last scan list; without it, it fills the name
     * unless the device already reports the same SSID. Errors are logged and the row is left as it
     * was.
     */
    private void prepopulateSSID() {
        FBDevice device = mService.userDevices.getItem(deviceID);
        String currentSSID = PrivoRaUtility.getCurrentSSID();

        if (device.supportsWifiSiteScan()) {
            try {
                JSONArray ssids = device.getWifiSiteScanResults().getJSONArray("ssids");
                for (int i = 0; i < ssids.length(); i++) {
                    String ssid = ssids.getString(i);
                    // A match sets the row and moves the cursor; the loop keeps going, so a
                    // duplicate entry only sets the same value again.
                    if (ssid.equals(currentSSID)) {
                        ssidRow.setValue(new Value(ssid));
                        FormEditTextInlineFieldCell edittext = (FormEditTextInlineFieldCell) ssidRow.getCell();
                        // The cursor goes after the last character: for "HomeNet" (7 characters)
                        // it lands at index 7.
                        edittext.getEditView().setSelection(currentSSID.length());
                        formManager.updateRows();
                    }
                }
            } catch (Exception ex) {
                Log.e("PrivoRaError","prepopulateSSID getwifisitescanresults");
            }
        } else {
            try {
                if (currentSSID != null) {
                    // A device with no SSID, or a different one, gets the phone's network as a
                    // suggestion; for example, a phone on "HomeNet" with the device on "Office"
                    // fills in "HomeNet".
                    if ((device.getSsid() == null) || !device.getSsid().equals(currentSSID)) {
                        ssidRow.setValue(new Value(currentSSID));
                        FormEditTextInlineFieldCell edittext = (FormEditTextInlineFieldCell) ssidRow.getCell();
                        edittext.getEditView().setSelection(currentSSID.length());
                        formManager.updateRows();
                    }
                }
            } catch (Exception ex) {
                Log.e("PrivoRaError","Exception prepopulate : " + ex);
            }
        }
    }

    /**
     * Builds a single-choice dialog listing each SSID from the device's last scan results, in
     * their stored order; an empty list changes only the title. If reading the results fails,
     * including when there are none, the error is logged and no dialog appears.
     */
    private void displayWiFiScanResults() {
        try {
            FBDevice device = mService.userDevices.getItem(deviceID);
            JSONArray ssids = null;

            ssids = device.getWifiSiteScanResults().getJSONArray("ssids");

            String dialogTitle = null;
            ArrayList<String> m_listedSSID = new ArrayList<String>();

            for (int i = 0; i < ssids.length(); i++) {
                String ssid = ssids.getString(i);
                m_listedSSID.add(ssid);
            }

            if (ssids.length() == 0)
                dialogTitle = "No networks found";
            else
                dialogTitle = "Choose a WiFi Network";

            MaterialDialog builder = new MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())
                    .title(dialogTitle)
                    .items(m_listedSSID)
                    .itemsCallbackSingleChoice(
                            -1,
                            new MaterialDialog.ListCallbackSingleChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    return true;
                                }
                            }).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            try {
                                // The choice is read only when Ok is pressed; an index outside the
                                // list throws, and the exception is only logged.
                                int selectedIndex = dialog.getSelectedIndex();
                                String ssid = m_listedSSID.get(selectedIndex);
                                ssidRow.setValue(new Value(ssid));
                                formManager.updateRows();
                                FormEditTextInlineFieldCell edittext = (FormEditTextInlineFieldCell) ssidRow.getCell();
                                edittext.getEditView().setSelection(ssid.length());
                            } catch (Exception ex) {
                                Log.e("PrivoRaError","Exception choose a wifi network : " + ex);
                            }

                        }
                    }).positiveText("Ok").build();

            builder.show();

        } catch (Exception ex) {
            Log.e("PrivoRaError", "Exception displayWiFiScanResults: " + ex);
        }
    }


    /**
     * Adds the sections from top to bottom: the current connection (only when on WiFi), configure,
     * the scan section (only when the device supports site scan) and troubleshooting. It then
     * binds the descriptor to the list view. The device fetched here is captured by the Connect
     * handler.
     */
    private void buildForm() {
        FBDevice device = mService.userDevices.getItem(deviceID);
        try {

            this.setTitle(String.format("%s Manage WiFi", device.getBoardID()));
            descriptor = FormDescriptor.newInstance();

            //currently on wifi
            if (mService.privoraOnWifi(deviceID)) {
                sectionWifiInformation = SectionDescriptor.newInstance("wif_info", "PrivoRa WiFi Information");
                descriptor.addSection(sectionWifiInformation);

                // Shows the SSID that the device reports, as a read-only detail row.
                rowCurrentSSID = RowDescriptor.newInstance("current_ssid", "detailInline", "Connected", new Value(device.getSsid()));
                Map<String, Object> dictionary1 = new HashMap<>();
                dictionary1.put("FORM_COLOR_VALUE", PrivoRaUtility.colorFromHex("#00A25B"));
                rowCurrentSSID.setCellConfig(dictionary1);
                sectionWifiInformation.addRow(rowCurrentSSID);
            }

            //create wifi form section
            final SectionDescriptor configure_section = SectionDescriptor.newInstance("configure", "Configure new connection");
            descriptor.addSection(configure_section);

            //add ssid
            ssidRow = RowDescriptor.newInstance("ssid", "textInline", "Network Name", new Value(""));
            // Marked required, and the Connect handler also rejects an empty name itself.
            ssidRow.setRequired(true);
            configure_section.addRow(ssidRow);


            //add password
            RowDescriptor passwordRow = RowDescriptor.newInstance("password", "passwordInline", "Password", new Value(""));
            configure_section.addRow(passwordRow);

            //add connect button
            final RowDescriptor connectRow = RowDescriptor.newInstance("connect", "button", "Connect");
            connectRow.setOnFormRowClickListener(new OnFormRowClickListener() {
                @Override
                public void onFormRowClick(FormItemDescriptor formItemDescriptor) {

                    // Reads the values from the section by tag at click time; this local ssidRow
                    // shadows the field of the same name.
                    RowDescriptor ssidRow = configure_section.findRowDescriptor("ssid");
                    RowDescriptor passwordRow = configure_section.findRowDescriptor("password");
                    String ssid = ssidRow.getValue().getValue().toString();
                    String password = passwordRow.getValue().getValue().toString();
                    if (ssid.isEmpty()) {
                        PrivoRaUtility.makeToast("Network Name is required");
                        return;
                    }

                    //save wifi credentials to device
                    mService.setWifi(ssid, password, device.getBleAddress());
                    PrivoRaUtility.makeToast("Sending WiFi settings to PrivoRa");
                    device.setWifiStatus("wifipending");
                    finish();
                }
            });
            // The same colour config map is reused for the Connect, scan and reset rows.
            Map<String, Object> dictionary4 = new HashMap<>();
            dictionary4.put("FORM_COLOR_VALUE", PrivoRaUtility.colorFromHex("#0949BC"));
            connectRow.setCellConfig(dictionary4);
            configure_section.addRow(connectRow);

            if (device.supportsWifiSiteScan()) {
                SectionDescriptor section = SectionDescriptor.newInstance("View nearby WiFi networks");
                descriptor.addSection(section);

                final RowDescriptor siteScanRow = RowDescriptor.newInstance("scan", "button", "View Available Networks");
                siteScanRow.setOnFormRowClickListener(new OnFormRowClickListener() {
                    @Override
                    public void onFormRowClick(FormItemDescriptor formItemDescriptor) {

                        // With no cached results, or on any press after the first, the picker
                        // waits for the scan broadcast. The first press with cached results shows
                        // them at once and leaves siteScanClicked false, so the fresh results only
                        // fill an empty name.
                        JSONObject scanResults = mService.userDevices.getItem(deviceID).getWifiSiteScanResults();
                        if (scanResults == null || siteScanFirstClick == false) {
                            siteScanClicked = true;
                            PrivoRaUtility.makeToast("Scanning available wireless networks...");
                        } else {
                            displayWiFiScanResults();
                        }
                        mService.requestWifiSiteScan(deviceID);
                        // Cleared after the request, so only the very first press can take the
                        // cached path.
                        siteScanFirstClick = false;
                    }
                });
                siteScanRow.setCellConfig(dictionary4);
                section.addRow(siteScanRow);

                // Text-only detail row with a null value.
                RowDescriptor siteScanDisclaimerRow = RowDescriptor.newInstance("wifi_disclaimer", "detail", "PrivoRa connects to 2.4GHz wireless networks. Scanning will display all available networks, select one from the results then supply the password to connect.", null);
                section.addRow(siteScanDisclaimerRow);
            }

            SectionDescriptor troubleshooting_section = SectionDescriptor.newInstance("troubleshooting", "Troubleshooting");
            descriptor.addSection(troubleshooting_section);

            RowDescriptor resetRow = RowDescriptor.newInstance("reset_wifi", "button", "Reset WiFi");
            resetRow.setOnFormRowClickListener(new OnFormRowClickListener() {
                @Override
                public void onFormRowClick(FormItemDescriptor formItemDescriptor) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FBDevice device = null;
                            // Only the positive button resets the device; the negative one is logged.
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    //wipe wifi on fb
                                    device = mService.userDevices.getItem(deviceID);
                                    // The reset goes to the service by BLE address; the local
                                    // device is then marked wifioffline with an empty SSID before
                                    // the screen closes.
                                    mService.resetWifi(device.getBleAddress());
                                    device.setWifiStatus("wifioffline");
                                    device.setSsid("");
                                    finish();
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Log.d("PrivoRaDebug", "User chose not to clear wifi: " + deviceID);
                                    break;
                            }
                        }
                    };

                    // The confirmation uses the current foreground activity as its context, and
                    // both buttons share the one listener.
                    AlertDialog.Builder builder = new AlertDialog.Builder(PrivoRaUtility.getCurrentActivity());
                    builder.setMessage("Clear all stored wifi settings on the PrivoRa?")
                            .setTitle("Reset WiFi")
                            .setPositiveButton("Ok", dialogClickListener)
                            .setNegativeButton("Cancel", dialogClickListener).show();
                }
            });
            resetRow.setCellConfig(dictionary4);
            troubleshooting_section.addRow(resetRow);

            prepopulateSSID();
            formManager = new FormManager();
            // Binds the descriptor, with all the sections added above, to the list view inside
            // this activity.
            formManager.setup(this.descriptor, mListView, this);

            formManager.setOnFormRowValueChangedListener(new OnFormRowValueChangedListener() {
                @Override
                public void onValueChanged(RowDescriptor rowDescriptor, Value<?> oldValue, Value<?> newValue) {
                }
            });

        } catch (Exception ex) {
            Log.e("PrivoRaError","Exception buildForm ManageWiFi: " + ex);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters only if onCreate got far enough to register the receiver.
        if (mSiteScanReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mSiteScanReceiver);
        super.onDestroy();
    }

}
