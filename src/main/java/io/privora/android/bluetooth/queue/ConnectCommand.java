/*
 * Queue command that connects one device. After a pause of the BLE delay, it stores the result of
 * the device's connect call as its completion, which the queue checks to decide on a retry.
 */
package io.privora.android.bluetooth.queue;

import android.bluetooth.BluetoothGatt;

import io.privora.android.bluetooth.PrivoRaBLEDevice;
import io.privora.android.core.PrivoRaUtility;

public class ConnectCommand extends BluetoothCommand {

    /**
     * Hides the base class field; the isCompleted override below is what makes the queue read this
     * one.
     */
    boolean completed;
    PrivoRaBLEDevice mDevice;


    public ConnectCommand(PrivoRaBLEDevice device){
        this.mDevice = device;

    }


    @Override
    public boolean isCompleted()
    {
        return completed;
    }



    @Override
    public String getAddress(){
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
        completed = mDevice.connect();
    }



}
