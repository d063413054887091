/*
 * Checks that each of the five tiles on the home screen starts its screen, and that this screen,
 * built from the very intent the tile sent, stays open. The tiles and screens arrays pair up by
 * index.
 */
package com.solterix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.solterix.android.R;
import com.solterix.mobile.dynomometer.ui.DynamometerActivity;
import com.solterix.mobile.fueleconomy.ui.FuelEconomyActivity;
import com.solterix.mobile.gauges.ui.GaugesActivity;
import com.solterix.mobile.main.ui.MainActivity;
import com.solterix.mobile.monitor.ui.PidMonitorActivity;
import com.solterix.mobile.troublecodes.ui.TroubleCodesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void eachTileOpensItsScreen() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] tiles = {R.id.main_dynomometer, R.id.main_fuel_economy, R.id.main_gauges, R.id.main_pid_monitor, R.id.main_trouble_codes};
        Class<?>[] screens = {DynamometerActivity.class, FuelEconomyActivity.class, GaugesActivity.class, PidMonitorActivity.class, TroubleCodesActivity.class};

        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Building from the started intent passes on whatever the tile put in it. isFinishing
            // must be false, even though no device is selected in this test.
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i], started).setup().get();
            assertFalse(screen.isFinishing());
        }
    }
}
