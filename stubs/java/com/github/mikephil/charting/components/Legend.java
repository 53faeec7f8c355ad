// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project from how its code calls it.
package com.github.mikephil.charting.components;

import java.util.List;

/**
 * The chart's legend; its entries are the ones given by setCustom.
 */
public class Legend extends ComponentBase {

    public enum LegendForm {
        DEFAULT,
        SQUARE,
    }

    public enum LegendHorizontalAlignment {
        LEFT,
        CENTER,
    }

    public enum LegendVerticalAlignment {
        BOTTOM,
    }

    public enum LegendOrientation {
        HORIZONTAL,
    }

    private LegendEntry[] mEntries = new LegendEntry[]{};
    private LegendForm mShape = LegendForm.SQUARE;
    private float mFormSize = 8f;
    private LegendHorizontalAlignment mHorizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendVerticalAlignment mVerticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendOrientation mOrientation = LegendOrientation.HORIZONTAL;
    private boolean mDrawInside = false;
    private boolean mWordWrapEnabled = false;
    private float mYEntrySpace = 0f;

    public LegendEntry[] getEntries() {
        return mEntries;
    }

    public void setCustom(List<LegendEntry> entries) {
        // Only the entries are stored; MPAndroidChart also marks the legend custom so it no longer
        // builds entries from the data sets.
        mEntries = entries.toArray(new LegendEntry[entries.size()]);
    }

    public void setForm(LegendForm shape) {
        mShape = shape;
    }

    public float getFormSize() {
        return mFormSize;
    }

    public void setFormSize(float size) {
        mFormSize = size;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment value) {
        mHorizontalAlignment = value;
    }

    public void setVerticalAlignment(LegendVerticalAlignment value) {
        mVerticalAlignment = value;
    }

    public void setOrientation(LegendOrientation value) {
        mOrientation = value;
    }

    public void setDrawInside(boolean value) {
        mDrawInside = value;
    }

    public void setWordWrapEnabled(boolean enabled) {
        mWordWrapEnabled = enabled;
    }

    public void setYEntrySpace(float space) {
        mYEntrySpace = space;
    }
}
