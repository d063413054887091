/*
 * Reads and writes user settings in the "settings" preferences file: the chosen device and
 * profile, metric display, and the dynamometer's correction factor, smoothing level and throttle
 * PID. Every getter falls back to a fixed default when AppContext returns no preferences or the
 * key is absent, and every setter does nothing in that case. Throttle PIDs are stored as bare Mode
 * 01 codes and turned into PID objects through PIDUtils, while the list of throttle choices is
 * built once into a static list and reused.
 */
package com.solterix.mobile.statics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pnuema.android.obd.enums.ObdModes;
import com.pnuema.android.obd.models.PID;
import com.pnuema.android.obd.statics.PIDUtils;

import java.io.IOException;
import java.util.ArrayList;

public final class SettingsUtils {
    /**
     * Cache for getDynoThrottlePIDList, filled on first use and shared process-wide without
     * synchronization.
     */
    private static final ArrayList<PID> throttlePIDs = new ArrayList<>();

    /**
     * An empty string means no device chosen, both when the key is absent and when no preferences
     * are available.
     */
    public static String getSelectedDevice(Context context) {
        SharedPreferences prefs = AppContext.getAppPreference(context, "settings");
        if (prefs == null)
            return "";
        else
            return prefs.getString("pref_selected_device", "");
    }

    public static void setSelectedDevice(Context context, String selectedDevice) {
        SharedPreferences prefs = AppContext.getAppPreference(context, "settings");
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_selected_device", selectedDevice);
        // apply queues the disk write, and a read right after still sees the new value from
        // memory.
        editor.apply();
    }

    public static String getSelectedProfile(Context context) {
        SharedPreferences prefs = AppContext.getAppPreference(context, "settings");
        if (prefs == null)
            return "";
        else
            return prefs.getString("pref_selected_profile", "");
    }

    public static void setSelectedProfile(Context context, String selectedProfile) {
        SharedPreferences prefs = AppContext.getAppPreference(context, "settings");
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_selected_profile", selectedProfile);
        editor.apply();
    }

    /**
     * Defaults to false, so values show in non-metric units until this is set.
     */
    public static boolean getMetricUnits(Context context) {
        SharedPreferences prefs = AppContext.getAppPreference(context, "settings");
        if (prefs == null) return false;
        return prefs.getBoolean("pref_metric_display", false);
    }

    public static void setMetricUnits(Context context, boolean metricUnits) {
        SharedPreferences prefs = AppContext.getAppPreference(context, "settings");
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_metric_display", metricUnits);
        editor.apply();
    }

    /**
     * Gives 0.0f both when the key is unset and when preferences are missing.
     */
    public static float getDynoCorrectionFactor(Context context) {
        SharedPreferences prefs = AppContext.getAppPreference(context, "settings");
        if (prefs != null)
            return prefs.getFloat("pref_dyno_correction_factor", 0.0f);

        return 0;
    }

    public static void setDynoCorrectionFactor(Context context, float correctionFactor) {
        SharedPreferences prefs = AppContext.getAppPreference(context, "settings");
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("pref_dyno_correction_factor", correctionFactor);
        editor.apply();
    }

    /**
     * Gives 1 when unset or when preferences are missing; setDynoSmoothingLevel stores any int as
     * given, with no range check.
     */
    public static int getDynoSmoothingLevel(Context context) {
        SharedPreferences prefs = AppContext.getAppPreference(context, "settings");
        if (prefs != null)
            return prefs.getInt("pref_dyno_smoothing_level", 1);

        return 1;
    }

    public static void setDynoSmoothingLevel(Context context, int smoothingLevel) {
        SharedPreferences prefs = AppContext.getAppPreference(context, "settings");
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_dyno_smoothing_level", smoothingLevel);
        editor.apply();
    }

    /**
     * Looks up the stored code in Mode 01, default "11"; a stored "45", for example, gives the
     * Mode 01 PID 45 entry. Returns null only when PIDUtils throws IOException.
     */
    public static PID getDynoThrottlePID(Context context) {
        SharedPreferences prefs = AppContext.getAppPreference(context, "settings");
        if (prefs != null) {
            try {
                return PIDUtils.getPid(ObdModes.MODE_01, prefs.getString("pref_dyno_throttle_pid", "11"));
            } catch (IOException ignored) {
                Log.e(SettingsUtils.class.getSimpleName(), "getDynoThrottlePID failed to get the selected pid");
            }
        } else {
            // Without preferences the default code "11" is looked up directly.
            try {
                return PIDUtils.getPid(ObdModes.MODE_01, "11");
            } catch (IOException ignored) {
                Log.e(SettingsUtils.class.getSimpleName(), "getDynoThrottlePID failed to get the selected pid");
            }
        }
        // Reached only after an IOException in either branch.
        return null;
    }

    /**
     * Takes the bare PID code such as "4A", without the mode, since getDynoThrottlePID always adds
     * Mode 01.
     */
    public static void setDynoThrottlePID(Context context, String throttlePID) {
        SharedPreferences prefs = AppContext.getAppPreference(context, "settings");
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_dyno_throttle_pid", throttlePID);
        editor.apply();
    }

    /**
     * Builds the eight Mode 01 throttle and accelerator PIDs offered on the settings screen, in a
     * fixed order.
     */
    public static ArrayList<PID> getDynoThrottlePIDList() {
        // A non-empty list means it was already built, so the lookups run again only while the
        // list is still empty.
        if (!throttlePIDs.isEmpty()) return throttlePIDs;

        try {
            throttlePIDs.add(PIDUtils.getPid(ObdModes.MODE_01, "11")); //TPS
            throttlePIDs.add(PIDUtils.getPid(ObdModes.MODE_01, "45")); //Relative TPS
            throttlePIDs.add(PIDUtils.getPid(ObdModes.MODE_01, "47")); //Absolute TPS B
            throttlePIDs.add(PIDUtils.getPid(ObdModes.MODE_01, "48")); //Absolute TPS C
            throttlePIDs.add(PIDUtils.getPid(ObdModes.MODE_01, "49")); //Accelerator Position D
            throttlePIDs.add(PIDUtils.getPid(ObdModes.MODE_01, "4A")); //Accelerator Position E
            throttlePIDs.add(PIDUtils.getPid(ObdModes.MODE_01, "4B")); //Accelerator Position F
            throttlePIDs.add(PIDUtils.getPid(ObdModes.MODE_01, "4C")); //Commanded Throttle Actuator
        } catch (IOException ignored) {
            Log.e(SettingsUtils.class.getSimpleName(), "Could not find pid when building the TPS list for the settings screen");
        }
        // The shared static list itself is returned, not a copy, so a caller that changes it
        // changes what every later call gets.
        return throttlePIDs;
    }
}
