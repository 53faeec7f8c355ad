/*
 * Queue command that writes a byte array to one characteristic of a device after a pause of the
 * BLE delay, and takes its completion from the result of the write call. Unlike the other
 * commands, it uses the base class's completed field. The queue's overload pruning reads its
 * characteristic to decide whether to keep it.
 */
package io.privora.android.bluetooth.queue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import io.privora.android.bluetooth.PrivoRaBLEDevice;
import io.privora.android.core.PrivoRaUtility;

public class WriteCommand extends  BluetoothCommand {

    /**
     * Stays true after any failed write, so later executions of the same object log extra
     * diagnostics first.
     */
    boolean failed = false;

    PrivoRaBLEDevice mDevice;
    BluetoothGattCharacteristic gattCharacteristic;
    /**
     * The caller's array is kept by reference, so any change to it before execution changes what
     * is written.
     */
    byte[] bytes;

    public WriteCommand(PrivoRaBLEDevice device, BluetoothGattCharacteristic gattCharacteristic, byte[] bytes) {
        this.mDevice = device;
        this.gattCharacteristic = gattCharacteristic;
        this.bytes = bytes;
        this.completed = false;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    @Override
    public String getAddress() {
        return this.mDevice.getAddress();
    }

    @Override
    public void execute(BluetoothGatt gatt) {

        try {
            Thread currentThread = Thread.currentThread();
            synchronized (currentThread) {
                currentThread.wait(PrivoRaUtility.getBLEDelay());
            }
        } catch (InterruptedException e) {
            Log.e("QUEUE INTERRUPT!", "interrupted in writecommand.java");
        }

        // True only when an earlier run of this object failed and the object is being executed
        // again.
        if (!isCompleted() && failed)
        {

            Log.d("PrivoRaBleError", this.toString());

            Log.d("QueueStats", "Executing command: " + this.getClass().toString()  + " For Device: " + mDevice.getAddress() + " For char: " + gattCharacteristic.getUuid().toString());
        }

        try {

            Log.d("PrivoRaBleDebug","writing to " + gattCharacteristic.getUuid().toString());
            // A false result leaves the command incomplete, so the queue puts it back for a retry.
            // A NullPointerException from a missing wrapper skips this assignment and likewise
            // keeps it incomplete.
            completed = mDevice.getmWrapper().writeDataToCharacteristic(gattCharacteristic, bytes);
            if (!completed)
            {
                failed = true;
                Log.d("PrivoRaBleDebug","stuck again!");
            }
        } catch (NullPointerException e) {


            try {
                Log.e("PrivoRaBLEError", "Caught error when trying to write to characteristic in WriteCommand: " + e.toString());
            } catch (NullPointerException f) {
                Log.e("PrivoRaBLEError", "Caught error: " + f.toString());

            }
        }
    }

}
