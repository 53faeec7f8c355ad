/*
 * Runs a foreground service that shows one ongoing notification and edits it in place.
 * onStartCommand dispatches each intent action: start posts the notification once through
 * startForeground, update rebuilds it through a shared builder and reposts it under the same id,
 * and stop or any exception tears the service down. IS_SERVICE_RUNNING gates updates, so a start
 * must come first. APP_TERMINATED, set when the task is removed, makes every later command stop
 * the service at once.
 */
package io.privora.android.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import io.privora.android.MainActivity;
import io.privora.android.R;

/**
 * Keeps one ongoing notification with id 302 in the foreground. Callers drive it with the intent
 * actions "privora_foreground_start", "privora_foreground_update" and
 * "privora_foreground_stop".
 */
public class ForegroundService extends Service {

    private static final String LOG_TAG = "ForegroundService";
    /**
     * Set only by a start command and cleared by stop, errors, onDestroy and onTaskRemoved;
     * notificationUpdate reads it to drop updates while nothing is shown.
     */
    public boolean IS_SERVICE_RUNNING = false;
    private NotificationCompat.Builder builder = null;
    /**
     * Once true, every later onStartCommand stops the service and returns START_NOT_STICKY.
     */
    public boolean APP_TERMINATED = false;
    public ForegroundService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Checked before anything else so that a removed task cannot post the notification again.
        if(APP_TERMINATED) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        try {
            // The system passes a null intent when it recreates a START_STICKY service, so a null
            // intent or action throws here and the catch below stops the service.
            if (intent.getAction().equals("privora_foreground_start")
                    && !APP_TERMINATED) {
                // A repeated start is ignored, so startForeground runs once per running period.
                if(!IS_SERVICE_RUNNING) {
                    IS_SERVICE_RUNNING = true;
                    showNotification();
                }
            } else if (intent.getAction().equals("privora_foreground_update")
                    && !APP_TERMINATED) {
                String temp = intent.getStringExtra("content");
                notificationUpdate(intent.getStringExtra("title"), temp);
                // An update that arrives before any start posts nothing, because
                // notificationUpdate checks the flag first. Only a start sets the flag.
            } else if (intent.getAction().equals("privora_foreground_stop")) {
                IS_SERVICE_RUNNING = false;
                stopForeground(true);
                stopSelf();
            }
        } catch(Exception e) {
            IS_SERVICE_RUNNING = false;
            stopForeground(true);
            stopSelf();
            Log.e("PrivoRaError", "onStartCommand ForegroundService: " + e);
        }
        return START_STICKY;
    }

    private void showNotification() {

        BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_launcher);
        // Posts the initial text; later updates reuse id 302 and replace this notification.
        startForeground(302, buildPersistantNotification("Current Temp", "Ready for temps"));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        IS_SERVICE_RUNNING = false;
        stopForeground(true);
        stopSelf();
        Log.i(LOG_TAG, "In onDestroy");
    }

    /**
     * The first call creates the builder with the tap intent, channel, icon, colour and priority;
     * every call then sets title and text on that same builder and builds a new Notification, so
     * the first call's settings carry over.
     */
    public Notification buildPersistantNotification(String title, String content) {

        if(builder == null) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction("PrivoRaPersistentNotification");
            // A tap opens MainActivity in a fresh task, clearing any existing one.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            builder = new NotificationCompat.Builder(getApplication().getApplicationContext(), "privora_notification_persist")
                    .setSmallIcon(R.drawable.ic_privora_sign)
                    .setContentTitle(title)
                    .setColor(getApplication().getApplicationContext().getResources().getColor(R.color.colorPrimary))
                    .setOngoing(true) //sticky notification
                    .setContentIntent(pendingIntent) //start app on notification tap
                    .setPriority(NotificationCompat.PRIORITY_MAX);

        }
        if(builder != null) {
            builder.setContentText(content).setContentTitle(title);
            return builder.build();
        } else {
            return null;
        }
    }

    /**
     * Without this check an update arriving after a stop would make the notification reappear.
     */
    public void notificationUpdate(String title, String content) {
        if(IS_SERVICE_RUNNING == false) {
            return;
        }
        Notification notification = buildPersistantNotification(title, content);

        // Notifying under the foreground id replaces the shown notification instead of adding a
        // second one.
        NotificationManagerCompat.from(PrivoRaUtility.getApplication()).notify(302, notification);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent){
        // Runs when the user removes the app's task and kills the app's own process.
        android.os.Process.killProcess(android.os.Process.myPid());
        APP_TERMINATED = true;
        IS_SERVICE_RUNNING = false;
        stopForeground(true);
        stopSelf();
    }

}
