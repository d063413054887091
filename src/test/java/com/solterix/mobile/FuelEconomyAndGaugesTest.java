/*
 * Checks the fuel economy and gauges screens while an Elm327Adapter answers with the speed, MAF
 * and fuel type the tests set. setUp calls TestSupport.freshProcess, pairs the adapter at speed
 * 100 and MAF 20, and stores its name as the selected device before any screen is built. The
 * economy tests wait until the shown text equals a value that economy() recomputes from the same
 * inputs, so a test that changes an adapter field also changes the text the screen must reach. The
 * gauges test only looks at the layout and the setup menu item.
 */
package com.solterix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.solterix.android.R;
import com.solterix.elm327.Elm327Adapter;
import com.solterix.mobile.fueleconomy.ui.FuelEconomyActivity;
import com.solterix.mobile.gauges.ui.GaugesActivity;
import com.solterix.mobile.statics.FileUtils;
import com.solterix.mobile.statics.SettingsUtils;
import com.solterix.mobile.ui.elements.GaugeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FuelEconomyAndGaugesTest {
    /**
     * Tests change its fields while a screen keeps reading from it, then wait for the shown text
     * to follow.
     */
    private Elm327Adapter adapter;

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestSupport.freshProcess();
        adapter = Elm327Adapter.pair();
        adapter.speed = 100;
        adapter.maf = 20;
        // The device is selected before a screen is built; the economy test expects a reading and
        // a log file with no further setup step.
        SettingsUtils.setSelectedDevice(RuntimeEnvironment.getApplication(), Elm327Adapter.NAME);
    }

    @Test
    public void fuelEconomyShowsInstantMpgAndStopsWhenLeft() throws Exception {
        ActivityController<FuelEconomyActivity> controller = Robolectric.buildActivity(FuelEconomyActivity.class).setup();
        FuelEconomyActivity screen = controller.get();
        // Imperial units: the library reports the speed in mph, which the formula takes as it is.
        TestSupport.idleUntil("the economy", () -> "35.5 MPG".equals(value(screen)));
        assertFalse(((SwipeRefreshLayout) screen.findViewById(R.id.refresh_fuel_economy)).isRefreshing());
        // A log file exists while the screen is still running, so recording begins with the
        // readings and not with leaving the screen.
        assertFalse(FileUtils.getLogFiles(screen, FileUtils.FileExt.LOG).isEmpty());

        controller.pause();
        // The first sleep lets a request already under way finish. The count taken after it must
        // then hold over the second sleep, which shows that polling stopped with the pause.
        Thread.sleep(300);
        int requests = adapter.getCommands().size();
        Thread.sleep(300);
        assertEquals(requests, adapter.getCommands().size());
        File log = FileUtils.getLogFiles(screen, FileUtils.FileExt.LOG).get(0);
        Calendar today = Calendar.getInstance();
        // The name begins with year-month-day and an underscore, with no zero padding, so March
        // gives "3" and not "03"; Calendar.MONTH is zero-based, hence the plus one.
        assertTrue(log.getName(), log.getName().startsWith(today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DAY_OF_MONTH) + "_"));
        List<String> rows = Files.readAllLines(log.toPath());
        assertEquals("Time,MAF air flow rate,Vehicle speed,Fuel type", rows.get(0));
        // A data row holds a time in digits, MAF 20.0, speed 62.x and fuel type 1.0. The speed is
        // 100 × 0.621371, the same factor economy() applies.
        assertTrue(rows.get(1), rows.get(1).matches("\\d+,20\\.0,62\\.\\d+,1\\.0"));
    }

    @Test
    public void fuelTypesSpeedAndUnitsChangeTheValue() throws Exception {
        // With metric units the suffix becomes the fueleconomy_text_suffix_kml string, and the
        // value is scaled by the multiplier passed to economy().
        SettingsUtils.setMetricUnits(RuntimeEnvironment.getApplication(), true);
        FuelEconomyActivity screen = Robolectric.buildActivity(FuelEconomyActivity.class).setup().get();
        String kml = " " + screen.getString(R.string.fueleconomy_text_suffix_kml);
        // For the fuel type logged as 1.0 above: 14.7 × 6.17 × 4.54 × 100 × 0.621371 / 720 ≈
        // 35.54, which is the "35.5 MPG" of the imperial test. Times 0.42514372 this gives ≈
        // 15.11, shown as "15.1".
        waitFor(screen, economy(14.7, 6.17, 100, 0.42514372f) + kml);

        adapter.fuelType = 2;
        // Type 2: 6.4 × 6.63 × 4.54 × 62.1371 / 720 ≈ 16.63, times the multiplier ≈ 7.07, so the
        // screen must reach "7.1".
        waitFor(screen, economy(6.4, 6.63, 100, 0.42514372f) + kml);
        adapter.fuelType = 13;
        // Type 13 gives ≈ 7.21 before the multiplier and "3.1" after it. For type 8 the screen is
        // expected to show zero.
        waitFor(screen, economy(17.2, 1.07, 100, 0.42514372f) + kml);
        adapter.fuelType = 8;
        waitFor(screen, "0.0" + kml);
        adapter.fuelType = 1;
        // This is back to type 1 but at speed 0; the product in the formula is zero, so the shown
        // value is "0.0".
        adapter.speed = 0;
        waitFor(screen, "0.0" + kml);
    }

    @Test
    public void gaugesShowFourDialsInTwoRowsAndASetupItem() {
        GaugesActivity screen = Robolectric.buildActivity(GaugesActivity.class).setup().get();
        // The fragment's root is the first child of fragment_container, and its two children are
        // the rows.
        ViewGroup gauges = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.fragment_container)).getChildAt(0);
        assertEquals(2, gauges.getChildCount());
        for (int row = 0; row < 2; row++) {
            LinearLayout dials = (LinearLayout) gauges.getChildAt(row);
            assertEquals(2, dials.getChildCount());
            for (int i = 0; i < 2; i++) assertTrue(dials.getChildAt(i) instanceof GaugeView);
        }
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.action_setup_gauges));
        // Clicking the setup item must be handled and must leave the gauges entry checked in the
        // drawer.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_setup_gauges));
        assertEquals(R.id.drawer_gauges_item, ((NavigationView) screen.findViewById(R.id.nav_view)).getCheckedItem().getItemId());
    }

    /**
     * The fragment's instant economy for MAF 20 g/s, rounded as it shows it.
     */
    private static String economy(double stoichiometric, double weight, float speed, float multiplier) {
        // The divisor 3600 × 20.0 / 100 = 720 carries the MAF of 20 set in setUp, so changing
        // adapter.maf there needs this changed too. HALF_UP at scale 1 turns 15.108 into "15.1"
        // and keeps a trailing zero, as in "0.0".
        double value = stoichiometric * weight * 4.54 * speed * 0.621371 / (3600 * 20.0 / 100);
        return BigDecimal.valueOf(value * multiplier).setScale(1, RoundingMode.HALF_UP).toString();
    }

    private static String value(FuelEconomyActivity screen) {
        View text = screen.findViewById(R.id.textValue);
        // Null until the fragment has put its view in place, so the waiting condition reads false
        // instead of throwing.
        return text == null ? null : ((TextView) text).getText().toString();
    }

    private static void waitFor(FuelEconomyActivity screen, String expected) throws InterruptedException {
        TestSupport.idleUntil(expected, () -> expected.equals(value(screen)));
    }
}
