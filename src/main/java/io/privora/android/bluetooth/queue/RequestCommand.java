/*
 * Queue command that requests a read of one characteristic from a device after a pause of the BLE
 * delay. It counts as complete once the request call returns, without waiting for any value to
 * arrive.
 */
package io.privora.android.bluetooth.queue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import io.privora.android.bluetooth.PrivoRaBLEDevice;
import io.privora.android.core.PrivoRaUtility;

public class RequestCommand extends BluetoothCommand {

    private String characteristic;
    /**
     * Hides the base class field and is read through the isCompleted override.
     */
    boolean completed;
    private PrivoRaBLEDevice mDevice;
    private BluetoothGattCharacteristic _char;

    public RequestCommand(PrivoRaBLEDevice device, BluetoothGattCharacteristic ch)
    {
        // A null characteristic is still accepted here; execute later returns without completing.
        if (ch == null) {
            Log.e("PrivoRaAlertsDebug","ch is null in request command");
        }
        mDevice = device;
        _char = ch;
    }

    public BluetoothGattCharacteristic getCharacteristic(){
        return this._char;
    }

    @Override
    public boolean isCompleted()
    {
        return completed;
    }

    @Override
    public String getAddress() {
        return this.mDevice.getAddress();
    }

    @Override
    public void execute(BluetoothGatt gatt)
    {
        try {
            Thread currentThread = Thread.currentThread();
            synchronized (currentThread) {
                currentThread.wait(PrivoRaUtility.getBLEDelay());
            }
        } catch (InterruptedException e) {
            // Don't care
        }
        if( _char == null) {
            // Leaves completed false, so the queue's dequeue re-queues the command and drops it
            // once the retry limit is reached.
            return;
        }
        try {
            mDevice.getmWrapper().requestCharacteristicValue(_char);
            // Set once the call returns without a NullPointerException.
            completed = true;
        } catch(NullPointerException e ){
            try {
                Log.e("PrivoRaBleError","Caught error while requesting ble data: " + e.toString());
            } catch(NullPointerException f ){
                Log.e("PrivoRaBLEError","Caught error: in Request Commend " + f.toString());
            }
        }
    }
}
