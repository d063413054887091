package com.solterix.mobile.statics;

import android.app.Activity;
import android.view.WindowManager;

public final class ScreenUtils {
    /**
     * Keeps the activity's screen on, or lets it turn off again.
     */
    public static void keepScreenOn(Activity activity, boolean on) {
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
