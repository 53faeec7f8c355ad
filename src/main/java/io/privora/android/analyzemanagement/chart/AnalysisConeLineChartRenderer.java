package io.privora.android.analyzemanagement.chart;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.BarLineScatterCandleBubbleRenderer;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/***
 * Modification of LineChartRenderer that fills the area between a data set and its lower boundary set.
 ***/

public class AnalysisConeLineChartRenderer extends LineChartRenderer {
    public AnalysisConeLineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler){
        super(chart, animator, viewPortHandler);
    }

    @Override
    protected void drawLinearFill(Canvas c, ILineDataSet dataSet, Transformer trans, BarLineScatterCandleBubbleRenderer.XBounds bounds) {

        // Relies on the default toString() containing the class name. Overriding toString() in the
        // formatter would send its fills to the standard renderer.
        if (dataSet.getFillFormatter().toString().contains("AnalysisConeFill")) {
            Path filled = mGenerateFilledPathBuffer;

            int startingIndex = bounds.min;
            int endingIndex = bounds.range + bounds.min;
            // Neighbouring chunks share their edge index. min 0 with range 300 draws 0–128,
            // 128–256 and 256–300.
            int indexInterval = 128;

            int currentStartIndex = 0;
            int currentEndIndex = 0;
            int count = 0;

            // draw the fill in chunks of indexInterval entries
            do {
                currentStartIndex = startingIndex + count * indexInterval;
                currentEndIndex = currentStartIndex + indexInterval;

                currentEndIndex = currentEndIndex > endingIndex ? endingIndex : currentEndIndex;

                // When the range is a multiple of 128, the last pass draws a single-index chunk
                // before the start passes the end.
                if (currentStartIndex <= currentEndIndex) {
                    generateFilledPath(dataSet, currentStartIndex, currentEndIndex, filled);

                    // Converts the path to pixels in place. generateFilledPath resets it for each
                    // chunk.
                    trans.pathValueToPixel(filled);

                    final Drawable drawable = dataSet.getFillDrawable();
                    if (drawable != null) {
                        drawFilledPath(c, filled, drawable);
                    } else {
                        drawFilledPath(c, filled, dataSet.getFillColor(), dataSet.getFillAlpha());
                    }
                }
                count++;
            } while(currentStartIndex <= currentEndIndex);

        } else {
            super.drawLinearFill(c,dataSet,trans,bounds);
        }
    }

    /**
     * Generates the path that is used for filled drawing.
     *
     * @param dataSet The dataset from which to read the entries.
     * @param startingIndex Entry index where to start the path.
     * @param endingIndex Entry index where to end the path.
     * @param outputPath The path object that will be assigned the chart data.
     */
    private void generateFilledPath(final ILineDataSet dataSet, final int startingIndex, final int endingIndex, final Path outputPath) {

        // The animation phase scales both edges, so the cone grows as one shape.
        final float phaseY = mAnimator.getPhaseY();

        // Any failure is logged, and the path may be drawn partly built.
        try {

            try {

                final List<Entry> filledEntries = ((AnalysisConeFillFormatter) dataSet.getFillFormatter()).getFillLineBoundary();

                outputPath.reset();

                final Entry current = dataSet.getEntryForIndex(startingIndex);

                // The vertical edge at the chunk start drops to the boundary at the same entry.
                outputPath.moveTo(current.getX(), filledEntries.get(startingIndex).getY() * phaseY);
                outputPath.lineTo(current.getX(), current.getY() * phaseY);

                // create a new path
                for (int currentEntryIndex = startingIndex + 1; currentEntryIndex <= endingIndex; currentEntryIndex++) {

                    final Entry currentEntry = dataSet.getEntryForIndex(currentEntryIndex);

                    outputPath.lineTo(currentEntry.getX(), currentEntry.getY() * phaseY);
                }

                // walk back along the lower boundary
                for (int currentEntryIndex = endingIndex; currentEntryIndex > startingIndex; currentEntryIndex--) {
                    try {
                        final Entry currentEntry = filledEntries.get(currentEntryIndex);

                        outputPath.lineTo(currentEntry.getX(), currentEntry.getY() * phaseY);

                    } catch (Exception ex) {
                        Log.e("PrivoRaError", ex.toString());
                        ex.printStackTrace();
                    }

                }

                try {
                    // Closing adds the final edge back to the moveTo point.
                    outputPath.close();
                } catch (Exception ex) {
                    Log.e("PrivoRaError", ex.toString());
                    ex.printStackTrace();
                }

            } catch (Exception ex) {
                Log.e("PrivoRaError", ex.toString());
                ex.printStackTrace();
            }

        } catch (Exception ex) {
            Log.e("PrivoRaError", ex.toString());
            ex.printStackTrace();
        }
    }
}
