/*
 * Represents one BLE device and its GATT session. It owns a BleWrapper whose callbacks drive the
 * connection lifecycle, and it owns a per-device PrivoRaBluetoothBuffer for chunked messages.
 * start() initializes the wrapper and issues a ConnectCommand. The connected callback then issues
 * service discovery. Discovery stores the matching service and subscribes to one characteristic,
 * which sendData and subscribe need before they can look up characteristics. Each command goes
 * either to the shared BluetoothQueueService singleton or straight to the wrapper's gatt,
 * depending on useQueue. Connection state is reported to PrivoRaBluetooth by address.
 */
package io.privora.android.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import io.privora.android.bluetooth.queue.BluetoothCommand;
import io.privora.android.bluetooth.queue.BluetoothQueueService;
import io.privora.android.bluetooth.queue.ConnectCommand;
import io.privora.android.bluetooth.queue.DiscoverServicesCommand;
import io.privora.android.bluetooth.queue.RequestCommand;
import io.privora.android.bluetooth.queue.SubscribeCommand;
import io.privora.android.bluetooth.queue.WriteCommand;
import io.privora.android.core.PrivoRaBluetooth;
import io.privora.android.core.PrivoRaConstants;
import io.privora.android.core.PrivoRaUtility;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public class PrivoRaBLEDevice {
    private PrivoRaBluetooth mPrivoRaBluetooth;
    private BluetoothDevice mDevice;
    private BluetoothGattService mService;
    private BleWrapper mWrapper;
    private Context mCtx;
    private PrivoRaConstants mConstants;
    private PrivoRaBluetoothBuffer mBuffer;

    /**
     * The three state flags are boxed Booleans. Only getConnected maps null to false;
     * getConnecting and getStarted return the field as is.
     */
    private Boolean started;
    private Boolean connected;
    /**
     * connecting gates start() and connect(): while it is true neither issues a new connection.
     * The connected callback and setConnected both clear it.
     */
    private Boolean connecting;

    /**
     * Runs on the application's main looper. startTemplogKeepAlive cancels everything pending on
     * this handler and reposts the runnable 10000 ms later, so each call restarts the full delay.
     */
    private Handler templogKeepAliveHandler = new Handler(PrivoRaUtility.getApplication().getMainLooper());
    private Runnable templogKeepAliveRunnable = new Runnable() {
        @Override
        public void run(){
        }
    };
    Boolean mIsBound;
    /**
     * Starts as null, so isInAccount returns null until setInAccount is called.
     */
    private Boolean inAccount;
    /**
     * Defaults to true. Every command path checks getUseQueue, so changing it only affects
     * commands issued afterwards.
     */
    private Boolean useQueue;

    BluetoothQueueService mBluetoothQueue;

    /**
     * Every device gets its own buffer, so chunk reassembly is kept apart per device and then per
     * characteristic UUID. The queue is a process-wide singleton shared by all devices.
     */
    public PrivoRaBLEDevice(Context ctx, BluetoothDevice device, PrivoRaBluetooth privoRaBluetooth) {
        mCtx = ctx;
        mDevice = device;
        mPrivoRaBluetooth = privoRaBluetooth;
        mConstants = new PrivoRaConstants();
        mBuffer = new PrivoRaBluetoothBuffer();
        started = false;
        connected = false;
        connecting = false;
        inAccount = null;
        useQueue = true;
        mBluetoothQueue = BluetoothQueueService.getInstance();

        mWrapper = newWrapper();
        Log.d("PrivoRaBleDebug","Newly created BleWrapper is " + mWrapper.toString() + " for " + getAddress());
    }

    public void destroy(){
        mWrapper.close();
        mWrapper = null;
    }

    /**
     * If the wrapper reports connected, the timer is pushed back. Otherwise no timer is posted and
     * PrivoRaBluetooth is told this address is disconnected.
     */
    public void startTemplogKeepAlive(){
        if(getmWrapper().isConnected()) {
            templogKeepAliveHandler.removeCallbacksAndMessages(null);
            templogKeepAliveHandler.postDelayed(templogKeepAliveRunnable, 10000);
        } else {
            // Wrapper is not connected. Just set the device's state as disconnected.
            mPrivoRaBluetooth.setConnected(mDevice.getAddress(),false);
        }
    }

    /**
     * Builds a wrapper whose callbacks close over this device. The outer instance is captured as
     * ble because inside the anonymous class this refers to the callback object, and commands need
     * the device.
     */
    private BleWrapper newWrapper(){
        PrivoRaBLEDevice ble = this;
        BleWrapper wrapper = new BleWrapper(new BleWrapperUiCallbacks() {
            //region Discovery
            @Override
            public void uiDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord){
            }
            //endregion
            //region Connection
            @Override
            public void uiDeviceConnected(BluetoothGatt gatt, BluetoothDevice device) {
                // The state change is reported by address to PrivoRaBluetooth. Service discovery
                // must follow before anything can subscribe, because subscribe and sendData look
                // up characteristics on mService.
                String address = device.getAddress();
                mPrivoRaBluetooth.setConnected(address,true);
                Log.d("PrivoRaBLEComm", "PrivoRa Connected: " + address);

                setConnecting(false);

                // Discover Services
                BluetoothCommand cmd = new DiscoverServicesCommand(ble);
                if(getUseQueue()){
                    BluetoothQueueService.getInstance().queueCommand(cmd);
                } else {
                    cmd.execute(getmWrapper().getGatt());
                }


                Log.d("PrivoRaBLEComm", "Queue Discovering services for " + address);

            }

            @Override
            public void uiDeviceLostConnection(BluetoothDevice device) {
                // Clears started and hands the teardown to PrivoRaBluetooth by address, rather
                // than calling this object's disconnect directly.
                Log.d("PrivoRaBleDebug", "PrivoRa Lost Connection: " + device.getAddress() );
                ble.setStarted(false);
                mPrivoRaBluetooth.disconnect(device.getAddress(),true);

            }

            @Override
            public void uiDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device) {
                // A callback without a device is dropped before any state is touched.
                if (device == null) {
                    return;
                }

                Log.d("PrivoRaBleDebug", "PrivoRa Disconnected: " );
                mPrivoRaBluetooth.setConnected(device.getAddress(), false);
            }

            @Override
            public void uiNewMTUAvailable(BluetoothGatt gatt, int mtu){
                // The usable payload is the MTU minus the 3-byte ATT header; for example, an MTU
                // of 185 gives 182. Non-positive values are ignored.
                if(mtu>0) {
                    mBuffer.setBufferSize(mtu - 3);
                }
            }
            //endregion

            //region Services
            @Override
            public void uiAvailableServices(BluetoothGatt gatt,
                                            BluetoothDevice device, List<BluetoothGattService> services ) {
                Log.d("PrivoRaBLEComm", "Services Discovered " + mDevice.getAddress());
                // Returns the first service with the PrivoRa UUID, or null when there is none.
                BluetoothGattService fbService = getPrivoRaService(services);

                // A discovery without the PrivoRa service keeps an earlier match; only a fresh
                // match replaces mService.
                if(fbService == null && mService == null){
                    Log.d("PrivoRaBLEComm", "Service discovered, but not a PrivoRa Service : " + mDevice.getAddress());
                    return;
                } else if(fbService != null){
                    mService = fbService;
                }

                // Runs for a fresh match and for a rediscovery that keeps the earlier service.
                // subscribe also queues a read request for this characteristic.
                subscribe("c2f780ec-45e1-452b-a879-327e3140d1e9"); // Device ID
            }

            @Override
            public void uiCharacteristicForService(BluetoothGatt gatt,
                                                   BluetoothDevice device, BluetoothGattService service,
                                                   List<BluetoothGattCharacteristic> chars) {
            }

            @Override
            public void uiCharacteristicsDetails(BluetoothGatt gatt, BluetoothDevice device,
                                                 BluetoothGattService service, BluetoothGattCharacteristic characteristic) {
            }

            @Override
            public void uiGotNotification(BluetoothGatt gatt,
                                          BluetoothDevice device, BluetoothGattService service,
                                          BluetoothGattCharacteristic characteristic) {
            }

            @Override
            public void uiNewValueForCharacteristic(BluetoothGatt gatt,
                                                    BluetoothDevice device, BluetoothGattService service,
                                                    BluetoothGattCharacteristic ch, String strValue,
                                                    int intValue, byte[] rawValue, String timestamp) {
                // A null string is logged and dropped. Otherwise the text is re-encoded as UTF-8
                // bytes so the buffer can join chunks by bytes.
                if(strValue==null){
                    Log.e("PrivoRaBleError","Null? " + device.getAddress() + "  " + ch.getUuid().toString());
                    return;
                }

                // Returns ":more" after a bom marker, after a buffered part or on any internal
                // error. On eom it returns the joined message, and a complete JSON object arriving
                // on a fresh read comes back directly.
                String chunkRead = mBuffer.readBuffer(ch.getUuid().toString(), strValue.getBytes(StandardCharsets.UTF_8));

                // Logging only, limited to one characteristic on one fixed device address.
                if(ch.getUuid().toString().equals("c2f780ec-45e1-452b-a879-327e3140d1e9") && device.getAddress().equals("30:AE:A4:3F:2B:EE")){
                    Log.d("ESPLOG", "CHUNK = " + chunkRead + ", : 30:AE:A4:3F:2B:EE");
                }

                // If we're reading from the temperature char, push back the keep-alive.
                if(ch.getUuid().toString().equals("c2f780ec-45e1-452b-a879-327e3140d1f1")){
                    startTemplogKeepAlive();
                }

                // Incomplete messages only produce log lines here. A completed message is logged
                // for the fixed address and is not forwarded anywhere from this callback.
                if(chunkRead.equals(":more")){
                    if (ch.getUuid().toString().equals("e2680195-eb8d-4f2b-970a-cffc0b937ea6")
                            || ch.getUuid().toString().equals("c14f46c2-90d3-4c7c-9619-aa02aa3ddafa")
                            || ch.getUuid().toString().equals("1b34d364-2156-4483-9389-e0eb6ccf8681")) {
                        Log.d("PrivoRaBleDebug", String.format(":more for char=%s", ch.getUuid().toString()));
                    } else if(useQueue && ch.getUuid().toString().equals("c2f780ec-45e1-452b-a879-327e3140d1e9") && device.getAddress().equals("30:AE:A4:3F:2B:EE")){
                        Log.d("ESPLOG","Queueing write back to device ID char: 30:AE:A4:3F:2B:EE");
                    }
                } else {
                    if(ch.getUuid().toString().equals("c2f780ec-45e1-452b-a879-327e3140d1f0") && device.getAddress().equals("30:AE:A4:3F:2B:EE")){
                        Log.d("ESPLOG",String.format("Device Log received 30:AE:A4:3F:2B:EE: %s",chunkRead));
                    } else if(ch.getUuid().toString().equals("c2f780ec-45e1-452b-a879-327e3140d1e9") && device.getAddress().equals("30:AE:A4:3F:2B:EE")){
                        Log.d("ESPLOG","Device ID received 30:AE:A4:3F:2B:EE");
                    }
                }
            }

            //endregion


            @Override
            public void uiSuccessfulWrite(BluetoothGatt gatt,
                                          BluetoothDevice device, BluetoothGattService service,
                                          BluetoothGattCharacteristic ch, String strValue) {
            }

            @Override
            public void uiFailedWrite(BluetoothGatt gatt, BluetoothDevice device,
                                      BluetoothGattService service, BluetoothGattCharacteristic ch, String strValue) {
                Log.e("PrivoRaBleError", "Failed writing to " + ch.getUuid().toString() + " on device " + device.getAddress());
            }

            @Override
            public void uiNewRssiAvailable(BluetoothGatt gatt,
                                           BluetoothDevice device, int rssi) {
            }
        });

        return wrapper;
    }

    //region Start, Connect, Disconnect
    public void start(){
        // started becomes true only when initialize() succeeds. If it returns false, started keeps
        // its previous value; if it throws, started is reset to false.
        try {
            if (mWrapper != null && mWrapper.initialize()) {
                started = true;
                // Skips issuing a second connect while one is already in flight.
                if (!getConnecting()) {
                    BluetoothCommand cmd = new ConnectCommand(this);
                    if (getUseQueue()) {
                        BluetoothQueueService.getInstance().queueCommand(cmd);
                    } else {
                        cmd.execute(getmWrapper().getGatt());
                    }
                    Log.d("PrivoRaBLEComm", "Queue Connect for " + mDevice.getAddress());
                } else {
                    Log.d("PrivoRaBLEComm", "Avoided starting BLE connection for " + mDevice.getAddress());
                }
            }
        } catch (Exception e){
            started = false;
            Log.e("PrivoRaBLEComm", "Initialize failed for device " + getAddress(), e);
        }
    }

    /**
     * The local connected shadows the field. The method returns the wrapper's result without
     * updating the field, which setConnected maintains.
     */
    public boolean connect(){
        boolean connected = false;
        if(!getConnecting()){
            Log.d("PrivoRaBLEComm", "PrivoRaBLEDevice connecting for : " + getAddress());
            connected = mWrapper.connect(getAddress());
        } else {
            Log.e("PrivoRaBLEComm", "Aborting connection due to getconnecting = true : " + getAddress());
        }
        return connected;
    }

    public void disconnect(){
        Log.d("PrivoRaBleDebug", "Running disconnect on " + getAddress());

        // Cleared before the wrapper call, so the device reads as not started even if that call
        // throws.
        started = false;

        mWrapper.diconnect();
    }

    public void close(){
        Log.d("PrivoRaBleError", String.format("Closing GATT for device : %s", getAddress()));
        // Any exception from the wrapper is logged and swallowed. Unlike destroy, the wrapper
        // reference is kept.
        try {
            mWrapper.close();
        } catch (Exception e){
            Log.e("PrivoRaError","Exception thrown when trying to close BLEDevice: " + e.toString());
        }
    }

    //endregion

    //region Send and Subscribe
    public void sendData(String  value, String uuid){


        // Requires a completed discovery; before that mService is null.
        BluetoothGattCharacteristic ch = mService.getCharacteristic(UUID.fromString(uuid));
        // A non-null value resets this UUID's chunk list to bom, 20-byte pieces and eom, then
        // returns bom; a null value returns the next stored chunk. For example, 45 bytes gives
        // bom, 20, 20, 5, eom: five chunks.
        byte[] valueToSend =  mBuffer.writeBuffer(ch.getUuid().toString(), value);

        BluetoothCommand cmd = new WriteCommand( this, ch, valueToSend);

        if(getUseQueue()){
            BluetoothQueueService.getInstance().queueCommand(cmd);
        } else {
            cmd.execute(getmWrapper().getGatt());
        }

        // Each recursive call with null sends one more chunk, in order. The 45-byte example runs
        // sendData five times: the first call plus four recursive calls.
        if(mBuffer.pendingWrite(uuid)){
            // Send the remaining chunks of the message.
            sendData(null, uuid);
        }
    }

    public void subscribe(String uuid){
        Log.d("PrivoRaBleDebug", "Subscribing to " + uuid + " for device " + getAddress());

        BluetoothCommand cmd = new SubscribeCommand( this, uuid );

        if(getUseQueue()){
            BluetoothQueueService.getInstance().queueCommand(cmd);
        } else {
            cmd.execute(getmWrapper().getGatt());
        }

        // Only the device ID characteristic gets a read request after subscribing. If the lookup
        // or command creation throws, the error is logged and control falls through to default.
        switch(uuid){
            case "c2f780ec-45e1-452b-a879-327e3140d1e9":
                try {
                    // Throws when no service has been discovered yet; the catch below logs it.
                    BluetoothGattCharacteristic ch = getmService().getCharacteristic(UUID.fromString(uuid));
                    BluetoothCommand rcmd = new RequestCommand(this, ch);
                    // Request Device ID
                    if(getUseQueue()){
                        BluetoothQueueService.getInstance().queueCommand(rcmd);
                    } else {
                        rcmd.execute(getmWrapper().getGatt());
                    }

                    break;

                } catch (Exception e) {
                    Log.e("PrivoRaBleError", "Caught error in subscribe() method : " + e.toString());
                }

            default:
                break;
        }
    }
    //endregion

    //region Helper Methods
    public BluetoothGattService getPrivoRaService(List<BluetoothGattService> services){
        // Returns the first service with the PrivoRa UUID, or null if the list has none.
        for (BluetoothGattService s : services) {
            Log.d("PrivoRaBleDebug","Is this a privoRa service? : " + s.getUuid().toString());
            if(s.getUuid().toString().equals("d6131640-d7de-11e4-b9d6-1681e6b88ec1")){
                return s;
            }
        }
        return null;
    }
    //endregion

    //region Setters and Getters
    public Boolean getConnected() {
        // An unset value is reported as not connected.
        if(connected==null){
            return false;
        }
        return connected;
    }
    /**
     * Setting either value also ends the connecting phase. The wrapper is told true only for
     * Boolean.TRUE, so both null and false reach it as false.
     */
    public void setConnected(Boolean conn){
        connected = conn;
        connecting = false;
        if(mWrapper!=null){
            mWrapper.setmConnected(Boolean.TRUE.equals(conn));
        }
    }
    public Boolean getConnecting(){
        return connecting;
    }
    public void setConnecting(Boolean conn){
        connecting = conn;
    }
    public BleWrapper getmWrapper() {
        return mWrapper;
    }
    public void setmWrapper(BleWrapper wrap){
        mWrapper = wrap;
    }
    /**
     * Builds a fresh wrapper with new callbacks bound to this device. The buffer, the service and
     * the state flags are kept.
     */
    public void resetWrapper(){
        mWrapper = null;
        mWrapper = newWrapper();
    }
    public BluetoothDevice getmDevice() { return mDevice; }
    public BluetoothGattService getmService() {
        return mService;
    }
    public String getAddress() {
        return mDevice.getAddress();
    }
    public Boolean getStarted() {
        return started;
    }
    public void setStarted(Boolean started) {
        this.started = started;
    }
    public Boolean isInAccount() {
        return inAccount;
    }

    public void setInAccount(Boolean inAccount) {
        this.inAccount = inAccount;
    }

    public Boolean getUseQueue() {
        return useQueue;
    }

    public void setUseQueue(Boolean useQ) {
        useQueue = useQ;
    }

    //endregion
}
