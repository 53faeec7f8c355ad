// Test helper: runs Debian's mosquitto on 127.0.0.1 with TLS (certificates in stubs/mqtt, made by make-certs.sh) on a free port,
// points the app at it (privora.mqtt_uri) and the JVM's trusted certificates at the test CA, and joins the cloud stand-in to it.
package io.privora.android;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import cloud.CloudServer;

/**
 * The broker process and the cloud bridge are shared, static state for the whole JVM; the
 * synchronized methods keep concurrent test classes from starting two brokers or two bridges.
 */
public final class MqttBroker {
    /**
     * Resolved against the working directory, so tests must run from the module root where
     * stubs/mqtt lives.
     */
    static final Path DIR = Paths.get("stubs/mqtt").toAbsolutePath();
    private static Process process;
    private static MqttClient bridge;

    private MqttBroker() {
    }

    /** Starts the broker (once, while it runs) and returns its URI, also set as privora.mqtt_uri. */
    public static synchronized String start() throws Exception {
        // A broker that is still running is reused, and the URI saved at its first start is
        // returned.
        if (process != null && process.isAlive()) return System.getProperty("privora.mqtt_uri");
        Path tmp = Files.createTempDirectory("mqtt");
        int port;
        // Port 0 makes the operating system choose a free loopback port; the socket is closed
        // again so that mosquitto can bind that port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        // The listener uses TLS with the stub CA and server certificate and requires client
        // certificates; with persistence off, no broker state survives between runs.
        Path conf = Files.writeString(tmp.resolve("mosquitto.conf"), String.join("\n", "listener " + port + " 127.0.0.1",
                "cafile " + DIR.resolve("ca.pem"), "certfile " + DIR.resolve("server.pem"), "keyfile " + DIR.resolve("server.key"),
                "require_certificate true", "allow_anonymous true", "persistence false", "user root", "log_dest stderr", ""));
        // The broker's combined output goes to a log file, which is read back if it fails to
        // start.
        process = new ProcessBuilder("mosquitto", "-c", conf.toString()).redirectErrorStream(true)
                .redirectOutput(tmp.resolve("mosquitto.log").toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(MqttBroker::stop));
        // resolve("") is the temporary directory itself; files marked for deletion on exit are
        // removed in reverse order, so the files go before their directory.
        for (String f : new String[]{"", "mosquitto.conf", "mosquitto.log", "trust.p12"}) tmp.resolve(f).toFile().deleteOnExit();

        // Builds a PKCS12 trust store holding only the test CA.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        try (InputStream in = Files.newInputStream(DIR.resolve("ca.pem"))) {
            trust.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        Path file = tmp.resolve("trust.p12");
        try (OutputStream out = Files.newOutputStream(file)) {
            trust.store(out, "changeit".toCharArray());
        }
        // These properties make the JVM's default trust managers, including the one created in
        // client(), accept the broker's certificate; they are set before any TLS connection to it
        // is made.
        System.setProperty("javax.net.ssl.trustStore", file.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        // Tries to connect up to 101 times, 100 ms apart, so the wait is about ten seconds; it
        // stops early with the broker's log if the process exits.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                break;
            } catch (java.io.IOException e) {
                if (i == 100 || !process.isAlive()) throw new IllegalStateException("mosquitto did not start: " + Files.readString(tmp.resolve("mosquitto.log")));
                Thread.sleep(100);
            }
        }
        String uri = "ssl://127.0.0.1:" + port;
        // The URI is published only once the broker accepts connections, so the app never sees a
        // port that is not yet listening.
        System.setProperty("privora.mqtt_uri", uri);
        return uri;
    }

    public static synchronized void stop() {
        // Clearing both fields makes the next start() launch a new broker and the next joinCloud()
        // create a new bridge.
        if (process != null) process.destroy();
        process = null;
        bridge = null;
    }

    /** A plain Paho client on the broker, with the app's client key store (raw/key_store_bks). */
    public static MqttClient client(String id) throws Exception {
        // BKS is a BouncyCastle key store type, so the provider is passed in explicitly.
        KeyStore ks = KeyStore.getInstance("BKS", new BouncyCastleProvider());
        try (InputStream in = Files.newInputStream(Paths.get("src/main/res/raw/key_store_bks"))) {
            ks.load(in, "KEYSTORE_PASSWORD".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "KEYSTORE_PASSWORD".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store selects the default trust, which here is the test CA set by start().
        tmf.init((KeyStore) null);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        MqttConnectOptions o = new MqttConnectOptions();
        o.setSocketFactory(ssl.getSocketFactory());
        o.setCleanSession(true);
        // start() makes sure the broker is running and returns its URI, so client() can be called
        // before start().
        MqttClient c = new MqttClient(start(), id, new MemoryPersistence());
        c.connect(o);
        return c;
    }

    /** The cloud stand-in's link to the broker: it publishes the cloud's messages and hands the cloud every message seen. */
    public static synchronized void joinCloud() throws Exception {
        // A second call while the bridge is connected does nothing, so each test class can call
        // this safely.
        if (bridge != null && bridge.isConnected()) return;
        bridge = client("cloud-bridge");
        // The publisher keeps this client in a local variable, since stop() later sets the bridge
        // field to null.
        MqttClient b = bridge;
        bridge.subscribe("#", 1, (IMqttMessageListener) (topic, m) -> CloudServer.received(topic, new String(m.getPayload())));
        CloudServer.setPublisher((topic, payload) -> {
            try {
                b.publish(topic, payload.getBytes(), 1, false);
            } catch (Exception e) {
                System.err.println("cloud: could not publish " + topic + ": " + e);
            }
        });
    }

    /** Usage: MqttBroker [cloud port]; runs the broker and the cloud stand-in joined to it until stopped. */
    public static void main(String[] args) throws Exception {
        System.out.println("MQTT broker at " + start());
        System.out.println("Cloud stand-in at " + CloudServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
        joinCloud();
        Thread.currentThread().join();
    }
}
