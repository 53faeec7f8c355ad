package io.privora.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cloud.CloudServer;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The dashboard, from the app's start after login, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {

    private static Thread boards;

    @After
    public void tearDown() throws Exception {
        if (boards != null) {
            boards.interrupt();
            boards.join();
        }
        AppHost.reset();
    }

    /**
     * The account's boards stay online: every 2 s each sends its channels' newest stored readings
     * over MQTT, as live boards do (the app shows only readings under 30 s old), and the smoker a
     * drive log, with the given running program when there is one.
     */
    static void boardsReport(JSONObject program) throws Exception {
        Map<String, Map<Integer, Object>> latest = new TreeMap<>();
        JSONArray devices = CloudServer.store().getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONArray logs = devices.getJSONObject(i).getJSONArray("templogs");
            Map<Integer, Object> temps = latest.computeIfAbsent(devices.getJSONObject(i).getString("uuid"), k -> new TreeMap<>());
            for (int j = 0; j < logs.length(); j++) {
                temps.put(logs.getJSONObject(j).getInt("channel"), logs.getJSONObject(j).get("temp"));
            }
        }
        MqttClient board = MqttBroker.client("boards");
        boards = new Thread(() -> {
            try {
                while (!Thread.interrupted()) {
                    String now = Instant.now().toString();
                    for (Map.Entry<String, Map<Integer, Object>> device : latest.entrySet()) {
                        for (Map.Entry<Integer, Object> temp : device.getValue().entrySet()) {
                            board.publish(device.getKey() + "/templog", new JSONObject().put("date", now).put("temp", temp.getValue())
                                    .put("channel", temp.getKey()).put("degreetype", 2).toString().getBytes(), 1, false);
                        }
                    }
                    if (program != null) {
                        board.publish(device(0).getString("uuid") + "/drivelog", new JSONObject().put("c", now).put("sp", 225).put("d", 0.4)
                                .put("tc", 1).put("mt", 1).put("programinfo", program.put("lastupdated", now)).toString().getBytes(), 1, false);
                    }
                    Thread.sleep(2000);
                }
            } catch (InterruptedException e) {
                // the test is over
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                try {
                    board.disconnect();
                } catch (Exception e) {
                    // already gone
                }
            }
        });
        boards.start();
    }

    static JSONObject device(int index) throws Exception {
        return CloudServer.store().getJSONArray("devices").getJSONObject(index);
    }

    /** The app's MQTT broker on this machine, set before the application starts. */
    @BeforeClass
    public static void broker() throws Exception {
        MqttBroker.start();
    }

    /** Signs in the seed account on the store as the test left it. */
    static Activity signIn() throws Exception {
        return AppHost.signIn("cook@example.com", "smokering1");
    }

    /** Runs the app until the screen shows all the texts, for at most the given seconds. */
    static void await(Activity main, int seconds, String... texts) throws InterruptedException {
        boolean shown = AppHost.runUntil(() -> shows(main, texts), seconds);
        assertTrue(AppHost.texts(main).toString(), shown);
    }

    static boolean shows(Activity activity, String... texts) {
        return AppHost.texts(activity).containsAll(List.of(texts));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // real text sizes, so the widgets fill the screen as on a phone
    public void widgetsShowEachChannelTheSessionSparkAndRunningProgram() throws Exception {
        AppHost.cloud();
        boardsReport(new JSONObject().put("uuid", "5f0c6b7e-2d1a-4c3b-9e8f-7a6b5c4d3e2f")
                .put("stepuuid", "a1b2c3d4-0001-4000-8000-000000000001").put("state", 1).put("elapsed", 600).put("stepposition", 0));
        Activity main = signIn();

        // realtime cells of both devices, the latest session, the spark detail and the program
        await(main, 60, "Pit", "222°F", "Brisket", "180°F", "Oven", "350°F", "Roast", "118°F", "Sunday Roast", "Low and slow", "Running");
        assertEquals("350°F", ((TextView) main.findViewById(R.id.lblSparkCurrentTemp)).getText().toString());   // the probe's instant reading

        View session = main.findViewById(R.id.session_detail_title);
        long now = SystemClock.uptimeMillis();
        ((View) session.getParent().getParent()).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SessionDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("session", 0));
    }

    @Test
    @Config(qualifiers = "h1400dp")   // a tall screen, so the matrix lists every row without scrolling
    public void menuSwitchesDetailAndAllChannelsAndSharesTheSession() throws Exception {
        AppHost.cloud();
        JSONArray templogs = device(1).getJSONArray("templogs");   // "Roast" (channel 2) without readings
        for (int i = templogs.length() - 1; i >= 0; i--) {
            if (templogs.getJSONObject(i).getInt("channel") == 2) {
                templogs.remove(i);
            }
        }
        boardsReport(null);
        Activity main = signIn();
        await(main, 60, "Pit", "222°F", "Detail");

        MainTabsTest.tap(main, "Detail");   // the action bar's toggle: matrix rows per channel with the device name
        await(main, 20, "Backyard Smoker", "Kitchen Probe", "Chart", "Pit", "222°F", "Brisket", "180°F", "Oven", "350°F");
        assertFalse(AppHost.texts(main).contains("Roast"));
        shadowOf(main).clickMenuItem(R.id.action_detail_view_toggle_active);   // Show All
        assertTrue(AppHost.runUntil(() -> AppHost.texts(main).contains("Roast"), 20));

        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        shadowOf(main).clickMenuItem(R.id.shareSessionRealtime);
        Intent[] chooser = {null};
        assertTrue(AppHost.runUntil(() -> (chooser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 20));
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Sunday Roast https://share.example/"));
    }

    @Test
    public void aChannelTheCloudMarksDisabledHasNoRealtimeCell() throws Exception {
        AppHost.cloud();
        device(1).getJSONArray("channels").getJSONObject(1).put("enabled", false);   // the probe's "Roast"
        boardsReport(null);
        Activity main = signIn();
        assertTrue(AppHost.texts(main).toString(), AppHost.runUntil(() -> realtime(main).contains("Oven"), 60));
        assertFalse(realtime(main).toString(), AppHost.runUntil(() -> realtime(main).contains("Roast"), 5));
    }

    /** The labels of the realtime widget's shown cells. */
    static List<String> realtime(Activity main) {
        ViewGroup cells = main.findViewById(R.id.realtimeWidgetContainer3);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < cells.getChildCount(); i++) {
            if (cells.getChildAt(i).getVisibility() == View.VISIBLE) {
                labels.add(((TextView) cells.getChildAt(i).findViewById(R.id.realtimeLabel)).getText().toString());
            }
        }
        return labels;
    }

    @Test
    public void accountWithoutDriveDeviceOrSessionSeesItsTemperatures() throws Exception {
        AppHost.cloud();
        device(0).put("model", "FBX2").put("drivelogs", new JSONArray());
        CloudServer.store().put("sessions", new JSONArray());
        boardsReport(null);
        Activity main = signIn();
        await(main, 60, "Pit", "222°F", "Brisket", "180°F", "Oven", "350°F", "Roast", "118°F");
        assertFalse(AppHost.texts(main).contains("Sunday Roast"));
    }
}
