/*
 * Drives the Analyze tab from a fresh launch. The test loads the cloud store, signs in, and uses a
 * second MQTT client to publish board readings through the broker started once for the class.
 * Helpers open the tab and the analysis list, pick dialog items and fill the predictive and
 * comparison forms by row index. Results are read from the chart's line sets, the ETA label and
 * the analyses saved in the store. The time checks rest on t0 and seeded, which bracket the
 * store's load, so an ETA is accepted anywhere in that window. The rule tests edit the store's
 * brisket logs or its Brisket ETA layer between cloud() and signIn().
 */
package io.privora.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import cloud.CloudServer;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import io.privora.android.core.PrivoRaMQTT;
import io.privora.android.core.PrivoRaService;
import io.privora.android.models.FBCombinedChartView;
import io.privora.android.models.Session;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Analyses, from the app's start after login, while the seed's session 2 runs (its
 * brisket rises 0.5°F a minute, 180°F when the store loads): the list and analysis screen, the
 * predictive and session compare forms, the cloud copy, and the prediction rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyzeJobsTest {
    /**
     * SMOKER's channel 2 is the brisket and PROBE's channel 2 is the roast, matching report() and
     * the channels the forms pick.
     */
    static final String SMOKER = "7d3c1a52-6f0e-4b8e-9c21-5a8f0e2b7c11", PROBE = "b2e4f6a8-1c3d-4e5f-8a9b-0c1d2e3f4a5b";
    /**
     * t0 is taken before the store loads and seeded after it; boards is the client that publishes
     * readings, and main is the signed-in activity.
     */
    long t0, seeded;
    MqttClient boards;
    Activity main;

    @BeforeClass
    public static void broker() throws Exception {
        // One broker serves every test in the class, so tearDown must clear what each test leaves
        // on it.
        MqttBroker.start();
    }

    @After
    public void tearDown() throws Exception {
        // Disconnects the boards client and drops the app's subscriptions before reset, so the
        // shared broker sends nothing into the next test.
        if (boards != null) boards.disconnect();
        if (PrivoRaMQTT.mInstance != null) PrivoRaMQTT.mInstance.unsubscribeAll();
        AppHost.reset();
    }

    /** Starts the cloud stand-in; a test may change its store before signIn(). */
    void cloud() throws Exception {
        t0 = System.currentTimeMillis();
        AppHost.cloud();
        seeded = System.currentTimeMillis();   // the store's "now" lies between t0 and this, seconds apart on a busy machine
        MqttBroker.joinCloud();
    }

    void signIn() throws Exception {
        main = AppHost.signIn("cook@example.com", "smokering1");
        // A separate client named boards publishes readings the way the devices would.
        boards = MqttBroker.client("boards");
    }

    /** The boards report a reading on each channel: the brisket goes on rising 0.5°F a minute, the roast 0.4. */
    void report() throws Exception {
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);   // the app takes a reading only if it is of a later second
        // Minutes since t0 keep both lines steady. For example, 30 minutes in, the brisket reads
        // 180 + 0.5 × 30 = 195°F and the roast 118 + 0.4 × 30 = 130°F. Channel 1 of each device
        // stays at 222 and 350.
        double min = (System.currentTimeMillis() - t0) / 60000.0;
        double[][] temps = {{222, 180 + 0.5 * min}, {350, 118 + 0.4 * min}};
        String[] uuids = {SMOKER, PROBE};
        // Each of the four readings goes to the topic uuid/templog as JSON with an ISO-8601 date,
        // channel 1 or 2 and degreetype 2, published at QoS 1 and not retained.
        for (int d = 0; d < 2; d++)
            for (int c = 0; c < 2; c++)
                boards.publish(uuids[d] + "/templog", new JSONObject().put("date", Instant.now().toString()).put("temp", temps[d][c])
                        .put("channel", c + 1).put("degreetype", 2).toString().getBytes(), 1, false);
        PrivoRaService app = PrivoRaService.getInstance(main);
        // The roast reading is published last, so its exact value reaching PROBE channel 2 in the
        // app is the sign that the batch has arrived.
        assertTrue(AppHost.runUntil(() -> app.userDevices.getItem(PROBE).getChannel(2).getCurrentTemp() != null
                && app.userDevices.getItem(PROBE).getChannel(2).getCurrentTemp().getTemperatureValue() == temps[1][1], 10));
    }

    boolean shows(String... texts) {
        return AppHost.texts(main).containsAll(List.of(texts));
    }

    void analyzeTab(String... texts) throws Exception {
        main.findViewById(R.id.nav_analyze).performClick();
        // The failure message is the list of the screen's texts, to show what appeared instead.
        assertTrue(AppHost.texts(main).toString(), AppHost.runUntil(() -> shows(texts), 15));
    }

    void open(String title) throws Exception {
        shadowOf(main).clickMenuItem(R.id.analyze_list_menu_item);
        RecyclerView[] list = {null};
        // The list fills asynchronously; the one-element array lets the lambda hand the found view
        // back to the loop.
        assertTrue(AppHost.runUntil(() -> (list[0] = main.findViewById(R.id.analyzeList)) != null && list[0].getChildCount() > 0, 10));
        // Only rows laid out as children are searched, and every row whose title matches gets
        // clicked.
        for (int i = 0; i < list[0].getChildCount(); i++)
            if (title.equals(((TextView) list[0].getChildAt(i).findViewById(R.id.txt_analyze_title)).getText().toString()))
                list[0].getChildAt(i).performClick();
        assertTrue(AppHost.texts(main).toString(), AppHost.runUntil(() -> shows(title, "All analyses"), 10));
    }

    /** Taps an item of the app's latest list dialog, then OK. */
    static void choose(String item) {
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The item's index in getItems is used as its child index in the dialog's RecyclerView.
        dialog.getRecyclerView().getChildAt(dialog.getItems().indexOf(item)).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    Activity newAnalysis(String type) throws Exception {
        report();
        shadowOf(main).clickMenuItem(R.id.analyze_list_menu_item);
        AppHost.runUntil(() -> main.findViewById(R.id.button_new_analyze) != null, 5);
        main.findViewById(R.id.button_new_analyze).performClick();
        choose(type);
        return AppHost.next();
    }

    static RecyclerView rows(Activity form) {
        return form.findViewById(R.id.linear_analysis_recycler_view);
    }

    static void type(Activity form, int row, String text) {
        ((TextView) rows(form).getChildAt(row).findViewById(R.id.txtAnalyzeTargetTemperature)).setText(text);
    }

    /** New predictive analysis "Brisket done" on the brisket, target 203°F, saved and started. */
    void predictive() throws Exception {
        // Form rows by index: 0 holds the title, 1 the channel button and 2 the target. type()
        // writes into each row's txtAnalyzeTargetTemperature field, the title row included.
        Activity form = newAnalysis("Predictive");
        type(form, 0, "Brisket done");
        rows(form).getChildAt(1).findViewById(R.id.btn_analyze_channel).performClick();
        choose("Brisket (2)");
        type(form, 2, "203");
        assertTrue(AppHost.texts(form).containsAll(List.of("Brisket done", "Brisket", "203")));
        shadowOf(form).clickMenuItem(R.id.save_analyze);
        // Saving is confirmed by the analysis appearing in the account's store entry, not by
        // anything on screen.
        assertTrue(AppHost.runUntil(() -> stored("Brisket done") != null, 10));
        form.findViewById(R.id.btnViewAnalysis).performClick();
        AppHost.closeFinished();
        assertTrue(AppHost.runUntil(() -> shows("Brisket done", "203°F"), 15));
    }

    /** New comparison "Roast vs brisket": the roast against Saturday's brisket channel only, saved and started. */
    void comparison() throws Exception {
        // Here row 2 holds the compare-session and channel buttons instead of a target.
        Activity form = newAnalysis("Session Comparison");
        type(form, 0, "Roast vs brisket");
        rows(form).getChildAt(1).findViewById(R.id.btn_analyze_channel).performClick();
        choose("Roast (2)");
        rows(form).getChildAt(2).findViewById(R.id.btnCompareSession).performClick();
        // Because the condition never holds, runUntil simply runs the app for its whole limit,
        // which gives the session picker time to appear.
        AppHost.runUntil(() -> false, 2);
        DialogFragment picker = (DialogFragment) ((FragmentActivity) form).getSupportFragmentManager().findFragmentByTag("session-picker-tag");
        ListView sessions = picker.getDialog().findViewById(R.id.sessionsList);
        int at = 0;
        while (!"Saturday Brisket".equals(((Session) sessions.getItemAtPosition(at)).getTitle())) at++;
        sessions.performItemClick(sessions.getChildAt(at), at, at);
        AppHost.runUntil(() -> false, 1);
        rows(form).getChildAt(2).findViewById(R.id.btnChannels).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog channels = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The past session offers both of its channels. Clicking the first item turns Pit off and
        // leaves only Brisket, which is why the form reads "1 channel".
        assertEquals(List.of("Pit (1)", "Brisket (2)"), channels.getItems());
        channels.getRecyclerView().getChildAt(0).performClick();
        channels.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(AppHost.texts(form).containsAll(List.of("Roast vs brisket", "Roast", "Saturday Brisket", "1 channel")));
        shadowOf(form).clickMenuItem(R.id.save_analyze);
        assertTrue(AppHost.runUntil(() -> stored("Roast vs brisket") != null, 10));
        form.findViewById(R.id.btnViewAnalysis).performClick();
        AppHost.closeFinished();
        // A new comparison starts with no offset, shown as "0 min".
        assertTrue(AppHost.runUntil(() -> shows("Roast vs brisket", "Saturday Brisket", "1 channel", "0 min"), 15));
    }

    /** The line sets on the analysis chart, as label:entries. */
    List<String> chart() {
        List<String> sets = new ArrayList<>();
        FBCombinedChartView chart = main.findViewById(R.id.chartWidget);
        if (chart != null && chart.getData() != null)
            for (IDataSet<?> set : chart.getData().getLineData().getDataSets()) sets.add(set.getLabel() + ":" + set.getEntryCount());
        return sets;
    }

    Entry last(int set) {
        IDataSet<?> s = ((FBCombinedChartView) main.findViewById(R.id.chartWidget)).getData().getLineData().getDataSetByIndex(set);
        // X is in seconds: a 5-minute offset moves the last entry by 300.
        return s.getEntryForIndex(s.getEntryCount() - 1);
    }

    String eta() {
        TextView eta = main.findViewById(R.id.lblAnalyzeRowTargetTime);
        // An ETA label that is not visible counts as no ETA and yields the empty string.
        return eta.getVisibility() == View.VISIBLE ? eta.getText().toString() : "";
    }

    /** Whether the ETA is the minute the brisket reaches 203°F on its steady line (46 minutes after the store's 180°F). */
    boolean onTheLine(String eta) {
        SimpleDateFormat minute = new SimpleDateFormat("h:mma", Locale.US);
        // The brisket reaches 203°F 46 minutes after its 180°F start, since (203 − 180) / 0.5 =
        // 46. The store's 180°F moment lies between t0 and seeded, so the minute from either end
        // is accepted, with 2 seconds more on the later one.
        return eta.equals(minute.format(new Date(t0 + 46 * 60000))) || eta.equals(minute.format(new Date(seeded + 46 * 60000 + 2000)));
    }

    static JSONObject stored(String title) {
        // Looks only in the first account's analyses and returns null when none has the title.
        JSONArray all = CloudServer.store().optJSONArray("accounts").optJSONObject(0).optJSONArray("analyses");
        for (int i = 0; i < all.length(); i++) if (title.equals(all.optJSONObject(i).optString("title"))) return all.optJSONObject(i);
        return null;
    }

    static JSONObject brisketEta() throws Exception {
        return stored("Brisket ETA").getJSONArray("layers").getJSONObject(0);
    }

    static JSONArray brisketLogs() throws Exception {
        // The first device's temperature logs, which the rule tests edit before sign-in.
        return CloudServer.store().getJSONArray("devices").getJSONObject(0).getJSONArray("templogs");
    }

    @Test
    public void listOpensAnAnalysisWithItsRowsAndChartAndRefreshes() throws Exception {
        cloud();
        signIn();
        // the analysis on the running session opens first: the roast, and Saturday's brisket beside it
        analyzeTab("Roast vs Saturday", "Roast", "Saturday Brisket", "1 channel", "0 min");
        // The running roast has nine stored readings; the second set is Saturday's brisket.
        assertTrue(AppHost.runUntil(() -> chart().size() == 2 && chart().get(0).equals("Roast:9") && chart().get(1).startsWith("Brisket:"), 10));
        float saturday = last(1).getX();
        main.findViewById(R.id.btnOffsetPlus).performClick();
        assertTrue(AppHost.runUntil(() -> shows("5 min") && last(1).getX() == saturday + 300, 10));

        open("Brisket ETA");
        // The long limit allows several refreshes before the ETA and both brisket sets appear.
        assertTrue(AppHost.texts(main).toString(), AppHost.runUntil(() -> shows("Brisket", "203°F", "Last Hour", "+30°F")
                && onTheLine(eta()) && chart().equals(List.of("Brisket:9", "Brisket:21")), 40));
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgAnalyzeRowRegressionToggle).getVisibility());
        // the board's next reading shows on the next refresh
        report();
        // One new reading lifts the observed set from 9 to 10 entries on a later refresh.
        assertTrue(AppHost.runUntil(() -> chart().get(0).equals("Brisket:10"), 30));
    }

    @Test
    public void predictiveFormSavesStartsShowsTheEtaAndDeletes() throws Exception {
        cloud();
        signIn();
        analyzeTab("Roast vs Saturday");
        predictive();
        JSONObject layer = stored("Brisket done").getJSONArray("layers").getJSONObject(0);
        // The saved layer holds the smoker's UUID, channel 2, target 203 and layer_type 2.
        assertEquals(List.of(SMOKER, 2, 203, 2), List.of(layer.get("device_uuid"), layer.get("channel"), layer.get("target_y"), layer.get("layer_type")));

        // the curve models: a band of two ends around the line's 203°F, 46 minutes after 180°F
        assertTrue(AppHost.runUntil(() -> eta().startsWith("~") && chart().size() == 3, 15));
        // the band's ends, and the label giving them to the half hour, e.g. "~4:30PM" or "~4-4:30PM"
        long[] ends = new long[2];
        for (int set = 1; set <= 2; set++) {
            // Each end of the band must finish within 1°F of the target.
            assertEquals(203, last(set).getY(), 1);
            ends[set - 1] = t0 + (long) (last(set).getX() - 7200) * 1000;   // the chart starts with the session, 120 minutes before t0
            // Each end must also fall within 5 minutes of the line's 46.
            assertEquals(46, (ends[set - 1] - t0) / 60000.0, 5);
        }
        // Sorting pairs the label's first time with the earlier end.
        java.util.Arrays.sort(ends);
        // Drops the "~" and splits a range such as "4-4:30PM" into its two times.
        String[] shown = eta().substring(1).split("-");
        SimpleDateFormat clock = new SimpleDateFormat("h:mma", Locale.US);
        for (int i = 0; i < shown.length; i++) {
            // A time without its own AM or PM takes the label's suffix, so "4" in "~4-4:30PM"
            // becomes "4PM".
            String at = shown[i].endsWith("M") ? shown[i] : shown[i] + eta().substring(eta().length() - 2);
            // Whole hours such as "4PM" need the "ha" pattern. Either way the result is a time of
            // day on the epoch date.
            long label = new SimpleDateFormat(at.contains(":") ? "h:mma" : "ha", Locale.US).parse(at).getTime();
            // day lets the comparison wrap around midnight.
            long end = ends[i == 0 ? 0 : 1], day = 1440 * 60000L;
            // Formatting and re-parsing brings the end onto the same epoch date at minute
            // precision; the remainder adds back its seconds.
            end = clock.parse(clock.format(new Date(end))).getTime() + end % 60000;
            // within a quarter hour of the end, which lies up to seeded - t0 later than t0 gives it
            assertEquals(eta(), 0, Math.floorMod(label - end + day / 2, day) - day / 2, 15 * 60000 + seeded - t0 + 2000);
        }
        // the line: 203°F at the minute the steady rise gives
        main.findViewById(R.id.imgAnalyzeRowRegressionToggle).performClick();
        // Toggling the curve off returns to the straight line, which has two sets.
        assertTrue(AppHost.runUntil(() -> onTheLine(eta()) && chart().size() == 2, 10));

        shadowOf(main).clickMenuItem(R.id.analyze_edit_menu_item);
        Activity edit = AppHost.next();
        assertTrue(AppHost.texts(edit).containsAll(List.of("Brisket done", "Brisket", "203")));
        shadowOf(edit).clickMenuItem(R.id.delete_analyze);
        // Confirms the delete dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.closeFinished();
        // The deleted analysis leaves the list while the two seeded ones remain.
        assertTrue(AppHost.runUntil(() -> shows("Brisket ETA", "Roast vs Saturday") && !shows("Brisket done"), 10));
        assertNull(stored("Brisket done"));
    }

    @Test
    public void sessionCompareFormPicksAPastSessionItsChannelsAndOffset() throws Exception {
        cloud();
        signIn();
        analyzeTab("Roast vs Saturday");
        comparison();
        JSONObject layer = stored("Roast vs brisket").getJSONArray("layers").getJSONObject(1);
        // Saturday Brisket is session 1. Of its channels, the first is disabled and channel 2 is
        // enabled.
        assertEquals(1, layer.getInt("session_id"));
        JSONArray channels = layer.getJSONArray("compare_session_channels");
        assertEquals(List.of(0, 2, 1), List.of(channels.getJSONObject(0).getInt("enabled"), channels.getJSONObject(1).getInt("channel_id"),
                channels.getJSONObject(1).getInt("enabled")));
        assertTrue(AppHost.runUntil(() -> chart().size() == 2 && chart().get(0).startsWith("Roast:") && chart().get(1).startsWith("Brisket:"), 10));
        float saturday = last(1).getX();
        main.findViewById(R.id.btnOffsetMinus).performClick();
        assertTrue(AppHost.runUntil(() -> shows("-5 min") && last(1).getX() == saturday - 300, 10));
    }

    @Test
    public void bothAnalysesSurviveAReloadFromTheCloud() throws Exception {
        cloud();
        signIn();
        analyzeTab("Roast vs Saturday");
        predictive();
        comparison();
        // Both analyses must now be read back from the cloud rather than from the forms' in-memory
        // state.
        reload();
        analyzeTab("Roast vs brisket", "Saturday Brisket", "1 channel");
        open("Brisket done");
        assertTrue(AppHost.runUntil(() -> shows("Brisket", "203°F"), 10));
    }

    /** Runs the app until the analysis screen has refreshed once more (it does so every 20 seconds). */
    static void refresh() throws Exception {
        long start = SystemClock.uptimeMillis();
        // The wait is counted on the SystemClock uptime, the clock the app's refresh runs on. Just
        // over 21 seconds covers one 20-second cycle.
        AppHost.runUntil(() -> SystemClock.uptimeMillis() - start > 21000, 60);
    }

    void reload() throws Exception {
        AppHost.reset();
        // After reset, the launch must reach MainActivity without signing in again.
        main = AppHost.follow(AppHost.launch(), 10);
        assertEquals(MainActivity.class, main.getClass());
    }

    /** Rule: a failed prediction (here a line through one reading) leaves the observed readings on the chart. */
    @Test
    public void aSessionsFirstReadingChartsWithoutAPrediction() throws Exception {
        cloud();
        // Removes every brisket (channel 2) reading below 180°F and keeps only the 180°F one. The
        // loop walks backwards so removals do not shift entries it has not visited yet.
        for (int i = brisketLogs().length() - 1; i >= 0; i--)
            if (brisketLogs().getJSONObject(i).getInt("channel") == 2 && brisketLogs().getJSONObject(i).getDouble("temp") < 180) brisketLogs().remove(i);
        signIn();
        analyzeTab("Roast vs Saturday");
        open("Brisket ETA");
        // "Brisket:1" is that single reading, with no prediction set beside it.
        assertTrue(AppHost.texts(main).toString(), AppHost.runUntil(() -> shows("Brisket", "203°F") && chart().equals(List.of("Brisket:1")), 40));
        assertEquals("", eta());
    }

    /** Rule: a Celsius target stays as set when the readings are stale, refresh after refresh. */
    @Test
    public void aCelsiusTargetKeepsItsValueWhileReadingsAreStale() throws Exception {
        cloud();
        // Switches the device and its logs to Celsius, drops the brisket's 180°F reading and
        // converts the rest, so 212°F becomes (212 − 32) / 1.8 = 100°C.
        CloudServer.store().getJSONArray("devices").getJSONObject(0).put("degreetype", 1);
        for (int i = brisketLogs().length() - 1; i >= 0; i--) {
            JSONObject log = brisketLogs().getJSONObject(i).put("degreetype", 1);
            if (log.getInt("channel") == 2 && log.getDouble("temp") == 180) brisketLogs().remove(i);
            else log.put("temp", (log.getDouble("temp") - 32) / 1.8);
        }
        // The target of 95 must show unchanged as 95°C.
        brisketEta().put("target_y", 95);
        signIn();
        analyzeTab("Roast vs Saturday");
        open("Brisket ETA");
        assertTrue(AppHost.runUntil(() -> shows("Brisket", "95°C") && chart().size() == 1, 40));
        refresh();
        // One refresh later, the target must still read 95°C.
        assertTrue(AppHost.texts(main).toString(), shows("95°C"));
    }

    /** Rule: a channel cooling slowly matches no rising curve model, so no ETA shows. */
    @Test
    public void aSlowlyCoolingChannelMatchesNoCurve() throws Exception {
        cloud();
        // Sets layer_type 2, the same value the predictive form saved.
        brisketEta().put("layer_type", 2);
        for (int i = 0; i < brisketLogs().length(); i++) {
            JSONObject log = brisketLogs().getJSONObject(i);
            // Maps each brisket reading from 120°F up onto a slow fall: 120 becomes 190 and 180
            // becomes 190 − 60 / 60 = 189.
            if (log.getInt("channel") == 2 && log.getDouble("temp") >= 120) log.put("temp", 190 - (log.getDouble("temp") - 120) / 60);
        }
        signIn();
        analyzeTab("Roast vs Saturday");
        open("Brisket ETA");
        assertTrue(AppHost.runUntil(() -> shows("Brisket", "203°F") && chart().size() == 1, 40));
        refresh();
        // Still one set after a refresh, so no curve was fitted.
        assertEquals(1, chart().size());
        assertEquals("", eta());
    }
}
