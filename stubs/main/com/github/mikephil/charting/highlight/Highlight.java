package com.github.mikephil.charting.highlight;

/**
 * Stand-in for the chart library (not served by any registry): a highlighted value.
 */
public class Highlight {
}
