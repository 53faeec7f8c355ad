// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project from how its code calls it.
package com.github.mikephil.charting.renderer;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class BarLineScatterCandleBubbleRenderer extends DataRenderer {

    protected XBounds mXBounds = new XBounds();

    public BarLineScatterCandleBubbleRenderer(ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
    }

    /**
     * The entry indices of a data set that lie in an x range: from min, range entries on (the
     * range shortened by the animator's x phase).
     */
    public class XBounds {

        public int min;
        public int max;
        public int range;

        public void set(float lowX, float highX, IDataSet<?> dataSet) {
            float phaseX = Math.max(0f, Math.min(1f, mAnimator.getPhaseX()));
            min = Math.max(0, dataSet.getEntryIndex(lowX, Float.NaN, DataSet.Rounding.DOWN));
            max = Math.max(0, dataSet.getEntryIndex(highX, Float.NaN, DataSet.Rounding.UP));
            range = (int) ((max - min) * phaseX);
        }
    }
}
