package io.privora.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cloud.CloudServer;
import io.privora.android.ble.BoardStandIn;
import io.privora.android.core.PrivoRaService;
import io.privora.android.nfc.NFCManageActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The device, probe, channel, alert and NFC screens, each from the app's start after login. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    static final String SMOKER = "7d3c1a52-6f0e-4b8e-9c21-5a8f0e2b7c11", KITCHEN = "b2e4f6a8-1c3d-4e5f-8a9b-0c1d2e3f4a5b";
    /** What the cloud published to the broker (topic, payload). */
    final List<String[]> published = new ArrayList<>();
    /**
     * Set anew in logIn before every test, from the MainActivity that AppHost.login returns.
     */
    MainActivity main;
    /** The smoker is within Bluetooth range; the kitchen probe is reached over MQTT only. */
    BoardStandIn board;

    public DeviceJobsTest() throws Exception {
        board = new BoardStandIn("00:11:22:33:44:01", SMOKER, "FB2D00101");
    }

    /**
     * The permissions, the enabled adapter and the advertising board are all in place before
     * login, so the app finds them as soon as it starts.
     */
    @Before
    public void logIn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        board.advertise(-50);
        main = (MainActivity) AppHost.login();
        // The publisher is installed only after login, so published holds just the messages caused
        // by the test's own steps.
        CloudServer.setPublisher((topic, payload) -> published.add(new String[]{topic, payload}));
        // A person glances at the dashboard before opening Settings, where the devices are listed:
        // the API refuses a second device fetch within five seconds of the one made at login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Opening Settings triggers the device fetch, and the wait below needs that fetch to have
        // run.
        tab(R.id.nav_settings2);
        // Every test relies on the app knowing both devices; a smaller list fails here, before the
        // test's own steps begin.
        assertTrue(AppHost.runUntil(() -> service().userDevices.getList().size() == 2, 30));
    }

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    /**
     * The service is looked up on each call because AppHost.reset clears its instance between
     * tests; a reference kept from an earlier test would point at an outdated object.
     */
    static PrivoRaService service() {
        return PrivoRaService.getInstance(PrivoRaApplication.getContext());
    }

    /** The device as the cloud stand-in stores it. */
    static JSONObject device(String uuid) {
        JSONArray devices = CloudServer.store().optJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.optJSONObject(i).optString("uuid").equals(uuid)) return devices.optJSONObject(i);
        }
        return null;
    }

    /**
     * Choosing the item makes the bar run its selection listener, just as a tap on the tab would.
     */
    void tab(int id) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(id);
    }

    /** A list on the Settings tab, once it shows rows. */
    RecyclerView settingsList(int id) throws Exception {
        tab(R.id.nav_settings2);
        // Waits until the list exists and has at least one laid-out row, allowing up to 10
        // seconds.
        assertTrue(AppHost.runUntil(() -> main.findViewById(id) != null && ((RecyclerView) main.findViewById(id)).getChildCount() > 0, 10));
        return main.findViewById(id);
    }

    /** Taps the device row with this title on the Settings tab and opens the device screen. */
    Activity openDevice(String title) throws Exception {
        RecyclerView rows = settingsList(R.id.devicesRecyclerView);
        // The loop does not stop at the first match, so every row with this title gets a click. If
        // no row matches, waitFor's assertion fails.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.device_row_title);
            if (name.getText().toString().equals(title)) rows.getChildAt(i).performClick();
        }
        return waitFor(DeviceActivity.class);
    }

    /** Opens the activities the app starts until one of this type comes up. */
    static Activity waitFor(Class<?> type) throws Exception {
        Activity[] found = {null};
        // Activities of other types are still opened along the way, so finished screens get closed
        // as they would on a device. The array lets the lambda hand back its result.
        AppHost.runUntil(() -> {
            Activity opened = AppHost.next();
            if (opened != null && opened.getClass() == type) found[0] = opened;
            return found[0] != null;
        }, 8);
        // Comparing the classes means a failure message names both the expected type and the type
        // that actually came up, or null.
        assertEquals(type, found[0] == null ? null : found[0].getClass());
        return found[0];
    }

    /** Taps a row of a list screen and opens the screen it starts. */
    static Activity tapRow(Activity list, int listId, int row, Class<?> opens) throws Exception {
        RecyclerView rows = list.findViewById(listId);
        // A row counts only once it is laid out: row 1 needs at least two child views.
        assertTrue(AppHost.runUntil(() -> rows.getChildCount() > row, 5));
        rows.getChildAt(row).performClick();
        return waitFor(opens);
    }

    static MaterialDialog dialog() {
        // The cast assumes the newest dialog is a MaterialDialog. Alert and time-picker dialogs
        // are read through other helpers.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the list item with this text in the open dialog, then its positive button. */
    static void choose(String item) throws Exception {
        MaterialDialog d = dialog();
        // The match is exact: "Dim" will not match "dim". A missing item fails with the dialog's
        // whole item list in the message.
        int at = d.getItems().indexOf(item);
        assertTrue(item + " in " + d.getItems(), at >= 0);
        // The item's view holder can bind after the dialog appears, so this waits up to 2 seconds
        // before clicking it.
        AppHost.runUntil(() -> d.getRecyclerView().findViewHolderForAdapterPosition(at) != null, 2);
        d.getRecyclerView().findViewHolderForAdapterPosition(at).itemView.performClick();
        d.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Types into the open input dialog and confirms. */
    static void input(String text) {
        // The text goes in exactly as given, spaces included. For example, "  Pit Smoker " is
        // typed, and the test then expects "Pit Smoker" in the store.
        dialog().getInputEditText().setText(text);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void deviceScreenRenamesAndRemoves() throws Exception {
        Activity screen = openDevice("Backyard Smoker");
        assertTrue(AppHost.texts(screen).toString(), AppHost.texts(screen).contains("Backyard Smoker"));
        // While it is open: the board's battery, which its device log gives as a fraction, and then a new
        // reading, which sends the screen no broadcast.
        assertTrue(AppHost.runUntil(() -> board.command("setauthrx") != null, 20));
        board.wifi("wifioffline", null);
        assertTrue(AppHost.runUntil(() -> text(screen, R.id.lblDeviceStatus).contains("Battery: 85%"), 10));
        // A 3-second pause lets the earlier report's work finish before the new reading arrives.
        AppHost.runUntil(() -> false, 3);
        board.reading(2, 181, Instant.now());
        // The reading sends the screen no broadcast, so the app's clock is moved 6 seconds
        // forward; only a timed refresh can then show 181°F.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(text(screen, R.id.lblDeviceChannels), text(screen, R.id.lblDeviceChannels).contains("Brisket: 181°F"));
        screen.findViewById(R.id.btnDeviceRename).performClick();
        input("  Pit Smoker ");
        assertTrue(AppHost.runUntil(() -> "Pit Smoker".equals(device(SMOKER).optString("title")), 10));
        assertEquals("Pit Smoker", ((TextView) screen.findViewById(R.id.lblDeviceName)).getText().toString());

        // The finished screen is closed when openDevice opens the next one, because AppHost.open
        // destroys finishing activities.
        screen.finish();
        Activity kitchen = openDevice("Kitchen Probe");
        kitchen.findViewById(R.id.btnDeviceRemove).performClick();
        // Declining the confirmation must leave the device linked to the account.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(device(KITCHEN).has("account"));
        kitchen.findViewById(R.id.btnDeviceRemove).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming finishes the screen at once; the cloud update and the smaller device list
        // follow asynchronously, hence the waits.
        assertTrue(kitchen.isFinishing());
        assertTrue(AppHost.runUntil(() -> !device(KITCHEN).has("account"), 10));
        assertTrue(AppHost.runUntil(() -> service().userDevices.getList().size() == 1, 10));
    }

    /** Waits, as a person between two edits, until the cloud holds the kitchen probe's settings as the app does. */
    static boolean probesSaved() throws Exception {
        // Succeeds once the store's probe_config string equals the one the app builds from its own
        // device object, checking for up to 10 seconds.
        return AppHost.runUntil(() -> device(KITCHEN).optString("probe_config")
                .equals(service().userDevices.getItem(KITCHEN).getProbeOptionsString()), 10);
    }

    @Test
    public void probeSettingsGoToTheCloudAndTheDevice() throws Exception {
        openDevice("Kitchen Probe").findViewById(R.id.btnDeviceProbes).performClick();
        Activity probes = waitFor(ProbeList.class);
        Activity first = tapRow(probes, R.id.probe_list_recycler_view, 0, ProbeConfigurationEditActivity.class);
        first.findViewById(R.id.btnProbeType).performClick();
        choose("10K Thermistor");
        assertTrue(probesSaved());
        // Finishing the first editor means it is closed when the next row's screen opens.
        first.finish();
        Activity second = tapRow(probes, R.id.probe_list_recycler_view, 1, ProbeConfigurationEditActivity.class);
        second.findViewById(R.id.btnExtensions).performClick();
        choose("2 extensions");
        assertTrue(probesSaved());
        second.findViewById(R.id.btnOffset).performClick();
        // "abc" is entered first; the button must still read "-1.5 degrees" after the second
        // entry, so the text is not kept as the offset.
        input("abc");
        second.findViewById(R.id.btnOffset).performClick();
        input("-1.5");
        assertEquals("-1.5 degrees", ((Button) second.findViewById(R.id.btnOffset)).getText().toString());
        assertTrue(probesSaved());

        String expected = device(KITCHEN).getString("probe_config");
        // Fields are separated by pipes and the last one is the offset typed above. The regex
        // accepts "0" or "0.0" for the third field, in case the app formats it as a decimal.
        assertTrue(expected, expected.matches("9\\|0\\|0(\\.0)?\\|1\\|2\\|-1\\.5"));
        // The same settings string must also have been published to the probe's device topic, in a
        // payload that mentions "probes".
        assertTrue(AppHost.runUntil(() -> published.stream().anyMatch(m -> m[0].equals(KITCHEN + "/device")
                && m[1].contains("\"probes\"") && m[1].contains(expected)), 5));
    }

    /** Answers the open alert dialog (its buttons answer through the main looper). */
    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The button's handler is posted to the main looper, so idling it runs the answer before
        // the caller's next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The command of this type the app last sent over MQTT to the device. */
    JSONObject sentOverMqtt(String device, String type) throws Exception {
        // Searching backwards returns the newest command of that type. Only messages on the
        // device's own "/device" topic are counted.
        for (int i = published.size() - 1; i >= 0; i--) {
            JSONObject m = new JSONObject(published.get(i)[1]);
            if (published.get(i)[0].equals(device + "/device") && m.optString("request_type").equals(type)) return m;
        }
        return null;
    }

    /** A setting of the last sensor settings event the device received, or -1. */
    int sensorSetting(String name) {
        JSONObject c = board.command("sensorevents");
        // Reads event_data from the first event only. It returns -1 when the board has had no such
        // command or the key is missing.
        return c == null ? -1 : c.optJSONArray("events").optJSONObject(0).optJSONObject("event_data").optInt(name, -1);
    }

    @Test
    public void advancedSettingsReachTheDevice() throws Exception {
        // The smoker must be connected over Bluetooth first, so that the settings below reach the
        // board directly.
        assertTrue(AppHost.runUntil(() -> service().userDevices.getItem(SMOKER).isBleConnected(), 20));
        openDevice("Backyard Smoker").findViewById(R.id.btnDeviceAdvanced).performClick();
        Activity advanced = waitFor(DeviceActivityAdvanced.class);
        // Opening the screen must not log an error from refreshUI.
        assertTrue(ShadowLog.getLogsForTag("PrivoRaError").stream().noneMatch(l -> l.msg.startsWith("Error in refreshUI on Advanced")));

        Switch degrees = advanced.findViewById(R.id.degreeTypeToggle);
        degrees.performClick();
        // Declining the change leaves the toggle showing Fahrenheit; accepting it on the second
        // tap sends degreetype "1" to the board.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("F°", degrees.getText().toString());
        degrees.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", board.command("setdegreetype").getString("degreetype"));

        // The picker's number field: a person taps it and types.
        TextView contrast = (TextView) ((ViewGroup) advanced.findViewById(R.id.pickScreenContrast)).getChildAt(0);
        // The value is taken when the field loses focus, so the test focuses it, types and then
        // clears focus, as a person moving on would.
        contrast.requestFocus();
        contrast.setText("12");
        contrast.clearFocus();
        assertTrue(AppHost.runUntil(() -> board.command("contrast") != null, 10));
        assertEquals("12", board.command("contrast").getString("value"));

        advanced.findViewById(R.id.ledStatusButton).performClick();
        choose("Dim");
        // "Dim" arrives as led_intensity 1. "5 minutes" arrives as interval_secs 300, that is 5 ×
        // 60.
        assertTrue(AppHost.runUntil(() -> sensorSetting("led_intensity") == 1, 10));
        advanced.findViewById(R.id.readingsIntervalButton).performClick();
        choose("5 minutes");
        assertTrue(AppHost.runUntil(() -> sensorSetting("interval_secs") == 300, 10));

        advanced.findViewById(R.id.sendDeviceLogsRow).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.runUntil(() -> board.command("pushpartiallogs") != null, 10));
        // The app keeps the recovery row hidden (refreshUI), so this taps it where it lies.
        advanced.findViewById(R.id.applyUpdatesRow).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.runUntil(() -> board.command("recovery") != null, 10));
        assertEquals("8.9.1", board.command("recovery").getString("version"));
        // Besides Bluetooth, the settings also go out over MQTT.
        assertEquals("1", sentOverMqtt(SMOKER, "setdegreetype").getString("degreetype"));
        assertEquals("12", sentOverMqtt(SMOKER, "contrast").getString("value"));
        assertTrue(sentOverMqtt(SMOKER, "pushpartiallogs") != null);
    }

    /** The dashboard's matrix row of this channel (the action bar's Detail, then Show All, list every channel). */
    View matrixRow(String channel) throws Exception {
        // The dashboard must show its Detail action before the menu items are clicked; the first
        // click switches to the matrix and the second shows every channel.
        tab(R.id.dashboard_widgets);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(main).contains("Detail"), 10));
        shadowOf(main).clickMenuItem(R.id.toggle_dashboard_button);
        shadowOf(main).clickMenuItem(R.id.action_detail_view_toggle_active);
        View[] row = {null};
        // If no row shows up, the failure message also includes the stored dashboard mode.
        assertTrue(AppHost.texts(main) + service().readData("FBDashboardMode"),
                AppHost.runUntil(() -> (row[0] = find(main.findViewById(R.id.channelsList), channel)) != null, 20));
        return row[0];
    }

    /** The list row holding a label with this text. */
    static View find(View view, String text) {
        // The match is a channel-name label with exactly this text. The search then climbs to the
        // list's direct child, which is the whole row, and returns the first match depth-first.
        if (view instanceof TextView && view.getId() == R.id.txtChannelName && text.equals(((TextView) view).getText().toString())) {
            while (!(view.getParent() instanceof ListView)) view = (View) view.getParent();
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** A tap, down then up: a list row that was just laid out again turns the first event into a cancel. */
    static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Both events use the same time and point (1, 1) inside the view, so the view sees a tap
        // rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static long chartRequests() {
        // Counts the debug log lines for the historical chart request. The log builds up over the
        // whole test, so the count is a running total.
        return ShadowLog.getLogsForTag("PrivoRaAPIDebug").stream().filter(l -> l.msg.endsWith("FBAPIGetHistoricalSessionChart")).count();
    }

    /** Whether the summary shows this range, while the smoker keeps reporting Brisket at 180°F. */
    boolean showsRange(Activity single, String low, String high) throws Exception {
        // Each call sends a fresh 180°F reading, which keeps the live value current. It is also
        // the high end expected for the live range.
        board.reading(2, 180, Instant.now());
        return AppHost.runUntil(() -> text(single, R.id.lblRangeLow).equals(low) && text(single, R.id.lblRangeHigh).equals(high), 10);
    }

    @Test
    @Config(qualifiers = "h1400dp")
    public void singleChannelShowsHistoryAndBackToLive() throws Exception {
        assertTrue(AppHost.runUntil(() -> service().userDevices.getItem(SMOKER).isBleConnected(), 20));
        touch(matrixRow("Brisket").findViewById(R.id.sparkLineView));
        Activity single = waitFor(SingleChannelActivity.class);
        assertTrue(AppHost.texts(single).toString(), showsRange(single, "120°F", "180°F"));

        shadowOf(single).clickMenuItem(R.id.single_channel_historical_menu);
        // The first dialog is cancelled, so the check also covers reopening the menu after a
        // cancel.
        dialog().cancel();
        shadowOf(single).clickMenuItem(R.id.single_channel_historical_menu);
        choose("Last 3 days");
        assertTrue(AppHost.texts(single).toString(), showsRange(single, "60°F", "192°F"));
        // Exactly one chart request for "Last 3 days": no duplicate and no request before it.
        assertEquals(1, chartRequests());

        shadowOf(single).clickMenuItem(R.id.single_channel_historical_menu);
        choose("Live");
        assertTrue(AppHost.texts(single).toString(), showsRange(single, "120°F", "180°F"));
        // Two more seconds pass so that any late history request would be counted.
        AppHost.runUntil(() -> false, 2);
        assertEquals("choosing Live fetches no history", 1, chartRequests());
    }

    @Test
    @Config(qualifiers = "h1400dp")
    public void channelLabelAndAlertsAreSavedOnLeaving() throws Exception {
        touch(matrixRow("Pit"));
        Activity channel = waitFor(ManageChannel2.class);
        channel.findViewById(R.id.btnAddAlert).performClick();
        RecyclerView alerts = channel.findViewById(R.id.alertsView);
        // After Add, the list holds the existing alert at row 0 and the new one at row 1.
        assertTrue(AppHost.runUntil(() -> alerts.getChildCount() == 2, 5));
        alerts.getChildAt(1).findViewById(R.id.btnAlertDetails).performClick();
        Activity alert = waitFor(ManageAlertActivity2.class);
        ((TextView) alert.findViewById(R.id.txtMinTemp)).setText("225.4");
        ((TextView) alert.findViewById(R.id.txtMaxTemp)).setText("250");
        ((TextView) alert.findViewById(R.id.txtBuffer)).setText("2.5");
        ((Switch) alert.findViewById(R.id.toggleCustomTime)).setChecked(true);
        alert.findViewById(R.id.txtStartTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's positive button reports its result through the main looper, hence the idle
        // that follows.
        picker.updateTime(21, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving the alert screen saves it; reopening the alert then shows what was stored.
        alert.onBackPressed();
        alerts.getChildAt(1).findViewById(R.id.btnAlertDetails).performClick();
        Activity again = waitFor(ManageAlertActivity2.class);
        assertEquals("a buffer of 2.5 minutes is refused", "0", text(again, R.id.txtBuffer));
        ((TextView) again.findViewById(R.id.txtBuffer)).setText("10");
        again.onBackPressed();

        // Deleting row 0 removes the existing alert, so the channel keeps only the one added here.
        alerts.getChildAt(0).findViewById(R.id.btnDeleteAlert).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Typed last: adding or deleting an alert refills the label from the stored channel.
        ((TextView) channel.findViewById(R.id.txtChannelName)).setText("Pit Temp");
        channel.onBackPressed();

        // The label is saved when the channel screen is left; the alert checks wait for it.
        assertTrue(AppHost.runUntil(() -> "Pit Temp".equals(device(SMOKER).optJSONArray("channels").optJSONObject(0).optString("channel_label")), 10));
        JSONObject saved = device(SMOKER).getJSONArray("channels").getJSONObject(0);
        assertEquals(saved.toString(), 1, saved.getJSONArray("alerts").length());
        JSONObject added = saved.getJSONArray("alerts").getJSONObject(0);
        // A delta of 0: the stored value must be exactly 225.4, not rounded.
        assertEquals("reopening keeps the decimal", 225.4, added.getDouble("temp_min"), 0);
        assertEquals(250, added.getInt("temp_max"));
        assertEquals(10, added.getInt("minutes_buffer"));
        // Only the hour and minute picked are checked; the date and the seconds are not.
        assertTrue(added.getString("time_start"), added.getString("time_start").contains(" 21:30:"));
    }

    /** The account's NFC tags as the cloud stand-in stores them. */
    static JSONArray tags() {
        // Reads the first account's live list of NFC tags, so later calls see the app's edits.
        return CloudServer.store().optJSONArray("accounts").optJSONObject(0).optJSONArray("nfc");
    }

    @Test
    public void nfcTagIsEditedAndDeleted() throws Exception {
        // The tag list is on the Settings tab that logIn opened, so the row is tapped on main
        // itself.
        Activity screen = tapRow(main, R.id.listViewNFCTags, 0, NFCManageActivity.class);
        assertEquals("Oven door", text(screen, R.id.txtLabel));
        // The degree type first: choosing it refills the fields from the stored tag.
        screen.findViewById(R.id.btnDegreeType).performClick();
        choose("°C");
        ((TextView) screen.findViewById(R.id.txtLabel)).setText("Oven dor");
        ((TextView) screen.findViewById(R.id.txtLabel)).setText("Oven door left");
        ((TextView) screen.findViewById(R.id.txtTempMin)).setText("300");
        ((TextView) screen.findViewById(R.id.txtTempMax)).setText("400");
        // The label was typed twice; the store must end up with the second text, and the limits
        // and degree type saved alongside it.
        assertTrue(AppHost.runUntil(() -> tags().optJSONObject(0).optString("label").equals("Oven door left"), 10));
        JSONObject saved = tags().getJSONObject(0);
        assertEquals(300, saved.getInt("temp_min"));
        assertEquals(400, saved.getInt("temp_max"));
        // °C, chosen above, is stored as degreetype 1.
        assertEquals(1, saved.getInt("degreetype"));
        // A moment later, once the app has reloaded the account after the save, the tag is deleted.
        AppHost.runUntil(() -> false, 3);
        shadowOf(screen).clickMenuItem(R.id.delete_nfc_tag);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The app's own list empties as soon as the delete is confirmed; the store catches up
        // within 10 seconds.
        assertEquals("the tag leaves the app's own copy at once", 0, service().getNFCTags().length());
        assertTrue(AppHost.runUntil(() -> tags().length() == 0, 10));
    }
}
