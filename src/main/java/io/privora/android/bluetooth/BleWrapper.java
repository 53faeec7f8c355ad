/*
 * Wraps Android's Bluetooth LE APIs around a single GATT client and forwards its results to a
 * BleWrapperUiCallbacks receiver. initialize() must run first, because scanning and connecting use
 * the adapter it obtains. Scans are filtered to one service UUID and stop on their own after 20
 * seconds. A connection runs through connect(), then onConnectionStateChange, then a delayed
 * mMTURunnable that either requests a larger MTU or confirms at once; confirmConnection finally
 * sets mConnected and reports uiDeviceConnected. Service discovery is a separate request, and the
 * service picked with getCharacteristicsForService is handed back with later events. Reads and
 * notifications are decoded by getCharacteristicValue into an int plus text, and failed MTU steps
 * close the client and broadcast the device address inside the app.
 */
package io.privora.android.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.privora.android.PrivoRaApplication;
import io.privora.android.core.PrivoRaUtility;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BleWrapper {


    /**
     * No-op receiver used when the constructor gets null, so every mUiCallback call below can be
     * made without a null check.
     */
    private static final BleWrapperUiCallbacks NULL_CALLBACK = new BleWrapperUiCallbacks.Null();
    /**
     * Delay in milliseconds between RSSI reads scheduled by readPeriodicalyRssiValue.
     */
    private static final int        RSSI_UPDATE_TIME_INTERVAL = 1500;                  // 1.5 seconds

    /* local variables */
    private BleWrapperUiCallbacks   mUiCallback = null;

    /**
     * Set true by confirmConnection or setmConnected, and cleared by disconnect, close and the
     * lost-connection branches. It gates characteristic reads and RSSI polling, and
     * confirmConnection reports uiDeviceConnected only when it was false.
     */
    private boolean                 mConnected = false;
    /**
     * Address from the last connect() call, kept for logging even after the device or GATT objects
     * are dropped.
     */
    private String                  mDeviceAddress = "";

    /**
     * Filled lazily by initialize(). close() nulls the manager but keeps the adapter, so a later
     * initialize() only has to fetch the manager again.
     */
    private BluetoothManager        mBluetoothManager = null;
    private BluetoothAdapter        mBluetoothAdapter = null;
    /**
     * Device for the current address. close() leaves it set, so later disconnect reports and the
     * error broadcast can still name it.
     */
    private BluetoothDevice         mBluetoothDevice = null;
    /**
     * Live client from connectGatt. close() sets it to null, and most methods below return early
     * or do nothing when it is null.
     */
    private BluetoothGatt           mBluetoothGatt = null;
    /**
     * Service last passed to getCharacteristicsForService; it is handed back unchanged with read,
     * notification and write callbacks.
     */
    private BluetoothGattService mBluetoothSelectedService = null;
    private List<BluetoothGattService> mBluetoothGattServices = null;

    /**
     * Created without a looper, so it is bound to the looper of the thread that builds the
     * wrapper; the RSSI polling runs there.
     */
    private Handler mTimerHandler = new Handler();
    /**
     * Read by the polling runnable when it reschedules itself; a false value ends the chain after
     * the run that is already pending.
     */
    private boolean mTimerEnabled = false;

    /**
     * Holds the pending 20-second auto-stop for the current scan; it is replaced on each
     * startScanning call.
     */
    private Handler safetyStop;

    /**
     * Raised by notifyBluetoothError and reset to 0 after a broadcast or a confirmed connection.
     */
    private int errorCount = 0;

    /**
     * Runs mMTURunnable after a connection; close() removes any pending run so it cannot fire
     * against a released client.
     */
    Handler mtuHandler = new Handler();

    /**
     * The same instance is passed to both startScan and stopScan, because the scanner identifies
     * which scan to stop by its callback object.
     */
    private ScanCallback mDeviceFoundCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Forwards each advertisement that passes the service filter, together with its signal
            // strength and raw advertising bytes.
            mUiCallback.uiDeviceFound(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan is only logged; the receiver hears nothing, and the safety stop still
            // fires later.
            Log.e("PrivoRaBLEError", "SCAN FAILED");
        }
    };

    /* callbacks */
    private final BluetoothGattCallback mBleCallback = new BluetoothGattCallback() {


        // Either of the two listed status codes sends the connection into the error path, where it
        // is closed and the address is broadcast. Any other status counts as a usable MTU, and the
        // connection is completed via confirmConnection.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.d("MTUCallback", mDeviceAddress+ " status: " + status);

            if(status == 133 || status == 129){
                Log.e("PrivoRaBleError", mDeviceAddress + " Gatt CallBack Error: " + status);
                notifyBluetoothError();
            }else {
                mUiCallback.uiNewMTUAvailable(gatt, mtu);
                Log.d("PrivoRaBleDebug", mDeviceAddress + ": New MTU: " + mtu + " status: " + status);
                errorCount = 0;
                confirmConnection();
            }
        }

        // For example, STATE_CONNECTED with status 0 schedules the MTU step. A combination
        // matching no branch, such as STATE_CONNECTED with a non-zero status not listed, is
        // ignored, and mConnected keeps its value.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            Log.d("PrivoRaBleDebug", "Connection State Change: "+ mBluetoothDevice.getAddress() + " status=" + status + " state=" + newState);


            // These lines are diagnostics only. They are wrapped because mBluetoothGatt may
            // already be null after close(), and any failure is ignored.
            try{Log.d("PrivoRaBleDebug", mDeviceAddress + " Services:" + mBluetoothGatt.getServices().toString());}
            catch(Exception e){}

            try{Log.d("PrivoRaBleDebug", mDeviceAddress + " Connection Status:" + mBluetoothGatt.getConnectionState(mBluetoothDevice));}
            catch(Exception e){}

            // gatt may get stuck in an error state
            if(status == 133 || status == 128){
                // Releases the client and reports uiDeviceDisconnected with a null GATT; no
                // reconnect is attempted here.
                close();
            }
            else if (status == 19) {
                // remote side terminated the connection
                mConnected = false;
                mUiCallback.uiDeviceLostConnection(mBluetoothDevice);
            }
            else if (newState == BluetoothProfile.STATE_CONNECTED && status == 0) {
                // The MTU step waits 200 ms when the service is not yet in the client's cache, and
                // 800 ms (200 * 4) when it is.
                int delay = 200;
                Log.d("PrivoRaBleDebug", "Gatt services size is " + gatt.getService(UUID.fromString("d6131640-d7de-11e4-b9d6-1681e6b88ec1")));
                if(gatt.getService(UUID.fromString("d6131640-d7de-11e4-b9d6-1681e6b88ec1")) == null){
                    // The MTU step is posted to mtuHandler so it runs on the wrapper's own thread,
                    // after the delay, instead of inside this callback.
                    mtuHandler.postDelayed(mMTURunnable, delay);
                }
                else{
                    Log.e("PrivoRaBleDebug", "Services populated, immediately requesting MTU "+mDeviceAddress);
                    mtuHandler.postDelayed(mMTURunnable, delay*4 );
                }

            } else if (newState == BluetoothGatt.STATE_DISCONNECTED && status < 8) {
                // we transitioned to disconnet quickly but exited cleanly
                mConnected = false;
                mUiCallback.uiDeviceLostConnection(mBluetoothDevice);
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED && status >= 8) {
                mConnected = false;
                mUiCallback.uiDeviceLostConnection(mBluetoothDevice);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only a successful discovery refreshes and reports the service list; a failed one
            // produces no callback.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                getSupportedServices();
            }
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A successful read is decoded and reported through uiNewValueForCharacteristic; a
            // failed read is only logged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("PrivoRaBleDebug", "Just read a characteristic: " + characteristic.getUuid().toString());
                getCharacteristicValue(characteristic);
                return;
            }
            Log.d("PrivoRaBLEComm", "Error in OnCharacteristicRead : " + characteristic.toString() + " : " + status);
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // A notification is reported twice: first decoded, through
            // uiNewValueForCharacteristic, then raw, through uiGotNotification.
            getCharacteristicValue(characteristic);
            mUiCallback.uiGotNotification(mBluetoothGatt, mBluetoothDevice, mBluetoothSelectedService, characteristic);
        }


        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            // getName() may return null, which string concatenation renders as "null" in the
            // description.
            String device_name = gatt.getDevice().getName();

            String service_name = BleNamesResolver.resolveServiceName(characteristic.getService().getUuid().toString()
                    .toLowerCase(Locale.getDefault()));
            String chara_name = BleNamesResolver.resolveCharacteristicName(characteristic.getUuid().toString()
                    .toLowerCase(Locale.getDefault()));

            String description = "Device: " + device_name +
                    " Service: " + service_name +
                    " Characteristic: " + chara_name;
            // Only a successful write reaches the receiver; a failed one is logged and produces no
            // callback.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mUiCallback.uiSuccessfulWrite(mBluetoothGatt, mBluetoothDevice, mBluetoothSelectedService, characteristic, description);
            } else {
                Log.e("PrivoRaBleError", "Failed write! char: " + characteristic.getUuid().toString());
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Answers readRemoteRssi calls from the polling loop; failed reads are dropped.
            if (status == BluetoothGatt.GATT_SUCCESS){
                mUiCallback.uiNewRssiAvailable(mBluetoothGatt, mBluetoothDevice, rssi);
            }
        }
    };

    /**
     * Touches no Bluetooth state. initialize() still has to be called before scanning or
     * connecting.
     */
    public BleWrapper(BleWrapperUiCallbacks callback) {
        mUiCallback = callback;
        if (null == callback) {
            this.mUiCallback = NULL_CALLBACK;
        }

    }

    // getters
    public BluetoothManager getManager() { return mBluetoothManager; }
    public BluetoothAdapter getAdapter() { return mBluetoothAdapter; }
    public BluetoothDevice  getDevice()  { return mBluetoothDevice;  }
    public BluetoothGatt    getGatt()    { return mBluetoothGatt;    }
    public BluetoothGattService getCachedService() { return mBluetoothSelectedService; }
    public List<BluetoothGattService> getCachedServices() { return mBluetoothGattServices; }
    public boolean isConnected() { return mConnected; }

    /**
     * Overrides the connected flag directly. This changes whether the next confirmConnection
     * reports uiDeviceConnected and whether reads and RSSI polling proceed.
     */
    public void setmConnected(boolean mConnected) {
        this.mConnected = mConnected;
    }

    /* methods */
    public boolean checkBleHardwareAvailable() {
        // Looks up a fresh manager independent of initialize(). It returns true only when a
        // manager and an adapter exist and the system reports the LE feature; any exception yields
        // false.
        try {


            BluetoothManager manager = (BluetoothManager) getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
            if (null == manager)
                return false;
            if (null == manager.getAdapter())
                return false;

            return getApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        } catch (Exception e) {
            Log.e("PrivoRaBleError", "Checking BLE Hardware in BleWrapper.java : " + e.toString());
        }
        return false;
    }

    /**
     * Reads the adapter's current enabled state on each call. It returns false when the manager or
     * adapter is missing or a lookup throws.
     */
    public boolean isBtEnabled() {
        boolean enabled = false;
        try {
            BluetoothManager manager = (BluetoothManager) getApplication().getSystemService(Context.BLUETOOTH_SERVICE);

            if (null == manager)
                return false;
            BluetoothAdapter adapter = manager.getAdapter();
            if (null == adapter)
                return false;

            enabled = adapter.isEnabled();

        } catch (Exception e) {
            Log.e("PrivoRaBleError", "isBtEnabled : " + e.toString());
        }
        return enabled;
    }

    public void startScanning() {
        // Cancels the previous auto-stop before posting a new one, so a scan always ends 20
        // seconds after the most recent start.
        try {
            if(safetyStop != null) {
                safetyStop.removeCallbacksAndMessages(null);
            }
            safetyStop = new Handler();
            safetyStop.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopScanning();
                }
            }, 20 * 1000);
        }
        catch (Exception e) {
            Log.e("PrivoRaBleError", "Exception trying to stop scanner (safety stop): " + e);
        }

        // Uses the default settings. The filter limits results to advertisements that carry the
        // one service UUID.
        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
        ScanFilter scanFilter = new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString("d6131640-d7de-11e4-b9d6-1681e6b88ec1"))
                .build();
        ArrayList<ScanFilter> filters = new ArrayList<ScanFilter>();
        filters.add(scanFilter);
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        try {
            Log.d("PrivoRaBleDebug", "DeviceFoundCallback = " + mDeviceFoundCallback.toString());
            Log.d("PrivoRaBleDebug", "Scanner = " + scanner.toString());
            // When Bluetooth is off the adapter has no scanner. The resulting exception is caught
            // and logged here, and no scan runs.
            scanner.startScan(filters, scanSettingsBuilder.build(), mDeviceFoundCallback);
        } catch (Exception e) {
            Log.e("PrivoRaBleError",String.format("Exception startScanning : %s", e));
        }
    }

    public void stopScanning() {

        // Cancels the pending auto-stop first, so a scan started later is not cut short by the old
        // timer.
        if(safetyStop != null)
            safetyStop.removeCallbacksAndMessages(null);
        try {
            // Returns quietly when there is no adapter or scanner. An exception during the check
            // is logged, and execution still falls through to stopScan.
            if(mBluetoothAdapter == null || mBluetoothAdapter.getBluetoothLeScanner() == null){
                return;
            }
        }
        catch (Exception e){
            Log.e("PrivoRaBleError", "Exception caught stopScanning: " + e);
        }
        Log.d("PrivoRaBleDebug", "mDeviceFoundCallback = " + mDeviceFoundCallback.toString());




        try {
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(mDeviceFoundCallback);
        }
        catch(Exception e){
            Log.e("PrivoRaBleError", "Caught exception shutting down scan :" + e.toString());
        }
    }

    /**
     * Safe to call repeatedly because existing objects are reused. After close(), for example,
     * only the manager is fetched again and the kept adapter makes it return true.
     */
    public boolean initialize() {
        // get a reference to BluetoothAdapter through BluetoothManager.

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null)
                return false;
        }

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        if (mBluetoothAdapter == null)
            return false;
        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(final String address) {
        Log.d("PrivoRaBLEComm", "Calling connect for " + address + " on bleWrapper " + toString());
        // Fails at once when initialize() has not provided an adapter or when the address is null.
        if (null == mBluetoothAdapter || null == address)
            return false;
        mDeviceAddress = address;

        // With an existing client for the same address, it reconnects that client. Exceptions are
        // logged, and the method still returns true.
        if (null != mBluetoothGatt && mBluetoothGatt.getDevice().getAddress().equals(address)) {
            try {

                Log.d("PrivoRaBleDebug", "Reconnecting to GATT : " + address);
                mBluetoothGatt.connect();
            } catch (Exception e) {
                Log.e("PrivoRaError", "Connect exception: " + e.toString());
            }
        } else {
            // Otherwise it builds a device for the new address and opens a new client, for example
            // after close() has set the client to null.
            mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);
            if (mBluetoothDevice == null) {
                Log.e("PrivoRaBLEError", "mBluetoothDevice is null?!!! : " + address);
                return false;
            }

            Log.d("PrivoRaBleDebug", "Reconnecting from scratch to GATT : " + address);
            // The old client is closed before it is replaced, so the wrapper holds only one open
            // client.
            if (null != mBluetoothGatt)
                mBluetoothGatt.close();
            // autoConnect is true, so the system waits for the device to become available instead
            // of failing a direct attempt. The outcome arrives in mBleCallback.
            mBluetoothGatt = mBluetoothDevice.connectGatt(PrivoRaUtility.getCurrentActivity(), true, mBleCallback);
        }
        return true;
    }

    /**
     * Reports uiDeviceDisconnected right away with the still-held client, without waiting for the
     * state-change callback. The client stays open, so connect() to the same address can reuse it.
     */
    public void diconnect() {
        try {
            Log.d("PrivoRaBLEComm", "Calling disconnect for " + mBluetoothDevice.getAddress() + " on bleWrapper " + toString());
        } catch (Exception e) {
            Log.e("PrivoRaBleError", "Exception diconnect mBluetoothDevice is null : " + e);
        }
        try {
            mConnected = false;
            Log.d("PrivoRaBleDebug", "Calling disconnect on BleWrapper " + toString());
            if (null != mBluetoothGatt)
                mBluetoothGatt.disconnect();
        } catch (Exception e) {
            Log.e("PrivoRaBleError", "diconnect exception: " + e);
        }
        mUiCallback.uiDeviceDisconnected(mBluetoothGatt, mBluetoothDevice);
    }

    public void close() {
        mConnected = false;
        // Drops a pending MTU step first. Otherwise it could run requestMtu on the client being
        // released.
        mtuHandler.removeCallbacks(mMTURunnable);

        try {
            if (null != mBluetoothGatt) {
                try {
                    mBluetoothGatt.close();
                } catch (Exception e) {
                    Log.e("PrivoRaBleError", "close() excpetion mBluetoothGatt : " + e);
                }
            }
        } catch (Exception e) {
            Log.e("PrivoRaBleError", "close() exception : " + e.toString());
        }

        // The device is not cleared, so the report below still names it, and a later connect()
        // opens a new client.
        mBluetoothManager = null;
        mBluetoothGatt = null;
        mConnected = false;

        mUiCallback.uiDeviceDisconnected(null, mBluetoothDevice);
    }

    /**
     * Each run reads the RSSI and then calls this method again with mTimerEnabled, forming a chain
     * that stops once the flag is false. After a stop request, one pending run still fires and
     * reads once. Each start while connected adds another chain.
     */
    public void readPeriodicalyRssiValue(final boolean repeat) {

        mTimerEnabled = repeat;

        // check if we should stop checking RSSI value
        if (mConnected == false || mBluetoothGatt == null || repeat == false) {
            mTimerEnabled = false;
            return;
        }

        mTimerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Stops the chain if the connection was dropped or the client was released while
                // the run was waiting.
                if (mBluetoothGatt == null ||
                        mBluetoothAdapter == null ||
                        mConnected == false) {
                    mTimerEnabled = false;
                    return;
                }

                mBluetoothGatt.readRemoteRssi();
                readPeriodicalyRssiValue(mTimerEnabled);
            }
        }, RSSI_UPDATE_TIME_INTERVAL);

    }

    public void startMonitoringRssiValue() {
        readPeriodicalyRssiValue(true);
    }

    public void stopMonitoringRssiValue() {
        readPeriodicalyRssiValue(false);
    }

    /**
     * Returns true only when the request was accepted. The services arrive later through
     * onServicesDiscovered and getSupportedServices.
     */
    public boolean startServicesDiscovery() {
        boolean result = false;
        if (mBluetoothGatt != null) {
            Log.d("PrivoRaBleDebug", "Starting discovery on " + mDeviceAddress);
            result = mBluetoothGatt.discoverServices();
        } else {
            Log.e("PrivoRaBleDebug", "NOT Starting discovery on " + mDeviceAddress);
        }
        return result;
    }

    /**
     * Reports the client's current service list. Without a client the previous list, now emptied
     * or still null, is reported.
     */
    public void getSupportedServices() {
        // clear the data from prev query
        if (null != mBluetoothGattServices && mBluetoothGattServices.size() > 0)
            mBluetoothGattServices.clear();

        if (null != mBluetoothGatt)
            mBluetoothGattServices = mBluetoothGatt.getServices();

        // return result
        mUiCallback.uiAvailableServices(mBluetoothGatt, mBluetoothDevice, mBluetoothGattServices);
    }

    /**
     * Reports the service's characteristics and then makes it the selected service. A null service
     * is ignored and the selection is kept.
     */
    public void getCharacteristicsForService(BluetoothGattService service) {
        if (service == null)
            return;
        List<BluetoothGattCharacteristic> chars = null;

        /* real Service object, so get its characteristics */
        chars = service.getCharacteristics();
        mUiCallback.uiCharacteristicForService(mBluetoothGatt, mBluetoothDevice, service, chars);

        mBluetoothSelectedService = service;
    }

    /**
     * Does nothing until confirmConnection has set mConnected, so reads issued during the MTU step
     * are dropped. The queuing result of readCharacteristic is not returned.
     */
    public void requestCharacteristicValue(BluetoothGattCharacteristic ch) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null)
            return;
        if (!mConnected)
            return;
        Log.d("PrivoRaBleDebug", "Reading char: " + ch.getUuid().toString() + " id:" + ch);
        mBluetoothGatt.readCharacteristic(ch);
        // new value available will be notified in Gatt callback handler onCharacteristicRead()
    }

    /**
     * Turns the characteristic's bytes into an int and a display string, using fixed layouts for
     * known UUIDs and a generic decoding for the rest. If no string results, for example an
     * unknown characteristic with an empty value, nothing is reported.
     */
    public void getCharacteristicValue(BluetoothGattCharacteristic ch) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null || ch == null) {
            return;
        }
        int value = 0;
        int fmt_offset = 0;
        String stringValue = null;

        //get moduleValue
        byte[] moduleData = ch.getValue();

        UUID characteristicUUID = ch.getUuid();

        if (characteristicUUID.equals(BleDefinedUUIDs.Characteristic.HEART_RATE_MEASUREMENT)) {
            fmt_offset = 1;
            // Bit 0 of the flags byte selects an 8- or 16-bit rate at offset 1. For example, flags
            // 0x00 followed by 0x48 gives "72 bpm".
            int format_type = (moduleData[0]&0x01)==0 ?BluetoothGattCharacteristic.FORMAT_UINT8:BluetoothGattCharacteristic.FORMAT_UINT16;
            value = ch.getIntValue(format_type, fmt_offset);
            stringValue = value + " bpm";
        } else if (characteristicUUID.equals(BleDefinedUUIDs.Characteristic.HEART_RATE_MEASUREMENT)) {
            stringValue = ch.getStringValue(fmt_offset);
        } else if (characteristicUUID.equals(BleDefinedUUIDs.Characteristic.MODEL_NUMBER_STRING)
                || characteristicUUID.equals(BleDefinedUUIDs.Characteristic.FIRMWARE_REVISION_STRING)) {
            stringValue = ch.getStringValue(fmt_offset);
        } else if (characteristicUUID.equals(BleDefinedUUIDs.Characteristic.APPEARANCE)) {
            // Reads a little-endian 16-bit value: bytes 0x40, 0x03 give 0x0340 = 832, which is
            // then resolved to a name.
            value = (moduleData[0] & 0xFF) + ((moduleData[1] & 0xFF) << 8);
            stringValue = BleNamesResolver.resolveAppearance(value);
        } else if (characteristicUUID.equals(BleDefinedUUIDs.Characteristic.BODY_SENSOR_LOCATION)) {
            // The byte is read as signed, so the value lies between -128 and 127.
            value = moduleData[0];
            stringValue = BleNamesResolver.resolveHeartRateSensorLocation(value);
        } else if (characteristicUUID.equals(BleDefinedUUIDs.Characteristic.BATTERY_LEVEL)) {
            value = moduleData[0];
            stringValue = value + "% battery level";
        }
        else {
            // Builds a little-endian int from at most the first four bytes. For example, 0x01,
            // 0x02 gives 1 + (2 << 8) = 513. When the fourth byte has its top bit set, the int
            // comes out negative.
            if(moduleData.length > 0){
                value = moduleData[0] & 0xFF;
            }
            if(moduleData.length > 1){
                value += (moduleData[1] & 0xFF)<<8;
            }
            if(moduleData.length > 2){
                value += (moduleData[2] & 0xFF)<<16;
            }
            if(moduleData.length > 3){
                value += (moduleData[3] & 0xFF)<<24;
            }

            if(moduleData.length > 0) {
                StringBuilder sb = new StringBuilder(moduleData.length);
                // initialize a char list for storing possible multi-byte utf-8 characters
                ArrayList<Integer> charList = new ArrayList<>();
                // Bytes 0x00 to 0x7F are valid code points and are appended as characters.
                // Negative bytes make %c throw, so they are collected and decoded in pairs; for
                // example, 0xC3 0xA9 becomes one character.
                for (byte byteChar : moduleData) {
                    try {
                        sb.append(String.format("%c", byteChar));
                    } catch (Exception e) {
                        Log.e("PrivoRaError", e.toString());
                        // this may be a multi-byte character
                        charList.add((int) byteChar);
                        if (charList.size() > 1) {
                            byte[] byteArray = new byte[charList.size()];
                            for (int i = 0; i < charList.size(); i++)
                                byteArray[i] = (byte) charList.get(i).intValue();
                            sb.append(new String(byteArray));
                            charList.clear();
                        }
                    }
                }
                stringValue = sb.toString();
            }
        }

        if (null == stringValue)
            return;

        // The timestamp is the moment of decoding, formatted in the default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
        String dateString = dateFormat.format(new Date());

        // return the read value in UI callback
        mUiCallback.uiNewValueForCharacteristic(mBluetoothGatt, mBluetoothDevice,
                mBluetoothSelectedService, ch, stringValue, value, moduleData, dateString );


    }

    /**
     * Returns the first FORMAT_* constant, in the order checked below, whose bits are set in the
     * characteristic's property mask, or 0 when none match.
     */
    public int getValueFormat(BluetoothGattCharacteristic ch) {
        int charaProp = ch.getProperties();
        if ((charaProp & BluetoothGattCharacteristic.FORMAT_FLOAT) != 0) {
            return BluetoothGattCharacteristic.FORMAT_FLOAT;
        }
        if ((charaProp & BluetoothGattCharacteristic.FORMAT_SFLOAT) != 0) {
            return BluetoothGattCharacteristic.FORMAT_SFLOAT;
        }
        if ((charaProp & BluetoothGattCharacteristic.FORMAT_SINT16) != 0) {
            return BluetoothGattCharacteristic.FORMAT_SINT16;
        }
        if ((charaProp & BluetoothGattCharacteristic.FORMAT_SINT32) != 0) {
            return BluetoothGattCharacteristic.FORMAT_SINT32;
        }
        if ((charaProp & BluetoothGattCharacteristic.FORMAT_SINT8) != 0) {
            return BluetoothGattCharacteristic.FORMAT_SINT8;
        }
        if ((charaProp & BluetoothGattCharacteristic.FORMAT_UINT16) != 0) {
            return BluetoothGattCharacteristic.FORMAT_UINT16;
        }
        if ((charaProp & BluetoothGattCharacteristic.FORMAT_UINT32) != 0) {
            return BluetoothGattCharacteristic.FORMAT_UINT32;
        }
        if ((charaProp & BluetoothGattCharacteristic.FORMAT_UINT8) != 0) {
            return BluetoothGattCharacteristic.FORMAT_UINT8;
        }

        return 0;
    }

    /**
     * Returns true when the write was queued, and reports completion later via
     * onCharacteristicWrite. Unlike reads, it does not check mConnected.
     */
    public boolean writeDataToCharacteristic(final BluetoothGattCharacteristic ch, final byte[] dataToWrite) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null || ch == null)
            return false;

        ch.setValue(dataToWrite);
        boolean res = mBluetoothGatt.writeCharacteristic(ch);
        if (!res) {
            Log.e("PrivoRaError", "we stuck " + ch.getUuid().toString());
        } else {
            Log.d("PrivoRaError", "we not stuck " + ch.getUuid().toString());
        }
        return res;
    }

    public void setNotificationForCharacteristic(BluetoothGattCharacteristic ch, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null)
            return;
        // Changes only the local notification routing; the device itself is told through the
        // descriptor write below.
        boolean success = mBluetoothGatt.setCharacteristicNotification(ch, enabled);

        if (!success) {
            Log.e("------", "Setting proper notification status for characteristic failed!");
        }
        // Disabling stops after the local change, so the descriptor on the device keeps its last
        // value.
        if (!enabled)
            return;

        // write the client characteristic configuration descriptor to enable notifications
        BluetoothGattDescriptor descriptor = ch.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

        if (descriptor != null) {
            byte[] val = enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            descriptor.setValue(val);
            // The result of the descriptor write is neither checked nor reported by any callback.
            mBluetoothGatt.writeDescriptor(descriptor);
        }
        else{
            Log.e("PrivoRaBleError", "A null descriptor for characteristic " + ch.getUuid().toString() + " on device " + mDeviceAddress);
        }
    }


    // requests a larger MTU, or confirms the connection directly on slow devices
    Runnable mMTURunnable = new Runnable() {
        @Override
        public void run() {
            // Slow devices skip MTU negotiation and are confirmed at once. Others request an MTU
            // and finish in onMtuChanged. If the client is already gone, the request throws and
            // the error path runs.
            if(!PrivoRaUtility.isSlowDevice()) {
                try {
                    // The device may grant a different size; onMtuChanged reports whatever was
                    // agreed.
                    int reqMTU = 158;
                    getGatt().requestMtu(reqMTU);
                } catch (Exception e) {
                    Log.e("PrivoRaBleDebug", "getGatt().requestMtu() exception : " + e);
                    notifyBluetoothError();
                }
            }
            else {
                confirmConnection();
            }
        }
    };

    /**
     * Refreshes the client's cache and reports uiDeviceConnected only on a change from
     * disconnected to connected, so a second MTU change does not report the connection twice.
     */
    private void confirmConnection(){
        refreshDeviceCache(mBluetoothGatt);

        if(!mConnected) {
            mUiCallback.uiDeviceConnected(mBluetoothGatt, mBluetoothDevice);
        }
        mConnected = true;
        Log.d("PrivoRaBleDebug", mDeviceAddress + " Successfully connected");
        errorCount = 0;
    }

    /**
     * Closes first, which reports uiDeviceDisconnected, and then broadcasts the
     * "PrivoRaBLEError" action with the device address. If mBluetoothDevice is null, the
     * exception makes this return false and errorCount is left as it is.
     */
    private boolean notifyBluetoothError(){
        // The count rises on each call and is reset once the broadcast has gone out.
        errorCount += 1;
        Log.e("PrivoRaBleError", "133 ERROR: Count = " + errorCount + " Device:" + mDeviceAddress);
        if(errorCount > 0){
            try {
                close();
                // broadcast the bluetooth error locally within the app
                Intent intent = new Intent("PrivoRaBLEError");
                intent.putExtra("address", mBluetoothDevice.getAddress());
                LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(intent);
                errorCount = 0;
            }

            catch (Exception e) {
                return false;
            }
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Calls the client's no-argument "refresh" method through reflection. It returns that method's
     * result, or false when the client is null, the method is missing or the call throws.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        try {
            BluetoothGatt localBluetoothGatt = gatt;
            if (mBluetoothDevice != null)
                Log.d("PrivoRaBleDebug", "starting refreshDeviceCache " + mBluetoothDevice.getAddress());
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                boolean bool = ((Boolean) localMethod.invoke(localBluetoothGatt)).booleanValue();
                return bool;
            }
        }
        catch (Exception localException) {
            Log.e("PrivoRaError", "An exception occured while refreshing device");
        }
        return false;
    }

    /**
     * Refreshes whichever client is current; after close() it returns false because the client is
     * null.
     */
    public boolean refreshBluetoothCache() {
        return refreshDeviceCache(getGatt());
    }

    /**
     * helper methods
     */
    private Application getApplication() {
        // The cast requires PrivoRaApplication.getContext() to return the Application instance.
        return (Application) PrivoRaApplication.getContext();
    }

}
