package com.github.mikephil.charting.components;

/**
 * Stand-in for the chart library (not served by any registry): the chart's description text.
 */
public class Description {
    private String mText = "";

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }
}
