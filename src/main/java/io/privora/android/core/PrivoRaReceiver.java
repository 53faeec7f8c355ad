/*
 * Listens for BLE-related local broadcasts on behalf of one Activity. It does nothing while the
 * activity is missing or finishing, and on "BLERequest" it asks for BLE permission.
 */
package io.privora.android.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PrivoRaReceiver extends BroadcastReceiver {
    private ProgressDialog mProgress;
    private Activity activity;

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {


            // Without a live activity there is nothing to show permission UI on, so the broadcast
            // is dropped.
            if (activity == null)
                return;

            if (activity.isFinishing())
                return;

            Log.d("PrivoRaDebug", "PrivoRaReceiver inside: " + activity.toString());
            Log.d("PrivoRaDebug", "PrivoRaReceiver isFinishing: " + activity.isFinishing());

            if (activity.isFinishing())
                return;

            switch (intent.getAction()) {
                case "BLERequest": {
                    PrivoRaUtility.askBLEPermission();
                }
                case "PrivoRaBLEScanStart": {
                }
            }
        }
        catch (Exception ex) {
            Log.e("PrivoRaError", ex.toString());
        }
    }

    public PrivoRaReceiver(Activity activity) {
        this.activity = activity;
    }

    public void register() {
        // register and unregister must be called on the same instance, because
        // LocalBroadcastManager matches receivers by identity.
        LocalBroadcastManager.getInstance(activity).registerReceiver(this, defaultFilter());
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
    }

    /**
     * Accepts "BLERefused" as well, although no case in onReceive acts on it.
     */
    public IntentFilter defaultFilter() {
        IntentFilter filter = new IntentFilter("PrivoRaBLEScanStart");
        filter.addAction("BLERequest");
        filter.addAction("BLERefused");
        return filter;
    }
}
