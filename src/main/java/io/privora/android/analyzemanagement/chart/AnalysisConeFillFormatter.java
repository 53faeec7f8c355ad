/*
 * Holds the lower boundary set that the cone fill draws down to. AnalysisConeLineChartRenderer
 * casts a data set's fill formatter to this type and reads getFillLineBoundary, pairing each
 * boundary entry with the data set entry at the same index; that cone path never calls
 * getFillLinePosition.
 */
package io.privora.android.analyzemanagement.chart;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class AnalysisConeFillFormatter implements IFillFormatter {

    public ILineDataSet getUpperDataSet() {
        return upperDataSet;
    }

    public void setUpperDataSet(ILineDataSet upperDataSet) {
        this.upperDataSet = upperDataSet;
    }

    public ILineDataSet getLowerDataSet() {
        return lowerDataSet;
    }

    public void setLowerDataSet(ILineDataSet lowerDataSet) {
        this.lowerDataSet = lowerDataSet;
    }

    private ILineDataSet boundaryDataSet;

    private ILineDataSet upperDataSet;
    private ILineDataSet lowerDataSet;

    public AnalysisConeFillFormatter() {
        this(null);
    }

    public AnalysisConeFillFormatter(ILineDataSet boundaryDataSet) {
        this.boundaryDataSet = boundaryDataSet;
    }

    /**
     * Returns the lower set's entries, or null when no lower set was assigned. The cast requires
     * the lower set to be a LineDataSet. The renderer indexes this list with the data set's own
     * entry indices, so both sets need entries at matching positions.
     */
    public List<Entry> getFillLineBoundary(){
        if (this.lowerDataSet != null) {
            return ((LineDataSet) this.lowerDataSet).getValues();
        } else {
            return null;
        }
    }

    /**
     * Returns a fixed 0 whatever set or provider is passed.
     */
    @Override
    public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {

        return 0;
    }
}
