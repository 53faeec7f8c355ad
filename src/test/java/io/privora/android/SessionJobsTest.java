/*
 * Exercises the sessions feature through the app's own screens under Robolectric. A single MQTT
 * broker is started for the whole class, and AppHost is reset after each test. Each test signs in
 * with AppHost.login, reaches the sessions list through sessions(), and opens a session's detail
 * screen with open(). Results are checked both on screen and in CloudServer.store(). Every step
 * follows the same pattern: trigger a UI action, then poll with AppHost.runUntil until the
 * expected view or stored state appears, asserting on the boolean it returns.
 */
package io.privora.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cloud.CloudServer;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import io.privora.android.core.PrivoRaCache;
import io.privora.android.core.PrivoRaMQTT;
import io.privora.android.models.FBCombinedChartView;
import io.privora.android.models.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** Sessions and their notes: each job from the app's start, signed in to the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    /**
     * Device uuid of the smoker. It is the prefix of the MQTT topic the first test publishes to,
     * and it is the value expected in a saved note's "device" field. It holds the same value as
     * BleHost.SMOKER.
     */
    static final String SMOKER = "7d3c1a52-6f0e-4b8e-9c21-5a8f0e2b7c11";

    /**
     * Static and run once per class, so all tests share one broker while app state is reset
     * between them.
     */
    @BeforeClass
    public static void broker() throws Exception {
        MqttBroker.start();
    }

    /**
     * Runs after every test so the next one starts from whatever state AppHost.reset leaves,
     * whatever the previous test signed in, opened or stored.
     */
    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void sessionsTabListsSearchesInformsAndAddsASessionThatCharts() throws Exception {
        // Only this test calls joinCloud, because only it depends on a live MQTT temperature
        // message reaching the new session.
        MqttBroker.joinCloud();
        Activity main = AppHost.login();
        ListView list = sessions(main);
        // The two seeded sessions in list order. Later tests find "Sunday Roast" stored under id
        // 2.
        assertEquals(List.of("Sunday Roast", "Saturday Brisket"), titles(list));

        ((SearchView) main.findViewById(R.id.sessionSearch)).setQuery("brisket", false);
        // The lowercase query "brisket" still matches "Saturday Brisket", so the filter ignores
        // case. Clearing the query at the next step must bring back both rows.
        assertTrue(AppHost.runUntil(() -> titles(list).equals(List.of("Saturday Brisket")), 5));
        ((SearchView) main.findViewById(R.id.sessionSearch)).setQuery("", false);
        assertTrue(AppHost.runUntil(() -> list.getCount() == 2, 5));

        shadowOf(main).clickMenuItem(R.id.sessions_info);
        assertEquals(main.getString(R.string.about_sessions), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Dismisses the info dialog so that the next getLatestAlertDialog call returns the
        // add-session confirmation, not this one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Adding a session before the client connects could leave it unsubscribed from the
        // smoker's templog topic, so the message published below would be missed.
        assertTrue(AppHost.runUntil(() -> PrivoRaMQTT.mInstance != null && PrivoRaMQTT.mInstance.mqttAndroidClient.isConnected(), 20));
        AppHost.runUntil(() -> false, 2);   // its subscriptions go out
        shadowOf(main).clickMenuItem(R.id.action_add_session);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the add dialog with its defaults should create id 3, one past the seeded ids,
        // in the cloud store.
        assertTrue(AppHost.runUntil(() -> stored(3) != null, 10));
        // The smoker reports a temperature into the new session.
        MqttBroker.client("smoker").publish(SMOKER + "/templog", new JSONObject().put("date", Instant.now().plusSeconds(1).toString())
                .put("temp", 231.5).put("channel", 1).put("degreetype", 2).toString().getBytes(), 1, false);
        // Gives the app time to take in the templog reading. It is dated one second past now and
        // comes from channel 1 with degreetype 2.
        AppHost.runUntil(() -> false, 2);

        SessionDetailActivity detail = open(main, "Session 3");
        FBCombinedChartView chart = detail.findViewById(R.id.chartWidget);
        assertTrue(AppHost.runUntil(() -> labels(chart).contains("Pit"), 10));
        // The Pit dataset's first entry must carry exactly the published 231.5, so the reading
        // reached the chart unchanged.
        assertEquals(231.5f, chart.getData().getDataSetByLabel("Pit", false).getEntryForIndex(0).getY(), 0);
    }

    @Test
    public void detailShowsHeaderChartReadingsNotesTogglesDriveAndEditsSharesDeletes() throws Exception {
        // No joinCloud here. Everything shown comes from the seeded session and the cloud store.
        Activity main = AppHost.login();
        SessionDetailActivity detail = open(main, "Sunday Roast");
        FBCombinedChartView chart = detail.findViewById(R.id.chartWidget);
        assertTrue(AppHost.runUntil(() -> labels(chart).containsAll(List.of("Pit", "Brisket", "Oven", "Roast")), 10));
        ViewPager pager = detail.findViewById(R.id.view_pager);
        // Page indices are 0 for the chart, 1 for the readings and 2 for the notes. The next step
        // moves to the notes page.
        assertEquals(3, pager.getAdapter().getCount());   // chart, readings, notes
        pager.setCurrentItem(2);
        // Header and notes texts: the title, a two-hour duration, the two instant readings in °F
        // and the seeded note "Fire lit".
        assertTrue(AppHost.runUntil(() -> AppHost.texts(detail).containsAll(List.of("Sunday Roast", "2 hours", "351.2°F", "349.8°F", "Fire lit")), 5));

        // The drive layer cycles on (every channel of the drive device with fan and set point), filtered (its control channel), off.
        ImageView drive = detail.findViewById(R.id.img_drive_button);
        drive.performClick();
        // First click: Oven and Roast drop out and the drive's Speed and Set Point join Pit and
        // Brisket. Spark and Notes stay last in every state.
        assertTrue(AppHost.runUntil(() -> labels(chart).equals(List.of("Pit", "Brisket", "Speed", "Set Point", "Spark", "Notes")), 5));
        assertEquals(R.drawable.drive_on_2020, shadowOf(drive.getDrawable()).getCreatedFromResId());
        drive.performClick();
        // Second click keeps only Pit from the device channels, alongside the drive datasets.
        assertTrue(AppHost.runUntil(() -> labels(chart).equals(List.of("Pit", "Speed", "Set Point", "Spark", "Notes")), 5));
        drive.performClick();
        // Third click returns the full channel set, so the toggle cycles through three states and
        // back to the off icon.
        assertTrue(AppHost.runUntil(() -> labels(chart).equals(List.of("Pit", "Brisket", "Oven", "Roast", "Spark", "Notes")), 5));
        assertEquals(R.drawable.drive_off_2020, shadowOf(drive.getDrawable()).getCreatedFromResId());

        // The share action starts a chooser. The actual send intent is inside it under
        // EXTRA_INTENT.
        Intent chooser = starts(() -> shadowOf(detail).clickMenuItem(R.id.shareSession));
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Expected text is title, a space, then the share URL built from the session's stored
        // share_key.
        assertEquals("Sunday Roast https://share.example/" + stored(2).getString("share_key"), link);

        Intent edit = starts(() -> shadowOf(detail).clickMenuItem(R.id.edit_session));
        assertEquals(".forms.ManageSession", edit.getComponent().getShortClassName());
        // The edit form gets the session's cloud id, 2, as the "sessionID" extra.
        assertEquals(2, edit.getIntExtra("sessionID", 0));

        AppHost.runUntil(() -> false, 5);   // a while on the screen: the app asks for its list at most every five seconds
        shadowOf(detail).clickMenuItem(R.id.delete_session);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming deletion must remove id 2 from the cloud store and finish the detail screen.
        assertTrue(AppHost.runUntil(() -> stored(2) == null, 10));
        assertTrue(detail.isFinishing());
        ListView list = sessions(main);
        // Its result is not asserted. The assertEquals that follows reports the actual titles if
        // the list never updated.
        AppHost.runUntil(() -> titles(list).equals(List.of("Saturday Brisket")), 10);
        assertEquals(List.of("Saturday Brisket"), titles(list));
    }

    @Test
    public void deletingAnInstantReadingRemovesItFromTheCloudAndTheList() throws Exception {
        Activity main = AppHost.login();
        SessionDetailActivity detail = open(main, "Sunday Roast");
        ((ViewPager) detail.findViewById(R.id.view_pager)).setCurrentItem(1);
        ListView readings = detail.findViewById(R.id.sparkReadings);
        // Newest first, two rows. "Oven door" is the label attached to the older reading.
        assertTrue(AppHost.runUntil(() -> readings.getChildCount() == 2 && AppHost.texts(detail).contains("Oven door"), 10));

        readings.getChildAt(1).findViewById(R.id.btnInstantReadOptions).performClick();   // newest first: the older, labelled 351.2° reading
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the delete item, since the test cannot tap
        // the shown menu entry.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.mnuDeleteInstantReading));

        // Both sides must shrink: the cloud's instant_readings array and the on-screen rows.
        assertTrue(AppHost.runUntil(() -> stored(2).optJSONArray("instant_readings").length() == 1 && readings.getChildCount() == 1, 10));
        assertEquals(349.8, stored(2).getJSONArray("instant_readings").getJSONObject(0).getDouble("temp"), 0);
        assertFalse(AppHost.texts(detail).contains("351.2°F"));
        assertFalse("the label went with its reading", AppHost.texts(detail).contains("Oven door"));
    }

    /**
     * Native graphics mode lets Bitmap really encode and decode JPEGs, so the saved photos can be
     * checked pixel by pixel.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void noteWithTextTimeChannelAndTwoPhotosSavesReadsBackAndDeletes() throws Exception {
        Activity main = AppHost.login();
        SessionDetailActivity detail = open(main, "Sunday Roast");
        ((ViewPager) detail.findViewById(R.id.view_pager)).setCurrentItem(2);
        // Lets the notes page settle for a second before its add button is pressed.
        AppHost.runUntil(() -> false, 1);
        Activity edit = opens(() -> detail.findViewById(R.id.add_note).performClick());

        ((EditText) edit.findViewById(R.id.txt_note_text)).setText("Spritzed with apple juice");
        edit.findViewById(R.id.txt_note_channel).performClick();
        MaterialDialog channels = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Backyard Smoker Brisket", channels.getItems().get(1).toString());
        // Item index 1, "Backyard Smoker Brisket", is later stored as channel 2 and shown as "Ch
        // 2".
        channels.setSelectedIndex(1);
        channels.getActionButton(DialogAction.POSITIVE).performClick();
        ZonedDateTime at = ZonedDateTime.now().minusMinutes(30);   // within the session, which began two hours ago
        edit.findViewById(R.id.txt_note_time).performClick();
        // A date picker comes up first only in that case. Otherwise the time field goes straight
        // to the time picker.
        if (ShadowDialog.getLatestDialog() instanceof DatePickerDialog) {   // the session began on another day
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePickerDialog months count from zero, so a March time gives 2 here.
            date.updateDate(at.getYear(), at.getMonthValue() - 1, at.getDayOfMonth());
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(at.getHour(), at.getMinute());
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // How the form is expected to show the chosen time, for example 14:05 as "2:05 PM".
        String shown = at.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US));

        // A photo from the gallery ...
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A 400×300 red JPEG for the gallery pick.
        byte[] red = jpeg(400, 300, 0xFFCC2200);
        // The app's content resolver will return these bytes when it opens the picked uri.
        shadowOf(edit.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(red));
        edit.findViewById(R.id.btn_image).performClick();
        // The gallery pick is answered by hand with RESULT_OK and the picked uri as the result
        // data.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        // ... and one from the camera, once storage is allowed; on a device Pictures lies in external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The camera button first asks for a permission. The test grants it and replays the
        // result, and only then is the capture intent started.
        edit.findViewById(R.id.btn_camera).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(edit).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        edit.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Plays the camera's part: a 300×400 blue JPEG is written to Pictures under the file name
        // from the EXTRA_OUTPUT uri.
        Files.write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()).toPath(), jpeg(300, 400, 0xFF0044CC));
        // No result data, because the app reads the photo back from the output file it asked for.
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
        AppHost.runUntil(() -> false, 1);
        // The form must show the formatted time, the channel and a count of two photos.
        assertTrue(AppHost.texts(edit).toString(), AppHost.texts(edit).containsAll(List.of(shown, "Ch 2", "2 items")));

        // Rearrange: drag the first photo onto the second; then make the (now first) camera photo the cover.
        RecyclerView grid = edit.findViewById(R.id.fb_media_recycler);
        edit.findViewById(R.id.btn_rearrange).performClick();
        // Rearrange mode is switched on and the main looper advanced 100 ms so the grid is laid
        // out before the drag.
        idle(100);
        drag(grid, grid.getChildAt(0), grid.getChildAt(1));
        edit.findViewById(R.id.btn_rearrange).performClick();
        idle(100);
        // After the drag the camera photo sits at position 0. A long press on it opens the photo
        // options.
        grid.getChildAt(0).performLongClick();
        MaterialDialog options = (MaterialDialog) ShadowDialog.getLatestDialog();
        options.setSelectedIndex(0);   // Use as Session Cover
        options.getActionButton(DialogAction.POSITIVE).performClick();

        // Saving must finish the editor. The new note lands at index 1, after the seeded note.
        shadowOf(edit).clickMenuItem(R.id.update_note);
        assertTrue(AppHost.runUntil(edit::isFinishing, 10));
        JSONObject note = stored(2).getJSONArray("notes").getJSONObject(1);
        assertEquals("Spritzed with apple juice", note.getString("note_text"));
        assertEquals(SMOKER, note.getString("device"));
        assertEquals(2, note.getInt("channel"));
        // Compared to the minute only, because the time picker sets hours and minutes.
        assertEquals(at.truncatedTo(ChronoUnit.MINUTES).toInstant(), Instant.parse(note.getString("note_time")).truncatedTo(ChronoUnit.MINUTES));
        JSONArray media = note.getJSONArray("media");
        assertEquals(2, media.length());
        // The cover flag follows the photo chosen after the drag, which now comes first.
        assertEquals(List.of(true, false), List.of(media.getJSONObject(0).getBoolean("session_cover"), media.getJSONObject(1).getBoolean("session_cover")));
        // The ints widen to doubles, so the 0x040404 (263172) tolerance bounds the difference
        // between the packed ARGB values as numbers, not each channel. This allows for JPEG drift.
        assertEquals(0xFF0044CC, stored(media.getJSONObject(0)).getPixel(5, 5), 0x040404);   // the camera's blue first
        assertEquals(0xFFCC2200, stored(media.getJSONObject(1)).getPixel(5, 5), 0x040404);

        // Read back: the session's notes, then the note's page, whose photos come from the stand-in into the file cache.
        RecyclerView rows = detail.findViewById(R.id.note_rows_recycler_view);
        // The notes list now has two rows, the seeded one and the new one.
        assertTrue(AppHost.runUntil(() -> rows.getChildCount() == 2 && AppHost.texts(detail).contains("Spritzed with apple juice"), 5));
        Activity pages = opens(() -> rows.getChildAt(1).performClick());
        // Waits until both photos, fetched by their public_path, are in PrivoRaCache before
        // checking the page.
        assertTrue(AppHost.runUntil(() -> PrivoRaCache.getFileContents(media.optJSONObject(1).optString("public_path")) != null
                && PrivoRaCache.getFileContents(media.optJSONObject(0).optString("public_path")) != null, 10));
        assertTrue(AppHost.texts(pages).toString(), AppHost.texts(pages).containsAll(List.of("Note 2 of 2", "Spritzed with apple juice", "2 photos")));
        ((ViewPager) pages.findViewById(R.id.view_pager)).setCurrentItem(0);
        // Paging back shows the seeded note. The next step returns to page 1 so edit_note acts on
        // the new note.
        assertTrue(AppHost.runUntil(() -> AppHost.texts(pages).contains("Note 1 of 2"), 5));
        ((ViewPager) pages.findViewById(R.id.view_pager)).setCurrentItem(1);

        // Edit it from its page.
        Activity again = opens(() -> shadowOf(pages).clickMenuItem(R.id.edit_note));
        ((EditText) again.findViewById(R.id.txt_note_text)).setText("Spritzed twice");
        shadowOf(again).clickMenuItem(R.id.update_note);
        assertTrue(AppHost.runUntil(() -> "Spritzed twice".equals(stored(2).optJSONArray("notes").optJSONObject(1).optString("note_text")) && again.isFinishing(), 10));
        // Editing only the text keeps both photos attached.
        assertEquals(2, stored(2).getJSONArray("notes").getJSONObject(1).getJSONArray("media").length());

        // Delete it: the stand-in's empty answer reaches every note screen's receiver.
        Activity last = opens(() -> shadowOf(pages).clickMenuItem(R.id.edit_note));
        shadowOf(last).clickMenuItem(R.id.delete_note);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting must leave one note in the cloud and finish the editor.
        assertTrue(AppHost.runUntil(() -> stored(2).optJSONArray("notes").length() == 1 && last.isFinishing(), 10));
        // Gives every open note screen two seconds to handle the delete's answer before the test
        // ends.
        AppHost.runUntil(() -> false, 2);
    }

    static ListView sessions(Activity main) throws Exception {
        main.findViewById(R.id.nav_sessions).performClick();
        // A one-slot array so the lambda can hand back the list it found.
        ListView[] list = {null};
        // Waits until the sessions fragment is shown and its list has at least one row.
        assertTrue(AppHost.runUntil(() -> (list[0] = main.findViewById(R.id.sessionsList)) != null && list[0].getCount() > 0, 10));
        return list[0];
    }

    static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        // The adapter's items are Session objects, so titles come from getTitle in adapter order.
        for (int i = 0; i < list.getCount(); i++) out.add(((Session) list.getItemAtPosition(i)).getTitle());
        return out;
    }

    static SessionDetailActivity open(Activity main, String title) throws Exception {
        ListView list = sessions(main);
        assertTrue(AppHost.runUntil(() -> titles(list).contains(title), 10));
        // This position is used as both the child index and the item id. It matches the child only
        // while the list is unscrolled.
        int at = titles(list).indexOf(title);
        return (SessionDetailActivity) opens(() -> list.performItemClick(list.getChildAt(at), at, at));
    }

    static Activity opens(Runnable action) throws Exception {
        starts(action);
        return AppHost.next();
    }

    /** Runs the action and returns the first activity it starts, left for AppHost.next() to open. */
    static Intent starts(Runnable action) throws Exception {
        // Drains intents left over from earlier steps, so the peek below can only see something
        // the action started.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        action.run();
        Intent[] started = {null};
        // Peek, not get, so the intent stays queued for AppHost.next() in opens().
        assertTrue(AppHost.runUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null, 10));
        return started[0];
    }

    static JSONObject stored(int id) {
        JSONArray all = CloudServer.store().optJSONArray("sessions");
        // Linear scan by "id". It returns null when no session matches, which the deletion checks
        // wait for.
        for (int i = 0; i < all.length(); i++) if (all.optJSONObject(i).optInt("id") == id) return all.optJSONObject(i);
        return null;
    }

    /** A photo as the stand-in keeps it. */
    static Bitmap stored(JSONObject media) {
        // Finds the note media's blob in the store's "media" object by media_uuid and decodes it
        // as default Base64.
        byte[] blob = Base64.decode(CloudServer.store().optJSONObject("media").optJSONObject(media.optString("media_uuid")).optString("blob"), 0);
        return BitmapFactory.decodeByteArray(blob, 0, blob.length);
    }

    static List<String> labels(FBCombinedChartView chart) {
        List<String> out = new ArrayList<>();
        // Empty when the chart has no data yet, so runUntil checks on labels can simply wait.
        if (chart.getData() != null) for (IDataSet<?> set : chart.getData().getDataSets()) out.add(set.getLabel());
        return out;
    }

    static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Solid-colour JPEG at quality 90, as a gallery or camera would supply.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static void idle(int millis) {
        // Advances the main looper's clock, running any messages and delayed work due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger's long press on one view of the list, moved onto another and lifted. */
    static void drag(RecyclerView list, View from, View to) {
        // Starts at the centre of the source view and moves only horizontally by the gap between
        // the two views' left edges.
        float x = from.getLeft() + from.getWidth() / 2f, y = from.getTop() + from.getHeight() / 2f, dx = to.getLeft() - from.getLeft();
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for a second passes the long-press timeout, so the grid starts a drag before any
        // move arrives.
        idle(1000);
        for (int step = 1; step <= 4; step++) {
            // Four moves, each a quarter of dx, so the drag passes over the target step by step.
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * step / 4, y, 0));
            idle(50);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y, 0));
        // After lifting, 300 ms lets the drop and its animation finish.
        idle(300);
    }
}
