/*
 * Runs once per process to hold the shared PrivoRaService and to keep watch over activities and
 * app foreground changes. At startup it installs a crash handler, binds the API service afresh,
 * starts the notification service, and on Android O and later rebuilds the notification channels.
 * Every activity lifecycle callback passes through setCurrentActivity. When a page outside the
 * anonymous list opens while the service is not ready or holds no token, it relaunches
 * SplashActivity. Returning to the foreground after the first time restarts the services and
 * reloads account data, realtime data and MQTT. The firstLoad, reAuthActivity and active fields
 * carry state between these callbacks.
 */
package io.privora.android;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sjl.foreground.Foreground;

import io.privora.android.core.PrivoRaAPI;
import io.privora.android.core.PrivoRaNotificationService;
import io.privora.android.core.PrivoRaService;
import io.privora.android.core.PrivoRaUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.danlew.android.joda.JodaTimeAndroid;

/*
 * PrivoRaApplication handles lifecycle events for all activities and keeps a single
 * PrivoRaService instance for the application.
 */

public class PrivoRaApplication  extends Application implements Application.ActivityLifecycleCallbacks, Foreground.Listener, IBinder.DeathRecipient {

    /**
     * The one PrivoRaService instance for the application, always obtained through
     * PrivoRaService.getInstance. It stays null until onCreate, onActivityCreated or
     * reAuthenticate assigns it, so callers check for null first.
     */
    private PrivoRaService mService;

    /**
     * Binding returned when this object registers as a Foreground listener in onCreate.
     */
    private Foreground.Binding fgListenerBinding;
    /**
     * Most recent activity passed to setCurrentActivity, including one that was then redirected to
     * the splash screen.
     */
    private Activity mCurrentActivity = null;
    /**
     * Static, so getContext() can return the application context from anywhere once onCreate has
     * run; before that it is null.
     */
    private static Context mContext;
    private Intent bqService;
    private Intent apiService;
    private LocalBroadcastManager lbm = null;
    /**
     * Set to 1 in onCreate, in startServices and on a normal setCurrentActivity pass, and set to 0
     * by stopServices.
     */
    private int applicationState = 0;
    /**
     * Activity classes that may be shown without a ready, authenticated service; filled in
     * onCreate.
     */
    private ArrayList<Class> anonymousClasses = new ArrayList<>();
    /**
     * True until the first onBecameForeground, so that first call skips the restart work that
     * onCreate has already done.
     */
    private boolean firstLoad=true;
    private Handler disconnectHandler = new Handler();
    private Runnable disconnectRunnable = null;
    /**
     * Time of the last setCurrentActivity that did not return early; used only to log how many
     * seconds have passed since then.
     */
    private Date active;
    /**
     * The activity that last triggered reAuthenticate. It stops the created, started and resumed
     * callbacks for the same activity from each launching the splash screen, and onActivityPaused
     * clears it.
     */
    private Activity reAuthActivity = null;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    private BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context mContext, Intent intent) {
            Log.d("PrivoRaDebug", "LBM From Application: " + intent.getAction().toString());
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context mContext, Intent intent) {
        }
    };

    @Override
    public void onBecameBackground() {
        if (Foreground.get().isBackground()) {
            Log.d("PrivoRaDebug", "Application entered the background");

        }
    }

    @Override
    public void onBecameForeground() {
        // Skipped on the first foreground event, since onCreate has just started the services.
        if(!firstLoad) {
            Log.d("PrivoRaDebug", "Became foreground, verify connections");
            startServices();

            // One try wraps all three calls, so if loadAccount throws, the realtime fetch and MQTT
            // start are skipped and the error is only logged.
            try {
                mService.loadAccount();
                mService.apiGetRealtimeData();
                mService.startMQTT();
            } catch (Exception mqE) {
                Log.e("PrivoRaMQError", "onBecameForeground" + mqE);
            }
        }
        firstLoad=false;
        Log.d("PrivoRaDebug", "Application entered the foreground : " + Foreground.get().isForeground());
        if(mService!=null) {
            // Runs on every foreground event, including the first, so a shutdown that was marked
            // pending is cancelled whenever the app is visible again.
            mService.setPendingShutdown(false);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, so getContext() works for everything else this method calls.
        mContext = getApplicationContext();

        // An uncaught error opens the error screen, which goes back through the splash, and is
        // then handed on to the handler that was set before.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                Intent intent = new Intent(getApplicationContext(), UncaughtErrorDialogActivity.class);
                // The intent is started from the application context, not from an activity, so the
                // new-task flag is needed.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Passing the error on afterwards means the previous handler's behaviour still
                // runs once the error screen has been requested.
                if (previousHandler != null) previousHandler.uncaughtException(thread, error);
            }
        });

        // Foreground must be initialised before get(this) can return the instance that the
        // listener is added to.
        Foreground.init(this);
        this.fgListenerBinding = Foreground.get(this).addListener(this);

        anonymousClasses.add(LoginActivity.class);
        anonymousClasses.add(SplashActivity.class);
        anonymousClasses.add(CreateAccountActivity.class);
        anonymousClasses.add(ForgotPasswordActivity.class);

        applicationState = 1;
 
        // From here on, every activity's lifecycle goes through the callbacks below and so through
        // setCurrentActivity.
        this.registerActivityLifecycleCallbacks(this);

        JodaTimeAndroid.init(this);

        lbm = LocalBroadcastManager.getInstance(this);

        Log.d("PrivoRaDebug", "API SERVICE RUNNING? " + PrivoRaUtility.isMyServiceRunning(PrivoRaAPI.class));

        // The API service is stopped before startServices runs, so isMyServiceRunning then reports
        // it as not running and a new binding is made. Unbinding when nothing is bound only logs
        // an error.
        stopAPIService();
        startServices();

        // Define Notification Channels
        try {
            // Notification channels and groups exist only from API 26 (Android O) on, so older
            // devices skip this whole block.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                String ALERT_CHANNEL_NAME = "Alert Levels";
                String ALERT_CHANNEL_ID = "privora_alert_levels_group";

                NotificationChannelGroup group = new NotificationChannelGroup(ALERT_CHANNEL_ID, ALERT_CHANNEL_NAME );
                mNotificationManager.createNotificationChannelGroup(group);

                // The four alert channels differ only in name, tone and id; the silent one passes
                // null for the tone.
                NotificationChannel defaultTemperatureAlertNotificationChannel = PrivoRaUtility.getTemperatureAlertNotificationChannel("Default Alert Level","default_tone","default_privora_channel");
                NotificationChannel shortTemperatureAlertNotificationChannel = PrivoRaUtility.getTemperatureAlertNotificationChannel("Short Alert Level","short_tone","short_privora_channel");
                NotificationChannel longTemperatureAlertNotificationChannel = PrivoRaUtility.getTemperatureAlertNotificationChannel("Long Alert Level","long_tone","long_privora_channel");
                NotificationChannel silentTemperatureAlertNotificationChannel = PrivoRaUtility.getTemperatureAlertNotificationChannel("Silent Alert Level",null,"silent_privora_channel");

                defaultTemperatureAlertNotificationChannel.setGroup(ALERT_CHANNEL_ID);
                shortTemperatureAlertNotificationChannel.setGroup(ALERT_CHANNEL_ID);
                longTemperatureAlertNotificationChannel.setGroup(ALERT_CHANNEL_ID);
                silentTemperatureAlertNotificationChannel.setGroup(ALERT_CHANNEL_ID);

                mNotificationManager.createNotificationChannel(defaultTemperatureAlertNotificationChannel);
                mNotificationManager.createNotificationChannel(shortTemperatureAlertNotificationChannel);
                mNotificationManager.createNotificationChannel(longTemperatureAlertNotificationChannel);
                mNotificationManager.createNotificationChannel(silentTemperatureAlertNotificationChannel);

                // Delete any channels other than the ones defined here
                List<NotificationChannel> channels = mNotificationManager.getNotificationChannels();
                // Cleanup runs after the alert channels are created and before the persistent one.
                // The persistent id is still on the keep list, so a copy made on an earlier launch
                // survives, and any other channel id is deleted.
                for(NotificationChannel c:channels) {

                    if(!(c.getId().equals("short_privora_channel") ||
                            c.getId().equals("default_privora_channel") ||
                            c.getId().equals("long_privora_channel") ||
                            c.getId().equals("silent_privora_channel") ||
                            c.getId().equals("privora_notification_persist"))
                    ) {
                        mNotificationManager.deleteNotificationChannel(c.getId());
                    }
                }

                // Low importance with lights, sound, vibration and badge turned off, so the
                // ongoing temperature notice shows without interrupting the user.
                NotificationChannel persistentChannel = new NotificationChannel("privora_notification_persist", "Current Temperature", NotificationManager.IMPORTANCE_LOW);
                persistentChannel.setDescription("An on-going notification of your PrivoRa temperatures");
                persistentChannel.enableLights(false);
                persistentChannel.setSound(null,null);
                persistentChannel.enableVibration(false);
                persistentChannel.setShowBadge(false);
                mNotificationManager.createNotificationChannel(persistentChannel);
            }
        } catch(Exception e) {
            // A failure part way through is only logged; channels created before it stay in place.
            Log.e("PrivoRaError", "Exception setting up notification channel : " + e.toString());
        }
    }

    /**
     * Reuses the existing service and clears its shutdown and inactive flags; when there is none,
     * it only fetches the instance, and those two setters are not called for it.
     */
    public void startServices() {
        if(mService!=null) {
            mService.setPendingShutdown(false);
            mService.setApplicationActive(true);
        } else
            mService = PrivoRaService.getInstance(this);

        applicationState =1;
        String tmp = mService==null?"null":mService.toString();
        Log.d("PrivoRaDebug","Starting services from Application.  mService is " + tmp);

        // Start the services if they aren't already running
        try {
            // Binds only when the API service is not already running; otherwise it logs and leaves
            // the existing binding as it is.
            if (!PrivoRaUtility.isMyServiceRunning(PrivoRaAPI.class))
                startAPIService();
            else
                Log.e("PrivoRaError", "not starting API service.. was already running?");
        } catch (Exception e) {
            Log.e("PrivoRaBleError", "Exception starting API service");
        }

        if(mService!=null) {
            mService.scanDevices(false);
        }

        try {
            // Starting an already running service does not create a second instance, so calling
            // this on every foreground event is allowed.
            startService(new Intent(getApplicationContext(), PrivoRaNotificationService.class));
        } catch (Exception e) {
            Log.e("PrivoRaError","Start Services: " + e);
        }
    }

    public void startAPIService() {
        try {
            Log.i("PrivoRaDebug", "Starting PrivoRa API Service");
            apiService = new Intent(getApplicationContext(), PrivoRaAPI.class);
            // The stop intent in stopAPIService carries the same component and category.
            apiService.addCategory("fbapitag");
            // BIND_AUTO_CREATE creates the service if needed. The binding alone keeps it alive
            // here, because startService is never called for PrivoRaAPI.
            bindService(apiService, mAPIServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.e("PrivoRaError","Exception startAPIService : " + e);
        }
    }

    public void stopAPIService() {
        try {
            Log.d("PrivoRaDebug", "Stopping PrivoRa API Service");
            try {
                // Unbinding a connection that is not bound throws; the inner catch lets
                // stopService still run.
                unbindService(mAPIServiceConnection);
            } catch (Exception e) {
                Log.e("PrivoRaError", "unBindService APIService : " + e.toString());
            }

            Intent apiStopService = new Intent(getApplicationContext(), PrivoRaAPI.class);
            apiStopService.addCategory("fbapitag");
            getApplicationContext().stopService(apiStopService);
        } catch (Exception e) {
            Log.e("PrivoRaError","stopAPIService : " + e.toString());
        }
    }

    /**
     * Clears the service flags first, then stops the BLE and API services, marks the state as 0,
     * stops FireBoards through the service, and finally stops the notification service.
     */
    public void stopServices() {
        disconnectRunnable = null;
        if(mService!=null) {
           mService.setApplicationActive(false);
           mService.setPendingShutdown(false);
           mService.setPendingGapFill(false);
        }

        Log.d("PrivoRaDebug", "Stopping services from Application");
        try {
            stopBLEService();
        } catch (Exception e) {
            Log.e("PrivoRaError", "Caught exception while attempting to stop BLE services: " + e.toString());
        }
        try {
            stopAPIService();
        } catch (Exception e) {
            Log.e("PrivoRaError", "Caught exception while attempting to stop API services: " + e.toString());
        }
        applicationState = 0;

        if(mService!=null) {
            mService.stopFireBoards();
        }
        stopService(new Intent(getApplicationContext(), PrivoRaNotificationService.class));

    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * Decides whether the new activity may be shown or whether it must go back through the splash
     * screen to reauthenticate.
     */
    public void setCurrentActivity(Activity currentActivity) {
        /*
        If the service is not ready for use and the activity is not one of the anonymous ones,
        relaunch SplashActivity to reinitialize.
         */
        try {
            if (mContext == null)
                mContext = getApplicationContext();

            Activity old = getCurrentActivity()==null?null:getCurrentActivity();
            Log.d("PrivoRaDebug", String.format("setCurrentActivity, currentActivity : %s", old));
            Log.d("PrivoRaDebug", String.format("setCurrentActivity, activity : %s", currentActivity.toString()));
            Log.d("PrivoRaDebug", String.format("first run? %s", firstLoad));
            Log.d("PrivoRaDebug", String.format("mService? %s", mService));

            Boolean readyForInteraction = null;
            try {
                // A null mService throws here and is only logged; the decision below checks again
                // and does not use this value.
                readyForInteraction = mService.isReadyForInteraction();
                Log.d("PrivoRaDebug", String.format("mService ready for interaction? %s", readyForInteraction));
            } catch ( Exception e) {
                Log.e("PrivoRaError","Exception in setCurrentActivity: " + e);
            }

            Log.d("PrivoRaDebug", "Removing shutdown timer.  Current activity=" + (old!=null?old.toString():"") + ", new Activity=" + currentActivity.toString());
            // Recorded before the checks, so an activity that ends up redirected is still counted
            // as current.
            mCurrentActivity = currentActivity;

            // For example, LoginActivity always passes this check, but any activity outside the
            // list is redirected while the service is missing or not ready.
            if((mService==null || mService.isReadyForInteraction()==false) && !anonymousClasses.contains(currentActivity.getClass())) {
                Log.e("PrivoRaError", "mService should be set to an instance of PrivoRaService if we are about to view a non-anonymous activity.");
                Log.d("PrivoRaDebug", "Restarting application");
                // Created, started and resumed all arrive for the same activity, so only the first
                // of them launches the splash screen.
                if (reAuthActivity != currentActivity) {
                    reAuthActivity = currentActivity;
                    reAuthenticate();
                }
                // Returning here skips the timestamp update at the end, so "active" keeps the time
                // of the last activity that was allowed.
                return;
            }
            applicationState =1;
            if(active!=null) {
                Log.d("PrivoRaDebug", String.format("Application last active %d seconds ago", ((new Date().getTime()-active.getTime())/1000) ));
            }
            // A ready service with no token means no one is signed in, so pages outside the list
            // get the same redirect.
            if(mService!=null && mService.getToken() == null) {
                if(!anonymousClasses.contains(currentActivity.getClass()) && reAuthActivity != currentActivity) {
                    Log.d("PrivoRaDebug", "Anonymous, but attempting to view authenticated page.  Restarting application");
                    reAuthActivity = currentActivity;
                    reAuthenticate();
                }
            } else {
                Log.d("PrivoRaDebug", String.format("setting current activity %s", currentActivity));
                mCurrentActivity = currentActivity;
            }
        } catch (Exception e) {
            Log.e("PrivoRaError", "setcurrentactivity overall exception caught: " + e.toString());
        }
        // Reached after a normal pass and also after a caught exception, but not after the early
        // return above.
        active = new Date();

    }


    public void reAuthenticate() {
        mService = PrivoRaService.getInstance(getApplicationContext());
        Log.d("PrivoRaDebug", String.format("newly minted mService : %s", mService));
        // The intent uses FLAG_ACTIVITY_NEW_TASK because it is started from the application
        // context, not from an activity.
        Log.d("PrivoRaDebug", String.format("Launching into splash to reAuthenticate : %s", mService.isReadyForInteraction()));
        Intent intent = new Intent(getContext(), SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    public void restartApplication() {
        Log.e("PrivoRaError", "WE ARE RESTARTING - THROWING IT ALL AWAY!");
    }

    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

        // The instance is fetched before setCurrentActivity runs, so that method's checks see a
        // service that is not null.
        if (mService == null)
            mService = PrivoRaService.getInstance(this);

        setCurrentActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d("PrivoRaDebug", "Activity started: " + activity.getClass().toString());
        // Called again for the same activity after onActivityCreated; the reAuthActivity guard
        // keeps this from launching the splash screen a second time.
        setCurrentActivity(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d("PrivoRaDebug", "Activity resumed: " + activity.getClass().toString());
        setCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d("PrivoRaDebug", "Activity paused: " + activity.getClass().toString());
        // Clearing this lets the same activity trigger reAuthenticate again if it comes back while
        // still not allowed.
        if (activity == reAuthActivity)
            reAuthActivity = null;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d("PrivoRaDebug", "Activity stopped: " + activity.getClass().toString());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Log.d("PrivoRaDebug", "Activity save instance state: " + activity.getClass().toString());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d("PrivoRaDebug", "Activity destroyed: " + activity.getClass().toString());
        Log.d("PrivoRaDebug", String.format("onActivityDestroyed mService : %s", mService));
        // If the destroyed activity is the current one, start the shutdown timer.
        if(getCurrentActivity().equals(activity)) {
            startShutdownTimer();
        }
    }

    @Override
    public void onTerminate() {
        Log.d("PrivoRaDebug", "Application terminate");
        Log.d("PrivoRaDebug", String.format("onTerminate Memory mService : %s", mService));

        startShutdownTimer();
        stopServices();
        PrivoRaUtility.stopForegroundService();

        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.i("PrivoRaDebug", "Activity onTrimMemory level:" +  level);
    }

    @Override
    public void onLowMemory() {
        Log.d("PrivoRaDebug", "Application onLowMemory");
        Log.d("PrivoRaDebug", String.format("onLowMemory mService : %s", mService));
        super.onLowMemory();
    }

    @Override
    public void binderDied() {
        Log.e("PrivoRaError", "Binder Died ");
        Log.d("PrivoRaDebug", String.format("BinderDied onTrimMemory mService : %s", mService));
    }



    private void startShutdownTimer() {

    }

    private ServiceConnection mBLEServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d("bqservice","started");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d("bqservice","disconnected");
        }
    };

    private ServiceConnection mAPIServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d("PrivoRaAPIDebug","API Service Started");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d("PrivoRaAPIDebug", "API Service Disconnected");
            // When the connection is lost, it binds again through startAPIService, reusing this
            // same connection object.
            startAPIService();
        }
    };

    public void startBLEService() {

    }

    public void stopBLEService() {

    }


}
