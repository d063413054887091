package com.github.mikephil.charting.components;

/**
 * Stand-in for the chart library (not served by any registry): where the x axis labels go.
 */
public class XAxis {
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition mPosition = XAxisPosition.TOP;

    public XAxisPosition getPosition() {
        return mPosition;
    }

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }
}
