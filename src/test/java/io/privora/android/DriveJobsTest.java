package io.privora.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import io.privora.android.ble.BoardStandIn;
import io.privora.android.core.PrivoRaMQTT;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DriveJobsTest {
    static final String SMOKER = "7d3c1a52-6f0e-4b8e-9c21-5a8f0e2b7c11";
    Activity main;
    MqttClient hand;
    final BlockingQueue<String> sent = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void broker() throws Exception {
        MqttBroker.start();
    }

    void logIn() throws Exception {
        MqttBroker.joinCloud();
        main = AppHost.login();
        assertTrue(AppHost.runUntil(() -> MqttTest.topics().contains(SMOKER + "/#"), 20));
        hand = MqttBroker.client("hand");
        for (String topic : new String[]{"ipc06/#", SMOKER + "/device"}) {
            hand.subscribe(topic, 1, (t, m) -> sent.add(t + " " + new String(m.getPayload())));
        }
    }

    @After
    public void close() throws Exception {
        if (hand != null) hand.disconnect();
        PrivoRaMQTT.mInstance.unsubscribeAll();
        AppHost.reset();
    }

    void drivelog(int mode, int setpoint, double fan, int channel) throws Exception {
        hand.publish(SMOKER + "/drivelog", new JSONObject().put("c", Instant.now().toString()).put("sp", setpoint).put("d", fan)
                .put("tc", channel).put("mt", mode).toString().getBytes(), 1, false);
    }

    boolean shows(String... texts) {
        return AppHost.texts(main).containsAll(List.of(texts));
    }

    String next() throws Exception {
        String[] got = {null};
        AppHost.runUntil(() -> (got[0] = sent.poll()) != null, 10);
        return String.valueOf(got[0]);
    }

    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void input(String text) {
        dialog().getInputEditText().setText(text);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    static void choose(String item) throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        AppHost.runUntil(() -> MainTabsTest.find(d.getWindow().getDecorView(), item) != null, 2);
        View row = MainTabsTest.find(d.getWindow().getDecorView(), item);
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void driveControlShowsTheDriveLogAndSendsCommandsOverMqttAndBle() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BoardStandIn board = new BoardStandIn("00:11:22:33:44:01", SMOKER, "FB2D00101");
        board.advertise(-50);
        logIn();
        drivelog(2, 250, 0.55, 1);
        assertTrue(AppHost.texts(main).toString(), AppHost.runUntil(() -> shows("250", "55%", "222°F", "Pit", "Auto") && board.connected(), 25));

        MainTabsTest.tap(main, "250");
        input("240");
        System.out.println("SP " + next() + " BLE " + board.command("control"));
        MainTabsTest.tap(main, "55%");
        input("35");
        System.out.println("FAN " + next() + " BLE " + board.command("control"));
        MainTabsTest.tap(main, "Pit");
        choose("Brisket");
        System.out.println("CC " + next() + " BLE " + board.command("control"));
        MainTabsTest.tap(main, "Auto");
        choose("Off");
        System.out.println("OFF " + next() + " BLE " + board.command("control"));
    }

    @Test
    public void explorePrograms() throws Exception {
        logIn();
        MainTabsTest.tap(main, "Programs");
        AppHost.runUntil(() -> shows("Low and slow"), 10);
        System.out.println("TAB " + AppHost.texts(main));
        MainTabsTest.tap(main, "Create Program");
        choose("Temp Program");
        Activity detail = AppHost.next();
        AppHost.runUntil(() -> false, 3);
        System.out.println("DETAIL " + detail + " " + (detail == null ? "" : AppHost.texts(detail)));
        String m;
        while (!(m = next()).equals("null")) System.out.println("SENT " + m);
        System.out.println("CLOUD " + cloud.CloudServer.store().getJSONArray("accounts").getJSONObject(0).getJSONArray("drive_programs"));
    }
}
