package io.privora.android.core;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Overrides no FirebaseMessagingService callbacks; token handling lives in
 * PrivoRaNotificationService.
 */
public class PrivoRaNotificationInstanceIdService extends FirebaseMessagingService {

    private static final String TAG = "FBFireBaseTokenService";

    /**
     * Left empty.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }
}
