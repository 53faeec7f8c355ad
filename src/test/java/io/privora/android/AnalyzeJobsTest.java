package io.privora.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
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

/** Analyses (issue 12): the list and analysis screen, the two forms, the cloud copy, and the prediction rules. */
@RunWith(RobolectricTestRunner.class)
public class AnalyzeJobsTest {
    static final String SMOKER = "7d3c1a52-6f0e-4b8e-9c21-5a8f0e2b7c11", PROBE = "b2e4f6a8-1c3d-4e5f-8a9b-0c1d2e3f4a5b";
    long t0;
    MqttClient boards;
    Activity main;

    @BeforeClass
    public static void broker() throws Exception {
        MqttBroker.start();
    }

    @After
    public void tearDown() throws Exception {
        if (boards != null) boards.disconnect();
        AppHost.reset();
    }

    /** Starts the cloud stand-in; the test may change its store before signIn(). */
    void cloud() throws Exception {
        t0 = System.currentTimeMillis();
        AppHost.cloud();
        MqttBroker.joinCloud();
    }

    void signIn() throws Exception {
        main = AppHost.signIn("cook@example.com", "smokering1");
        if (boards == null) boards = MqttBroker.client("boards");
    }

    /** The boards report a reading on each channel; the brisket goes on rising 0.5°F a minute, the roast 0.4. */
    void report() throws Exception {
        double min = (System.currentTimeMillis() - t0) / 60000.0;
        double[][] temps = {{222, 180 + 0.5 * min}, {350, 118 + 0.4 * min}};
        String[] boardIds = {SMOKER, PROBE};
        for (int d = 0; d < 2; d++) for (int c = 0; c < 2; c++)
            boards.publish(boardIds[d] + "/templog", new JSONObject().put("date", Instant.now().toString()).put("temp", temps[d][c])
                    .put("channel", c + 1).put("degreetype", 2).toString().getBytes(), 1, false);
        PrivoRaService app = PrivoRaService.getInstance(main);
        assertTrue(AppHost.runUntil(() -> app.userDevices.getItem(PROBE).getChannel(2).getCurrentTemp() != null
                && app.userDevices.getItem(PROBE).getChannel(2).getCurrentTemp().getTemperatureValue() == temps[1][1], 10));
    }

    boolean shows(String... texts) {
        return AppHost.texts(main).containsAll(List.of(texts));
    }

    void analyzeTab(String... texts) throws Exception {
        main.findViewById(R.id.nav_analyze).performClick();
        assertTrue(AppHost.texts(main).toString(), AppHost.runUntil(() -> shows(texts), 15));
    }

    void open(String title) throws Exception {
        shadowOf(main).clickMenuItem(R.id.analyze_list_menu_item);
        RecyclerView[] list = {null};
        assertTrue(AppHost.runUntil(() -> (list[0] = main.findViewById(R.id.analyzeList)) != null && list[0].getChildCount() > 0, 10));
        for (int i = 0; i < list[0].getChildCount(); i++)
            if (title.equals(((TextView) list[0].getChildAt(i).findViewById(R.id.txt_analyze_title)).getText().toString()))
                list[0].getChildAt(i).performClick();
        assertTrue(AppHost.texts(main).toString(), AppHost.runUntil(() -> shows(title, "All analyses"), 10));
    }

    /** Picks an item of the app's latest list dialog and taps OK. */
    static void choose(String item) {
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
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

    /** The line sets on the analysis chart, as label and entries. */
    List<String> chart() {
        List<String> sets = new ArrayList<>();
        FBCombinedChartView chart = main.findViewById(R.id.chartWidget);
        if (chart != null && chart.getData() != null)
            for (IDataSet<?> set : chart.getData().getLineData().getDataSets()) sets.add(set.getLabel() + ":" + set.getEntryCount());
        return sets;
    }

    static JSONArray storedAnalyses() throws Exception {
        return CloudServer.store().getJSONArray("accounts").getJSONObject(0).getJSONArray("analyses");
    }

    static String time(long millis) {
        return new SimpleDateFormat("h:mma", Locale.US).format(new Date(millis));
    }

    void reload() throws Exception {
        AppHost.reset();
        main = AppHost.follow(AppHost.launch(), 10);
        assertEquals(MainActivity.class, main.getClass());
    }

    @Test
    public void explore() throws Exception {
        cloud();
        signIn();
        analyzeTab("Roast vs Saturday", "Saturday Brisket", "1 channel", "0 min");
        System.out.println("SCREEN " + AppHost.texts(main) + chart());
        reload();
        analyzeTab("Roast vs Saturday", "Saturday Brisket", "1 channel", "0 min");
        System.out.println("RELOADED " + AppHost.texts(main) + chart());
    }

    @Test
    public void single() throws Exception {
        cloud();
        JSONArray logs = CloudServer.store().getJSONArray("devices").getJSONObject(0).getJSONArray("templogs");
        for (int i = logs.length() - 1; i >= 0; i--) {
            JSONObject t = logs.getJSONObject(i);
            if (t.getInt("channel") == 2 && t.getDouble("temp") >= 120 && t.getDouble("temp") < 180) logs.remove(i);
        }
        signIn();
        analyzeTab("Roast vs Saturday");
        open("Brisket ETA");
        AppHost.runUntil(() -> false, 5);
        System.out.println("SINGLE " + AppHost.texts(main) + chart());
    }
}
