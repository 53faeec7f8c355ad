package io.privora.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cloud.CloudServer;
import io.privora.android.ble.BoardStandIn;
import io.privora.android.core.PrivoRaMQTT;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Drive control and drive programs, from the app's start after login, against the cloud stand-in and the broker. */
@RunWith(RobolectricTestRunner.class)
public class DriveJobsTest {
    /**
     * SMOKER is the smoker id that every topic is built from; SEEDED is the id of the program
     * already in the cloud store, checked by cloudProgram and reported in running program info.
     */
    static final String SMOKER = "7d3c1a52-6f0e-4b8e-9c21-5a8f0e2b7c11", SEEDED = "5f0c6b7e-2d1a-4c3b-9e8f-7a6b5c4d3e2f";
    Activity main;
    MqttClient hand;
    /**
     * Filled on the client's callback thread and drained on the test thread; each entry is {topic,
     * payload text}.
     */
    final BlockingQueue<String[]> sent = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void broker() throws Exception {
        MqttBroker.start();
    }

    @After
    public void close() throws Exception {
        // hand stays null when a test failed before logIn connected it.
        if (hand != null) hand.disconnect();
        // mInstance is a static field, so the app's client outlives the test; dropping its
        // subscriptions keeps one test's topics out of the next.
        PrivoRaMQTT.mInstance.unsubscribeAll();
        AppHost.reset();
    }

    /** Logs in the seed's cook, his smoker being of the given model, and listens where the app's drive commands go. */
    void logIn(String model) throws Exception {
        MqttBroker.joinCloud();
        AppHost.cloud();
        // Set before signIn so the model is already in the store when the app first asks the cloud
        // for devices.
        CloudServer.store().getJSONArray("devices").getJSONObject(0).put("model", model);
        main = AppHost.signIn("cook@example.com", "smokering1");
        // drivelog and readings publish without the retain flag, and MQTT delivers such messages
        // only to clients already subscribed, so the tests wait for the app's wildcard
        // subscription first.
        assertTrue(AppHost.runUntil(() -> MqttTest.topics().contains(SMOKER + "/#"), 20));
        hand = MqttBroker.client("hand");
        // ipc06/ carries program messages (save, start, stop, delete) and /device carries drive
        // commands such as setpoint and shutdown.
        for (String topic : new String[]{"ipc06/" + SMOKER, SMOKER + "/device"}) {
            hand.subscribe(topic, 1, (t, m) -> sent.add(new String[]{t, new String(m.getPayload())}));
        }
    }

    /** What the smoker reports of its drive. */
    void drivelog(JSONObject log) throws Exception {
        // Stamps each report with the current instant under "c". On screen, sp appears as the
        // setpoint text and d as a percent, so 0.55 shows as 55%.
        hand.publish(SMOKER + "/drivelog", log.put("c", Instant.now().toString()).toString().getBytes(), 1, false);
    }

    /** Fresh readings of the pit and the brisket, as the smoker sends them. */
    void readings() throws Exception {
        for (int channel = 1; channel <= 2; channel++) {
            // Channel 1 gets 226 and channel 2 gets 185; the tests expect these as the pit and
            // brisket readings, as in "226°F".
            hand.publish(SMOKER + "/templog", new JSONObject().put("date", Instant.now().toString()).put("temp", channel == 1 ? 226 : 185)
                    .put("channel", channel).put("degreetype", 2).toString().getBytes(), 1, false);
        }
    }

    /**
     * Builds the programinfo part of a drive report: state 1, 600 seconds elapsed, and
     * stepposition 0, which the screens show as "Step 1".
     */
    static JSONObject running(String program, String step) throws Exception {
        return new JSONObject().put("uuid", program).put("stepuuid", step).put("state", 1).put("elapsed", 600)
                .put("stepposition", 0).put("lastupdated", Instant.now().toString());
    }

    /** A message on the topic holding the text; the others are passed over. */
    JSONObject sent(String topic, String text) throws Exception {
        // A one-element array, so the lambda can store what it found.
        String[] got = {null};
        AppHost.runUntil(() -> {
            // Each pass drains the whole queue. Messages that do not match are discarded for later
            // checks, and when several match, the last one wins.
            for (String[] m; (m = sent.poll()) != null; ) {
                if (m[0].equals(topic) && m[1].contains(text)) got[0] = m[1];
            }
            return got[0] != null;
        }, 10);
        // The result of runUntil is ignored; this assert is what fails the test, with a message
        // naming the topic and the text.
        assertTrue("nothing on " + topic + " with " + text, got[0] != null);
        return new JSONObject(got[0]);
    }

    static boolean shows(Activity activity, String... texts) {
        // Every text must be present; their order and any other texts on screen do not matter.
        return AppHost.texts(activity).containsAll(List.of(texts));
    }

    static Activity opened() throws Exception {
        Activity[] a = {null};
        // Polls AppHost.next until it returns an activity; after the timeout this returns null
        // rather than failing.
        AppHost.runUntil(() -> (a[0] = AppHost.next()) != null, 10);
        return a[0];
    }

    static MaterialDialog dialog() {
        // Casts the latest dialog, so it only works while a MaterialDialog is the newest one
        // shown.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void input(String text) {
        dialog().getInputEditText().setText(text);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    static void choose(String item) throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        // Waits up to 2 for the item to be laid out in the list before looking it up.
        AppHost.runUntil(() -> MainTabsTest.find(d.getWindow().getDecorView(), item) != null, 2);
        View row = MainTabsTest.find(d.getWindow().getDecorView(), item);
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        // dialog() is read again here and is still the same list dialog, whose positive button
        // confirms the choice.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** A tap on a switch (its listener is for checked changes, so performClick reports no click). */
    static void flip(Activity activity, String text) {
        ((CompoundButton) MainTabsTest.find(activity.getWindow().getDecorView(), text)).performClick();
    }

    static void confirm() {
        // Unlike dialog(), this reads the latest platform AlertDialog, which is the kind used for
        // confirmations and the duration picker.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Opens the Programs tab, where the seed's program is listed. */
    void programsTab() throws Exception {
        MainTabsTest.tap(main, "Programs");
        // "Low and slow" is the seed program's title, so its row appearing means the list has
        // loaded.
        assertTrue(AppHost.runUntil(() -> shows(main, "Low and slow"), 10));
    }

    static JSONObject cloudProgram(String id) {
        // Searches the first account's drive_programs by an exact, case-sensitive id. A null
        // result means the program is absent, which the deletion check relies on.
        JSONArray all = CloudServer.store().optJSONArray("accounts").optJSONObject(0).optJSONArray("drive_programs");
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i).optString("id").equals(id)) return all.optJSONObject(i);
        }
        return null;
    }

    /** A long press on the first step, then a drag down past the second. */
    static void dragFirstStepDown(RecyclerView steps) {
        View first = steps.getChildAt(0);
        // x is a fixed 50 px; y starts at the vertical middle of the first row.
        float x = 50, y = first.getTop() + first.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        steps.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding still for 700 ms outlasts the platform's long-press timeout, so the list treats
        // the touch as a drag start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of an eighth of a row each add 1.25 row heights. Starting at the middle of
            // row one (0.5h), the touch ends at 1.75h, past the middle of row two, so the rows
            // swap.
            y += first.getHeight() / 8f;
            steps.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
            // Idling between moves lets the drag handling run on the main looper before the next
            // event.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Lifting the finger ends the drag; the app's save after the reorder is checked by the
        // caller.
        steps.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void driveControlShowsTheDriveLogAndSendsCommandsOverMqttAndBle() throws Exception {
        // Permissions are granted and Bluetooth is switched on before login, so the app can scan
        // for the advertising board and connect to it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BoardStandIn board = new BoardStandIn("00:11:22:33:44:01", SMOKER, "FB2D00101");
        board.advertise(-50);
        logIn("FBX2D");
        drivelog(new JSONObject().put("sp", 250).put("d", 0.55).put("tc", 1).put("mt", 2));
        readings();
        // Waits up to 25 for the report's values on screen and for the board's connection; on
        // failure the message lists every text on screen.
        assertTrue(AppHost.texts(main).toString(), AppHost.runUntil(() -> shows(main, "250", "55%", "226°F", "Pit", "Auto") && board.connected(), 25));

        String device = SMOKER + "/device";
        MainTabsTest.tap(main, "250");
        input("240");
        // The same change is expected twice, over MQTT on the device topic and as a control
        // command to the board; values are compared as strings.
        assertEquals("240", sent(device, "setpoint").getString("setpoint"));
        assertEquals("240", board.command("control").getString("setpoint"));
        MainTabsTest.tap(main, "55%");
        input("35");
        // The dialog takes a percent, and 35 goes out as the fraction 0.35. Matching on the quoted
        // key "p" avoids catching any payload that merely contains the letter p.
        assertEquals("0.35", sent(device, "\"p\"").getString("p"));
        assertEquals("0.35", board.command("control").getString("p"));
        MainTabsTest.tap(main, "Pit");
        choose("Brisket");
        // Picking Brisket sends control channel 2, the channel its readings come in on.
        assertEquals("2", sent(device, "cc").getString("cc"));
        assertEquals("2", board.command("control").getString("cc"));
        assertTrue(AppHost.runUntil(() -> shows(main, "Brisket"), 5));
        MainTabsTest.tap(main, "Auto");
        choose("Off");
        // Choosing Off is sent as setpoint 0, not as a separate command.
        assertEquals("0", sent(device, "setpoint").getString("setpoint"));
        assertEquals("0", board.command("control").getString("setpoint"));
    }

    @Test
    public void yoderAndPelletControlsFollowTheModelAndDriveType() throws Exception {
        logIn("YFB640");
        drivelog(new JSONObject().put("sp", 250).put("d", 0.55).put("tc", 1).put("mt", 2));
        readings();
        // With this model the screen shows 226 without the °F suffix.
        assertTrue(AppHost.texts(main).toString(), AppHost.runUntil(() -> shows(main, "226", "Brisket", "185", "250", "55%", "Auto"), 25));
        MainTabsTest.tap(main, "250");
        input("230");
        assertEquals("230", sent(SMOKER + "/device", "setpoint").getString("setpoint"));

        // A report with dr 2 and pelState RUNNING swaps the mode control for a "Running" state and
        // shows the new 40% duty.
        drivelog(new JSONObject().put("sp", 250).put("d", 0.4).put("tc", 1).put("mt", 2).put("dr", 2).put("pelState", "RUNNING"));
        readings();
        assertTrue(AppHost.texts(main).toString(), AppHost.runUntil(() -> shows(main, "226°F", "250", "40%", "Running"), 15));
        MainTabsTest.tap(main, "Running");
        choose("Off");
        // Off on this control needs an extra confirmation before the shutdown request goes out.
        confirm();
        assertEquals("shutdown", sent(SMOKER + "/device", "shutdown").getString("request_type"));
    }

    @Test
    public void programsTabCreatesEachKindAndATempProgramIsSavedAndStarted() throws Exception {
        logIn("FBX2D");
        programsTab();
        // Each row holds the kind to choose and two texts that its new detail screen must show.
        String[][] kinds = {{"Time Program", "225 for 1 hour", "Hold at 180"}, {"Custom Drive Program", "Custom Program", "Add Step"}};
        for (String[] kind : kinds) {
            MainTabsTest.tap(main, "Create Program");
            choose(kind[0]);
            Activity detail = opened();
            assertTrue(AppHost.texts(detail).toString(), shows(detail, kind[1], kind[2]));
            AppHost.back(detail);
        }
        MainTabsTest.tap(main, "Create Program");
        choose("Temp Program");
        Activity detail = opened();
        assertTrue(AppHost.texts(detail).toString(), shows(detail, "Temp Program", "225 until target temp 195", "Hold at 180", "Backyard Smoker"));
        // Creating the program publishes it on the program topic; its id links the later checks.
        String id = sent("ipc06/" + SMOKER, "Temp Program").getString("id");
        // Waits until the cloud store holds the program with both of its steps.
        assertTrue(AppHost.runUntil(() -> cloudProgram(id) != null && cloudProgram(id).optJSONArray("steps").length() == 2, 5));

        MainTabsTest.tap(detail, "Start Program");
        // The quotes around start keep this from matching a payload where the word appears only
        // inside other text.
        JSONObject start = sent("ipc06/" + SMOKER, "\"start\"");
        assertEquals(id, start.getString("id"));
        assertEquals(2, start.getJSONArray("steps").length());
        // The list ends with four rows after the three creations.
        assertEquals(4, main.<RecyclerView>findViewById(R.id.driveProgramList).getAdapter().getItemCount());
    }

    @Test
    public void programDetailEditsReordersStartsStopsAndDeletes() throws Exception {
        logIn("FBX2D");
        programsTab();
        MainTabsTest.tap(main, "Low and slow");
        Activity detail = opened();
        assertTrue(AppHost.texts(detail).toString(), shows(detail, "Low and slow", "Hold the pit, then finish on the brisket",
                "Backyard Smoker", "Start Program", "225 for 4 hours", "250 until target temp 203"));
        detail.<EditText>findViewById(R.id.txtTitle).setText("Low and slower");
        detail.<EditText>findViewById(R.id.txtDetails).setText("Brisket overnight");
        // The drag both reorders the steps and triggers the save checked below.
        dragFirstStepDown(detail.findViewById(R.id.stepsRecyclerView));
        JSONObject saved = sent("ipc06/" + SMOKER, "save");
        assertEquals("Low and slower", saved.getString("title"));
        assertEquals("Brisket overnight", saved.getString("details"));
        // The former second step (250 until target temp 203) now comes first.
        assertEquals(250, saved.getJSONArray("steps").getJSONObject(0).getInt("setpoint"));

        MainTabsTest.tap(detail, "Backyard Smoker");
        choose("Backyard Smoker");
        MainTabsTest.tap(detail, "Start Program");
        sent("ipc06/" + SMOKER, "\"start\"");
        // Reports the seeded program as running the step whose id ends in 0002, at stepposition 0.
        drivelog(new JSONObject().put("sp", 250).put("d", 0.5).put("tc", 1).put("mt", 2)
                .put("programinfo", running(SEEDED, "a1b2c3d4-0002-4000-8000-000000000002")));
        readings();
        // "Control " keeps its trailing space because texts are matched exactly.
        assertTrue(AppHost.texts(detail).toString(), AppHost.runUntil(() -> shows(detail, "Low and slower", "Step 1", "Running",
                "Control ", "226°F", "Brisket", "185°F", "Stop Program"), 15));
        MainTabsTest.tap(detail, "Stop Program");
        sent("ipc06/" + SMOKER, "\"stop\"");

        shadowOf(detail).clickMenuItem(R.id.mnuDeleteDriveProgram);
        confirm();
        sent("ipc06/" + SMOKER, "delete");
        // Deleting closes the detail screen, and the cloud store then loses the program.
        assertTrue(detail.isFinishing());
        assertTrue(AppHost.runUntil(() -> cloudProgram(SEEDED) == null, 5));
    }

    /** Logs in and creates a custom program; returns its detail screen. */
    Activity customProgram() throws Exception {
        logIn("FBX2D");
        programsTab();
        MainTabsTest.tap(main, "Create Program");
        choose("Custom Drive Program");
        return opened();
    }

    @Test
    public void stepEditorSetsEachFieldAddsNoHoldStepWithTheSwitchOffAndDeletes() throws Exception {
        Activity detail = customProgram();
        MainTabsTest.tap(detail, "Add Step");
        Activity step = opened();
        assertTrue(AppHost.texts(step).toString(), shows(step, "Custom Program", "New Step", "Hold when done", "180"));
        step.<EditText>findViewById(R.id.txtSetpoint).setText("-");   // a lone sign is no number yet
        step.<EditText>findViewById(R.id.txtSetpoint).setText("240");
        // Flipping Duration turns on the duration field, whose "1 hour" text opens the picker.
        flip(step, "Duration");
        MainTabsTest.tap(step, "1 hour");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The first child of the custom view holds the pickers, and its first picker is the hours.
        ViewGroup duration = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0);
        ((NumberPicker) duration.getChildAt(0)).setValue(2);   // hours
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Target temperature has its own switch; 160 on Brisket later shows as targettemp 160 on
        // targetchannel 2.
        flip(step, "Target temperature");
        step.<EditText>findViewById(R.id.txtTargetTemp).setText("160");
        MainTabsTest.tap(step, "Pit");
        choose("Brisket");
        // Turning Hold off keeps the save to a single step; with it on, a hold step is added, as
        // the next test shows.
        flip(step, "Hold when done");
        AppHost.back(step);
        JSONArray steps = sent("ipc06/" + SMOKER, "240").getJSONArray("steps");
        assertEquals(1, steps.length());
        // Two hours on the picker becomes 2 × 3600 = 7200 seconds.
        assertEquals(7200, steps.getJSONObject(0).getInt("seconds"));
        assertEquals(160, steps.getJSONObject(0).getInt("targettemp"));
        assertEquals(2, steps.getJSONObject(0).getInt("targetchannel"));

        RecyclerView rows = detail.findViewById(R.id.stepsRecyclerView);
        assertTrue(AppHost.runUntil(() -> rows.getChildCount() == 1, 5));
        // Reopens the step through its row's edit button; the screen then shows it as "Step 1".
        rows.getChildAt(0).findViewById(R.id.btnEditStep).performClick();
        step = opened();
        assertTrue(AppHost.texts(step).toString(), shows(step, "Step 1", "240", "160", "Brisket"));
        shadowOf(step).clickMenuItem(R.id.delete_step);
        confirm();
        assertEquals(0, sent("ipc06/" + SMOKER, "Custom Program").getJSONArray("steps").length());
    }

    @Test
    public void stepEditorAddsOneHoldStepWhenTheAppPausesBetweenEdits() throws Exception {
        Activity detail = customProgram();
        MainTabsTest.tap(detail, "Add Step");
        Activity step = opened();
        step.<EditText>findViewById(R.id.txtSetpoint).setText("240");
        flip(step, "Duration");
        AppHost.pauseAndResume(step);   // the save on pause adds the hold step
        // The match uses "setpoint":240 because the JSON is serialized with no space after the
        // colon.
        JSONArray first = sent("ipc06/" + SMOKER, "\"setpoint\":240").getJSONArray("steps");
        // The edited step plus the hold step that was added for it.
        assertEquals(2, first.length());
        step.<EditText>findViewById(R.id.txtSetpoint).setText("250");
        AppHost.back(step);
        JSONArray steps = sent("ipc06/" + SMOKER, "\"setpoint\":250").getJSONArray("steps");
        // The second save keeps the hold step's id, so pausing and then leaving adds the hold step
        // once, not twice.
        assertEquals(first.getJSONObject(1).getString("id"), steps.getJSONObject(1).getString("id"));
    }

    @Test
    public void aProgramTheSmokerRunsUnderAnUppercaseIdShowsAsRunning() throws Exception {
        logIn("FBX2D");
        drivelog(new JSONObject().put("sp", 225).put("d", 0.5).put("tc", 1).put("mt", 2)
                .put("programinfo", running(SEEDED.toUpperCase(), "a1b2c3d4-0001-4000-8000-000000000001")));
        // The program id in the report is upper case but is still matched to the seeded program,
        // which shows as running.
        assertTrue(AppHost.texts(main).toString(), AppHost.runUntil(() -> shows(main, "Low and slow", "Step 1", "Running"), 25));
        MainTabsTest.tap(main, "Programs");
        // On the Programs tab the running program's title carries the "(Running)" suffix.
        assertTrue(AppHost.texts(main).toString(), AppHost.runUntil(() -> shows(main, "Low and slow (Running)"), 10));
    }
}
