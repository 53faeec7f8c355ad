// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project from how its code calls it.
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.graphics.Path;

/**
 * Turns chart values into pixels of the content rectangle: the x range runs left to right, the y
 * range bottom to top.
 */
public class Transformer {

    protected final Matrix mMatrixValueToPx = new Matrix();
    protected final ViewPortHandler mViewPortHandler;

    public Transformer(ViewPortHandler viewPortHandler) {
        this.mViewPortHandler = viewPortHandler;
    }

    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        float scaleX = deltaX == 0 ? 1f : (mViewPortHandler.contentRight() - mViewPortHandler.contentLeft()) / deltaX;
        float scaleY = deltaY == 0 ? 1f : (mViewPortHandler.contentBottom() - mViewPortHandler.contentTop()) / deltaY;
        mMatrixValueToPx.reset();
        mMatrixValueToPx.postTranslate(-xChartMin, -yChartMin);
        mMatrixValueToPx.postScale(scaleX, -scaleY);
        mMatrixValueToPx.postTranslate(mViewPortHandler.contentLeft(), mViewPortHandler.contentBottom());
    }

    /** Transforms the path, given in values, into pixels in place. */
    public void pathValueToPixel(Path path) {
        path.transform(mMatrixValueToPx);
    }

    /** The chart values at a touch point, given in pixels. */
    public MPPointD getValuesByTouchPoint(float x, float y) {
        Matrix inverse = new Matrix();
        mMatrixValueToPx.invert(inverse);
        float[] pts = new float[]{x, y};
        inverse.mapPoints(pts);
        return new MPPointD(pts[0], pts[1]);
    }

    public MPPointD getPixelForValues(float x, float y) {
        float[] pts = new float[]{x, y};
        mMatrixValueToPx.mapPoints(pts);
        return new MPPointD(pts[0], pts[1]);
    }
}
