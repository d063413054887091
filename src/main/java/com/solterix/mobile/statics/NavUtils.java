/*
 * Turns a Target value into a screen change: navigate logs a breadcrumb naming the destination,
 * then starts either one of this app's activities or, for PRIVACY, a view intent for a web page.
 * Each call starts exactly one activity from the given context and keeps no state between calls.
 */
package com.solterix.mobile.statics;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.solterix.mobile.about.ui.AboutActivity;
import com.solterix.mobile.dynomometer.ui.DynamometerActivity;
import com.solterix.mobile.fueleconomy.ui.FuelEconomyActivity;
import com.solterix.mobile.gauges.ui.GaugesActivity;
import com.solterix.mobile.main.ui.MainActivity;
import com.solterix.mobile.monitor.ui.PidMonitorActivity;
import com.solterix.mobile.settings.ui.SettingsActivity;
import com.solterix.mobile.troublecodes.ui.TroubleCodesActivity;

public final class NavUtils {

    /**
     * Each constant has its own case in navigate, and the switch has no default, so a constant
     * added here without a case makes navigate do nothing for it, not even log.
     */
    public enum Target {
        DYNO,
        TROUBLE_CODES,
        PID_MONITOR,
        FUEL_ECONOMY,
        GAUGES,
        HOME,
        SETTINGS,
        ABOUT,
        PRIVACY
    }

    /**
     * The context serves both as the Intent's package context and as the object that starts the
     * activity; a null target throws NullPointerException when the switch reads it.
     */
    public static void navigate(@NonNull Context currentParentActivity, Target targetDestination) {
        Intent newActivityIntent;
        switch (targetDestination) {
            case HOME:
                // The breadcrumb is recorded before the start, so it is logged even if
                // startActivity throws.
                Logging.dropBreadcrumb("Navigate to Main");
                newActivityIntent = new Intent(currentParentActivity, MainActivity.class);
                currentParentActivity.startActivity(newActivityIntent);
                break;
            case PID_MONITOR:
                Logging.dropBreadcrumb("Navigate to Pid Monitor");
                newActivityIntent = new Intent(currentParentActivity, PidMonitorActivity.class);
                currentParentActivity.startActivity(newActivityIntent);
                break;
            case FUEL_ECONOMY:
                Logging.dropBreadcrumb("Navigate to Fuel Economy");
                newActivityIntent = new Intent(currentParentActivity, FuelEconomyActivity.class);
                currentParentActivity.startActivity(newActivityIntent);
                break;
            case DYNO:
                Logging.dropBreadcrumb("Navigate to Dynomometer");
                newActivityIntent = new Intent(currentParentActivity, DynamometerActivity.class);
                currentParentActivity.startActivity(newActivityIntent);
                break;
            case TROUBLE_CODES:
                Logging.dropBreadcrumb("Navigate to Trouble Codes");
                newActivityIntent = new Intent(currentParentActivity, TroubleCodesActivity.class);
                currentParentActivity.startActivity(newActivityIntent);
                break;
            case SETTINGS:
                Logging.dropBreadcrumb("Navigate to Settings");
                newActivityIntent = new Intent(currentParentActivity, SettingsActivity.class);
                currentParentActivity.startActivity(newActivityIntent);
                break;
            case GAUGES:
                Logging.dropBreadcrumb("Navigate to Gauges");
                newActivityIntent = new Intent(currentParentActivity, GaugesActivity.class);
                currentParentActivity.startActivity(newActivityIntent);
                break;
            case ABOUT:
                Logging.dropBreadcrumb("Navigate to About");
                newActivityIntent = new Intent(currentParentActivity, AboutActivity.class);
                currentParentActivity.startActivity(newActivityIntent);
                break;
            // This case builds an implicit ACTION_VIEW intent instead of naming a class, so the
            // system picks which installed app shows the page rather than an activity of this app.
            case PRIVACY:
                Logging.dropBreadcrumb("Navigate to Privacy");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.termly.io/document/privacy-policy/00000000-0000-0000-0000-000000000000"));
                // No break is needed because this is the last case in the switch.
                currentParentActivity.startActivity(browserIntent);
        }
    }
}
