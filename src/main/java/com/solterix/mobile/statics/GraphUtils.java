/*
 * Turns dyno log files into smoothed power and torque curves for MPAndroidChart.
 * buildGraphOverlays parses each file into a TreeMap keyed by the first CSV field and can fill in
 * power from a vehicle profile through calculatePower. It then extracts RPM-based series for power
 * and torque, smooths them with BezierCurve and appends them as a consecutive pair. buildDataSets
 * depends on that order: even indexes are labelled power, odd indexes are dashed torque, and each
 * pair shares colors[i/2]. buildPoints pads series with nulls to line them up with an x-value
 * list, and createLineDataSet skips those nulls.
 */
package com.solterix.mobile.statics;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.solterix.android.R;
import com.solterix.mobile.dynomometer.model.DynoPoint;
import com.solterix.mobile.dynomometer.model.ProfileModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class GraphUtils {
	private static final String TAG = "GraphUtils";

	/**
	 * Both maxima start at 0, so an empty list or one with only negative y values gives 0.
	 */
	public static Pair<Float, Float> findMaxValues(ArrayList<PointF> hp, ArrayList<PointF> tq) {
		Float maxHP = 0.0f;
		for(PointF element : hp) {
			if (element.y > maxHP) {
				maxHP = element.y;
			}
		}

		Float maxTQ = 0.0f;
		for(PointF element : tq) {
			if (element.y > maxTQ) {
				maxTQ = element.y;
			}
		}

		return new Pair<>(maxHP, maxTQ);
	}

	/**
	 * Places each point at the position of its truncated x within xVals by padding nulls first.
	 * For example, with xVals [1000,1100,1200] and points at 1000 and 1200, the result is [p1000,
	 * null, p1200]. An x that is not in xVals gives index -1, so that point is appended with no
	 * padding.
	 */
	private static ArrayList<PointF> buildPoints(ArrayList<PointF> points, ArrayList<Integer> xVals) {
		ArrayList<PointF> filteredPoints = new ArrayList<>();
		for(PointF point : points) {

			int i = xVals.indexOf(Float.valueOf(point.x).intValue());
			while (i > filteredPoints.size()) {
				filteredPoints.add(null);
			}
			filteredPoints.add(point);
		}
		// Only a result shorter than xVals is logged. A longer result passes unreported.
		if (xVals.size() > filteredPoints.size()) {
			Logging.logException(new Exception("Mismatched data sizes [buildPoints: xVals: " + xVals.size() + "yVals:" + filteredPoints.size() + "]"));
		}
		return filteredPoints;
	}

	public static ArrayList<ILineDataSet> buildDataSets(Context context, ArrayList<ArrayList<PointF>> yVals, ArrayList<Integer> xVals) {
		String metricPower = context.getString(SettingsUtils.getMetricUnits(context) ? R.string.dynometer_graph_kilowatts : R.string.dynometer_graph_horsepower);
		String metricTorque = context.getString(SettingsUtils.getMetricUnits(context) ? R.string.dynometer_graph_nM : R.string.dynometer_graph_ftlbs);

		ArrayList<ILineDataSet> sets = new ArrayList<>();

		// The array must hold at least (yVals.size()+1)/2 colors, or colors[i/2] goes out of
		// bounds.
		final int[] colors = context.getResources().getIntArray(R.array.graph_colors);
		// 0 - HP
		// 1 - TQ
		for (int i = 0; i < yVals.size(); i++) {
			String label;

			if (i % 2 == 0) {
				label = context.getString(R.string.dynometer_graph_legend_format, context.getString(R.string.dynometer_graph_power), metricPower);
			} else {
				label = context.getString(R.string.dynometer_graph_legend_format, context.getString(R.string.dynometer_graph_torque), metricTorque);
			}

			// Torque series are drawn dashed
			sets.add(createLineDataSet(buildPoints(yVals.get(i), xVals), label, colors[i/2], i % 2 != 0));
		}
		return sets;
	}

	public static LineDataSet createLineDataSet(ArrayList<PointF> yVals, String label, int lineColor, boolean dashed) {
		ArrayList<Entry> values = new ArrayList<>();
		for (int i = 0; i < yVals.size(); i++) {
			PointF value = yVals.get(i);
			// Nulls are the padding added by buildPoints. Skipping them leaves gaps instead of
			// zero points.
			if (value == null) {continue;}
			values.add(new Entry(value.x, value.y));
		}

		LineDataSet set1 = new LineDataSet(values, label);
		set1.setAxisDependency(YAxis.AxisDependency.LEFT);
		set1.setColor(lineColor);
		set1.setCircleColor(lineColor);
		set1.setLineWidth(3f);
		set1.setCircleRadius(4f);
		set1.setDrawCircles(false);
		set1.setDrawValues(false);
		set1.setDrawCircleHole(false);
		set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
		set1.setCubicIntensity(0.2f);
		set1.setFillAlpha(65);
		set1.setFillColor(lineColor);
		set1.setHighLightColor(Color.rgb(244, 117, 117));
		if(dashed) {
			// The arguments are 6 on, 6 off and phase 6.
			set1.enableDashedLine(6f, 6f, 6f);
		}

		return set1;
	}

	/**
	 * Changes the series in place. Null or empty input does nothing.
	 */
	public static void removeDuplicateRPMs(final ArrayList<ArrayList<PointF>> data) {
		final Set<Integer> rpmValues = new HashSet<>();

		if (data != null && !data.isEmpty()) {
			// Keep only the first point for each integer RPM in every series. Points are removed
			// by position, so an equal earlier point stays.
			for (final ArrayList<PointF> series : data) {
				rpmValues.clear();
				for (final Iterator<PointF> points = series.iterator(); points.hasNext(); ) {
					// x is truncated to an int, so 1500.2 and 1500.9 share the key 1500 and the
					// second point is removed.
					if (!rpmValues.add(Float.valueOf(points.next().x).intValue())) {
						points.remove();
					}
				}
			}
		}
	}

	public static ArrayList<ArrayList<PointF>> buildGraphOverlays(final Context context, final List<File> dynoFiles, final ProfileModel profile, boolean calculatePower) {
		final long time = Calendar.getInstance().getTimeInMillis();
		ArrayList<ArrayList<PointF>> overlays = new ArrayList<>();
		String[] keys;

		// One map is reused and cleared for each file. Because it is a TreeMap, points are ordered
		// by the first field, not by line order.
		TreeMap<Long, DynoPoint> data = new TreeMap<>();
		for (final File file : dynoFiles) {
			BufferedReader bufferedReader = null;
			data.clear();
			try {
				bufferedReader = new BufferedReader(new FileReader(file));

				String line;
				while ((line = bufferedReader.readLine()) != null) {
					if (TextUtils.isEmpty(line)) { continue; }
					keys = line.split(",");
					List<String> dataLine = Arrays.asList(keys);

                    try {
                        // A line without exactly three fields is logged and stops the reading of
                        // that file. Points already read are still used. A field that fails to
                        // parse skips only its own line.
                        if (dataLine.size() == 3) {
                            data.put(
                                    Long.parseLong(dataLine.get(0)),
                                    new DynoPoint(Float.parseFloat(dataLine.get(2)),
                                            Float.parseFloat(dataLine.get(1)),
                                            Long.parseLong(dataLine.get(0)))
                            );
                        } else {
                            Logging.logException(new IllegalStateException("HistoricalDataInvalidLineLength line not 3 in length: " + line));
                            break;
                        }
                    } catch (NumberFormatException e) {
                        // Skip lines that can not be parsed.
                        continue;
                    }
				}
			} catch (FileNotFoundException fnfe) {
				// Non-fatal.
				Logging.logException(new Exception("Could not find overlay log file: " + fnfe.getMessage()));
				Logging.logException(fnfe);
			} catch (IOException ioe) {
				// Non-fatal.
				Logging.logException(new Exception("Could not read overlay log file: " + ioe.getMessage()));
				Logging.logException(ioe);
			} finally {
				try {
					if (bufferedReader != null) {
						bufferedReader.close();
					}
				} catch (IOException e) {
					Logging.logException(new Exception("Could not close file reader: " + e.getMessage()));
					Logging.logException(e);
					// A failed close skips this file entirely, even though its points were read.
					continue;
				}
			}

			if (calculatePower) {
				// The correction factor comes from settings and is read again for each file.
				calculatePower(data, profile, SettingsUtils.getDynoCorrectionFactor(context));
			}

			ArrayList<PointF> hp = new ArrayList<>();
			ArrayList<PointF> tq = new ArrayList<>();

			// Both series come from the same map, so they always have the same length.
			buildHPSeries(context, data, hp);
			buildTQSeries(context, data, tq);
			// Remove the first point.
			if (!hp.isEmpty() && !tq.isEmpty()) {
				hp.remove(0);
				tq.remove(0);
			} else {
				// Files with no points, including missing or unreadable ones, add nothing.
				continue;
			}

			// Both series are added or neither is, which keeps the power/torque pairing that
			// buildDataSets relies on.
			if (hp.size() > 3 || tq.size() > 3) {
				overlays.add(BezierCurve.SmoothListBezier(hp, SettingsUtils.getDynoSmoothingLevel(context)));
				overlays.add(BezierCurve.SmoothListBezier(tq, SettingsUtils.getDynoSmoothingLevel(context)));
			}
		}

		Log.d(TAG, "buildGraphOverlays took " + (Calendar.getInstance().getTimeInMillis() - time) + "ms");
		return overlays;
	}

	/**
	 * Does nothing for a null profile or empty data. Otherwise it sets power on each point in key
	 * order, using the previous point's RPM and key as the reference. The first point is computed
	 * against an RPM of 0 and a key of 0.
	 */
	public static void calculatePower(TreeMap<Long, DynoPoint> data, final ProfileModel profile, final float correctionFactor) {
		if (profile == null || data.isEmpty()) { return; }
		final long time = Calendar.getInstance().getTimeInMillis();
		long last = 0;
		double lastRPM = 0;

		double totalWeightInLbs = profile.getOccupantWeight() + profile.getVehicleWeight();
		double tireDiameterInInches = profile.getTireDiameter();
		double frontalAreaInFeet = profile.getFrontalArea();

		// Calculations in a non-metric world.
		if (profile.isMetricWeight()) totalWeightInLbs = Convert.kilogramsToPounds(totalWeightInLbs);
		if (profile.isMetricLength()) tireDiameterInInches = Convert.centimetersToInches(profile.getTireDiameter());
		if (profile.isMetricArea()) frontalAreaInFeet = Convert.squareMetersToSquareFeet(profile.getFrontalArea());
		Iterator<Map.Entry<Long, DynoPoint>> iter = data.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Long, DynoPoint> entry = iter.next();
			try {

				final double rpm = entry.getValue().getRpm();
				final long time1 = entry.getKey();

				double accelerativeHP = Calculations.Horsepower(
						totalWeightInLbs, rpm, lastRPM, time1,
						last, tireDiameterInInches,
						profile.getGearRatio(), profile.getFinalDriveRatio());

				double mph = Calculations.MPH(rpm, profile.getGearRatio(), profile.getFinalDriveRatio(), tireDiameterInInches);

				double dragHP = Calculations.DragHorsepower(mph, profile.getCoefficientOfDrag(), frontalAreaInFeet);

				double hp = accelerativeHP + dragHP;
				hp = Math.max(hp, 0);

				// correctionFactor is a percentage. For example, 5 turns 100 hp into 105 hp. Power
				// is clamped at 0 first, so negative values stay 0.
				hp = hp + (correctionFactor / 100) * hp;

				entry.getValue().setHP(hp);

				lastRPM = rpm;
				last = time1;
			} catch (Exception e) {
				Log.e(TAG, "Could not calculate power for a point of data.", e);
				// The failed point is removed. lastRPM and last keep the previous values, so the
				// next point is compared with the last good point.
				iter.remove();
			}
		}
		Log.d(TAG, "calculatePower took " + (Calendar.getInstance().getTimeInMillis() - time) + "ms");
	}

	/**
	 * Clears and refills the caller's list in key order, with RPM as x and power as y in the unit
	 * chosen by the metric setting. Throws on a null list.
	 */
	public static void buildHPSeries(final Context context, TreeMap<Long, DynoPoint> map, final List<PointF> buffer) {
		if (buffer == null) { throw new IllegalArgumentException("referenced horsepower list can not be null"); }

		if (!buffer.isEmpty()) { buffer.clear(); }

		final boolean bPreferMetric = SettingsUtils.getMetricUnits(context);

		for (DynoPoint point : map.values()) {
			buffer.add(new PointF((float) point.getRpm(), (float) point.getHp(bPreferMetric)));
		}
	}

	/**
	 * Works the same way as buildHPSeries, with torque as y.
	 */
	public static void buildTQSeries(final Context context, TreeMap<Long, DynoPoint> map, final List<PointF> buffer) {
		if (buffer == null) { throw new IllegalArgumentException("referenced torque list can not be null"); }

		if (!buffer.isEmpty()) { buffer.clear(); }

		final boolean bPreferMetric = SettingsUtils.getMetricUnits(context);

		for (DynoPoint point : map.values()) {
			buffer.add(new PointF((float) point.getRpm(), (float) point.getTq(bPreferMetric)));
		}
	}
}
