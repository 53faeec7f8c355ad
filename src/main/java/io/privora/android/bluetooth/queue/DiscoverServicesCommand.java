/*
 * Queue command that starts service discovery on one device after a pause of the BLE delay. It
 * marks itself complete only when the start call reports success.
 */
package io.privora.android.bluetooth.queue;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import io.privora.android.bluetooth.PrivoRaBLEDevice;
import io.privora.android.core.PrivoRaUtility;

public class DiscoverServicesCommand extends BluetoothCommand {


        /**
         * Hides the base class field; isCompleted is overridden so the queue sees this one.
         */
        boolean completed;
        private PrivoRaBLEDevice mDevice;

        public DiscoverServicesCommand(PrivoRaBLEDevice device)
        {
            this.mDevice = device;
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
                    // Waiting on the current thread's own monitor is only a timed pause of the BLE
                    // delay in milliseconds. An interrupt ends it early, and discovery still
                    // proceeds.
                    currentThread.wait(PrivoRaUtility.getBLEDelay());
                }
            } catch (InterruptedException e) {
                // Don't care
            }
            try
            {
                completed = mDevice.getmWrapper().startServicesDiscovery();
                Log.d("PrivoRaBLEComm","Discovering services for " + mDevice.getAddress());
            }
            catch (NullPointerException e)
            {
                // A null along the call chain leaves completed false, so the queue treats the
                // command as incomplete and retries it.
                Log.e("PrivoRaBleError","Caught error while trying to discover services: " + e.toString());

            }

        }

}
