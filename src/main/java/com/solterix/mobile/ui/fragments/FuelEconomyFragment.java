/*
 * Shows live fuel economy from three OBD values (air flow, speed and fuel type) polled while the
 * screen is visible. onCreateView fills the shared request list, onResume starts the polling task,
 * and onPause and onStop stop it. Each batch is turned into a value rounded to one decimal place,
 * in MPG or in a metric unit depending on settings, which is shown as text and on a gauge. The
 * fuel type code selects an air/fuel ratio and a fuel weight from two lookup tables, and unknown
 * codes give zero.
 */
package com.solterix.mobile.ui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eldatro.lib.enums.ObdModes;
import com.eldatro.lib.models.PID;
import com.eldatro.lib.statics.PIDUtils;
import com.solterix.mobile.R;
import com.solterix.mobile.statics.BluetoothUtils;
import com.solterix.mobile.statics.FileUtils;
import com.solterix.mobile.statics.PIDCalcUtils;
import com.solterix.mobile.statics.SettingsUtils;
import com.solterix.mobile.tasks.GetPIDsTask;
import com.solterix.mobile.tasks.PidRetriever;
import com.solterix.mobile.ui.elements.GaugeView;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FuelEconomyFragment extends Fragment implements PidRetriever {

    private static final String TAG = FuelEconomyFragment.class.getSimpleName();

    /**
     * Static, so every instance shares the list. It is cleared before it is refilled, so
     * recreating the view does not add the PIDs twice.
     */
    private static final ArrayList<PID> pids = new ArrayList<>();
    private static final DecimalFormat decimalFormat = new DecimalFormat("###.#");

    private PID mFuelPid;
    /**
     * Set whenever a batch contains the fuel type and kept between batches. It is used only to
     * tell whether the last known fuel type was in the tables.
     */
    private double mStochiometricValue;

    private AppCompatTextView mTextValue;
    private GaugeView mFuelGauge;

    /**
     * At most one task runs: startRecording cancels the old one before replacing it.
     */
    private static AsyncTask<PidRetriever, PID, Collection<PID>> mPidLooperTask;

    public FuelEconomyFragment() {}

    @SuppressWarnings("unused")
    public static FuelEconomyFragment newInstance() {
        FuelEconomyFragment fragment = new FuelEconomyFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // With no activity there is no view and the request list is left as it was.
        if (getActivity() == null) {
            return null;
        }
        // Prepare arrays
        pids.clear();
        // If a lookup throws partway, the list keeps only the entries added before it.
        try {
            mFuelPid = PIDUtils.getPid(ObdModes.MODE_01, "51"); // Fuel Type (required to calculate stoich value)
            pids.add(PIDUtils.getPid(ObdModes.MODE_01, "10")); // MAF
            pids.add(PIDUtils.getPid(ObdModes.MODE_01, "0D")); // Speed
            pids.add(mFuelPid);
        } catch (IOException e) {
            Log.e(TAG, "Couldn't read in pid info from file to start monitoring fuel economy");
        }

        // Inflate view
        final View view = inflater.inflate(R.layout.fragment_fueleconomy_list, container, false);

        mTextValue = (AppCompatTextView) view.findViewById(R.id.textValue);
        mFuelGauge = (GaugeView) view.findViewById(R.id.fuelgauge);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        startRecording();
    }

    @Override
    public void onPause() {
        stopRecording();
        super.onPause();
    }

    @Override
    public void onStop() {
        stopRecording();
        super.onStop();
    }

    @Override
    public void onPidsRetrieved(final List<PID> pidList) {
        Log.d(TAG, "PIDS per second: " + PIDCalcUtils.getPidsPerSecond(pidList));

        double speed = 0;
        double airFlow = 0;

        for (final PID pid : pidList) {
            switch (pid.PID) {
                case "10":
                    airFlow = pid.CalculatedResult;
                    break;
                case "0D":
                    speed = pid.CalculatedResult;
                    break;
                case "51":
                    mStochiometricValue = getFuelStochiometricValue((int)mFuelPid.CalculatedResult);
                    break;
                default:
                    break;
            }
        }

        BigDecimal fuelEconomy;

        // Any zero input shows 0.0. That covers the car standing still, no air flow, or a fuel
        // type missing from the tables.
        if (speed != 0 && airFlow != 0 && mStochiometricValue != 0) {
            // Calculation. Multiply by density of fuel (in lb/gal) and divide by air/fuel ratio times grams/lb
            // to get gal/sec. Multiply by 3600 seconds per hour and your speed in MPH (miles per hour).
            // Divide your MAF flow in grams per second by grams per lb, and times that by 3600 to get pounds per hour.
            int fuelType = (int)mFuelPid.CalculatedResult;
            // Worked example with fuel type 1, speed 100 and air flow 20: 14.7 * 6.17 * 4.54 * 100
            // * 0.621371 ≈ 25586.4, and 3600 * 20 / 100 = 720, which gives about 35.54. The ratio
            // and weight are looked up again from the current fuel type rather than taken from
            // mStochiometricValue.
            double milesPerGallon = getFuelStochiometricValue(fuelType) * getFuelWeightValue(fuelType) * 4.54 * speed * .621371 / (3600 * airFlow / 100d);

            // Convert to KM if they are using metric units
            fuelEconomy = BigDecimal.valueOf((SettingsUtils.getMetricUnits(getContext()) ? .425143707 : 1d) * milesPerGallon);
        } else {
            fuelEconomy = new BigDecimal(0);
        }

        // Will round to tenths of an MPG value with HALF_UP mode
        fuelEconomy = fuelEconomy.setScale(1,RoundingMode.HALF_UP);

        // Format it
        mTextValue.setText(getString(R.string.fueleconomy_text_format, fuelEconomy.toString(),
                getString(SettingsUtils.getMetricUnits(getContext()) ? R.string.fueleconomy_text_suffix_kml : R.string.fueleconomy_text_suffix_mpg)));

        mFuelGauge.setTargetValue(fuelEconomy.floatValue());
    }

    /**
     * Returns the air/fuel ratio for a fuel type code. Codes not listed, such as 8 or 14, return
     * 0, which makes onPidsRetrieved show zero.
     */
    private static double getFuelStochiometricValue(final int fuelType) {
        double value;
        switch (fuelType) {
            case 1:
                value = 14.7d;
                break;
            case 2:
                value = 6.4d;
                break;
            case 3:
                value = 9d;
                break;
            case 4:
                value = 14.6;
                break;
            case 5:
                value = 15.5d;
                break;
            case 6:
                value = 17.2d;
                break;
            case 7:
                value = 15.5d;
                break;
            case 9:
                value = 14.7;
                break;
            case 10:
                value = 6.4d;
                break;
            case 11:
                value = 9d;
                break;
            case 12:
                value = 15.5d;
                break;
            case 13:
                value = 17.2d;
                break;
            case 17:
                value = 14.7d;
                break;
            case 18:
                value = 9d;
                break;
            case 19:
                value = 14.6d;
                break;
            case 23:
                value = 14.6d;
                break;
            default:
                value = 0;
        }

        return value;
    }

    /**
     * Returns the fuel weight in pounds per gallon, as the calculation comment states. The codes
     * listed match those in getFuelStochiometricValue, so both tables return zero for the same
     * codes.
     */
    private static double getFuelWeightValue(final int fuelType) {
        double value;
        switch (fuelType) {
            case 1:
                value = 6.17d;
                break;
            case 2:
                value = 6.63d;
                break;
            case 3:
                value = 6.59d;
                break;
            case 4:
                value = 7.35d;
                break;
            case 5:
                value = 4.4d;
                break;
            case 6:
                value = 1.07d;
                break;
            case 7:
                value = 4.4;
                break;
            case 9:
                value = 6.17;
                break;
            case 10:
                value = 6.63d;
                break;
            case 11:
                value = 6.59d;
                break;
            case 12:
                value = 4.4d;
                break;
            case 13:
                value = 1.07d;
                break;
            case 17:
                value = 6.17d;
                break;
            case 18:
                value = 6.59d;
                break;
            case 19:
                value = 7.35d;
                break;
            case 23:
                value = 7.35d;
                break;
            default:
                value = 0;
        }

        return value;
    }

    /**
     * Nothing has to be reset when polling stops; the last value simply stays on screen.
     */
    @Override
    public void onRetrieverCanceled() {
    }

    /**
     * Helper Methods
     */
    private void startRecording() {
        Log.d(MonitorFragment.class.getSimpleName(), "Start Recording");
        // With no adapter connected nothing starts, and the next attempt is on the next resume.
        if (BluetoothUtils.isELMConnected()) {
            if (mPidLooperTask != null) {
                mPidLooperTask.cancel(true);
            }
            // The task writes a LOG file as well as calling back with each batch.
            mPidLooperTask = new GetPIDsTask(getContext(), pids, true, FileUtils.FileExt.LOG).execute(this);
        }
    }

    /**
     * onStop follows onPause, so this runs twice in a row, and the second call finds the field
     * null and does nothing.
     */
    private static void stopRecording() {
        Log.d(MonitorFragment.class.getSimpleName(), "Stop Recording");
        if (mPidLooperTask != null) {
            mPidLooperTask.cancel(true);
            // Released, so the static field does not keep the stopped task and its fragment.
            mPidLooperTask = null;
        }
    }
}
