package io.privora.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import cloud.CloudServer;
import io.privora.android.core.PrivoRaService;
import io.privora.android.forms.ManageChannelAuto;
import io.privora.android.forms.ManageSession;
import io.privora.android.models.Session;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The form screens (QMBForm and NexusDialog stand-ins), each from the app's start after login. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class FormJobsTest {
    static final String SMOKER = "7d3c1a52-6f0e-4b8e-9c21-5a8f0e2b7c11";

    @After
    public void tearDown() throws Exception {
        // Resets the app host between tests so that state from one test, such as open screens,
        // does not leak into the next.
        AppHost.reset();
    }

    @Test
    public void editAccountSendsNamesCompanyToneAndAlerts() throws Exception {
        Activity main = AppHost.login();
        main.findViewById(R.id.nav_settings2).performClick();
        // The settings tab fills in after the click, so the test waits until the account button
        // exists before clicking it.
        assertTrue(AppHost.runUntil(() -> main.findViewById(R.id.manage_account_button) != null, 5));
        main.findViewById(R.id.manage_account_button).performClick();
        Activity account = AppHost.next();
        shadowOf(account).clickMenuItem(R.id.action_edit_account);
        Activity edit = AppHost.next();
        type(edit, "First Name", "Samuel");
        type(edit, "Last Name", "Pitt-Smith");
        type(edit, "Company", "Pitt BBQ Co");
        // The comma-separated SMS list is saved exactly as typed, as the check on alert_sms shows.
        type(edit, "SMS", "+15550199,+15550123");
        type(edit, "Email", "pit@example.com");
        List<ShadowMediaPlayer> played = new ArrayList<>();
        // Every media source reports a length of 300 and no preparation delay, so the tone preview
        // can be prepared and started at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Records each MediaPlayer the app creates, so the tone preview can be checked below.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        cell(edit, "Notification Tone").performClick();
        ShadowAlertDialog tones = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Clicks the "Long" item by looking up its index among the dialog's labels rather than
        // relying on a fixed position.
        tones.clickOnItem(Arrays.asList(tones.getItems()).indexOf("Long"));
        assertEquals("the long tone plays its sample", R.raw.long_sample_tone, played.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.get(0).getState());

        // Back closes the screen; together with the pause below, this is what gets the edits to
        // the cloud in this test.
        edit.onBackPressed();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(edit);   // as the system pauses the closing screen
        // The cloud store's account object is polled in place, so the wait below sees the change
        // as soon as the upload lands.
        JSONObject cook = CloudServer.store().getJSONArray("accounts").getJSONObject(0);
        assertTrue(AppHost.runUntil(() -> "Samuel".equals(cook.optString("first_name")), 10));
        JSONObject profile = cook.getJSONObject("userprofile");
        assertEquals("Pitt-Smith", cook.getString("last_name"));
        assertEquals("Pitt BBQ Co", profile.getString("company"));
        assertEquals("+15550199,+15550123", profile.getString("alert_sms"));
        assertEquals("pit@example.com", profile.getString("alert_emails"));
        // The tone is saved in lowercase even though the list shows "Long".
        assertEquals("long", profile.getString("notification_tone"));
    }

    @Test
    public void editSessionSendsTitleTimesDescriptionAndSharing() throws Exception {
        Activity main = AppHost.login();
        main.findViewById(R.id.nav_sessions).performClick();
        assertTrue(AppHost.runUntil(() -> main.findViewById(R.id.sessionsList) != null
                && ((ListView) main.findViewById(R.id.sessionsList)).getCount() > 1, 10));
        ListView sessions = main.findViewById(R.id.sessionsList);
        int at = 0;
        while (!"Saturday Brisket".equals(((Session) sessions.getItemAtPosition(at)).getTitle())) at++;
        // Using at as both position and id passes the row's index; getChildAt(at) relies on the
        // row being laid out on the tall screen.
        sessions.performItemClick(sessions.getChildAt(at), at, at);
        Activity detail = AppHost.next();
        shadowOf(detail).clickMenuItem(R.id.edit_session);
        Activity edit = AppHost.next();
        ((EditText) field(edit, "Title")).setText("Saturday Packer");
        ((EditText) field(edit, "Description")).setText("Post oak, 12 hours");
        ((Spinner) field(edit, "Shared")).setSelection(1);
        // DatePickerDialog months count from zero, so month 4 here is May; the checks below build
        // the expected time with month 5.
        pickDate(edit, "Start Date", 2024, 4, 4);
        pickTime(edit, "Start Time", 9, 15);
        pickDate(edit, "End Date", 2024, 4, 5);
        pickTime(edit, "End Time", 1, 45);
        // A never-true condition lets pending UI work from the pickers run before the action bar
        // is checked.
        AppHost.runUntil(() -> false, 1);
        assertTrue("Up is shown", (((AppCompatActivity) edit).getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Pressing Up saves the session, and the store is then polled for the new title.
        shadowOf(edit).clickMenuItem(android.R.id.home);

        JSONObject saturday = CloudServer.store().getJSONArray("sessions").getJSONObject(0);
        assertTrue(AppHost.runUntil(() -> "Saturday Packer".equals(saturday.optString("title")), 10));
        assertEquals("Post oak, 12 hours", saturday.getString("description"));
        assertEquals(true, saturday.getBoolean("shared"));
        ZoneId zone = ZoneId.systemDefault();
        // The times are stored as the UTC instant of the local wall-clock time picked, for example
        // 9:15 on 4 May in the JVM's default zone.
        assertEquals(ZonedDateTime.of(2024, 5, 4, 9, 15, 0, 0, zone).toInstant().toString(), saturday.getString("start_time"));
        assertEquals(ZonedDateTime.of(2024, 5, 5, 1, 45, 0, 0, zone).toInstant().toString(), saturday.getString("end_time"));
    }

    @Test
    public void editingASessionWithoutADescriptionSavesItsTitle() throws Exception {
        AppHost.cloud();
        JSONObject saturday = CloudServer.store().getJSONArray("sessions").getJSONObject(0);
        // Removes the description so that the session has none when the form opens.
        saturday.remove("description");
        saturday.remove("notes");   // which the app would read in its place
        AppHost.signIn("cook@example.com", "smokering1");
        int id = saturday.getInt("id");
        // ManageSession looks the session up by id in the service, so the test waits until the
        // service has loaded it.
        assertTrue(AppHost.runUntil(() -> PrivoRaService.getInstance(RuntimeEnvironment.getApplication()).userSessions.getItem(id) != null, 10));
        Activity edit = open(ManageSession.class, new Intent().putExtra("sessionID", id));
        ((EditText) field(edit, "Title")).setText("Saturday Packer");
        shadowOf(edit).clickMenuItem(android.R.id.home);
        assertTrue(AppHost.runUntil(() -> "Saturday Packer".equals(saturday.optString("title")), 10));
    }

    @Test
    public void olderFormScreensOpen() throws Exception {
        // Nothing in the app starts these twins; each opens with the extras its code reads.
        AppHost.login();
        // Channel 11 of the smoker is shown with its label, title and alert range; each check only
        // requires these texts to be present among the screen's texts.
        Activity channel = open(ManageChannel.class, new Intent().putExtra("deviceID", SMOKER).putExtra("channelID", 11));
        assertTrue(AppHost.texts(channel).containsAll(Arrays.asList("Label", "Pit", "Min: 200°F, Max: 275°F", "Add New Alert")));
        Activity alert = open(ManageAlertActivity.class, new Intent().putExtra("alert_id", 1));
        assertTrue(AppHost.texts(alert).containsAll(Arrays.asList("Max Temp", "275.0", "Min Temp", "200.0", "App Notifications")));
        Activity wifi = open(ManageWifi.class, new Intent().putExtra("deviceID", SMOKER));
        assertTrue(AppHost.texts(wifi).containsAll(Arrays.asList("Network Name", "Password", "Connect", "Reset WiFi")));
        Activity auto = open(ManageChannelAuto.class, new Intent().putExtra("deviceID", SMOKER).putExtra("channelID", 11));
        assertTrue(AppHost.texts(auto).containsAll(Arrays.asList("Label", "Enabled", "Notes")));
    }

    /**
     * setup() takes the activity through create, start and resume. The intent's target is set to
     * the requested screen while its extras are kept.
     */
    private static Activity open(Class<? extends Activity> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    private static void pickDate(Activity activity, String label, int year, int month, int day) {
        // Clicking the field opens its picker, and the latest dialog shown is that picker; the
        // positive button applies the date.
        field(activity, label).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void pickTime(Activity activity, String label, int hour, int minute) {
        // This works the same way as pickDate but for a TimePickerDialog; the hour is on the
        // 24-hour clock, so 1:45 is early morning.
        field(activity, label).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static void type(Activity activity, String title, String text) {
        EditText edit = (EditText) field(activity, title);
        // The field is focused before its text is set, as it would be when a person types.
        edit.requestFocus();
        edit.setText(text);
    }

    static void choose(Activity activity, String title, String option) throws InterruptedException {
        Spinner spinner = (Spinner) field(activity, title);
        // Selects each item whose text matches, so with duplicates the last match wins; if nothing
        // matches, the selection is left unchanged.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (option.equals(spinner.getItemAtPosition(i).toString())) spinner.setSelection(i);
        }
        // Gives queued main-thread work a turn so that the spinner's selection reaches the form
        // before the next step.
        AppHost.runUntil(() -> true, 1);
    }

    /** The field beside or below a row's title. */
    static View field(Activity activity, String title) {
        // Assumes the row holds the title at child 0 and the input at child 1; it fails if no row
        // has that title, because cell then returns null.
        return ((ViewGroup) cell(activity, title)).getChildAt(1);
    }

    /** The row whose title is shown with the given text (the last such text: a section may bear its row's title). */
    static View cell(Activity activity, String title) {
        // All matches are collected and the last one in depth-first order is used, since a section
        // header can show the same text earlier in the tree.
        List<View> found = new ArrayList<>();
        find(activity.getWindow().getDecorView(), title, found);
        // Returns null when no text matches; otherwise it returns the parent view of the matching
        // label.
        return found.isEmpty() ? null : (View) found.get(found.size() - 1).getParent();
    }

    private static void find(View view, String text, List<View> found) {
        // contentEquals compares against any CharSequence, including styled text. Hidden views are
        // searched too, unlike MainTabsTest.find.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), text, found);
        }
    }
}
