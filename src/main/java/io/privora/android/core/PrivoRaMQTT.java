/*
 * Holds one MQTT client for the app, with a client ID that stays the same across launches.
 * ensureConnection connects only when the client is down. It uses TLS with key material from a
 * bundled BKS keystore, checks the server against the system's trusted certificates, and turns on
 * automatic reconnect and clean sessions. Once connected, up to 100 messages can be buffered while
 * offline. Subscriptions and publishes use QoS 2, and only subscriptions that succeed are recorded
 * for unsubscribeAll.
 */
package io.privora.android.core;

import android.util.Log;

import info.mqtt.android.service.Ack;
import info.mqtt.android.service.MqttAndroidClient;

import io.privora.android.R;
import io.privora.android.ssl.SslUtility;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;

public class PrivoRaMQTT {
    /**
     * Set by getClientID, which the constructor calls before the client exists.
     */
    PrivoRaCache fbCache;
    /**
     * Can be overridden by the "privora.mqtt_uri" system property; otherwise the default URI is
     * used.
     */
    final String serverUri = System.getProperty("privora.mqtt_uri", "ssl://mqtt.example:8883");

    public MqttAndroidClient mqttAndroidClient;

    /**
     * Holds only topics whose subscribe succeeded.
     */
    private ArrayList<String> topics;

    public PrivoRaMQTT(PrivoRaService service) {
        topics = new ArrayList<>();
        // The client ID is computed once here, so a changed cache value only takes effect with a
        // new instance.
        mqttAndroidClient = new MqttAndroidClient(service.getContext(), serverUri, getClientID(), Ack.AUTO_ACK);
    }

    /**
     * The ID stays stable across launches. The UUID is generated once, cached under
     * "mqtt_client_id", and then prefixed, giving "privora_android_<uuid>".
     */
    public String getClientID() {
        String uuid = null;
        fbCache = PrivoRaCache.getInstance();

        // A cached ID is reused; on first launch a random UUID is stored, so later launches
        // connect under the same ID.
        if (fbCache.readData("mqtt_client_id") != null)
            uuid = fbCache.readData("mqtt_client_id");
        else {
            uuid = UUID.randomUUID().toString();
            fbCache.commitData("mqtt_client_id", uuid);
        }

        // Example: a cached UUID "u" gives the client ID "privora_android_u".
        String clientID = String.format("privora_android_%s", uuid);

        return clientID;
    }

    public static PrivoRaMQTT mInstance = null;
    public synchronized static PrivoRaMQTT getInstance(PrivoRaService service) {
        // The service argument is used only when a new instance is built; otherwise it is ignored.
        if (mInstance == null || mInstance.mqttAndroidClient == null)
            mInstance = new PrivoRaMQTT(service);

        return mInstance;
    }


    public void ensureConnection() {
        if (!mqttAndroidClient.isConnected()) {
            connect();
            Log.d("PrivoRaDebug", "MQTT was not connected - connecting now");
        }
        else
            Log.d("PrivoRaDebug", "MQTT WAS ALREADY connected, aborting connection");

    }

    public void setCallback(MqttCallbackExtended callback) {
        mqttAndroidClient.setCallback(callback);
    }

    private void connect() {
        MqttConnectOptions connectOptions = new MqttConnectOptions();

        /**
         * TODO: Provide a way for trust manager to update itself by tracking the availability of these
         * devices on this BKS keystore. When multiple devices are added -- it's of the utmost
         * importance to keep this list updated.
         */
        SslUtility.newInstance(PrivoRaUtility.getApplication().getApplicationContext());

        // The resource stream is closed by try-with-resources; if building the factory fails, the
        // error is logged and connect still runs without the custom factory.
        try (InputStream keyStoreStream = PrivoRaUtility.getApplication().getApplicationContext().getResources().openRawResource(R.raw.key_store_bks)) {
            connectOptions.setSocketFactory(getSSLSocketFactory(keyStoreStream,"KEYSTORE_PASSWORD"));
        }
        catch (Exception ex) {
            Log.e("PrivoRaMQError", String.format("Exception setSocketFactory : %s", ex));
        }

        connectOptions.setAutomaticReconnect(true);
        // A clean session means the broker keeps no subscriptions across connections.
        connectOptions.setCleanSession(true);

        try {
            mqttAndroidClient.connect(connectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // The buffer is set only after a successful connect. It holds at most 100
                    // messages in memory only, and with deleteOldestMessages false, new publishes
                    // are rejected when it is full rather than older ones being dropped.
                    DisconnectedBufferOptions opts = new DisconnectedBufferOptions();
                    opts.setBufferEnabled(true);
                    opts.setBufferSize(100);
                    opts.setPersistBuffer(false);
                    opts.setDeleteOldestMessages(false);
                    mqttAndroidClient.setBufferOpts(opts);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e("PrivoRaMQError", "Failed to connect to: " + serverUri + exception.toString());
                }
            });
        }
        catch (Exception ex) {
            Log.e("PrivoRaMQError", "MQTT connect : " + ex);
        }
    }

    public void subscribe(String topic) {
        try {
            // The topic is recorded only in the success callback, so a failed or still-pending
            // subscription is skipped by unsubscribeAll.
            mqttAndroidClient.subscribe(topic, 2, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.w("Mqtt", "Subscribed!");
                    topics.add(topic);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.w("Mqtt", "Subscribed fail!");
                }
            });
        }
        catch (Exception ex) {
            Log.e("PrivoRaMQError", "mqtt subscribe : " + ex);
        }
    }

    public void publish(String topic, String msg) {
        try {
            // Sent at QoS 2 and not retained; the string is encoded with the platform's default
            // charset.
            mqttAndroidClient.publish(topic, msg.getBytes(), 2, false);
        }
        catch (Exception ex) {
            Log.e("PrivoRaMQError", String.format("Exception in publish : %s", ex));
        }
    }

    /**
     * The keystore supplies this client's key material through the KeyManagerFactory. Trust comes
     * from the system default store, because the trust factory is initialised with a null
     * keystore.
     */
    public SSLSocketFactory getSSLSocketFactory(InputStream caCrtFile, String passphrase) throws MqttSecurityException {
        try {
            KeyStore ks = KeyStore.getInstance("BKS");
            ks.load(caCrtFile, passphrase.toCharArray());

            // Verify the server against the system's trusted certificates
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");

            try {
                kmf.init(ks, "KEYSTORE_PASSWORD".toCharArray());
            }
            catch (Exception ex) {
                Log.e("PrivoRaError", ex.toString());
            }

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), trustManagers, new SecureRandom());
            SSLSocketFactory sslSocketFactory = context.getSocketFactory();
            // Changes the default factory for every HttpsURLConnection in the process, not only
            // for MQTT.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);

            return sslSocketFactory;
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException | KeyManagementException e) {
            // Wraps the checked crypto and IO exceptions in a single MQTT exception type for the
            // caller.
            throw new MqttSecurityException(e);
        }
    }

    public void unsubscribeAll() {
        try {
            for (String topic : topics) {
                unsubscribe(topic);
                Log.d("PrivoRaMQDebug", "Unsubscribed to " + topic);
            }

            // The list is cleared even if a topic failed, because unsubscribe catches and logs its
            // own errors.
            topics.clear();
        }
        catch (Exception ex) {
            Log.e("PrivoRaMQError", "Failed to unsubscribe to all topics");
        }
    }

    public void unsubscribe(String topic) {
        try {
            // Removes nothing from topics; only unsubscribeAll clears that list.
            mqttAndroidClient.unsubscribe(topic);
            Log.d("PrivoRaMQDebug", "Unsubscribed to " + topic);
        }
        catch (Exception ex) {
            Log.e("PrivoRaMQError", "Failed to unsubscribe to " + topic);
        }
    }
}
