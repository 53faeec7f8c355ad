/*
 * Queue command that turns on notifications for one characteristic of a device. The characteristic
 * is resolved from the device's service by UUID string at construction. Completion is set once the
 * notification call returns without error.
 */
package io.privora.android.bluetooth.queue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import io.privora.android.bluetooth.PrivoRaBLEDevice;
import io.privora.android.core.PrivoRaUtility;

import java.util.UUID;

public class SubscribeCommand extends BluetoothCommand {

    /**
     * Hides the base class field; isCompleted reads this one.
     */
    boolean completed;
    private PrivoRaBLEDevice mDevice;
    private String characteristic;
    private BluetoothGattCharacteristic _char;


    public SubscribeCommand(PrivoRaBLEDevice myDevice, String characteristic) {
        mDevice = myDevice;
        this.characteristic = characteristic;
        try {
            // UUID.fromString throws IllegalArgumentException on a malformed string. That
            // exception and any other leave _char null, and the command can still be created and
            // queued.
            _char = mDevice.getmService().getCharacteristic(
                    UUID.fromString(this.characteristic));
        } catch (Exception e) {
            Log.e("PrivoRaBleError","Caught error in SubscribeCommand: " + e.toString());
        }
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
                // A pause of the BLE delay before the operation; an interrupt cuts it short and
                // the subscribe still proceeds.
                currentThread.wait(PrivoRaUtility.getBLEDelay());
            }
        } catch (InterruptedException e) {
            // Don't care
        }

        if (_char == null){
            // Returns incomplete, which the queue treats as a case for retry.
            return;
        }

        try{
            Log.d("PrivoRaBleDebug","Queue Execute: Subscribe for " + getAddress());

            try{
                mDevice.getmWrapper().setNotificationForCharacteristic(_char, true);
                Log.d("PrivoRaBLEComm", "Subscribe command executed : " + mDevice.getAddress() );
                completed = true;
            } catch(NullPointerException e){
                Log.e("PrivoRaBleError","Caught error while trying to set notification char: " + e.toString());
            }
            }
            catch(NullPointerException e){
            Log.e("PrivoRaBLEError","Caught error SubscribeCommand: "+e.toString());
        }
    }

}
