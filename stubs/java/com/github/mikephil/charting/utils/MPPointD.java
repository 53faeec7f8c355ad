// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project from how its code calls it.
package com.github.mikephil.charting.utils;

public class MPPointD {

    public double x;
    public double y;

    protected MPPointD(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
