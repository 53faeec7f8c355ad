/*
 * Shows a chart marker whose text is the highlighted entry's x value, formatted by the given axis
 * formatter, followed by its y value to one decimal place. On each highlight it refreshes that
 * text. If the entry's data is a JSON object with a color, it also tints the label background with
 * that color at 90% of its alpha. Drawing ignores the touch point and places the marker in the top
 * right corner of the canvas.
 */
package io.privora.android.models;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import io.privora.android.R;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class FBChartMarker extends MarkerView {

    private TextView tvContent;
    private IAxisValueFormatter xAxisValueFormatter;
    private DecimalFormat format;

    public FBChartMarker(Context context, IAxisValueFormatter xAxisValueFormatter, int layoutResource) {
        super(context, layoutResource);
        this.xAxisValueFormatter = xAxisValueFormatter;
        tvContent = (TextView) findViewById(R.id.fbMarkerText);
        format = new DecimalFormat("###.0");
    }

    // runs every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The pattern "###.0" always shows one fractional digit, so a y of 12.34 reads "12.3". The
        // axis formatter is given a null axis.
        tvContent.setText(xAxisValueFormatter.getFormattedValue(e.getX(),null) + "   " + format.format(e.getY()));
        try {
            Integer color = ((JSONObject)e.getData()).getInt("color");
            // Only alpha is scaled: an opaque color with alpha 255 becomes round(229.5) = 230, and
            // red, green and blue stay unchanged. An entry without a JSON color throws before this
            // point, so the label keeps its previous background.
            Integer colorWithTransparency = Color.argb(Math.round(0.9f*(float)Color.alpha(color)), Color.red(color), Color.green(color), Color.blue(color));
            tvContent.setBackgroundColor(colorWithTransparency);
        } catch (Exception ex) {

        }
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        return new MPPointF(0,0);
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY)
    {
        // always pin the marker to the top right corner of the chart
        posX = canvas.getWidth() - this.getWidth();
        posY = 0;

        super.draw(canvas, posX, posY);
    }


}
