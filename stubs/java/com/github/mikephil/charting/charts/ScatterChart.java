// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project from how its code calls it.
package com.github.mikephil.charting.charts;

import android.content.Context;

import com.github.mikephil.charting.data.ScatterData;

/**
 * Only its shapes are used by the project; it draws no points.
 */
public class ScatterChart extends BarLineChartBase<ScatterData> {

    public enum ScatterShape {
        CIRCLE,
    }

    public ScatterChart(Context context) {
        super(context);
    }
}
