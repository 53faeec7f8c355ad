/*
 * Covers the app's MQTT traffic with a live broker. Before each test, the cloud is linked to the
 * broker, the app logs in, and the test waits until the app's client has subscribed to its topics,
 * which are read from a private field. A separate "hand" client then plays a device or the cloud:
 * it publishes messages to the app, or subscribes to a device topic to catch the commands the app
 * sends. The checks poll the service, the screen or a queue through AppHost.runUntil, because the
 * messages arrive on other threads. After each test, the hand client is disconnected, the app's
 * subscriptions are dropped and the host is reset.
 */
package io.privora.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.NumberPicker;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cloud.CloudServer;
import io.privora.android.DriveProgramManagement.DriveProgramManager;
import io.privora.android.core.PrivoRaMQTT;
import io.privora.android.core.PrivoRaService;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Live data, device events, device commands and new sessions over the TLS broker (MqttBroker), after logging in. */
@RunWith(RobolectricTestRunner.class)
public class MqttTest {
    static final String SMOKER = "7d3c1a52-6f0e-4b8e-9c21-5a8f0e2b7c11";
    /**
     * These fields are set again in logIn before every test.
     */
    PrivoRaService service;
    Activity main;
    MqttClient hand;

    @BeforeClass
    public static void broker() throws Exception {
        MqttBroker.start();
    }

    @Before
    public void logIn() throws Exception {
        MqttBroker.joinCloud();
        main = AppHost.login();
        service = PrivoRaService.getInstance(main);
        // Messages are published without being retained, so anything sent before the app has
        // subscribed would be lost; the test therefore waits for both the account topic and the
        // smoker's wildcard.
        assertTrue("subscribed", AppHost.runUntil(() -> topics().contains("ipc01/1/ui") && topics().contains(SMOKER + "/#"), 20));
        hand = MqttBroker.client("hand");
    }

    @After
    public void close() throws Exception {
        if (hand != null) hand.disconnect();
        // Drops the app client's subscriptions before the host reset.
        PrivoRaMQTT.mInstance.unsubscribeAll();
        AppHost.reset();
    }

    @SuppressWarnings("unchecked")
    static List<String> topics() {
        try {
            // Reads PrivoRaMQTT's private topics list by reflection; a missing field fails the
            // test with an AssertionError.
            Field f = PrivoRaMQTT.class.getDeclaredField("topics");
            f.setAccessible(true);
            return (List<String>) f.get(PrivoRaMQTT.mInstance);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void publish(String topic, JSONObject m) throws Exception {
        // QoS 1 and not retained, so only clients subscribed at this moment receive the message.
        hand.publish(topic, m.toString().getBytes(), 1, false);
    }

    BlockingQueue<String> subscribe(String topic) throws Exception {
        BlockingQueue<String> q = new LinkedBlockingQueue<>();
        // Each payload the hand client receives on the topic is queued as text for next().
        hand.subscribe(topic, 1, (t, m) -> q.add(new String(m.getPayload())));
        return q;
    }

    static String next(BlockingQueue<String> q) throws Exception {
        String[] got = {null};
        // The one-element array lets the lambda store what it polled; the wait lasts up to 10.
        AppHost.runUntil(() -> (got[0] = q.poll()) != null, 10);
        // String.valueOf turns a timeout into the text "null", so assertions fail with a message
        // rather than a NullPointerException.
        return String.valueOf(got[0]);
    }

    @Test
    public void templogShowsOnTheDashboard() throws Exception {
        // With degreetype 2, the reading of 231.5 is shown on the dashboard as "231.5°F".
        publish(SMOKER + "/templog", new JSONObject().put("date", Instant.now().toString()).put("temp", 231.5).put("channel", 1).put("degreetype", 2));
        assertTrue(AppHost.runUntil(() -> AppHost.texts(main).contains("231.5°F"), 10));
        assertEquals(231.5, service.userDevices.getItem(SMOKER).getChannel(1).getCurrentTemp().getTemperatureValue(), 0);
    }

    @Test
    public void deviceAndAccountEventsReachTheirHandlers() throws Exception {
        JSONObject cloud = CloudServer.store();
        cloud.getJSONArray("devices").getJSONObject(0).put("title", "Offset Smoker");
        publish("ipc04/" + SMOKER, new JSONObject());
        // An empty message on ipc04/<device> is enough for the app to pick up the changed title
        // from the cloud store.
        assertTrue("ipc04", AppHost.runUntil(() -> service.userDevices.getItem(SMOKER).getTitle().equals("Offset Smoker"), 10));

        cloud.getJSONArray("accounts").getJSONObject(0).put("first_name", "Samuel");
        publish("ipc07/1", new JSONObject());
        // In the same way, an empty message on ipc07/1 makes the app reload the profile with the
        // new first name.
        assertTrue("ipc07", AppHost.runUntil(() -> "Samuel".equals(service.getUserProfile().optString("first_name")), 10));

        DriveProgramManager programs = DriveProgramManager.getInstance(service);
        String id = "0d9e8f7a-6b5c-4d3e-8f2a-1b0c9d8e7f6a";
        publish("ipc06/" + SMOKER, new JSONObject().put("id", id).put("title", "Hot and fast").put("updated", System.currentTimeMillis()));
        assertTrue("ipc06", AppHost.runUntil(() -> programs.getDriveProgram(id) != null, 10));

        String now = Instant.now().toString(), seeded = "5f0c6b7e-2d1a-4c3b-9e8f-7a6b5c4d3e2f";
        // The program uuid is sent in upper case while isProgramRunning is asked with lower case,
        // so the match has to ignore case.
        publish(SMOKER + "/drivelog", new JSONObject().put("c", now).put("sp", 250).put("d", 0.55).put("tc", 1).put("mt", 0)
                .put("programinfo", new JSONObject().put("uuid", seeded.toUpperCase()).put("elapsed", 60).put("stepindex", 0)
                        .put("stepposition", 0).put("stepuuid", "a1b2c3d4-0001-4000-8000-000000000001").put("state", 1).put("lastupdated", now)));
        assertTrue("drivelog", AppHost.runUntil(() -> service.userDevices.getItem(SMOKER).getDriveLog() != null
                && now.equals(service.userDevices.getItem(SMOKER).getDriveLog().optString("c")), 10));
        assertTrue("program running", programs.isProgramRunning(SMOKER, seeded));

        BlockingQueue<String> device = subscribe(SMOKER + "/device");
        // A sensor list naming a sensor the app does not know makes it send a sensor_unpair
        // command for that sensor to the device topic.
        publish(SMOKER + "/sensor_list", new JSONObject().put("paired_sensors", new JSONArray().put(new JSONObject().put("uuid", "stray-sensor"))));
        String unpair = next(device);
        assertTrue(unpair, unpair.contains("sensor_unpair") && unpair.contains("stray-sensor"));
    }

    @Test
    public void aScreensCommandsReachTheBroker() throws Exception {
        BlockingQueue<String> device = subscribe(SMOKER + "/device");
        ((MainActivity) main).onDeviceSelected(service.userDevices.getItem(SMOKER));
        Activity hub = AppHost.next();
        hub.findViewById(R.id.btnDeviceAdvanced).performClick();
        Activity advanced = AppHost.next();
        NumberPicker contrast = advanced.findViewById(R.id.pickScreenContrast);
        contrast.setValue(7);
        // NumberPicker.setValue does not notify its listener, so the change from 1 to 7 is passed
        // to the listener by hand.
        shadowOf(contrast).getOnValueChangeListener().onValueChange(contrast, 1, 7);
        // The two commands may arrive in either order, so they are joined and each is checked with
        // contains.
        String both = next(device) + next(device);
        assertTrue(both, both.contains("{\"request_type\":\"contrast\",\"value\":\"7\"}"));
        assertTrue(both, both.contains("{\"request_type\":\"getdevicelogrx\"}"));
    }

    @Test
    public void aNewSessionArrivesOverTheBroker() throws Exception {
        String[] created = {null};
        // Records the session id carried by the app's local UISessionCreated broadcast.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                created[0] = intent.getStringExtra("sessionid");
            }
        }, new IntentFilter("UISessionCreated"));
        ((MainActivity) main).displayView(R.id.nav_sessions);
        // Running the main looper until idle makes the sessions tab show before its add menu item
        // is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.action_add_session);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(() -> "3".equals(created[0]) && AppHost.texts(main).contains("Session 3"), 15));
    }
}
