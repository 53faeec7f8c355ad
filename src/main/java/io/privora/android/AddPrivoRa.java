/*
 * Lists nearby devices that are not yet on the account and lets the user add one after a
 * confirmation dialog. refreshUI rebuilds the list from the service's orphan devices. It runs when
 * either of two local broadcasts arrives and on a one-second timer while the screen is resumed.
 * startScan requests fresh account data, reconciles claimed flags, then starts a device scan. It
 * runs on resume, from the refresh menu item, and after a permission request with no denied
 * result. Receivers registered in onCreate are released in onDestroy.
 */
package io.privora.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.privora.android.core.PrivoRaReceiver;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;
import io.privora.android.models.FBDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the permission callback so that a granted request can restart the scan.
 */
public class AddPrivoRa extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private Button btnLocationPermissions;
    private PrivoRaService mService;
    private PrivoRaReceiver mFBReceiver;
    private ArrayAdapter<FBDevice> listAdapter;
    private ListView availableDevicesList;


    /**
     * Created anew in each onResume and set to null in onPause, so it exists only while the screen
     * is resumed.
     */
    private Handler widgetRefreshHandler;
    private Runnable widgetRefreshRunnable;


    /**
     * Only the two actions added to the filter in onCreate reach this receiver, and both just
     * rebuild the list.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {

                case "UIFireBoardsReady":
                case "UIDevicesRefreshed":
                    refreshUI();
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_privora, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_refresh_devices) {
            // Without permission, the menu makes the same pair of calls as the permission button
            // instead of scanning: it commits null under ble_permission, then asks for permission
            // again.
            if (mService.hasBLEPermission()) {
                startScan(true);
                PrivoRaUtility.makeToast("Scanning for FireBoards...");
            } else {
                mService.commitData("ble_permission", null);
                mService.askBlePermission(true);
            }
            // Returns true for the refresh item whether or not a scan started.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_privora);

        mService = PrivoRaService.getInstance(this);
        btnLocationPermissions = (Button) findViewById(R.id.btnLocationPermissions);
        btnLocationPermissions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mService.commitData("ble_permission", null);
                mService.askBlePermission(true);
            }
        });

        availableDevicesList = (ListView) findViewById(R.id.availableDevices);

        List<FBDevice> initialDeviceList = new ArrayList<>();
        // Starts empty; refreshUI fills it.
        listAdapter = new DeviceListAdapter(this, R.layout.devices_row, initialDeviceList);
        availableDevicesList.setAdapter(listAdapter);


        // Captured so the nested listeners can reach the activity, because this inside them refers
        // to the listener.
        final AddPrivoRa activity = this;

        availableDevicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                // Declared final so the dialog listener can still read the chosen device when a
                // button is pressed.
                final FBDevice selectedBoard = (FBDevice) adapter.getItemAtPosition(position);

                final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                mService.addPrivoRa(selectedBoard.getDeviceID());
                                Toast.makeText(activity, "Adding this PrivoRa " + selectedBoard.toString(), Toast.LENGTH_SHORT).show();
                                finish();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.request_add_privora).setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();

            }
        });


        setTitle("Add PrivoRa");

        // Registered at the end of onCreate and unregistered in onDestroy, matching the local
        // receiver.
        mFBReceiver = new PrivoRaReceiver(this);
        IntentFilter mFilter = new IntentFilter("UIFireBoardsReady");
        mFilter.addAction("UIDevicesRefreshed");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, mFilter);

        mFBReceiver.register();
    }

    /**
     * recheckBLE is passed straight to scanDevices; only the refresh menu passes true.
     */
    private void startScan(boolean recheckBLE) {
        // Account devices and user details are requested first, before the loop that reads
        // userDevices.
        mService.apiGetDevices(false);
        mService.apiGetUserDetails(false);

        Iterator<String> keys = mService._getWirelessDevicesInRange().keys();
        while (keys.hasNext()){
            String key = keys.next();
            try {
                JSONObject device = mService._getWirelessDevicesInRange().getJSONObject(key);
                // Entries lacking device_id or claimed are skipped. When an entry has claimed
                // false and its ID is in the user's device list, claimed is written as false again
                // and every nearby entry with that ID is marked unclaimed. For example, an
                // in-range A1 with claimed false that is also on the account sets the nearby A1 to
                // unclaimed.
                if (device.has("device_id") && device.has("claimed")){
                    if (!device.getBoolean("claimed") && mService.userDevices.hasItem(device.getString("device_id"))){
                        device.put("claimed", false);
                        List<FBDevice> knownNearbyDevices = mService.nearbyDevices.getList();
                        for (FBDevice knownDevice : knownNearbyDevices){
                            if (knownDevice.getDeviceID().equals(device.getString("device_id"))){
                                knownDevice.setClaimed(false);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A bad entry is logged, and the loop moves on to the next key.
                Log.e("PrivoRaError", e.toString());
                e.printStackTrace();
            }
        }
        // After reconciliation, the service is asked to refresh in-range devices and sensors and
        // then to scan.
        mService.getWirelessDevicesInRangeAll();
        mService.getSensorsAll();
        mService.scanDevices(recheckBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any callbacks left on an earlier handler before replacing it, so that only the
        // new timer keeps running.
        if (widgetRefreshHandler != null){
            widgetRefreshHandler.removeCallbacksAndMessages(null);
        }
        widgetRefreshHandler = new Handler();
        widgetRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                // Reposts itself every 1000 ms, while the first run is posted with no delay.
                refreshUI();
                widgetRefreshHandler.postDelayed(this, 1000);
            }
        };
        widgetRefreshHandler.postDelayed(widgetRefreshRunnable, 0);
        // A scan starts on every resume, without rechecking BLE.
        startScan(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing all callbacks stops the one-second loop; the handler is dropped here and
        // rebuilt on the next resume.
        widgetRefreshHandler.removeCallbacksAndMessages(null);
        widgetRefreshHandler = null;
    }

    @Override
    protected void onDestroy() {
        // Unregisters both receivers that were registered in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        mFBReceiver.unregister();
        super.onDestroy();
    }

    public void refreshUI(){
        // The permission button is shown only while BLE permission is missing.
        if (!mService.hasBLEPermission()) {
            btnLocationPermissions.setVisibility(View.VISIBLE);
        } else {
            btnLocationPermissions.setVisibility(View.GONE);
        }

        // The adapter is cleared and refilled on every call, so it mirrors the service's current
        // orphan list. While resumed, this happens once a second.
        listAdapter.clear();

        List<FBDevice> devices = mService.getOrphanFireBoards().getList();
        for (FBDevice device : devices){
            listAdapter.add(device);
        }
    }

    /**
     * Rows show only each device's identification name.
     */
    public class DeviceListAdapter extends ArrayAdapter<FBDevice> {

        public DeviceListAdapter(Context context, int resourceId, List<FBDevice> objects) {
            super(context, resourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Reuses a recycled row when one is given and inflates devices_row otherwise.
            if (view == null) {
                LayoutInflater vi = LayoutInflater.from(getContext());
                view = vi.inflate(R.layout.devices_row, null);
            }

            FBDevice item = getItem(position);
            if (item != null) {
                TextView title = (TextView) view.findViewById(R.id.device_row_title);
                TextView wifiStatus = (TextView) view.findViewById(R.id.device_row_wifi_status);
                TextView boardId = (TextView) view.findViewById(R.id.device_row_board_id);

                ImageView imgBTConnectedIcon = (ImageView) view.findViewById(R.id.device_row_bluetooth_icon);
                ImageView imgWiFiStatusIcon = (ImageView) view.findViewById(R.id.device_row_wifi_icon);
                ImageView imgBatteryStatusIcon = (ImageView) view.findViewById(R.id.device_row_battery_icon);

                title.setText(item.getIdentificationName(true));
                // The Wi-Fi, battery, ID and Bluetooth views in the shared row layout are hidden
                // on this screen.
                imgWiFiStatusIcon.setVisibility(View.GONE);
                imgBatteryStatusIcon.setVisibility(View.GONE);
                boardId.setVisibility(View.GONE);
                imgBTConnectedIcon.setVisibility(View.GONE);
            }
            return view;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                            int[] grantResults) {

        // Any denied entry blocks the scan, and results for any request code are treated alike. An
        // empty result array leaves this true, so the scan runs. For example, results {GRANTED,
        // DENIED} skip the scan.
        boolean isGranted = true;

        for (int i = 0; i < grantResults.length; i++){
            if (grantResults[i] == PackageManager.PERMISSION_DENIED){
                isGranted = false;
            }
        }

        if (isGranted) {
            // Refresh device list
            startScan(false);
        }
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
    }
}
