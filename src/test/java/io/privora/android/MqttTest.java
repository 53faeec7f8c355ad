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
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cloud.CloudServer;
import io.privora.android.core.PrivoRaMQTT;
import io.privora.android.core.PrivoRaService;
import io.privora.android.models.FBDevice;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Live data, device events, device commands and new sessions over the TLS broker (MqttBroker), after logging in. */
@RunWith(RobolectricTestRunner.class)
public class MqttTest {
    static final String SMOKER = "7d3c1a52-6f0e-4b8e-9c21-5a8f0e2b7c11";
    PrivoRaService service;
    Activity main;
    MqttClient hand;
    static long T0;

    @BeforeClass
    public static void broker() throws Exception {
        MqttBroker.start();
    }

    @Before
    public void logIn() throws Exception {
        T0 = System.currentTimeMillis();
        AppHost.cloud();
        MqttBroker.joinCloud();
        Activity login = AppHost.follow(AppHost.launch(), 4);
        ((EditText) login.findViewById(R.id.login_email)).setText("cook@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("smokering1");
        login.findViewById(R.id.action_login_submit).performClick();
        main = AppHost.follow(login, 6);
        service = PrivoRaService.getInstance(main);
        assertTrue("subscribed", AppHost.runUntil(() -> topics().contains("ipc01/1/ui") && topics().contains(SMOKER + "/#"), 20));
        hand = MqttBroker.client("hand");
        System.out.println("T ready " + (System.currentTimeMillis() - T0));
    }

    @After
    public void close() throws Exception {
        hand.disconnect();
        service.logout();
    }

    @SuppressWarnings("unchecked")
    static List<String> topics() {
        try {
            Field f = PrivoRaMQTT.class.getDeclaredField("topics");
            f.setAccessible(true);
            return (List<String>) f.get(PrivoRaMQTT.mInstance);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void publish(String topic, JSONObject m) throws Exception {
        hand.publish(topic, m.toString().getBytes(), 1, false);
    }

    @Test
    public void templogShowsAsTheChannelsCurrentTemperature() throws Exception {
        publish(SMOKER + "/templog", new JSONObject().put("date", Instant.now().toString()).put("temp", 231.5).put("channel", 1).put("degreetype", 2));
        assertTrue(AppHost.runUntil(() -> {
            FBDevice d = service.userDevices.getItem(SMOKER);
            return d.getChannel(1).getCurrentTemp() != null && d.getChannel(1).getCurrentTemp().getTemperatureValue() == 231.5;
        }, 10));
        System.out.println("T main=" + main.getClass() + " " + AppHost.texts(main));
    }
}
