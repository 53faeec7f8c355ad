/*
 * A combined chart whose setData also rebuilds the highlighter, the renderers and their buffers
 * each time data is replaced, so they match the chart types in the new data.
 */
package io.privora.android.models;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.highlight.CombinedHighlighter;
import com.github.mikephil.charting.renderer.CombinedChartRenderer;

public class FBCombinedChartView extends CombinedChart {

    @Override
    protected void init() {
        super.init();
    }

    public FBCombinedChartView(Context context) {
        super(context);
    }

    public FBCombinedChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FBCombinedChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setData(CombinedData data) {
        try {
            super.setData(data);
        } catch (Exception e) {

        }

        // The highlighter is created after the data is set, with this chart serving as both the
        // combined and the bar data provider.
        setHighlighter(new CombinedHighlighter(this, this));

        // A renderer whose class name contains this text only refreshes its buffers. Every other
        // renderer is cast to CombinedChartRenderer and first recreates its sub-renderers from the
        // current data, so initBuffers covers the new list.
        if (mRenderer.getClass().toString().contains("AnalysisCone")) {
            mRenderer.initBuffers();
        } else {
            ((CombinedChartRenderer) mRenderer).createRenderers();
            mRenderer.initBuffers();
        }
    }
}
