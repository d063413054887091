package com.github.mikephil.charting.components;

/**
 * Stand-in for the chart library (not served by any registry): a y axis.
 */
public class YAxis {
    public enum AxisDependency { LEFT, RIGHT }

    private boolean mDrawLabels = true;

    public void setDrawLabels(boolean drawLabels) {
        mDrawLabels = drawLabels;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }
}
