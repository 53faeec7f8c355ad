// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project from how its code calls it.
package com.github.mikephil.charting.animation;

/**
 * The phases (0 to 1) a chart is drawn at; the project runs no animation, so both stay 1.
 */
public class ChartAnimator {

    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;

    public float getPhaseX() {
        return mPhaseX;
    }

    public float getPhaseY() {
        return mPhaseY;
    }
}
