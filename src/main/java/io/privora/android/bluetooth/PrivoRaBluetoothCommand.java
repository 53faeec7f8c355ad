/*
 * Base command type whose execute(gatt) does nothing unless overridden.
 */
package io.privora.android.bluetooth;

import android.bluetooth.BluetoothGatt;

public abstract class PrivoRaBluetoothCommand {
    public void execute(BluetoothGatt gatt){

    }

}
