/*
 * Runs two Robolectric tests against a 600 by 400 FBCombinedChartView driven by an FBChartManager.
 * One test taps the chart at a note's time and checks which listener callback fires. The other
 * draws an analysis cone onto a recording Canvas and checks where its fill paths sit. Both tests
 * build their data with series, whose x values are epoch seconds from START, and place points on
 * screen through the chart's left-axis transform, so chart x is read as seconds after the start
 * date.
 */
package io.privora.android.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.MPPointD;

import io.privora.android.AppHost;
import io.privora.android.models.FBChartManager;
import io.privora.android.models.FBCombinedChartView;
import io.privora.android.models.FBNote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The two chart slips: the data set a tapped point belongs to, and where each cone fill chunk starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartSlipsTest {
    /**
     * A fixed start keeps every time in these tests deterministic: 1_700_000_000_000 ms gives
     * series x values from 1_700_000_000 s upward.
     */
    private static final Date START = new Date(1_700_000_000_000L);

    @After
    public void tearDown() throws Exception {
        // Runs after each test, so the next test does not start from whatever the last one left in
        // AppHost.
        AppHost.reset();
    }

    /** A note is the second scatter set, but the chart has a single line: tapping it still shows the note. */
    @Test
    public void tappedNoteIsLookedUpInItsOwnDataSet() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FBCombinedChartView chart = new FBCombinedChartView(host);
        chart.layout(0, 0, 600, 400);
        FBChartManager manager = new FBChartManager(chart, false);
        // A one-slot array lets the anonymous listener write to it. It stays null unless
        // chartNoteValueHighlighted runs, so the assert below fails on any other outcome.
        String[] shown = {null};
        manager.setListener(new FBChartManager.FBChartManagerListener() {
            public void chartTempValueHighlighted(JSONObject h) { }
            public void chartNoteValueHighlighted(JSONObject h) { shown[0] = h.optString("data"); }
            public void chartRefreshed() { }
            public void clearChartHighlights() { }
        });
        manager.setStartDate(START);
        FBNote note = new FBNote();
        note.setNote_uuid("note-1");
        note.setDevice("dev");
        note.setChannel(2);
        // This is 600 000 ms after START, so the note sits at chart x 600, where the tap below
        // aims.
        note.setNote_time(new Date(START.getTime() + 600_000));
        manager.setNotes(new ArrayList<>(Collections.singletonList(note)));
        JSONObject reading = new JSONObject().put("device_uuid", "dev").put("channel", 1).put("temp", 300.0)
                .put("templog_date", new Date(START.getTime() + 1_200_000));
        manager.setInstantReadings(new ArrayList<>(Collections.singletonList(reading)));
        // One line of three entries, at x 0, 60 and 120 s with y 0, 1 and 2; the note at 600 lies
        // past its last entry.
        manager.loadData(series("dev", "1", 3, 0), false);

        tap(chart, 600, 50);
        assertEquals("note-1", shown[0]);
    }

    /** Each chunk of the analysis cone fill closes on the lower boundary where the chunk starts. */
    @Test
    public void coneFillChunkStartsAtItsOwnBoundaryEntry() throws Exception {
        FBCombinedChartView chart = new FBCombinedChartView(Robolectric.buildActivity(Activity.class).setup().get());
        chart.layout(0, 0, 600, 400);
        FBChartManager manager = new FBChartManager(chart, false);
        manager.setAnalyze(true);
        manager.setRenderer();
        manager.setStartDate(START);
        // The high boundary is y = 10 + i and the low one y = i over 200 entries, so the band is
        // 10 wide throughout. The low series' single object is moved into the same array so that
        // both load together.
        JSONArray cone = series("analyze_1", "1_high", 200, 10);
        cone.put(series("analyze_1", "1_low", 200, 0).get(0));
        manager.loadData(cone, false);

        List<RectF> fills = new ArrayList<>();
        // Only filled paths are recorded, as their bounds in pixels; every other draw call falls
        // through to the base Canvas.
        chart.draw(new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                if (paint.getStyle() == Paint.Style.FILL) {
                    RectF bounds = new RectF();
                    path.computeBounds(bounds, true);
                    fills.add(bounds);
                }
            }
        });
        // Entry i sits at x = 60 i, the lower boundary at y = i: the chunk from entry 128 goes no lower than 128.
        MPPointD chunkStart = chart.getPixelForValues(60 * 128, 128, YAxis.AxisDependency.LEFT);
        // Keeps the loop below from passing with nothing to check.
        assertFalse(fills.isEmpty());
        for (RectF fill : fills) {
            // Pixel y grows downward, so a bottom at or above the boundary's pixel y means the
            // fill stays at or above value 128. A one-pixel slack on both axes absorbs rounding,
            // and fills that start left of entry 128 are not checked.
            if (fill.left >= chunkStart.x - 1) {
                assertTrue(fill + " reaches below " + chunkStart.y, fill.bottom <= chunkStart.y + 1);
            }
        }
    }

    /** One channel whose entry i is at 60 i seconds after the start with temperature base + i. */
    private static JSONArray series(String device, String channel, int count, int base) throws Exception {
        JSONArray x = new JSONArray();
        JSONArray y = new JSONArray();
        for (int i = 0; i < count; i++) {
            // Entry 2, for example, is at 1_700_000_120 s.
            x.put(START.getTime() / 1000 + 60 * i);
            y.put(base + i);
        }
        return new JSONArray().put(new JSONObject().put("device", device).put("channel_id", channel).put("label", channel).put("x", x).put("y", y));
    }

    /**
     * Converts chart values to pixels through the left-axis transform, then sends a down and an up
     * at the same spot 50 ms apart, so the chart sees a tap without movement.
     */
    private static void tap(FBCombinedChartView chart, float x, float y) {
        MPPointD at = chart.getPixelForValues(x, y, YAxis.AxisDependency.LEFT);
        long now = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) at.x, (float) at.y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, (float) at.x, (float) at.y, 0));
    }
}
