// Stands in for BLESSED's com.welie.blessed.WriteType: how a characteristic is written (android.bluetooth write types).
package com.welie.blessed;

import android.bluetooth.BluetoothGattCharacteristic;

public enum WriteType {
    WITH_RESPONSE(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT),
    WITHOUT_RESPONSE(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

    public final int writeType;

    WriteType(int writeType) {
        this.writeType = writeType;
    }
}
