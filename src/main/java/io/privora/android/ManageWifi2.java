/*
 * Lets the user send WiFi credentials to one PrivoRa, fill the SSID from the board's own network
 * scan, or clear the board's stored WiFi settings. The device is looked up again by the deviceID
 * from the launching intent whenever it is needed. The flags siteScanFirstClick and
 * siteScanClicked link taps on the scan button to the later local broadcast
 * "privora_wifi_site_scan_received", which decides whether the picker opens or the SSID field is
 * only prefilled. While resumed, a Handler calls refreshUI every two seconds to show or hide the
 * current-network and site-scan groups.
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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBAlert;
import io.privora.android.models.FBDevice;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Lets the user send WiFi credentials to a PrivoRa, pick an SSID from the board's own network
 * scan, or clear its stored WiFi settings.
 */
public class ManageWifi2 extends AppCompatActivity {

    /**
     * Stays true until the first tap on the scan button, so only that tap may show scan results
     * already cached on the device.
     */
    private boolean siteScanFirstClick = true;
    /**
     * Set when a tap is waiting for fresh scan results; the scan receiver reads it and then clears
     * it.
     */
    private boolean siteScanClicked;

    private FBAlert mAlert;
    Button btnConnect;
    Button btnScan;
    Button btnReset;

    private String deviceID;
    private PrivoRaService mService;
    private ListView mListView;

    TextView lblSSID;
    TextView lblPassword;
    TextView lblCurrentSSID;
    Group siteScanGroup;
    Group wifiInfoGroup;

    /**
     * Created in onResume and dropped in onPause; it runs the two-second refreshUI loop only while
     * the activity is in the foreground.
     */
    private Handler refreshHandler;

    /**
     * Held in a field so onDestroy can unregister it; it stays null if onCreate throws before
     * registration, and onDestroy checks for that.
     */
    private BroadcastReceiver wifiSiteScanReceiver;

    /**
     * Resolves the device through the service by deviceID on every call instead of keeping a
     * reference, so each caller sees whatever the service holds at that moment.
     */
    private FBDevice getDevice() {
        return mService.userDevices.getItem(deviceID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // All setup shares one try, so an exception part way through leaves later views and
        // listeners unset, logs it, and still falls through to prepopulateSSID.
        try {
            setContentView(R.layout.activity_manage_wifi2);
            Bundle extras = this.getIntent().getExtras();
            mService = PrivoRaService.getInstance(this);

            // Every later device lookup in this activity depends on this "deviceID" extra.
            deviceID = extras.getString("deviceID");

            lblSSID = (TextView) findViewById(R.id.txtSSID);
            lblPassword = (TextView) findViewById(R.id.txtPassword);

            TextView passwordLabel = (TextView) findViewById(R.id.lblPasswordLabel);
            passwordLabel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try{
                        // Any open keyboard is dismissed first, then the soft input is
                        // force-toggled against the password field's window so it appears for that
                        // field.
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        PrivoRaUtility.dismissKeyboard();
                        imm.toggleSoftInputFromWindow(lblPassword.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                    } catch (Exception e){
                        Log.e("PrivoRaError", e.toString());
                    }

                    // Focus handling sits outside the try, so the field still takes focus even if
                    // the keyboard calls throw.
                    lblPassword.setFocusableInTouchMode(true);
                    lblPassword.requestFocus();
                }
            });

            lblCurrentSSID = (TextView) findViewById(R.id.lblWiFiStatus2);
            siteScanGroup = (Group) findViewById(R.id.siteScanGroup);
            wifiInfoGroup = (Group) findViewById(R.id.wifiStatusGroup);

            btnConnect = (Button) findViewById(R.id.connect_button);
            btnConnect.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The typed SSID and password are sent to the board addressed by its BLE
                    // address, and the screen closes at once without waiting for any reply.
                    mService.setWifi(lblSSID.getText().toString(), lblPassword.getText().toString(), getDevice().getBleAddress());
                    PrivoRaUtility.makeToast("Sending WiFi settings to the PrivoRa");
                    finish();
                }
            });

            btnScan = (Button) findViewById(R.id.view_networks_button);
            btnScan.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // A new scan is requested in both branches. After a cached first display, that
                    // scan's broadcast finds siteScanClicked false and only prefills an empty field.
                    // From the second tap on, the picker opens when the scan arrives.
                    if(getDevice().getWifiSiteScanResults() != null && siteScanFirstClick) {
                        displayWiFiScanResults();
                    }

                    else {
                        siteScanClicked = true;
                        PrivoRaUtility.makeToast("Scanning available wireless networks...");
                    }

                    // The scan request follows either branch, and clearing the first-click flag
                    // here means every later tap waits for fresh results.
                    mService.requestWifiSiteScan(deviceID);
                    siteScanFirstClick = false;
                }
            });

            btnReset = (Button) findViewById(R.id.reset_wifi_button);
            btnReset.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // -1 and -2 are the values of DialogInterface.BUTTON_POSITIVE and
                    // BUTTON_NEGATIVE, so only Ok clears anything.
                    DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int btn) {
                            switch(btn) {
                                case -1:
                                    FBDevice dev = getDevice();
                                    mService.resetWifi(dev.getBleAddress());
                                    // After the reset is sent, the local device model is marked
                                    // offline with an empty SSID straight away, before any reply
                                    // from the board.
                                    dev.setWifiStatus("wifioffline");
                                    dev.setSsid("");
                                    finish();
                                    break;
                                case -2:
                                    Log.d("PrivoRaDebug", "User chose not to clear wifi: " + String.valueOf(deviceID));
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(PrivoRaUtility.getCurrentActivity());
                    builder.setMessage("Clear all stored wifi settings on the PrivoRa?")
                            .setTitle("Reset WiFi").setPositiveButton("Ok", onclick)
                            .setNegativeButton("Cancel", onclick).show();
                }
            });

            // Registered with LocalBroadcastManager, so only intents sent through the same in-app
            // manager reach this receiver.
            IntentFilter wifiSiteScanFilter = new IntentFilter("privora_wifi_site_scan_received");
            LocalBroadcastManager.getInstance(this).registerReceiver(wifiSiteScanReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // On a scan result, open the picker only if a tap is waiting; otherwise just
                    // try to prefill an empty SSID.
                    if(action.equals("privora_wifi_site_scan_received")) {
                        if(siteScanClicked) {
                            displayWiFiScanResults();
                        } else if (lblSSID.getText().toString().isEmpty()) {
                            prepopulateSSID();
                        }

                        // Cleared after every scan broadcast, so a later scan that nobody asked
                        // for cannot open the picker.
                        siteScanClicked = false;
                    }

                }
            }, wifiSiteScanFilter);
        } catch (Exception e) {
            Log.e("PrivoRaError", String.format("Exception caught onCreate DriveSettingsActivity: %s", e));
        }

        // Runs after the try block, so the field can still be prefilled from scan results the
        // device already holds.
        prepopulateSSID();
    }

    /**
     * Prefills the SSID field from the phone's current network. If the board supports site scan,
     * this happens only when that name is in the board's scan list; otherwise it happens when the
     * name differs from the SSID the board reports. Example: phone on "Home" while the board
     * reports "Shop" sets "Home"; if the board reports "Home", the field is left alone.
     */
    private void prepopulateSSID() {
        FBDevice dev = mService.userDevices.getItem(deviceID);
        if(dev == null) {
            return;
        }

        JSONArray ssids;
        int i;
        String ssid = PrivoRaUtility.getCurrentSSID();
        // The placeholder becomes null, so it can never match a scanned name or be written into
        // the field.
        if(ssid.equals("<unknown ssid>"))
            ssid = null;

        if(dev.supportsWifiSiteScan()) {
            try {
                // A missing "ssids" key or missing scan results throws here; the exception is
                // logged and the field keeps its text.
                ssids = dev.getWifiSiteScanResults().getJSONArray("ssids");

                for (i = 0; i < ssids.length(); i++) {
                    String s = ssids.getString(i);
                    // With ssid null, equals is always false and nothing is set; repeated matches
                    // only write the same text again.
                    if (s.equals(ssid)) {
                        lblSSID.setText(s);
                    }
                }
            } catch (Exception e) {
                Log.e("PrivoRaError", "prepopulateSSID getwifisitescanresults");
            }

        } else {
            try {
                // dev.getSsid() is checked for null first, so a board with no reported SSID still
                // gets the phone's network.
                if(ssid != null && (dev.getSsid() == null || !dev.getSsid().equals(ssid))) {
                    lblSSID.setText(ssid);
                }
            } catch (Exception e) {
                Log.e("PrivoRaError", "Exception prepopulate : " + e);
            }
        }

    }

    private void displayWiFiScanResults() {
        try {
            // Reads the device's latest scan results; a missing device, missing results or missing
            // "ssids" array throws and is caught below, so no dialog appears.
            JSONArray ssids = this.mService.userDevices.getItem(this.deviceID).getWifiSiteScanResults().getJSONArray("ssids");
            final ArrayList foundSSIDs = new ArrayList();

            // Duplicates are dropped while the first-seen order is kept, e.g.
            // ["Home","Cafe","Home"] becomes ["Home","Cafe"].
            for(int i = 0; i < ssids.length(); ++i) {
                String ssid = ssids.getString(i);
                if(!foundSSIDs.contains(ssid)) {
                    foundSSIDs.add(ssid);
                }
            }

            String title;
            // The title follows the raw array length; with an empty array, the dialog opens with
            // no items under "No networks found".
            if(ssids.length() == 0) {
                title = "No networks found";
            } else {
                title = "Choose a WiFi Network";
            }

            // The list starts with nothing selected (-1), and returning true accepts each tap as
            // the selection; the field changes only when Ok is pressed.
            MaterialDialog choiceDialog = (new com.afollestad.materialdialogs.MaterialDialog.Builder(PrivoRaUtility.getCurrentActivity())).title(title).items(foundSSIDs).itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                    return true;
                }
            }).onPositive(new MaterialDialog.SingleButtonCallback() {
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    try {
                        // Pressing Ok with nothing selected gives index -1, so get throws; the
                        // exception is logged and the field keeps its old text.
                        int selectedIndex = dialog.getSelectedIndex();
                        String mSSID = (String)foundSSIDs.get(selectedIndex);
                        lblSSID.setText(mSSID);
                    } catch (Exception e) {
                        Log.e("PrivoRaError", "Exception choose a wifi network : " + e);
                    }

                }
            }).positiveText("Ok").build();

            choiceDialog.show();
        } catch (Exception e) {
            Log.e("PrivoRaError", "Exception displayWiFiScanResults: " + e);
        }

    }

    /**
     * Shows the current-SSID group only while the service reports the device on WiFi, and the scan
     * controls only when the device supports site scan; it returns without changes if the device
     * is not found.
     */
    private void refreshUI() {
        FBDevice dev = this.getDevice();
        if(dev == null) {
            return;
        }
        if(mService.privoraOnWifi(deviceID)) {
            lblCurrentSSID.setText(dev.getSsid());
            wifiInfoGroup.setVisibility(View.VISIBLE);
        } else {
            lblCurrentSSID.setText("");
            wifiInfoGroup.setVisibility(View.GONE);
        }

        if(dev.supportsWifiSiteScan()) {
            siteScanGroup.setVisibility(View.VISIBLE);
        } else {
            siteScanGroup.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the pending runnable so polling stops while paused; each resume then builds a
        // fresh handler.
        refreshHandler.removeCallbacksAndMessages(null);
        refreshHandler = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshHandler = new Handler();
        // The runnable posts itself again 2000 ms after each refresh; the first refresh is posted
        // to run immediately.
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                refreshUI();
                refreshHandler.postDelayed(this, 2000);
            }
        };
        refreshHandler.post(mRunnable);
    }

    @Override
    protected void onDestroy() {
        if(wifiSiteScanReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(wifiSiteScanReceiver);
        }
        super.onDestroy();
    }
}
