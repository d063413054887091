package com.github.mikephil.charting.listener;

/**
 * Stand-in for the chart library (not served by any registry): the gestures a chart reports.
 */
public class ChartTouchListener {
    public enum ChartGesture { NONE, DRAG, X_ZOOM, Y_ZOOM, PINCH_ZOOM, ROTATE, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING }
}
