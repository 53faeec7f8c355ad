package io.privora.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import org.robolectric.shadows.ShadowDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import io.privora.android.models.FBCombinedChartView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyzeJobsTest {

    static final String SMOKER = "7d3c1a52-6f0e-4b8e-9c21-5a8f0e2b7c11", PROBE = "b2e4f6a8-1c3d-4e5f-8a9b-0c1d2e3f4a5b";
    static long t0;
    static org.eclipse.paho.client.mqttv3.MqttClient boards;

    @org.junit.BeforeClass
    public static void broker() throws Exception {
        MqttBroker.start();
    }

    static Activity login() throws Exception {
        t0 = System.currentTimeMillis();
        AppHost.cloud();
        MqttBroker.joinCloud();
        Activity main = AppHost.signIn("cook@example.com", "smokering1");
        boards = MqttBroker.client("boards");
        return main;
    }

    /** The boards report a reading on each channel: the brisket goes on rising 0.5°F a minute, the roast 0.4. */
    static void report() throws Exception {
        double min = (System.currentTimeMillis() - t0) / 60000.0;
        String now = java.time.Instant.now().toString();
        double[][] temps = {{222, 180 + 0.5 * min}, {350, 118 + 0.4 * min}};
        String[] uuids = {SMOKER, PROBE};
        for (int d = 0; d < 2; d++) for (int c = 0; c < 2; c++)
            boards.publish(uuids[d] + "/templog", new org.json.JSONObject().put("date", now).put("temp", temps[d][c]).put("channel", c + 1).put("degreetype", 2).toString().getBytes(), 1, false);
    }

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    static String chart(Activity main) {
        FBCombinedChartView chart = main.findViewById(R.id.chartWidget);
        if (chart == null || chart.getData() == null) return "none";
        StringBuilder b = new StringBuilder();
        for (IDataSet<?> set : chart.getData().getLineData().getDataSets()) b.append(set.getLabel()).append(':').append(set.getEntryCount()).append(' ');
        return b.toString();
    }

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        Activity main = login();
        AppHost.runUntil(() -> false, 3);
        main.findViewById(R.id.nav_analyze).performClick();
        AppHost.runUntil(() -> false, 5);
        System.out.println("SCREEN " + AppHost.texts(main) + " CHART " + chart(main));
        shadowOf(main).clickMenuItem(R.id.analyze_list_menu_item);
        AppHost.runUntil(() -> false, 3);
        System.out.println("LIST " + AppHost.texts(main));
        RecyclerView list = main.findViewById(R.id.analyzeList);
        list.getChildAt(0).performClick();
        AppHost.runUntil(() -> false, 5);
        System.out.println("OPENED " + AppHost.texts(main) + " CHART " + chart(main));
        report();
        System.out.println("WAITREPORT " + AppHost.runUntil(() -> AppHost.texts(main).stream().anyMatch(t -> t.startsWith("18") && t.endsWith("°F")), 20));
        shadowOf(main).clickMenuItem(R.id.analyze_list_menu_item);
        AppHost.runUntil(() -> false, 2);
        main.findViewById(R.id.button_new_analyze).performClick();
        choose("Predictive");
        Activity form = AppHost.next();
        System.out.println("FORM " + form + " " + AppHost.texts(form));
        RecyclerView rows = form.findViewById(R.id.linear_analysis_recycler_view);
        ((TextView) rows.getChildAt(0).findViewById(R.id.txtAnalyzeTargetTemperature)).setText("Brisket done");
        rows.getChildAt(1).findViewById(R.id.btn_analyze_channel).performClick();
        choose("Brisket (2)");
        ((TextView) rows.getChildAt(2).findViewById(R.id.txtAnalyzeTargetTemperature)).setText("203");
        System.out.println("FORM2 " + AppHost.texts(form));
        shadowOf(form).clickMenuItem(R.id.save_analyze);
        AppHost.runUntil(() -> false, 2);
        System.out.println("STORE " + cloud.CloudServer.store().getJSONArray("accounts").getJSONObject(0).getJSONArray("analyses"));
        form.findViewById(R.id.btnViewAnalysis).performClick();
        AppHost.runUntil(() -> false, 5);
        System.out.println("STARTED " + AppHost.texts(main) + " CHART " + chart(main));
        AppHost.runUntil(() -> false, 25);
        System.out.println("STARTED2 " + AppHost.texts(main) + " CHART " + chart(main));
        shadowOf(main).clickMenuItem(R.id.analyze_list_menu_item);
        AppHost.runUntil(() -> false, 2);
        System.out.println("LIST2 " + AppHost.texts(main));
        report();
        AppHost.runUntil(() -> false, 2);
        main.findViewById(R.id.button_new_analyze).performClick();
        choose("Session Comparison");
        Activity cform = AppHost.next();
        System.out.println("CFORM " + cform + " " + AppHost.texts(cform));
        rows = cform.findViewById(R.id.linear_analysis_recycler_view);
        System.out.println("CROWS " + rows.getChildCount());
        rows.getChildAt(1).findViewById(R.id.btn_analyze_channel).performClick();
        choose("Roast (2)");
        rows.getChildAt(2).findViewById(R.id.btnCompareSession).performClick();
        AppHost.runUntil(() -> false, 3);
        android.widget.ListView sl = cform.findViewById(R.id.sessionsList);
        System.out.println("PICKER " + sl + " " + (sl == null ? 0 : sl.getCount()));
        if (sl == null) {
            androidx.fragment.app.DialogFragment df = (androidx.fragment.app.DialogFragment) ((androidx.fragment.app.FragmentActivity) cform).getSupportFragmentManager().findFragmentByTag("session-picker-tag");
            sl = df.getDialog().findViewById(R.id.sessionsList);
            System.out.println("PICKER2 " + sl + " " + (sl == null ? 0 : sl.getCount()));
        }
        for (int i = 0; i < sl.getCount(); i++) System.out.println("S " + ((io.privora.android.models.Session) sl.getItemAtPosition(i)).getTitle());
        sl.performItemClick(sl.getChildAt(1), 1, 1);
        AppHost.runUntil(() -> false, 2);
        System.out.println("CFORM2 " + AppHost.texts(cform));
        rows.getChildAt(2).findViewById(R.id.btnChannels).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        MaterialDialog md = (MaterialDialog) ShadowDialog.getLatestDialog();
        System.out.println("CHANNELS " + md.getItems() + " " + java.util.Arrays.toString(md.getSelectedIndices()));
        md.getActionButton(DialogAction.POSITIVE).performClick();
        AppHost.runUntil(() -> false, 1);
        System.out.println("CFORM3 " + AppHost.texts(cform));
        ((TextView) rows.getChildAt(0).findViewById(R.id.txtAnalyzeTargetTemperature)).setText("Roast vs brisket");
        shadowOf(cform).clickMenuItem(R.id.save_analyze);
        AppHost.runUntil(() -> false, 2);
        System.out.println("STORE2 " + cloud.CloudServer.store().getJSONArray("accounts").getJSONObject(0).getJSONArray("analyses"));
        cform.findViewById(R.id.btnViewAnalysis).performClick();
        AppHost.runUntil(() -> false, 5);
        System.out.println("CSTARTED " + AppHost.texts(main) + " CHART " + chart(main));
    }

    static void choose(String item) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        System.out.println("KIDS " + dialog.getRecyclerView().getChildCount() + " " + dialog.getRecyclerView().getWidth());
        System.out.println("DIALOG " + dialog.getItems());
        int at = dialog.getItems().indexOf(item);
        dialog.getRecyclerView().getChildAt(at).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
