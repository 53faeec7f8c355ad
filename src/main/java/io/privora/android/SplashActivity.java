/*
 * Shows a splash screen until the shared service is ready, then opens MainActivity, or
 * LoginActivity after an authentication error. onCreate gets the service; onResume registers the
 * receivers and, unless the service is already ready, calls service.start after one second on a
 * timer thread, and it also polls readiness every two seconds. The poll and each of the
 * "UIReadyForInteraction" and "BLERefused" broadcasts can open MainActivity and finish this
 * screen. onPause unregisters the receivers and cancels the poll and the timer.
 */
package io.privora.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.privora.android.core.PrivoRaReceiver;
import io.privora.android.core.PrivoRaService;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    PrivoRaService mService;
    /**
     * Registered and unregistered together with mReceiver in registerReceivers and
     * unregisterReceivers.
     */
    private PrivoRaReceiver mFBReceiver =  new PrivoRaReceiver(this);
    private BroadcastReceiver mReceiver;
    private ProgressDialog mProgress;
    private Handler isReadyHandler;
    private Timer mTimer;


    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Checks readiness and, if not ready, posts itself again in 2000 ms; it stops only when
     * onPause clears the handler or when it opens MainActivity.
     */
    private Runnable isReadyRunnable= new Runnable() {
        public void run() {

            if (mService != null && mService.isReadyForInteraction()) {
                Log.d("PrivoRaDebug", "Splash onResume from Runnable");
                startMainActivity();
            } else {
                isReadyHandler.postDelayed(isReadyRunnable, 2000);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        registerReceivers();

        // Even when this opens MainActivity, the two-second poll below is still posted, and
        // onPause later removes it.
        if (mService != null && mService.isReadyForInteraction()) {
            Log.d("PrivoRaDebug", "Splash onResume = we are ready for interaction! Start main activity");
            startMainActivity();
        } else {
            // Timer runs its task on a background thread, so service.start is called off the main
            // thread after 1000 ms unless onPause cancels it first.
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d("PrivoRaDebug","Calling start on the service");
                    mService.start();
                }}, 1000);
        }
        isReadyHandler = new Handler(getMainLooper());

        isReadyHandler.postDelayed(isReadyRunnable, 2000);
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceivers();

        isReadyHandler.removeCallbacksAndMessages(null);

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void registerReceivers(){
        IntentFilter intentFilter = new IntentFilter("UIAuthenticationError");
        intentFilter.addAction("UIAuthenticationSuccess");
        intentFilter.addAction("UIReadyForInteraction");
        intentFilter.addAction("BLERefused");

        mReceiver = createBroadcastReceiver();

        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
        mFBReceiver.register();
    }

    private void unregisterReceivers(){

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        mFBReceiver.unregister();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {



        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_splash);



        mService = PrivoRaService.getInstance(this);


    }

    /**
     * Each registration creates a new receiver, so the one unregistered in onPause is the one
     * registered in the matching onResume.
     */
    private BroadcastReceiver createBroadcastReceiver(){

        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action= intent.getAction();
                switch(action){
                    case "UIAuthenticationSuccess":
                        // isFinishing only reads the activity state, so a success broadcast alone
                        // does not move on; readiness drives navigation.
                        isFinishing();
                        break;
                    case "BLERefused":
                        startMainActivity();
                        break;
                    case "UIAuthenticationError":
                        // An authentication error goes to the login screen and closes the splash.
                        Intent intent2 = new Intent(SplashActivity.this, LoginActivity.class);
                        startActivity(intent2);
                        finish();
                        break;
                    case "UIReadyForInteraction":
                        if (mProgress != null && mProgress.isShowing()) {
                            mProgress.cancel();
                        }

                        startMainActivity();
                        break;
                }
            }
        };
    }

    /**
     * finish removes the splash from the back stack, so Back from MainActivity does not return
     * here.
     */
    private void startMainActivity(){
        Log.d("PrivoRaDebug", "Starting Main Activity fro Splash");
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Scans only when no result is denied; an empty result array counts as granted because the
        // loop never runs. MainActivity opens either way.
        boolean shouldScan = true;
        for (int i=0;i<grantResults.length;i++){
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) shouldScan = false;
        }

        if (shouldScan) mService.scanDevices(false);

        startMainActivity();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
