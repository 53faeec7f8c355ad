package io.privora.android;

import static io.privora.android.FormJobsTest.cell;
import static io.privora.android.FormJobsTest.choose;
import static io.privora.android.FormJobsTest.field;
import static io.privora.android.FormJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import io.privora.android.ble.BoardStandIn;
import io.privora.android.core.PrivoRaService;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Drive settings (QMBForm stand-in) from the dashboard's drive widget, to boards in Bluetooth range and over the broker. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class DriveSettingsJobTest {
    static final String SMOKER = "7d3c1a52-6f0e-4b8e-9c21-5a8f0e2b7c11", KITCHEN = "b2e4f6a8-1c3d-4e5f-8a9b-0c1d2e3f4a5b";

    @BeforeClass
    public static void broker() throws Exception {
        MqttBroker.start();   // before the application starts, so the app's MQTT client connects to it
    }

    @Test
    public void driveSettingsGoToTheBoardOverBluetoothAndMqtt() throws Exception {
        MqttBroker.joinCloud();
        List<String> sent = new CopyOnWriteArrayList<>();
        MqttClient hand = MqttBroker.client("forms-hand");
        // The single-level wildcard "+" matches any device id, so one subscription catches the
        // commands sent to every board; the copy-on-write list is safe to append to from Paho's
        // thread.
        hand.subscribe("+/device", (topic, m) -> sent.add(topic + " " + new String(m.getPayload())));
        // Granting location and Bluetooth permissions up front lets the app scan and connect
        // without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BoardStandIn smoker = new BoardStandIn("00:11:22:33:44:01", SMOKER, "FB2D00101");
        BoardStandIn kitchen = new BoardStandIn("00:11:22:33:44:02", KITCHEN, "FB2000202");
        // Both boards advertise so that the app's scan finds and connects each of them.
        smoker.advertise(-50);
        kitchen.advertise(-60);
        Activity main = AppHost.login();
        // Waits until both boards are connected and the dashboard shows its drive widget button;
        // the click on the next line needs all three.
        assertTrue(AppHost.runUntil(() -> smoker.connected() && kitchen.connected() && main.findViewById(R.id.btnDriveSettings) != null, 20));
        main.findViewById(R.id.btnDriveSettings).performClick();
        Activity drive = AppHost.next();
        field(drive, "Lid Detection").performClick();
        type(drive, "Duration Minutes", "12");
        field(drive, "Internal Speaker").performClick();
        choose(drive, "PID Mode", "v3.0 (Recommended)");
        choose(drive, "Fan Mode", "Large");
        type(drive, "Max Fan Speed %", "80");
        // The settings the edits above should produce: the two clicked switches as 0, a duration
        // of 12, the chosen PID and fan modes as the codes 4 and 1, and a maximum fan speed of 80,
        // plus the request type.
        JSONObject settings = new JSONObject("{l:0,d:12,s:0,p:4,f:1,ms:80,request_type:drivesettings}");
        // Waits for both paths, the Bluetooth command to the board and at least one broker
        // message, before comparing them.
        assertTrue(AppHost.runUntil(() -> smoker.command("drivesettings") != null && sent.size() > 0, 10));
        assertEquals(settings.toString(), smoker.command("drivesettings").toString());
        // The first broker message must be the same settings on the smoker's device topic, so
        // Bluetooth and MQTT carry identical JSON.
        assertEquals(SMOKER + "/device " + settings, sent.get(0));

        // The kitchen probe reports that it drives a fan through one of its channels (drive type 2).
        hand.publish(KITCHEN + "/drivelog", new JSONObject().put("c", Instant.now().toString()).put("dr", 2).put("tc", 1)
                .put("sp", 250).put("d", 0.3).toString().getBytes(), 1, false);
        // The probe can only be offered as a drive device once the service has applied the
        // published drive log, so the choice waits for that.
        assertTrue(AppHost.runUntil(() -> PrivoRaService.getInstance(drive).userDevices.getItem(KITCHEN).getDriveType() == 2, 10));
        choose(drive, "Drive Device", "Kitchen Probe");
        cell(drive, "Control Channel").performClick();
        MaterialDialog channels = (MaterialDialog) ShadowDialog.getLatestDialog();
        // A condition that never holds lets queued main-thread work run for the whole wait, so the
        // dialog's list has laid out its rows; without this, the view holder lookup below can
        // return null.
        AppHost.runUntil(() -> false, 1);
        // Picks the list row at position 1, which the check below shows the app sends as channel
        // "2".
        channels.getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();
        channels.getActionButton(DialogAction.POSITIVE).performClick();
        // sent.size() > 1 waits for the second broker message, the control command, as well as the
        // Bluetooth one.
        assertTrue(AppHost.runUntil(() -> kitchen.command("control") != null && sent.size() > 1, 10));
        assertEquals("2", kitchen.command("control").getString("cc"));

        ((ViewGroup) cell(drive, "Shutdown")).getChildAt(1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(() -> kitchen.command("shutdown") != null && sent.size() > 2, 10));
        // A confirmed shutdown also closes the drive screen.
        assertTrue(drive.isFinishing());
        // Picking a device sends nothing to it: its own settings stay.
        assertNull(kitchen.command("drivesettings"));
        // Comparing the whole list checks the order of the three messages and that no settings
        // message went to the probe over MQTT.
        assertEquals(Arrays.asList(SMOKER + "/device " + settings, KITCHEN + "/device {\"request_type\":\"control\",\"cc\":\"2\"}",
                KITCHEN + "/device {\"request_type\":\"shutdown\"}"), sent);
        hand.disconnect();
    }

}
