/*
 * Checks the dyno maths against hand-worked values: the Calculations formulas, power from
 * GraphUtils.calculatePower over a short made-up pull with imperial, metric and corrected
 * profiles, DynoPoint unit conversion, duplicate-RPM removal and peak finding, Bézier smoothing
 * and chart data-set labels. run() and profile() build fresh inputs for every call, since
 * calculatePower writes its results into the points it is given.
 */
package com.solterix.mobile.statics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PointF;
import android.util.Pair;

import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.solterix.mobile.dynomometer.model.DynoPoint;
import com.solterix.mobile.dynomometer.model.ProfileModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class PowerMathsTest {
    @Test
    public void calculationsMatchTheirWorkedExamples() {
        assertEquals(8.64, Calculations.DragHorsepower(60, 0.3, 20), 1e-9);
        assertEquals(62.2, Calculations.MPH(3000, 1, 3.73, 26), 0.05);
        // Only the third argument differs between these two calls: 2500 gives positive power,
        // while 3000, equal to the first two, gives exactly zero.
        assertTrue(Calculations.Horsepower(3000, 3000, 2500, 1500, 1000, 25, 1, 4.1) > 0);
        assertEquals(0, Calculations.Horsepower(3000, 3000, 3000, 1500, 1000, 25, 1, 4.1), 0);
    }

    @Test
    public void powerIsTheSameInEitherUnitsClampedAndCorrected() {
        // Each map is built anew because calculatePower stores power in its points.
        TreeMap<Long, DynoPoint> imperial = run();
        GraphUtils.calculatePower(imperial, profile(false), 0);

        // The metric profile holds the same car converted, so power must agree within 0.02 hp.
        ProfileModel metric = profile(true);
        TreeMap<Long, DynoPoint> inMetric = run();
        GraphUtils.calculatePower(inMetric, metric, 0);
        TreeMap<Long, DynoPoint> corrected = run();
        // A correction of 5 scales every point's power by 1.05.
        GraphUtils.calculatePower(corrected, profile(false), 5);

        for (Long time : imperial.keySet()) {
            double hp = imperial.get(time).getHp(false);
            assertEquals(hp, inMetric.get(time).getHp(false), 0.02);
            assertEquals(hp * 1.05, corrected.get(time).getHp(false), 0.02);
        }
        assertTrue(imperial.get(1500L).getHp(false) > 0);
        // Time 2500 is the 1500 RPM point after 3200; with the RPM falling, its power is clamped
        // to zero.
        assertEquals("the falling RPM's power is clamped", 0, imperial.get(2500L).getHp(false), 0);
    }

    @Test
    public void dynoPointsConvertToMetricAndGuardZeroRpm() {
        // At 5252 RPM torque equals horsepower, so 300 hp reads as 300 torque; the metric values
        // are the conversions rounded to two places.
        DynoPoint point = new DynoPoint(5252f, 90f, 0L);
        point.setHP(300);
        assertEquals(300, point.getTq(false), 0.001);
        assertEquals(Convert.round(300 * 1.35581795, 2), point.getTq(true), 0);
        assertEquals(Convert.round(300 * 0.745699872, 2), point.getHp(true), 0);
        // Zero RPM gives a torque of 0.
        DynoPoint stopped = new DynoPoint(0f, 90f, 0L);
        stopped.setHP(300);
        assertEquals(0, stopped.getTq(false), 0);
    }

    @Test
    public void seriesKeepOneRpmEachAndTheirPeaks() {
        // 1000.2 and 1000.9 count as the same RPM and the first, with y 50, is kept; tq has no
        // duplicate.
        ArrayList<PointF> hp = new ArrayList<>(Arrays.asList(new PointF(1000.2f, 50), new PointF(1000.9f, 70), new PointF(2000, 80)));
        ArrayList<PointF> tq = new ArrayList<>(Arrays.asList(new PointF(1000, 120), new PointF(2000, 110)));
        GraphUtils.removeDuplicateRPMs(new ArrayList<>(Arrays.asList(hp, tq)));
        assertEquals(2, hp.size());
        assertEquals(50, hp.get(0).y, 0);

        // The peaks come one from each series; two empty series give 0.
        Pair<Float, Float> peaks = GraphUtils.findMaxValues(hp, tq);
        assertEquals(80f, peaks.first, 0);
        assertEquals(120f, peaks.second, 0);
        assertEquals(0f, GraphUtils.findMaxValues(new ArrayList<>(), new ArrayList<>()).first, 0);
    }

    @Test
    public void smoothingKeepsTheEndsAndHalvesThePoints() {
        ArrayList<PointF> points = new ArrayList<>();
        for (int i = 0; i < 10; i++) points.add(new PointF(1000 + i * 100, i % 2 == 0 ? 50 : 60));
        // Level 0 returns the very same list, unsmoothed.
        assertSame(points, BezierCurve.SmoothListBezier(points, 0));

        // Level 1 halves ten points to five, keeps the first and last x, 1000 and 1900, and puts a
        // middle point between the alternating 50 and 60.
        ArrayList<PointF> smooth = BezierCurve.SmoothListBezier(points, 1);
        assertEquals(5, smooth.size());
        assertEquals(1000, smooth.get(0).x, 0.001);
        assertEquals(1900, smooth.get(4).x, 0.001);
        assertTrue(smooth.get(2).y > 50 && smooth.get(2).y < 60);
    }

    @Test
    public void dataSetsAreLabelledInTheChosenUnits() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<ArrayList<PointF>> series = new ArrayList<>();
        series.add(new ArrayList<>(Arrays.asList(new PointF(1000, 50))));
        series.add(new ArrayList<>(Arrays.asList(new PointF(1000, 120))));
        // Metric units in settings switch the labels to kW and N·m.
        SettingsUtils.setMetricUnits(context, true);
        ArrayList<ILineDataSet> sets = GraphUtils.buildDataSets(context, series, new ArrayList<>());
        assertEquals("Power (kW)", ((LineDataSet) sets.get(0)).getLabel());
        assertEquals("Torque (N·m)", ((LineDataSet) sets.get(1)).getLabel());
    }

    /**
     * A pull from 2000 to 3200 RPM over a second and a half, then the throttle let go.
     */
    private static TreeMap<Long, DynoPoint> run() {
        TreeMap<Long, DynoPoint> data = new TreeMap<>();
        // Points come at 500 ms steps, times 500 to 2500; the last RPM, 1500, falls after 3200.
        float[] rpm = {2000, 2400, 2800, 3200, 1500};
        for (int i = 0; i < rpm.length; i++) {
            long time = 500L * (i + 1);
            data.put(time, new DynoPoint(rpm[i], 90f, time));
        }
        return data;
    }

    private static ProfileModel profile(boolean metric) {
        ProfileModel profile = new ProfileModel();
        // The metric values are the imperial ones divided by 2.20462262 lb per kg, times 2.54 cm
        // per inch, or divided by 10.7639104 ft² per m², and the flags below mark them as metric.
        profile.setVehicleWeight(metric ? 2800 / 2.20462262 : 2800);
        profile.setOccupantWeight(metric ? 170 / 2.20462262 : 170);
        profile.setTireDiameter(metric ? 25 * 2.54 : 25);
        profile.setFrontalArea(metric ? 20 / 10.7639104 : 20);
        profile.setGearRatio(1.0);
        profile.setFinalDriveRatio(4.1);
        profile.setCoefficientOfDrag(0.3);
        profile.setMetricWeight(metric);
        profile.setMetricLength(metric);
        profile.setMetricArea(metric);
        return profile;
    }
}
