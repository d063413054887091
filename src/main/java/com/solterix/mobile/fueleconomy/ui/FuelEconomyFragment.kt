package com.solterix.mobile.fueleconomy.ui

import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pnuema.android.obd.enums.ObdModes
import com.pnuema.android.obd.models.PID
import com.pnuema.android.obd.statics.PIDUtils
import com.solterix.android.R
import com.solterix.mobile.monitor.monitor.ui.MonitorFragment
import com.solterix.mobile.statics.FileUtils
import com.solterix.mobile.statics.SettingsUtils
import com.solterix.mobile.tasks.GetPIDsTask
import com.solterix.mobile.tasks.PidRetriever
import com.solterix.mobile.ui.elements.GaugeView

import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayList

/**
 * Shows instant fuel economy from three PIDs (MAF, speed and fuel type) that GetPIDsTask reads and
 * passes back to onPidsRetrieved.
 */
class FuelEconomyFragment : Fragment(), PidRetriever {

    private var mRefreshLayout: SwipeRefreshLayout? = null

    /* gauge related stuff */
    private var mFuelGauge: GaugeView? = null
    private var mTextValue: AppCompatTextView? = null
    private var mFuelPid: PID? = null
    private var mStochiometricValue: Double = 0.0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = activity
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            return null
        }

        //setup the list of pids
        pids.clear()
        try {
            // mFuelPid is set only if all three lookups succeed. On IOException it stays null and
            // pids may hold only some of the entries.
            val pid = PIDUtils.getPid(ObdModes.MODE_01, "51") //Fuel Type
            pids.add(PIDUtils.getPid(ObdModes.MODE_01, "10")) //MAF
            pids.add(PIDUtils.getPid(ObdModes.MODE_01, "0D")) //Speed
            pids.add(pid) //store to read the data from a fuel type pid
            mFuelPid = pid
        } catch (e: IOException) {
            Log.e(TAG, "Couldn't read in pid info from file to start monitoring fuel economy")
        }

        val rootView = inflater.inflate(R.layout.fragment_fueleconomy_list, container, false)

        mTextValue = rootView.findViewById(R.id.textValue)
        mFuelGauge = rootView.findViewById(R.id.fuelgauge)
        mRefreshLayout = rootView.findViewById(R.id.refresh_fuel_economy)
        mRefreshLayout!!.setColorSchemeColors(
                ContextCompat.getColor(activity, R.color.red),
                ContextCompat.getColor(activity, R.color.yellow),
                ContextCompat.getColor(activity, R.color.green),
                ContextCompat.getColor(activity, R.color.purple)
        )
        // The layout is used only as a progress indicator, never for pull-to-refresh.
        mRefreshLayout!!.isEnabled = false //disable manual refresh swipe
        return rootView
    }

    override fun onResume() {
        super.onResume()
        //start the pid retrieval
        mRefreshLayout!!.isRefreshing = true
        startRecording()
    }

    override fun onPause() {
        mRefreshLayout!!.isRefreshing = false
        // onStop cancels again. Cancelling a task that is already cancelled or finished has no
        // further effect.
        stopRecording()
        super.onPause()
    }

    override fun onStop() {
        stopRecording()
        super.onStop()
    }

    override fun onRetrieverCanceled() {

    }

    override fun onPidsRetrieved(list: List<PID>) {
        //stop refreshes if they're still going
        if (mRefreshLayout!!.isRefreshing) {
            mRefreshLayout!!.isRefreshing = false
        }

        //get results of pid data for calculation
        var mafResult = 0.0
        var speedResult = 0.0
        var fuelResult = 0
        list.forEach { pid ->
            when (pid.PID) {
                //MAF
                "10" -> mafResult = pid.CalculatedResult.toDouble()
                //SPEED
                "0D" -> speedResult = pid.CalculatedResult.toDouble()
                //FUEL TYPE
                "51" -> {
                    fuelResult = mFuelPid!!.CalculatedResult.toInt()
                    mStochiometricValue = getFuelStochiometricValue(fuelResult)
                }
            }
        }

        /**
         * To calculate the instant MPG, we do the following
         *
         * 1. Convert the speed to mph: metric readings arrive in km/h, imperial ones in mph
         * 2. Grams of fuel per hour: mafResult / stoichiometric value for fuel type
         * 3. // Gallons of fuel per hour: grams of fuel per hour / grams in a gallon of fuel/Lbs in gallon of fuel
         * 4. Find mpg: mph / Gallons fuel per hour
         */
        val instant_mpg = if (speedResult == 0.0 || mafResult == 0.0 || mStochiometricValue == 0.0) {
            BigDecimal(0)
        } else {
            val fuelType = mFuelPid!!.CalculatedResult.toInt()
            val multiplier = if (SettingsUtils.getMetricUnits(context)) 0.42514372f else 1.0f
            // Example: 100 km/h, MAF 20 and fuel type 1 give 14.7 * 6.17 * 4.54 * 100 * 0.621371
            // / 720 ≈ 35.5. With metric units this is multiplied by 0.42514372, giving ≈ 15.1.
            val mph = if (SettingsUtils.getMetricUnits(context)) speedResult * 0.621371 else speedResult
            val instantvalue = getFuelStochiometricValue(fuelType) * getFuelWeightValue(fuelType) * 4.54 * mph / (3600 * mafResult / 100)
            BigDecimal.valueOf(instantvalue * multiplier)
        }
        // Rounds to one decimal, half up: 35.54 becomes 35.5 and 35.55 becomes 35.6.
        val value = instant_mpg.setScale(1, RoundingMode.HALF_UP)
        mTextValue!!.text = getString(R.string.fueleconomy_text_format,
                value.toString(),
                if (SettingsUtils.getMetricUnits(context)) getString(R.string.fueleconomy_text_suffix_kml) else getString(R.string.fueleconomy_text_suffix_mpg))
        // The gauge gets the rounded value, so it matches the text.
        mFuelGauge!!.setTargetValue(value.toFloat())
    }

    /**
     * Start recording/retrieving PID data
     */
    private fun startRecording() {
        //record the pid data
        Log.d(MonitorFragment::class.java.simpleName, "Start Recording")
        // With no context, because the fragment is detached, no task is started.
        val ctx = context ?: return
        mPidLooperTask = GetPIDsTask(ctx, pids, true, FileUtils.FileExt.LOG).execute(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private val TAG = FuelEconomyFragment::class.java.simpleName

        private val pids: ArrayList<PID> = ArrayList()
        /**
         * Shared across instances, this holds only the most recently started task, and
         * stopRecording cancels and releases that one.
         */
        private var mPidLooperTask: AsyncTask<PidRetriever, PID, Collection<PID>>? = null

        fun newInstance(): FuelEconomyFragment {
            val fragment = FuelEconomyFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }

        private fun stopRecording() {
            Log.d(MonitorFragment::class.java.simpleName, "Stop Recording")
            if (mPidLooperTask != null) {
                mPidLooperTask!!.cancel(true)
                // Released, so the static field does not keep the stopped task and its fragment.
                mPidLooperTask = null
            }
        }

        /**
         * Codes not listed return 0.0, which onPidsRetrieved treats as "no reading".
         */
        private fun getFuelStochiometricValue(fuel: Int): Double {
            when (fuel) { //air-fuel ratio by OBD fuel type code
                1, 9, 17 -> return 14.7

                2, 10 -> return 6.4

                3, 11, 18 -> return 9.0

                4, 19, 23 -> return 14.6

                5, 7, 12 -> return 15.5

                6, 13 -> return 17.2
            }
            return 0.0
        }

        /**
         * Uses the same code groups as getFuelStochiometricValue. Unlisted codes return 0.0, and
         * the result is then zero.
         */
        private fun getFuelWeightValue(fuel: Int): Double {
            when (fuel) { //in lb, by OBD fuel type code
                1, 9, 17 -> return 6.17

                2, 10 -> return 6.63

                3, 11, 18 -> return 6.59

                4, 19, 23 -> return 7.35

                5, 7, 12 -> return 4.4

                6, 13 -> return 1.07
            }
            return 0.0
        }
    }
}
