package com.solterix.mobile.statics;

import android.graphics.Color;

public final class ColorUtils {
    /**
     * The colour with its red, green and blue each lowered by the given percent; alpha is kept.
     */
    public static int darker(int color, float percent) {
        float factor = 1f - percent / 100f;
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) * factor),
                Math.round(Color.green(color) * factor),
                Math.round(Color.blue(color) * factor));
    }
}
