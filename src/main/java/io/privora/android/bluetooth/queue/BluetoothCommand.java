package io.privora.android.bluetooth.queue;

import android.bluetooth.BluetoothGatt;

abstract public class BluetoothCommand {
    /**
     * Only WriteCommand uses this field; the other subclasses hide it with their own completed
     * field.
     */
    public boolean completed;

    public boolean isCompleted()
    {
        return completed;
    }

    /**
     * Get the address of the device this command targets
     *
     * @return the device address, empty if none
     */
    public String getAddress() {
        return "";
    }


    /**
     * Execute the GATT operation
     *
     * @param gatt
     */
    public void execute(BluetoothGatt gatt) {
    }    

}
