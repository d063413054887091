/*
 * Keeps the app-rating state in the "rateprefs" preferences file: a launch count, a has-rated flag
 * and the first-launch time in epoch milliseconds. Each call fetches the preferences afresh, and
 * writes use apply, which updates memory at once and saves to disk in the background.
 */
package com.solterix.mobile.statics;

import android.content.Context;
import android.content.SharedPreferences;

public final class RatePreferences {

    private static SharedPreferences getSharedPrefs(Context context) {
        return AppContext.getAppPreference(context, "rateprefs");
    }

    public static int getAppLaunchCount(Context context) {
        return getSharedPrefs(context).getInt("PREF_APP_LAUNCH_COUNT", 0);
    }

    /**
     * Reads the stored count, 0 when absent, and stores one more, so the first call stores 1 and
     * the third stores 3.
     */
    public static void incrementAppLaunchCount(Context context) {
        getSharedPrefs(context).edit().putInt("PREF_APP_LAUNCH_COUNT", getAppLaunchCount(context) + 1).apply();
    }

    public static void setHasRatedFlag(Context context) {
        getSharedPrefs(context).edit().putBoolean("PREF_APP_HAS_RATED_FLAG", true).apply();
    }

    public static boolean getHasRatedFlag(Context context) {
        return getSharedPrefs(context).getBoolean("PREF_APP_HAS_RATED_FLAG", false);
    }

    public static void setDateAppFirstLaunched(Context context) {
        getSharedPrefs(context).edit().putLong("PREF_APP_FIRST_LAUNCHED_DATE_TIME", System.currentTimeMillis()).apply();
    }

    /**
     * Zero means the time was never set, since that is the default when the key is absent.
     */
    public static long getDateAppFirstLaunched(Context context) {
        return getSharedPrefs(context).getLong("PREF_APP_FIRST_LAUNCHED_DATE_TIME", 0);
    }
}
