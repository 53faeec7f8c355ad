/*
 * Robolectric test of a session's chart. It logs in through AppHost, opens the sessions tab and
 * picks the session with ID 1 from a two-row list. It then polls until the detail activity's
 * combined chart holds three data sets, and compares each set's label and distinct temperatures.
 * Finally it taps a brisket reading, taps the highlight panel and checks that the note editor
 * starts with the expected channel and device in its JSON extra.
 */
package io.privora.android.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.MPPointD;

import io.privora.android.AppHost;
import io.privora.android.R;
import io.privora.android.models.FBCombinedChartView;
import io.privora.android.models.Session;
import io.privora.android.notes.NoteEditActivity;

import java.util.LinkedHashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The session chart (SessionDetailActivity's chart tab: ChartViewHolder through FBChartManager). */
@RunWith(RobolectricTestRunner.class)
public class SessionChartTest {

    @Test
    public void sessionWithTwoChannelsChartsTheirTemperaturesAndATapOffersANote() throws Exception {
        Activity main = AppHost.login();
        main.findViewById(R.id.nav_sessions).performClick();
        // The one-element array lets the polling lambda store the view it finds, since a lambda
        // can only capture effectively final locals.
        ListView[] list = {null};
        assertTrue(AppHost.runUntil(() -> (list[0] = main.findViewById(R.id.sessionsList)) != null && list[0].getCount() == 2, 10));
        // List order is not assumed; whichever row holds session ID 1 is clicked.
        int row = ((Session) list[0].getItemAtPosition(0)).getSessionID() == 1 ? 0 : 1;
        list[0].performItemClick(list[0].getChildAt(row), row, row);
        Activity[] detail = {null};
        assertTrue(AppHost.runUntil(() -> (detail[0] = AppHost.next()) != null, 5));
        FBCombinedChartView chart = detail[0].findViewById(R.id.chartWidget);
        // The chart loads asynchronously, so this polls until all three sets are present: two line
        // sets and the notes scatter set.
        assertTrue(AppHost.runUntil(() -> chart.getData() != null && chart.getData().getDataSetCount() == 3, 15));

        // Saturday Brisket: both channels of the smoker from the session's start up to its end, and its note.
        CombinedData data = chart.getData();
        assertEquals("Pit [224.0, 224.5, 225.0, 225.5, 226.0, 226.5]", temps(data.getLineData().getDataSetByIndex(0)));
        assertEquals("Brisket [60.0, 82.0, 104.0, 126.0, 148.0, 170.0]", temps(data.getLineData().getDataSetByIndex(1)));
        assertEquals("Notes [148.0]", temps(data.getScatterData().getDataSetByIndex(0)));

        // A tap on a brisket point shows its reading; a tap on that offers a note at that point.
        MPPointD at = chart.getPixelForValues(7144, 104, YAxis.AxisDependency.LEFT);
        // Both events share one down time and end 50 ms apart, which the chart takes as a single
        // tap.
        long now = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) at.x, (float) at.y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, (float) at.x, (float) at.y, 0));
        // On failure, the message lists every text on screen.
        assertTrue(AppHost.texts(detail[0]).toString(), AppHost.texts(detail[0]).contains("104"));
        detail[0].findViewById(R.id.constraint_layout_temp_highlight).performClick();
        // Robolectric records each started intent, and this takes the next one.
        Intent note = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NoteEditActivity.class.getName(), note.getComponent().getClassName());
        JSONObject config = new JSONObject(note.getStringExtra("note_config"));
        assertEquals(2, config.getInt("channel"));
        assertEquals("7d3c1a52-6f0e-4b8e-9c21-5a8f0e2b7c11", config.getString("device_id"));
    }

    /**
     * The LinkedHashSet keeps first-seen order and drops repeats, so y values 224, 224, 224.5
     * print as "[224.0, 224.5]". The expected strings therefore list distinct temperatures, not
     * entry counts.
     */
    private static String temps(IDataSet<?> set) {
        LinkedHashSet<Float> temps = new LinkedHashSet<>();
        for (int i = 0; i < set.getEntryCount(); i++) {
            temps.add(set.getEntryForIndex(i).getY());
        }
        return set.getLabel() + " " + temps;
    }
}
