/*
 * Scans for BLE peripherals that advertise one service UUID through BLESSED's
 * BluetoothCentralManager, keeps the best RSSI per address, and after a timeout batch
 * auto-connects the four strongest. startScan clears the per-scan maps and arms a stop runnable.
 * The central callback fills RSSI_BY_ADDRESS, foundDevices and devicesToStart. scanComplete stops
 * the scan, connects the ranked devices and, 100 ms later, sends a "PrivoRaBluetoothEvent" local
 * broadcast whose "type" extra names the event. foundDevices, keyed by address, is the state that
 * every per-device command reads, and each of these commands does nothing for an unknown address.
 * A receiver counts errors, offers an adapter toggle dialog and reacts to adapter state, and a
 * STATE_ON starts a new scan through the service.
 */
package io.privora.android.core;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welie.blessed.BluetoothCentralManager;
import com.welie.blessed.BluetoothCentralManagerCallback;
import com.welie.blessed.BluetoothPeripheral;
import com.welie.blessed.BluetoothPeripheralCallback;
import com.welie.blessed.HciStatus;
import com.welie.blessed.ScanFailure;

import io.privora.android.bluetooth.BleWrapper;
import io.privora.android.bluetooth.BleWrapperUiCallbacks;
import io.privora.android.bluetooth.PrivoRaBLEDevice;
import io.privora.android.models.FBDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Singleton that scans for FireBoards with BluetoothCentralManager, connects to the strongest ones
 * and relays their data and state as local "PrivoRaBluetoothEvent" broadcasts. Devices are keyed
 * by Bluetooth address throughout.
 */
public class PrivoRaBluetooth {
    /**
     * Shared instance returned by getInstance; the scan callback also hands it to each new
     * PrivoRaBluetoothDevice.
     */
    private static PrivoRaBluetooth mInstance = null;
    /**
     * Static, so every construction replaces it; initialize and bleHardwareAvailable both go
     * through it.
     */
    private static BleWrapper mWrapper = null;
    private static BleWrapperUiCallbacks mCallbacks = null;
    private PrivoRaService mService;
    public BluetoothCentralManager central;
    private PrivoRaConstants mConstants;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Handler on the service context's main looper, created in the constructor; addScanningTimeout
     * posts the scan stop runnable on it.
     */
    private Handler mHandler;
    private final static int REQUEST_ENABLE_BT = 1;
    private final static int ACCESS_LOCATION_REQUEST = 2;
    private Handler startHandler;
    private Runnable startRunnable;
    private Runnable startMoreRunnable;
    private long lastScanTime = 0;
    public boolean seekNewDevices = false;
    /**
     * Scan length in milliseconds, read when the stop runnable is armed: startScan raises it to
     * 4000 while firstScan is set, and scanComplete sets it back to 2000.
     */
    private long scanTimeout = 2000;
    /**
     * Set by startScan and cleared by the timeout runnable or setmScanning; while it is set,
     * startScan returns early.
     */
    private boolean mScanning = false;
    /**
     * When set, the next getInstance call builds a fresh instance and clears the flag.
     */
    private static boolean performReset = false;
    /**
     * Tells the STATE_OFF branch to re-enable the adapter five seconds later; that branch clears
     * it.
     */
    private boolean recoveringFromError = false;
    /**
     * Set when the user cancels the dialog; the next auto-disable request is then skipped and
     * clears it, so one request is suppressed.
     */
    private boolean bleWarningDismissed = false;
    /**
     * True while the toggle dialog is up; it blocks further dialogs and error-driven disconnects.
     */
    private boolean displayingBLEError = false;
    /**
     * Counts PrivoRaBLEError broadcasts. It is zeroed when it reaches five with no dialog up, when
     * a dialog opens or is cancelled, and on STATE_ON.
     */
    private int bluetoothErrorCount = 0;
    private boolean silentToasts = false;
    /**
     * True until the first scanComplete; it selects the longer timeout and the disabled event in
     * startScan, and stopFireBoards(true) raises it again.
     */
    private Boolean firstScan = true;
    private Boolean mBluetoothEnabled = false;
    /**
     * Every device seen since the last reset, keyed by address and reused across scans; all
     * per-device commands look devices up here.
     */
    private HashMap<String,PrivoRaBluetoothDevice> foundDevices = new HashMap<String, PrivoRaBluetoothDevice>();
    /**
     * Devices accepted during the current scan; startScan clears it and startFoundDevices reads
     * it.
     */
    private HashMap<String,PrivoRaBluetoothDevice> devicesToStart = new HashMap<String, PrivoRaBluetoothDevice>();
    private JSONArray sortedRSSI = new JSONArray();
    private HashMap<String, String> ignoredDevices = new HashMap<String, String>();
    /**
     * Best RSSI per address in the current scan, filled alongside devicesToStart;
     * startFoundDevices ranks by it.
     */
    LinkedHashMap<String, Integer> RSSI_BY_ADDRESS = new LinkedHashMap<>();
    /**
     * Devices picked by the last startFoundDevices call, strongest first.
     */
    ArrayList<PrivoRaBluetoothDevice> connectTo = new ArrayList<>();
    HashMap<String, BluetoothDevice> bluetoothDevices = new HashMap<>();
    private int scanCount = 0;
    int min_rssi = -80;
    private final Handler handler = new Handler();
    private int currentTimeCounter = 0;
    private HashMap<String,PrivoRaBLEDevice> justScanned = new HashMap<String, PrivoRaBLEDevice>();
    private ArrayList<SubscribeItem> subscribeQueue = new ArrayList<SubscribeItem>();


    /**
     * Receives BLESSED central events: connects and disconnects update foundDevices through
     * setConnected and disconnect, and discoveries feed the per-scan maps.
     */
    private final BluetoothCentralManagerCallback bluetoothCentralManagerCallback = new BluetoothCentralManagerCallback() {

        @Override
        public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
            Log.i("PrivoRaBleDebug", String.format("connected to '%s'", peripheral.getName()));
            // Marks the device connected and started and clears connecting, but only if its
            // address is already in foundDevices.
            setConnected(peripheral.getAddress(),true);
        }

        @Override
        public void onConnectionFailed(BluetoothPeripheral peripheral, final HciStatus status) {
            // A failed connection is only logged; the device's flags keep their previous values.
            Log.i("PrivoRaBleDebug", String.format("connection '%s' failed with status %s", peripheral.getName(), status));
        }

        @Override
        public void onDisconnectedPeripheral(final BluetoothPeripheral peripheral, final HciStatus status) {
            Log.i("PrivoRaBleDebug", String.format("disconnected '%s' with status %s", peripheral.getName(), status));
            // Takes the same path as a requested disconnect, so account devices get the delayed
            // auto-reconnect and a PrivoRaBLEDisconnected event is sent.
            disconnect(peripheral.getAddress(), false);
        }

        @Override
        public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
            int rssi = scanResult.getRssi();

            Integer oldRSSI = RSSI_BY_ADDRESS.get(peripheral.getAddress());
            // A report is taken only if it is the first for this address in the scan or at least
            // as strong as the stored one. For example, with -70 stored, -75 is dropped and -65
            // replaces it; a dropped report leaves the earlier entries in place.
            boolean doIt = (oldRSSI == null || oldRSSI <= rssi);

            if (doIt) {
                RSSI_BY_ADDRESS.put(peripheral.getAddress(), rssi);

                PrivoRaBluetoothDevice d;
                // One PrivoRaBluetoothDevice is created per address and reused across scans
                // until the found map is reset or the entry is removed.
                if (!foundDevices.containsKey(peripheral.getAddress())) {
                    d = new PrivoRaBluetoothDevice(mService.getContext(), peripheral, mInstance);
                    Log.i("PrivoRaBleDebug", String.format("Found peripheral '%s'", peripheral.getAddress()));
                    foundDevices.put(peripheral.getAddress(), d);
                } else {
                    d = foundDevices.get(peripheral.getAddress());
                }

                // Put on every accepted report; the map holds one entry per address.
                devicesToStart.put(peripheral.getAddress(), d);
            }
        }

        @Override
        public void onBluetoothAdapterStateChanged(int state) {
            Log.i("PrivoRaBleDebug", String.format("bluetooth adapter changed state to %d", state));
        }

        @Override
        public void onScanFailed(ScanFailure scanFailure) {
            Log.i("PrivoRaBleDebug", String.format("scanning failed with error %s", scanFailure));
            // No retry is scheduled here; the pending timeout runnable still clears mScanning and
            // runs scanComplete.
            PrivoRaUtility.disableBluetooth();
        }
    };

    /**
     * Pairs a characteristic string with a device address; subscribeQueue holds these.
     */
    public class SubscribeItem {
        private String characteristic;
        private String address;

        public SubscribeItem(String c, String a){
            characteristic = c;
            address = a;
        }
    }

    /**
     * Registered on the local broadcast manager for all three actions and on the application
     * context for adapter state changes only.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            Log.d("bdr", "Local and Global receiver: " + intent.getAction().toString());

            // Each error broadcast counts once. If it names an address, a status log is sent for a
            // matching user device and that device is disconnected with hardStop true, unless the
            // dialog is showing.
            if (action.equals("PrivoRaBLEError")) {
                bluetoothErrorCount++;
                Bundle bundle = intent.getExtras();
                if (bundle.get("address") != null) {
                    try {
                        FBDevice thisDevice = mService.userDevices.getItemByAddress(bundle.get("address").toString());
                        if (thisDevice != null) {
                            mService.sendStatusLog(thisDevice.getDeviceID(), "Bluetooth Error : " + Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL, "debug", "android", "io.privora.android.PrivoRaBluetooth");
                        }
                    }catch (Exception e) {}


                    if (bluetoothErrorCount > 0 && !displayingBLEError) {
                        Log.d("PrivoRaBLEComm", "133 Error : Disconnecting from " + bundle.get("address").toString());
                        disconnect(bundle.get("address").toString(),true);
                    }
                }
                // Fewer than five errors, or a dialog on screen, ends the handling here. For
                // example, the fifth error with no dialog zeroes the count and calls
                // disableBluetooth.
                if (displayingBLEError || bluetoothErrorCount < 5) {
                    return;
                }

                bluetoothErrorCount = 0;
                // recoveringFromError is not raised on this path, so the STATE_OFF branch will not
                // re-enable the adapter afterwards.
                PrivoRaUtility.disableBluetooth();
            }

            // recoveringFromError is raised first so the STATE_OFF branch re-enables the adapter.
            // It is lowered again when no toggle follows: the address is not one of the user's
            // devices, the request is suppressed, or the user cancels.
            if (action.equals("PrivoRaBLEAutoDisable")) {
                boolean deviceFound = false;
                recoveringFromError = true;
                // Skipped while a dialog is showing, or once after a cancel, since the else branch
                // clears bleWarningDismissed.
                if (!displayingBLEError && !bleWarningDismissed) {
                    try {
                        Bundle bundle = intent.getExtras();
                        // Missing extras or a failed lookup throw into the empty catch and leave
                        // deviceFound false, which ends the request.
                        FBDevice thisDevice = mService.userDevices.getItemByAddress(bundle.get("address").toString());
                        if (thisDevice != null) {
                            mService.sendStatusLog(thisDevice.getDeviceID(), "Disable BLE Requested : " + Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL, "info", "android", "io.privora.android.PrivoRaBluetooth");
                            deviceFound = true;
                        }
                    } catch (Exception e) {
                    }
                    if (!deviceFound) {
                        recoveringFromError = false;
                        return;
                    }
                    displayingBLEError = true;
                    bluetoothErrorCount = 0;
                    AlertDialog.Builder builder = new AlertDialog.Builder(PrivoRaUtility.getCurrentActivity());

// Set the dialog title
                    builder.setTitle("Bluetooth issues");
                    builder.setMessage("We are having issues communicating with your PrivoRa over Bluetooth.  This can be resolved by toggling your phone's bluetooth off then on again - allowing a few moments for the PrivoRa to reconnect.  Toggle Bluetooth now?")
                            .setPositiveButton("Yes, toggle Bluetooth", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Without permission the method returns after the request,
                                    // before it touches the adapter or the dialog flags.
                                    if (!mService.hasBLEPermission()) {
                                        mService.askBlePermission();
                                        return;
                                    }

                                    recoveringFromError = true;
                                    // Only disable is called here; the matching enable comes from
                                    // the STATE_OFF branch because recoveringFromError is set.
                                    if (mBluetoothAdapter.isEnabled()) {
                                        mBluetoothAdapter.disable();
                                        Log.d("PrivoRaBleDebug", "Auto turning off BLE");
                                    }
                                    displayingBLEError = false;
                                }

                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            displayingBLEError = false;
                            bleWarningDismissed = true;
                            recoveringFromError = false;
                            bluetoothErrorCount = 0;
                        }
                    })
                            .show();

                } else {
                    if (bleWarningDismissed) {
                        bleWarningDismissed = false;
                    }
                    // Lowering the flag on the suppressed path means a skipped request never
                    // leaves an adapter restart armed.
                    recoveringFromError = false;
                }
            }

            // When the Bluetooth adapter changes state
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // The receiver is registered with both the local and the system
                        // broadcaster, so state changes can arrive more than once.
                        // mBluetoothEnabled makes repeats no-ops. It starts from the adapter's
                        // state, so a STATE_OFF while already off is ignored and the first
                        // STATE_ON starts a scan.
                        if (!mBluetoothEnabled) {
                            return;
                        }
                        mBluetoothEnabled = false;
                        // Only a restart armed by the auto-disable flow re-enables the adapter; if
                        // it goes off any other way, it stays off.
                        if (recoveringFromError) {
                            recoveringFromError = false;
                            Handler handler = new Handler();
                            // Five seconds after STATE_OFF the adapter is enabled if permission is
                            // held; both branches call enable and differ only in the log line.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (!mService.hasBLEPermission()) {
                                        mService.askBlePermission();
                                        return;
                                    }

                                    if (!mBluetoothAdapter.isEnabled()) {
                                        mBluetoothAdapter.enable();
                                        Log.d("PrivoRaBleDebug", "Auto turning on BLE");
                                    } else {
                                        mBluetoothAdapter.enable();
                                        Log.d("PrivoRaBleDebug", "Auto force turning on BLE");
                                    }
                                }
                            }, 5000);
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d("bdr", "BLE turning off");
                        // Runs before STATE_OFF: every found device is disconnected with hardStop
                        // true, foundDevices and ignoredDevices are emptied, and firstScan is
                        // raised so the next scan uses the long timeout.
                        stopFireBoards(true);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        bluetoothErrorCount = 0;
                        Log.d("PrivoRaBleDebug", "STATE_ON FOR ADAPTER ");
                        // A repeat STATE_ON from the second registration returns here, so only one
                        // scan starts.
                        if (mBluetoothEnabled) {
                            //Was already on?
                            return;
                        }
                        bluetoothErrorCount = 0;
                        mBluetoothEnabled = true;
                        Log.d("bdr", "BLE turned on");
                        // Each time the adapter comes on, a fresh scan starts through the service.
                        mService.scanDevices(true);

                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d("bdr", "BLE turning on");
                        break;
                }
            }
        }

    };

    /**
     * Reads the adapter state first so mBluetoothEnabled matches it, registers the receiver twice,
     * then builds the BLESSED central with a handler on the constructing thread's looper.
     */
    public PrivoRaBluetooth(PrivoRaService service) {
        mService = service;
        mConstants = new PrivoRaConstants();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without an adapter starts out as disabled.
        mBluetoothEnabled = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
        mHandler = new Handler(mService.getContext().getMainLooper());
        mWrapper = new BleWrapper(mCallbacks);
        firstScan = true;

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("PrivoRaBLEAutoDisable");
        filter.addAction("PrivoRaBLEError");
        // The custom error and auto-disable actions arrive only through this local registration;
        // the system registration below adds adapter state changes.
        LocalBroadcastManager.getInstance(PrivoRaUtility.getCurrentActivity()).registerReceiver(mReceiver, filter);
        IntentFilter systemFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mService.getApplicationContext().registerReceiver(mReceiver, systemFilter);

        try {
            // If construction throws, central stays null and a PrivoRaBLEMissing event is
            // broadcast instead.
            central = new BluetoothCentralManager(mService.getContext(), bluetoothCentralManagerCallback, new Handler());
        } catch (Exception e) {
            Log.e("PrivoRaError", e.toString());
        }
        if (central == null) {
            bleMissing();
        }
    }


    public long getScanTimeout() {
        return scanTimeout;
    }

    public void setScanTimeout(long scanTimeout) {
        this.scanTimeout = scanTimeout;
    }

    public boolean isSilentToasts() {
        return silentToasts;
    }

    public void setSilentToasts(boolean silentToasts) {
        this.silentToasts = silentToasts;
    }


    public Boolean getFirstScan() {
        return firstScan;
    }

    public void setFirstScan(Boolean firstScan) {
        this.firstScan = firstScan;
    }

    /**
     * Replaces the map rather than clearing it, so a map already returned by getFoundDevices keeps
     * its old entries; devices are neither destroyed nor disconnected here.
     */
    public void resetFoundDevices() {
        foundDevices = new HashMap<String, PrivoRaBluetoothDevice>();
    }

    /**
     * Destroys the device before removing it; if destroy throws, the exception is swallowed and
     * the entry stays.
     */
    public void removeFoundDevice(String address) {
        try {
            if (foundDevices.containsKey(address)) {
                PrivoRaBluetoothDevice device = foundDevices.get(address);
                device.destroy();
                foundDevices.remove(address);
            }
        } catch (Exception e) { }
    }

    public void initialize() {
        mWrapper.initialize();
    }

    /**
     * Synchronized so concurrent callers get one instance; the service argument is used only when
     * an instance is built.
     */
    synchronized public static PrivoRaBluetooth getInstance(PrivoRaService service)
    {
        if (mInstance == null || performReset) {
            mInstance = new PrivoRaBluetooth(service);
            performReset = false;
        }
        return mInstance;
    }




    /**
     * Connects to at most four devices from this scan, strongest RSSI first, in one BLESSED batch
     * auto-connect. For example, readings of -50, -60, -72, -80 and -90 keep the first four in
     * that order.
     */
    private void startFoundDevices() {
        if (devicesToStart.size() > 0) {

            LinkedList<HashMap.Entry<String, Integer>> list = new LinkedList<>();

            // The sort works on a copy, so the insertion-ordered map itself is left untouched.
            HashMap<String,Integer> clone = (HashMap<String,Integer>)RSSI_BY_ADDRESS.clone();

            list = new LinkedList<>(clone.entrySet());

            // Sort by RSSI, strongest first
            Collections.sort(list, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    // Comparing rhs with lhs gives descending order, so a higher (less negative)
                    // RSSI comes first.
                    return ((Comparable) ((HashMap.Entry) rhs).getValue())
                            .compareTo(((HashMap.Entry) lhs).getValue());
                }
            });



            List<String> keys = new ArrayList<String>();

            for (HashMap.Entry<String, Integer> value : list) {
                keys.add(value.getKey());

            }

            List<String> sublist = null;
            // subList is a view of keys; with four or fewer keys, all of them go through.
            if (keys.size() > 4) {
                sublist = keys.subList(0, 4);
            } else {
                sublist = keys.subList(0, keys.size());
            }


            Iterator i = sublist.iterator();

            connectTo = new ArrayList<PrivoRaBluetoothDevice>();

            final Map<BluetoothPeripheral, BluetoothPeripheralCallback> peripherals = new HashMap<>();

            while (i.hasNext()) {
                String addr = (String)i.next();
                // Every ranked address has an entry here, because the callback fills
                // RSSI_BY_ADDRESS and devicesToStart together and startScan clears both together.
                PrivoRaBluetoothDevice peripheralToConnect = devicesToStart.get(addr);
                peripherals.put(peripheralToConnect.getPeripheral(), peripheralToConnect.getPeripheralCallback());
                connectTo.add(devicesToStart.get(addr));
            }

            // Called from scanComplete after stopScan, so connecting never overlaps the scan
            // started by startScan.
            central.autoConnectPeripheralsBatch(peripherals);

        }

        return;
    }



    /**
     * Goes through the current activity's system BluetoothManager rather than mBluetoothAdapter;
     * any failure counts as disabled.
     */
    private boolean isBluetoothEnabled() {
        final BluetoothManager bluetoothManager = getBluetoothManager();
        if (bluetoothManager == null) return false;
        try {
            final BluetoothAdapter adapter = bluetoothManager.getAdapter();
            return adapter != null && adapter.isEnabled();
        }catch (Exception e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
            return false;
        }
    }

    private BluetoothManager getBluetoothManager() {

        BluetoothManager bluetoothManager = null;
        try {
            bluetoothManager = (BluetoothManager) PrivoRaUtility.getCurrentActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            // requireNonNull turns a missing service into an exception, which the catch below
            // turns into a null return.
            return Objects.requireNonNull(bluetoothManager, "cannot get BluetoothManager");
        } catch (Exception e) {
            Log.e("PrivoRaError", e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Any exception from the wrapper, including a null wrapper, is reported as no hardware.
     */
    public boolean bleHardwareAvailable() {
        try {
            return mWrapper.checkBleHardwareAvailable();
        } catch (Exception e) {
            Log.e("PrivoRaBLEError", "mWrapper is null on PrivoRaBluetooth: " + e.toString());
            return false;
        }
    }

    public boolean bleIsEnabled() {

        return isBluetoothEnabled();

    }

    /**
     * Builds a new list on each call; devices from earlier scans are included as long as they
     * remain in foundDevices and report connected.
     */
    public ArrayList<PrivoRaBluetoothDevice> connectedFireBoards() {
        ArrayList<PrivoRaBluetoothDevice> toReturn = new ArrayList<PrivoRaBluetoothDevice>();

        Iterator<PrivoRaBluetoothDevice> iterator = foundDevices.values().iterator();
        while(iterator.hasNext()) {
            PrivoRaBluetoothDevice current = iterator.next();
            if (current.getConnected()) {
                toReturn.add(current);
            }
        }

        return toReturn;
    }

    /**
     * Clears the per-scan maps before any check, so even a refused scan drops the previous
     * ranking. It then checks enabled, in progress and permission in that order, and only when all
     * pass does it arm the timeout and post the scan.
     */
    public void startScan() {
        scanCount = 0;
        min_rssi = -70;

        bluetoothDevices.clear();
        RSSI_BY_ADDRESS.clear();
        connectTo.clear();
        devicesToStart.clear();

        // The PrivoRaBLEDisabled event is only sent while firstScan is set, so later scans fail
        // without an event.
        if (!bleIsEnabled()) {
            if (firstScan) {
                bleDisabled();
            }
            return;
        }
        if (mScanning) {
            Log.d("PrivoRaBleDebug", "BLE Scan already in progress");
            return;
        }

        if (!mService.hasBLEPermission()) {
            mService.askBlePermission();
            return;
        }

        // The first scan runs four seconds; scanComplete sets the timeout back to two.
        if (firstScan) {
            setScanTimeout(4000);
        }


        mScanning = true;
        // Armed before the scan is posted, so the stop fires scanTimeout ms from now, and that
        // span includes the 10 ms delay before scanning starts.
        addScanningTimeout();

        Handler mHandler = new Handler(PrivoRaUtility.getApplication().getMainLooper());
        Runnable r = new Runnable() {
            public void run() {
                // The scan filters on this single service UUID, the same one the per-device
                // characteristic reads use.
                UUID service = UUID.fromString("d6131640-d7de-11e4-b9d6-1681e6b88ec1");

                central.scanForPeripheralsWithServices(new UUID[]{service});
            }
        };
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(r, 10);
        // Stored in seconds, not milliseconds.
        lastScanTime = System.currentTimeMillis()/1000;

        Log.d("bdr", "Starting bluetooth scan");
    }


    public boolean startKnownDevice(String addy) {

        return mService.startKnownDevice(addy);
    }


    /**
     * Walks a clone of foundDevices so that disconnect, which writes back into the map, works on a
     * stable snapshot.
     */
    public void stopFireBoards(Boolean hardStop) {
        Log.d("PrivoRaBleDebug","Stop FireBoards called");
        Log.d("bdr","stopping all fireboards");
        Iterator<PrivoRaBluetoothDevice> iterator = ((HashMap<String,PrivoRaBluetoothDevice>)foundDevices.clone()).values().iterator();
        while(iterator.hasNext()){
            PrivoRaBluetoothDevice current = iterator.next();
            disconnect(current.getAddress(), hardStop);
        }

        // Only a hard stop makes the next scan count as a first scan again, with the longer
        // timeout and the disabled event.
        if (hardStop) {
            firstScan = true;
        }

        // Devices are dropped here without destroy, unlike in removeFoundDevice.
        resetFoundDevices();
        clearIgnoredDevices();

        Log.d("PrivoRaBleDebug", "All fireboards should now be disconnected");
    }

    public boolean reset() {

        return true;
    }


    private void handleFoundDevice(final BluetoothDevice device,
                                   final int rssi, final byte[] scanRecord) {


    }


    /**
     * The stop runnable clears mScanning before scanComplete, so a startScan triggered by the
     * completion broadcast is not refused as still running.
     */
    private void addScanningTimeout() {


        Runnable mStopRunnable = new Runnable() {
            @Override
            public void run() {
                mScanning = false;
                Log.d("bdr","stopping the old scan");
                scanComplete();
            }
        };
        // The delay is read when the runnable is armed; a later setScanTimeout does not move it.
        mHandler.postDelayed(mStopRunnable, getScanTimeout());
    }

    /**
     * Stops scanning, restores the 2000 ms timeout, connects the best devices, then broadcasts 100
     * ms later. firstScan is cleared at once, before that broadcast runs.
     */
    private void scanComplete() {
        central.stopScan();

        setScanTimeout(2000);

        startFoundDevices();
        setSilentToasts(false);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Intent intent = new Intent("PrivoRaBluetoothEvent");
                intent.putExtra("type", "PrivoRaBLEScanComplete");
                // Counts all of foundDevices at the moment the runnable runs, not only this scan's
                // devices.
                intent.putExtra("device_count", foundDevices.size());
                LocalBroadcastManager.getInstance(mService.getContext()).sendBroadcast(intent);
            }
        }, 100);
        firstScan = false;
    }

    private void bleMissing() {
        // Sent from the constructor when the central could not be built.
        Intent intent = new Intent("PrivoRaBluetoothEvent");
        intent.putExtra("type", "PrivoRaBLEMissing");
        LocalBroadcastManager.getInstance(mService.getContext()).sendBroadcast(intent);
    }


    private void bleDisabled() {
        // Listeners tell events apart by the type extra on the shared action.
        Intent intent = new Intent("PrivoRaBluetoothEvent");
        intent.putExtra("type", "PrivoRaBLEDisabled");
        LocalBroadcastManager.getInstance(mService.getContext()).sendBroadcast(intent);
    }

    public void dataReceived(final String data,final BluetoothGattCharacteristic characteristic, final String deviceAddress) {

        String filtered = data;
        // replace removes every occurrence, not only the prefix; for example, "received12received"
        // becomes "12".
        if (data.startsWith("received")) {
             filtered = data.replace("received","");
        }

        Log.d("PrivoRaBleDebug", "DATA RECEIVED: ch="+ characteristic.getUuid().toString()+" data=" +filtered+" ");
        Intent intent = new Intent("PrivoRaBluetoothEvent");
        intent.putExtra("type","PrivoRaBLEReceived");
        intent.putExtra("data", filtered);
        intent.putExtra("characteristic", characteristic.getUuid().toString());
        intent.putExtra("deviceAddress",deviceAddress);
        // A match on this one characteristic only adds a log line; the broadcast is the same
        // either way.
        if (characteristic.getUuid().toString().equals("e2680195-eb8d-4f2b-970a-cffc0b937ea6"))
        {
            Log.d("bdr","gap fill: "+filtered);
        }
        LocalBroadcastManager.getInstance(mService.getContext()).sendBroadcast(intent);
    }


    public void requestWifiStatus(String address) {
        try {
            if (foundDevices.containsKey(address)) {
                PrivoRaBluetoothDevice d = foundDevices.get(address);

                // Reads only when the device reports connected; the value arrives asynchronously
                // through the peripheral's callback, not as a return value.
                if (d.getConnected()) {
                    d.getPeripheral().readCharacteristic(UUID.fromString("d6131640-d7de-11e4-b9d6-1681e6b88ec1"), UUID.fromString("c2f780ec-45e1-452b-a879-327e3140d1f7"));
                }
            }
        }catch (Exception e) {
            Log.e("PrivoRaBleError", "Caught exception when trying to request Wifi Status : " + e.toString());
        }
    }

    public void requestDeviceLog(String address) {
        try {

            if (foundDevices.containsKey(address)) {

                PrivoRaBluetoothDevice d = foundDevices.get(address);

                // Unlike requestWifiStatus, there is no connected check here; any exception thrown
                // is caught and logged.
                d.getPeripheral().readCharacteristic(UUID.fromString("d6131640-d7de-11e4-b9d6-1681e6b88ec1"), UUID.fromString("c2f780ec-45e1-452b-a879-327e3140d1f0"));

            }
        } catch (Exception e) {
            Log.e("PrivoRaBleError", "Caught exception when trying to request Device Log update : " + e.toString());
        }
    }

    public void setInAccount(String address, Boolean state) {
        try{
            // Unknown addresses are ignored silently; exceptions from the device are logged.
            if (foundDevices.containsKey(address)) {
                PrivoRaBluetoothDevice d = foundDevices.get(address);
                d.setInAccount(state);
            }
        }catch (Exception e) {
            Log.e("PrivoRaBleError", "Caught exception when trying to set InAccount : " + e.toString());
        }
    }

    public void sendData(String data, String characteristic, String address) {
        try {
            // Unknown addresses are ignored silently; exceptions from the device's sendData are
            // logged, not rethrown.
            if (foundDevices.containsKey(address)) {
                PrivoRaBluetoothDevice d = foundDevices.get(address);
                d.sendData(data, characteristic);
            }
        }catch(Exception e){
            Log.e("PrivoRaBleError", "Caught exception when trying to sendData : " + e.toString());
        }
    }

    /**
     * There is no try/catch here, so exceptions from subscribeAll reach the caller.
     */
    public void subscribeAll(String address) {
        if (foundDevices.containsKey(address)) {
            PrivoRaBluetoothDevice d = foundDevices.get(address);

            Log.d("Subscribe", "Subscribing to all characterists for " + address);

            d.subscribeAll();
        }
    }

    public void setStarted(String address, Boolean state) {
        if (foundDevices.containsKey(address)) {
            Log.d("PrivoRaBleDebug", String.format("setStarted for %s: %s", address, state));
            PrivoRaBluetoothDevice d = foundDevices.get(address);
            d.setStarted(state);
            foundDevices.put(address,d);

        }
    }

    /**
     * Connecting is cleared in both cases and started mirrors connected; both the connect callback
     * and disconnect call this.
     */
    public void setConnected(String address, Boolean connectionState) {
        if (foundDevices.containsKey(address)) {
            Log.d("PrivoRaBleDebug", String.format("setConnected for %s: %s",address,connectionState));
            PrivoRaBluetoothDevice d = foundDevices.get(address);
            d.setConnected(connectionState);
            d.setConnecting(false);
            d.setStarted(connectionState);
            foundDevices.put(address, d);
        }
    }

    /**
     * Marks the device down before asking it to disconnect; an address not in foundDevices
     * produces no event and no reconnect.
     */
    public void disconnect(final String address, Boolean b) {
        Log.d("PrivoRaBleDebug", "Attempting to disconnect device: " + address);
        if (foundDevices.containsKey(address)) {
            PrivoRaBluetoothDevice d = foundDevices.get(address);
            Log.d("PrivoRaBleDebug", "Disconnecting device: " + address);
            setConnected(address, false);
            d.disconnect();
            // Devices in the user's account are auto-reconnected after a delay
            if (mService.userDevices.getItemByAddress(address) != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PrivoRaBluetoothDevice f = foundDevices.get(address);
                        try {
                            // Failures, including an entry removed during the delay, are only
                            // logged.
                            central.autoConnectPeripheral(f.getPeripheral(), f.getPeripheralCallback());
                        } catch (Exception e) {
                            Log.e("PrivoRaError", "autoConnect failed : " + e.toString());
                        }
                    }
                }, 5000);
            }

            // Sent right away, before any reconnect attempt.
            Intent intent = new Intent("PrivoRaBluetoothEvent");
            intent.putExtra("type", "PrivoRaBLEDisconnected");
            intent.putExtra("address", d.getAddress());
            LocalBroadcastManager.getInstance(mService.getContext()).sendBroadcast(intent);
        }
    }

    /**
     * Connects directly rather than through auto-connect; an unknown address or any failure is
     * swallowed without a log line.
     */
    public void connect(String deviceAddress) {
        try {
            PrivoRaBluetoothDevice d = foundDevices.get(deviceAddress);
            central.connectPeripheral(d.getPeripheral(), d.getPeripheralCallback());
        } catch (Exception e) {
        }
    }


    /**
     * Both key and value are the address; stopFireBoards empties the map.
     */
    public void ignoreDevice(String address, boolean state) {
        if (state) {
            ignoredDevices.put(address,address);
        } else {
            ignoredDevices.remove(address);

        }
    }

    public void clearIgnoredDevices() {
        ignoredDevices.clear();
    }


    public boolean ismScanning() {
        return mScanning;
    }

    public void setmScanning(boolean mScanning) {
        this.mScanning = mScanning;
    }

    /**
     * Returns the live map, not a copy; after resetFoundDevices it is no longer the map in use.
     */
    public HashMap<String, PrivoRaBluetoothDevice> getFoundDevices() {
        return this.foundDevices;
    }


}
