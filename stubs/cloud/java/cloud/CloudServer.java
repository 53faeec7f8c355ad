// Stand-in for the app's cloud REST API (core/PrivoRaAPI, API_BASE), written for this project:
// a JDK HTTP server on 127.0.0.1 in front of CloudStore, started by tests in-process or by main.
package cloud;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class CloudServer {

    private static HttpServer server;
    private static CloudStore store;
    private static volatile BiConsumer<String, String> publisher = (topic, payload) -> { };

    private CloudServer() {
    }

    /** Starts with a fresh store from stubs/cloud/seed.json (or -Dcloud.seed); port 0 takes a free port. Returns the base URL. */
    public static String start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("cloud.seed", "stubs/cloud/seed.json")));
    }

    public static synchronized String start(int port, Path seed) throws IOException {
        stop();
        String text = Files.readString(seed);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            store = new CloudStore(text, base);
        } catch (JSONException e) {
            http.stop(0);
            throw new IOException("Unreadable seed " + seed, e);
        }
        store.publisher = (topic, payload) -> publisher.accept(topic, payload);
        http.createContext("/", CloudServer::serve);
        http.start();
        server = http;
        return base;
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static synchronized String url() {
        return server == null ? null : "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The live store: {"accounts", "devices", "sessions", "flagged", "media", "outbox"}. */
    public static JSONObject store() {
        return store.data;
    }

    /** Where the cloud's MQTT messages go (topic, payload), e.g. ipc01/<uid>/ui {"type":"sessionid","id":N} for a new session. */
    public static void setPublisher(BiConsumer<String, String> p) {
        publisher = p;
    }

    /** Hands the cloud a message seen on the broker: device templogs and drive logs, and drive programs on ipc06/<uuid>. */
    public static void received(String topic, String payload) {
        try {
            store.received(topic, payload);
        } catch (JSONException | RuntimeException e) {
            System.err.println("cloud: dropped " + topic + ": " + e);
        }
    }

    private static void serve(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json";
        byte[] out;
        try {
            String path = ex.getRequestURI().getRawPath();
            JSONObject media = path.startsWith("/media/") ? store.media(path.substring(7)) : null;
            if (media != null) {   // photos and the profile picture, public like their URLs
                type = media.getString("mime_type");
                out = Base64.getMimeDecoder().decode(media.getString("blob"));
            } else {
                String text = new String(ex.getRequestBody().readAllBytes(), UTF_8).trim();
                JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                out = store.handle(ex.getRequestMethod(), path, query(ex.getRequestURI().getRawQuery()),
                        ex.getRequestHeaders().getFirst("Authorization"), body).toString().getBytes(UTF_8);
            }
        } catch (CloudStore.Fail f) {
            code = f.code;
            out = f.body.toString().getBytes(UTF_8);
        } catch (JSONException | DateTimeParseException | NumberFormatException e) {
            code = 400;
            out = new JSONObject(Map.of("detail", String.valueOf(e.getMessage()))).toString().getBytes(UTF_8);
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            out = new JSONObject(Map.of("detail", e.toString())).toString().getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** A literal '+' in the app's query dates is a plus sign, not a space. */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1].replace("+", "%2B"), UTF_8) : "");
            }
        }
        return q;
    }

    /** Usage: CloudServer [port [seed.json]]; prints the base URL and each message it would publish. */
    public static void main(String[] args) throws IOException {
        setPublisher((topic, payload) -> System.out.println("publish " + topic + " " + payload));
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        System.out.println("Cloud stand-in at " + (args.length > 1 ? start(port, Paths.get(args[1])) : start(port)));
    }
}
