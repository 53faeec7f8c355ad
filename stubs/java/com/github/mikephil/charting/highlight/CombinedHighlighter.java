// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project from how its code calls it.
package com.github.mikephil.charting.highlight;

import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;

/**
 * Highlighter of a combined chart. The project's combined charts hold no bar data, so the second
 * chart (the bar part) is only taken, as the project passes it.
 */
public class CombinedHighlighter extends ChartHighlighter<LineDataProvider> {

    public CombinedHighlighter(LineDataProvider chart, LineDataProvider barChart) {
        super(chart);
    }
}
