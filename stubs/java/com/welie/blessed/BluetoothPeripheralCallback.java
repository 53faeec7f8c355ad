// Stands in for BLESSED's com.welie.blessed.BluetoothPeripheralCallback: one peripheral's GATT results, delivered on the central's Handler.
package com.welie.blessed;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BluetoothPeripheralCallback {
    public void onServicesDiscovered(BluetoothPeripheral peripheral) {}

    public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, GattStatus status) {}

    /** A read finished or a notification/indication arrived. */
    public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {}

    public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {}

    public void onMtuChanged(BluetoothPeripheral peripheral, int mtu, GattStatus status) {}
}
