package io.privora.android.ssl;

import android.content.Context;

/**
 * Holds the application context for the TLS set-up of the MQTT link. PrivoRaMQTT calls
 * newInstance before every connect; the first call makes the one instance, later calls return it.
 */
public class SslUtility {
    private static SslUtility mInstance = null;
    private final Context mContext;

    private SslUtility(Context context) {
        mContext = context;
    }

    public static synchronized SslUtility newInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SslUtility(context);
        }
        return mInstance;
    }
}
