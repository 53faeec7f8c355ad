package io.privora.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PrivoRaNotificationService extends FirebaseMessagingService {

    private static final String TAG = "FBFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // getNotification() is null for data-only messages. displayNotification then throws inside
        // its own try and only logs, so nothing is shown.
        displayNotification(remoteMessage.getNotification());

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Fetches the current token at construction so the server gets it even when onNewToken does
     * not fire. It also registers the refresh receiver.
     */
    public PrivoRaNotificationService() {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(notificationToken -> {
                        notificationTokenUpdate(notificationToken);
                    })
                    .addOnFailureListener(notificationToken -> {
                    })
                    .addOnCanceledListener(() -> {
                    })
                    .addOnCompleteListener(task -> {
                    });

            // Any component can broadcast "FBNotificationRefreshToken" locally to resend the
            // current token.
            IntentFilter filter = new IntentFilter("FBNotificationRefreshToken");
            LocalBroadcastManager.getInstance(PrivoRaUtility.getApplication()).registerReceiver(mReceiver, filter);
        } catch (Exception exception) {
            Log.e("PrivoRaError", exception.toString());  exception.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(PrivoRaUtility.getApplication()).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Called if the FCM registration token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the FCM
     * registration token is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onNewToken(String refreshedToken) {
        try {
            Log.d(TAG, "Refreshed token: " + refreshedToken);
            
            notificationTokenUpdate(refreshedToken);
        }
        catch (Exception ex) {
            Log.e("PrivoRaError", String.format("Exception in onTokenRefresh : %s", ex));
        }
    }

    /**
     * Fetches the current token and passes it on when a refresh is requested.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "FBNotificationRefreshToken": {
                    // Only a successful fetch sends the token; failure, cancel and completion are
                    // ignored.
                    FirebaseMessaging.getInstance().getToken()
                            .addOnSuccessListener(notificationToken -> {
                                notificationTokenUpdate(notificationToken);
                            })
                            .addOnFailureListener(notificationToken -> {
                            })
                            .addOnCanceledListener(() -> {
                            })
                            .addOnCompleteListener(task -> {
                            });
                }
            }
        }
    };

    /**
     * The construction fetch, onNewToken and the refresh broadcast all end here.
     */
    private void notificationTokenUpdate(String refreshedToken) {
        PrivoRaService.getInstance(getApplicationContext()).apiUpdateNotificationToken(refreshedToken, false);
    }

    private void scheduleJob() {
    }

    /**
     * Show a notification for the received FCM message.
     *
     * @param messageBody FCM notification received.
     */

    private void displayNotification(RemoteMessage.Notification messageBody) {
        try {
            PrivoRaUtility.displayNotification(messageBody.getTitle(), messageBody.getBody(), messageBody.getSound());
        }
        catch (Exception ex) {
            Log.e("PrivoRaError", String.format("displayNotification exception: %s", ex));
        }
    }
}
