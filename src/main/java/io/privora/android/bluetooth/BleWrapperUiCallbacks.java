/*
 * Declares the callbacks through which a BLE wrapper reports to its owner. They cover scanning,
 * connection changes, GATT discovery, reads and notifications, write results and signal strength.
 * Most methods receive the BluetoothGatt and device involved, plus the service and characteristic
 * where one applies. The nested Null class implements every method with an empty body.
 */
package io.privora.android.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * What BleWrapper reports to its owner: scan results, connection changes, services and
 * characteristics, values, writes and RSSI.
 */
public interface BleWrapperUiCallbacks {

    /**
     * rssi is the received signal strength in dBm; scanRecord holds the raw advertisement bytes
     * from the scan.
     */
    void uiDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

    void uiDeviceConnected(BluetoothGatt gatt, BluetoothDevice device);

    /**
     * Receives only the device, with no BluetoothGatt, unlike uiDeviceDisconnected.
     */
    void uiDeviceLostConnection(BluetoothDevice device);

    void uiDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device);

    /**
     * mtu is the negotiated ATT MTU in bytes for this connection.
     */
    void uiNewMTUAvailable(BluetoothGatt gatt, int mtu);

    void uiAvailableServices(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services);

    /**
     * chars are the characteristics of the given service.
     */
    void uiCharacteristicForService(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                    List<BluetoothGattCharacteristic> chars);

    void uiCharacteristicsDetails(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                  BluetoothGattCharacteristic characteristic);

    void uiGotNotification(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                           BluetoothGattCharacteristic characteristic);

    /**
     * Carries the same reading as text, as an integer and as raw bytes, with a timestamp as text.
     */
    void uiNewValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                     BluetoothGattCharacteristic ch, String strValue, int intValue,
                                     byte[] rawValue, String timestamp);

    void uiSuccessfulWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                           BluetoothGattCharacteristic ch, String description);

    /**
     * description is a text about the write, passed on as given.
     */
    void uiFailedWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                       BluetoothGattCharacteristic ch, String description);

    /**
     * rssi is in dBm, as read from the connected device.
     */
    void uiNewRssiAvailable(BluetoothGatt gatt, BluetoothDevice device, int rssi);

    /**
     * Ignores every report; BleWrapper uses it when given no callbacks.
     */
    class Null implements BleWrapperUiCallbacks {
        /**
         * Each method has an empty body, so the wrapper can call any report without checking for a
         * missing owner.
         */
        public void uiDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {}
        public void uiDeviceConnected(BluetoothGatt gatt, BluetoothDevice device) {}
        public void uiDeviceLostConnection(BluetoothDevice device) {}
        public void uiDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device) {}
        public void uiNewMTUAvailable(BluetoothGatt gatt, int mtu) {}
        public void uiAvailableServices(BluetoothGatt gatt, BluetoothDevice device, List<BluetoothGattService> services) {}
        public void uiCharacteristicForService(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                               List<BluetoothGattCharacteristic> chars) {}
        public void uiCharacteristicsDetails(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                             BluetoothGattCharacteristic characteristic) {}
        public void uiGotNotification(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                      BluetoothGattCharacteristic characteristic) {}
        public void uiNewValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                                BluetoothGattCharacteristic ch, String strValue, int intValue,
                                                byte[] rawValue, String timestamp) {}
        public void uiSuccessfulWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                      BluetoothGattCharacteristic ch, String description) {}
        public void uiFailedWrite(BluetoothGatt gatt, BluetoothDevice device, BluetoothGattService service,
                                  BluetoothGattCharacteristic ch, String description) {}
        public void uiNewRssiAvailable(BluetoothGatt gatt, BluetoothDevice device, int rssi) {}
    }
}
