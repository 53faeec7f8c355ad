// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project from how its code calls it.
package com.github.mikephil.charting.highlight;

/**
 * Keeps the chart it finds highlights for.
 */
public class ChartHighlighter<T> {

    protected T mChart;

    public ChartHighlighter(T chart) {
        this.mChart = chart;
    }
}
