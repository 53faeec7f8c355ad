/*
 * Wraps one BLE peripheral from the blessed library. Its callback reads the device-info
 * characteristic once services are known. It rebuilds chunked reads and notifications with a
 * PrivoRaBluetoothBuffer and passes each complete message, with its characteristic and address, to
 * PrivoRaBluetooth. sendData works the other way, splitting a string into chunks with the same
 * buffer and queueing one write per chunk. The callback is exposed through getPeripheralCallback
 * and acts only once it is given to the connection. The connection flags are set from outside
 * through the setters.
 */
package io.privora.android.core;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.welie.blessed.BluetoothPeripheral;
import com.welie.blessed.BluetoothPeripheralCallback;
import com.welie.blessed.GattStatus;
import com.welie.blessed.WriteType;

import io.privora.android.bluetooth.PrivoRaBluetoothBuffer;

import java.util.UUID;

/**
 * The link to one PrivoRa found by PrivoRaBluetooth. Values go out and come in framed by
 * PrivoRaBluetoothBuffer ("bom", chunks, "eom"); each whole message read or notified is handed to
 * PrivoRaBluetooth.dataReceived.
 */
public class PrivoRaBluetoothDevice {
    private static final UUID SERVICE_UUID = UUID.fromString("d6131640-d7de-11e4-b9d6-1681e6b88ec1");
    private static final UUID DEVICE_INFO_UUID = UUID.fromString("c2f780ec-45e1-452b-a879-327e3140d1e9");

    private Context mCtx;
    private BluetoothPeripheral mPeripheral;
    private PrivoRaBluetooth mPrivoRaBluetooth;
    private PrivoRaBluetoothBuffer mBuffer;

    /**
     * Boxed flags; getConnected treats a null connected value as false.
     */
    private Boolean started = false;
    private Boolean connected = false;
    private Boolean connecting = false;
    private Boolean inAccount = null;

    private final BluetoothPeripheralCallback peripheralCallback = new BluetoothPeripheralCallback() {
        @Override
        public void onServicesDiscovered(BluetoothPeripheral peripheral) {
            // The device info comes first; PrivoRaService subscribes to the rest once it knows
            // the device.
            peripheral.setNotify(SERVICE_UUID, DEVICE_INFO_UUID, true);
            peripheral.readCharacteristic(SERVICE_UUID, DEVICE_INFO_UUID);
        }

        @Override
        public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {
            // A failed read is logged and dropped before the buffer is touched, so any message
            // half gathered stays as it was.
            if (status != GattStatus.SUCCESS) {
                Log.e("PrivoRaBleError", "Failed reading " + characteristic.getUuid().toString() + " on device " + getAddress() + ": " + status);
                return;
            }
            // The buffer is fed per characteristic UUID and returns ":more" until a message is
            // complete; only then is the whole text passed on.
            String chunkRead = mBuffer.readBuffer(characteristic.getUuid().toString(), value);
            if (!chunkRead.equals(":more")) {
                mPrivoRaBluetooth.dataReceived(chunkRead, characteristic, getAddress());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {
            // A failed write is only logged; nothing is retried here.
            if (status != GattStatus.SUCCESS) {
                Log.e("PrivoRaBleError", "Failed writing to " + characteristic.getUuid().toString() + " on device " + getAddress() + ": " + status);
            }
        }
    };

    public PrivoRaBluetoothDevice(Context ctx, BluetoothPeripheral peripheral, PrivoRaBluetooth privoRaBluetooth) {
        mCtx = ctx;
        mPeripheral = peripheral;
        mPrivoRaBluetooth = privoRaBluetooth;
        mBuffer = new PrivoRaBluetoothBuffer();
    }

    /**
     * Writes the value in chunks on the app's service; the peripheral queues them in order.
     * Characteristics that take no response get the writes without one.
     */
    public synchronized void sendData(String data, String charUuid) {
        // Only characteristics of the app's service are looked up; a UUID from any other service
        // logs an error and sends nothing.
        BluetoothGattCharacteristic ch = mPeripheral.getCharacteristic(SERVICE_UUID, UUID.fromString(charUuid));
        if (ch == null) {
            Log.e("PrivoRaBleError", "No characteristic " + charUuid + " on device " + getAddress());
            return;
        }
        // With response when the characteristic has the WRITE property bit; one that offers only
        // write-without-response gets WITHOUT_RESPONSE.
        WriteType writeType = (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ? WriteType.WITH_RESPONSE : WriteType.WITHOUT_RESPONSE;
        // The first call passes the data and returns the first chunk; later calls pass null for
        // the next chunk until pendingWrite reports none left. Because the method is synchronized,
        // two messages on this object do not interleave their chunks.
        byte[] chunk = mBuffer.writeBuffer(charUuid, data);
        while (chunk != null) {
            mPeripheral.writeCharacteristic(ch, chunk, writeType);
            chunk = mBuffer.pendingWrite(charUuid) ? mBuffer.writeBuffer(charUuid, null) : null;
        }
    }

    /**
     * Turns on notifications for every characteristic of the app's service that offers them.
     */
    public void subscribeAll() {
        for (BluetoothGattService service : mPeripheral.getServices()) {
            if (!service.getUuid().equals(SERVICE_UUID)) continue;
            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                // Either property is enough: notify or indicate both get setNotify.
                if ((ch.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                    mPeripheral.setNotify(ch, true);
                }
            }
        }
    }

    public void disconnect() {
        Log.d("PrivoRaBleDebug", "Running disconnect on " + getAddress());
        // started is cleared before the connection is cancelled.
        started = false;
        mPeripheral.cancelConnection();
    }

    public void destroy() {
        disconnect();
    }

    public BluetoothPeripheral getPeripheral() {
        return mPeripheral;
    }

    public BluetoothPeripheralCallback getPeripheralCallback() {
        return peripheralCallback;
    }

    public String getAddress() {
        return mPeripheral.getAddress();
    }

    public Boolean getConnected() {
        // Null counts as not connected, so callers always get true or false.
        return connected != null && connected;
    }

    public void setConnected(Boolean conn) {
        connected = conn;
    }

    public void setConnecting(Boolean conn) {
        connecting = conn;
    }

    public void setStarted(Boolean started) {
        this.started = started;
    }

    public void setInAccount(Boolean inAccount) {
        this.inAccount = inAccount;
    }
}
