package com.solterix.mobile.dynomometer.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.pnuema.android.obd.enums.ObdModes
import com.pnuema.android.obd.models.PID
import com.pnuema.android.obd.statics.PIDUtils
import com.solterix.android.R
import com.solterix.mobile.dynomometer.model.DynoPoint
import com.solterix.mobile.dynomometer.model.ProfileModel
import com.solterix.mobile.dynomometer.ui.viewmodel.DynamometerViewModel
import com.solterix.mobile.main.ui.MainActivity
import com.solterix.mobile.settings.ui.SettingsActivity
import com.solterix.mobile.statics.BluetoothUtils
import com.solterix.mobile.statics.FileUtils
import com.solterix.mobile.statics.Logging
import com.solterix.mobile.statics.ScreenUtils
import com.solterix.mobile.statics.SelectedPids
import com.solterix.mobile.statics.SettingsUtils
import com.solterix.mobile.ui.elements.SemiCircleGauge

import java.io.IOException
import java.util.Calendar
import java.util.TreeMap
import kotlin.math.max

class DynamometerFragment : Fragment(), View.OnClickListener {
	private lateinit var readyButton: AppCompatButton
	private lateinit var cancelButton: AppCompatButton
	private lateinit var spinner: AppCompatTextView
	private lateinit var gaugeView: SemiCircleGauge
	private lateinit var tpsLabel: TextView
	private lateinit var dynoDirections: TextView
	private lateinit var tpsDirections: TextView
	private var wotMaxValue: Float = 0F
	private var profileNames: ArrayList<String> = ArrayList()
	private var selectedProfile: String? = null
	private var recordedData: HashMap<Long, DynoPoint> = HashMap()
	private lateinit var viewModel: DynamometerViewModel

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		if (activity == null) return

		// Keep the screen in portrait orientation.
		activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT

		// The view model must exist before populateRequestPids below and before onCreateView,
		// which calls actionCancel and observes its live data.
		viewModel = ViewModelProviders.of(this).get(DynamometerViewModel::class.java)

		populateRequestPids()
	}

	override fun onResume() {
		super.onResume()
		populateRequestPids()
		selectedProfile = SettingsUtils.getSelectedProfile(context)
		populateProfilesDropdown()
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		setHasOptionsMenu(true)// This is used to get access to the menu in the top bar

		val root = inflater.inflate(R.layout.fragment_dynamometer, container, false)
		// All views must be bound before actionCancel runs below; reading a lateinit field earlier
		// would throw.
		this.spinner = root.findViewById(R.id.spinnerProfileName)
		this.readyButton = root.findViewById(R.id.dyno_ready_button)
		this.cancelButton = root.findViewById(R.id.dyno_cancel_button)
		this.gaugeView = root.findViewById(R.id.gauge_tps)
		this.tpsLabel = root.findViewById(R.id.dyno_tps_label)
		this.dynoDirections = root.findViewById(R.id.dyno_directions)
		this.tpsDirections = root.findViewById(R.id.tps_directions)

		this.readyButton.setOnClickListener(this)
		this.cancelButton.setOnClickListener(this)
		this.spinner.setOnClickListener(this)

		// Do this to reset the overall state and then put the correct visibility parameters on
		// the views that are displayed on the frag.
		actionCancel()

		// Observe the looper function that looks to see when the WOT gesture is done
		viewModel.liveDataWOTScan.observe(viewLifecycleOwner, Observer {
			lookForWOT(it)
		})

		// Observe the looper function that looks to record data when the WOT is done and the
		// fragment is recording but not doing anything else
		viewModel.liveDataRecording.observe(viewLifecycleOwner, Observer {
			recordPids(it)
		})

		// When the retriever is canceled after a run, show the recorded data in the graph.
		viewModel.liveDataRetrieverCanceled.observe(viewLifecycleOwner, Observer {
			// Shows the graph only when a run has produced points and no stage is active; an empty
			// map leaves the screen as it is.
			if (recordedData.isNotEmpty() && viewModel.currentStage === DynoStage.NONE) {
				// Goto the graph
				gotoGraph(recordedData, false)
			}
		})

		return root
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		super.onCreateOptionsMenu(menu, inflater)
		inflater.inflate(R.menu.dyno_menu, menu)

		val item = menu.findItem(R.id.action_history)
		item?.setOnMenuItemClickListener {
			actionHistory()
			true
		}

	}

	override fun onClick(v: View) {
		when (v.id) {
			R.id.dyno_ready_button -> actionReady()
			R.id.dyno_cancel_button -> actionCancel()
			R.id.spinnerProfileName -> actionSelectProfileName()
		}
	}

	private fun actionCancel() {
		// Stop looking... We are done!
		viewModel.stopLooper()

		// Make sure we dont have any graph data
		recordedData.clear()

		// Set visibility for default state
		readyButton.visibility = View.VISIBLE
		// Default idle state: only the ready button and the directions are shown.
		cancelButton.visibility = View.GONE
		tpsLabel.visibility = View.INVISIBLE
		gaugeView.visibility = View.INVISIBLE
		dynoDirections.visibility = View.VISIBLE
		tpsDirections.visibility = View.INVISIBLE
		// A recording locked the profile name; the idle state frees it again.
		spinner.isEnabled = true

		// Allow the screen to go back to sleep
		activity?.let { ScreenUtils.keepScreenOn(it, false) }
	}

	private fun actionHistory() {
		gotoGraph(null, true)
	}

	private fun actionReady() {
		// A run needs a connected ELM adapter; nothing changes on screen without one.
		if(!BluetoothUtils.isELMConnected()) {
			Toast.makeText(activity, R.string.bluetooth_device_not_connected, Toast.LENGTH_LONG).show()
			return
		}

		// Check to see if a profile is selected.  This is mandatory.
		if (selectedProfile == null || selectedProfile!!.isEmpty()) {
			Toast.makeText(context, R.string.dynometer_no_profile_selected, Toast.LENGTH_LONG).show()

			return
		}

		// Start looking for wot
		detectWideOpenThrottle()

		// Swaps the idle layout for the gauge and the cancel button while the throttle is being
		// watched.
		readyButton.visibility = View.GONE
		cancelButton.visibility = View.VISIBLE
		tpsLabel.visibility = View.VISIBLE
		gaugeView.visibility = View.VISIBLE
		dynoDirections.visibility = View.INVISIBLE
		tpsDirections.visibility = View.VISIBLE

		// Keep the screen on while we are in this mode.
		activity?.let { ScreenUtils.keepScreenOn(it, true) }
	}

	private fun actionSelectProfileName() {
		// Show "select profile dialog"
		val context = context ?: return
		val builder = AlertDialog.Builder(context)
		val adapter = ArrayAdapter<String>(context, R.layout.listitem_string_single_select)
		adapter.clear()
		for (text in profileNames) {
			adapter.add(text)
		}

		builder.setTitle(R.string.dynometer_select_profile)
		builder.setNegativeButton(android.R.string.cancel) { dialog, _ ->
			dialog.dismiss()
		}
		builder.setAdapter(adapter) { _, which ->
			selectedProfile = profileNames[which]
			// Persisted so that onResume restores the same profile when the user comes back.
			SettingsUtils.setSelectedProfile(context, selectedProfile)
			spinner.text = selectedProfile
		}
		builder.show()
	}

	private fun detectWideOpenThrottle() {
		context?.let { viewModel.startWOTLooper(it) }
	}

	private fun populateProfilesDropdown() {
		val profiles = FileUtils.getProfileNames(context)
		if (selectedProfile != null) {
			spinner.text = selectedProfile
		}

		// With no profile list the user cannot dismiss the dialog and must go to settings or back
		// to the main screen. An empty list is still accepted here.
		if (profiles != null) {
			this.profileNames.clear()
			this.profileNames.addAll(profiles.toList())
		}
		else {
			val builder: android.app.AlertDialog.Builder =
				android.app.AlertDialog.Builder(activity)
			builder.setCancelable(false)
			builder.setTitle(R.string.dynometer_no_profile_detected_title)
			.setMessage(R.string.dynometer_no_profile_detected)
				.setPositiveButton(R.string.dynometer_no_profile_positive) { _, _ ->
					startActivity(Intent(activity, SettingsActivity::class.java))
				}
				.setNegativeButton(R.string.dynometer_no_profile_negative) { _, _ ->
					startActivity(Intent(activity, MainActivity::class.java))
				}
			val newDialog = builder.create()
			newDialog.show()
		}
	}

	private fun populateRequestPids() {
		// Cleared first because this runs from both onCreate and onResume; otherwise the same PIDs
		// would be added twice.
		SelectedPids.clearAll()

		try {
			val dynoThrottlePID = SettingsUtils.getDynoThrottlePID(activity)
			if (dynoThrottlePID != null) {
				viewModel.throttlePID = dynoThrottlePID
				Log.d(TAG, "Throttle PID: ${dynoThrottlePID.PID}: ${dynoThrottlePID.Description}")

				// Start with no data for the throttle PID
				dynoThrottlePID.Data = arrayOf()
				SelectedPids.addElement(dynoThrottlePID)
			}
		} catch (e: IOException) {
			Log.e(TAG, "Failed to get the TPS pid")
		}

		try {
			// Mode 01 PID 0C is engine RPM in the OBD-II standard. It is requested along with the
			// throttle PID for every sample.
			viewModel.rpmPID = PIDUtils.getPid(ObdModes.MODE_01, "0C")
			SelectedPids.addElement(viewModel.rpmPID)
		} catch (e: IOException) {
			Log.e(TAG, "Failed to get the RPM pid")
		}
	}

	private fun recordPids(list:List<PID>) {
		// If one of the PIDs doesn't have a result we won't be able to show it or calculate anything
		if(checkTPSForNull()) return

		// Observers can still receive data after the stage has changed, so readings from any other
		// stage are dropped.
		if (viewModel.currentStage !== DynoStage.RECORDING) return

		val context = context ?: return

		// Record the time right now.
		val calendar = Calendar.getInstance()
		// Samples are keyed by wall-clock milliseconds, so two readings in the same millisecond
		// keep only the later one.
		val now = calendar.timeInMillis

		// toInt truncates and the gauge is capped at 100: a reading of 104.7 becomes 104, then
		// 100. Values below zero are passed through unchanged.
		val theThrottlePosition = viewModel.throttlePID!!.CalculatedResult.toInt()
		gaugeView.value = if(theThrottlePosition > 100) 100 else theThrottlePosition

		// Set the gauge to green since we are recording
		gaugeView.pointStartColor = ContextCompat.getColor(context, R.color.green)
		gaugeView.pointEndColor = ContextCompat.getColor(context, R.color.green)

		// Stop recording once we have gone below our recording threshold!
		if (list.contains(viewModel.throttlePID!!) && viewModel.throttlePID!!.CalculatedResult <= 60.0f) {
			// The reading that fell to the threshold is not stored; the run ends with the last
			// sample above it.
			viewModel.stopLooper()
			return
		}

		// Record the RPM and TPS values into a hashmap so that we can pipe it into the graph
		recordedData[now] = DynoPoint(
			viewModel.rpmPID!!.CalculatedResult,
			viewModel.throttlePID!!.CalculatedResult,
			now
		)

		// Set the TPS max
		wotMaxValue = max(wotMaxValue, viewModel.throttlePID!!.CalculatedResult)

		Log.d(TAG, "Recording: RPM=${viewModel.rpmPID!!.CalculatedResult} TPS=${viewModel.throttlePID!!.CalculatedResult}")
	}

	private fun lookForWOT(list: List<PID>) {
		// If one of the PIDs doesn't have a result we won't be able to show it or calculate anything
		if(checkTPSForNull()) return

		if (viewModel.currentStage !== DynoStage.WOT_SCAN) return

		val context = context
		if (context == null) {
			actionCancel()
			return
		}

		val theThrottlePosition = viewModel.throttlePID!!.CalculatedResult.toInt()
		gaugeView.value = if(theThrottlePosition > 100) 100 else theThrottlePosition

		// Set the gauge to red since we are not recording yet
		gaugeView.pointStartColor = ContextCompat.getColor(context, R.color.red)
		gaugeView.pointEndColor = ContextCompat.getColor(context, R.color.red)

		// Throttle position is not null and containing the current list of PIDs we will want the throttle PID to confirm that we have hit an interesting point
		if ((viewModel.throttlePID != null) && (list.contains(viewModel.throttlePID!!))) {

			// Past 60% throttle while the view exists, switch from scanning to recording
			if (viewModel.throttlePID!!.CalculatedResult > 60f && view != null) {
				// The scan looper is stopped before the recording looper starts, so only one of
				// the two observers gets data. Recording begins only above 60 and ends at 60 or
				// below, so a reading of exactly 60 never starts a run.
				viewModel.stopLooper()
				viewModel.startRecordingLooper(context)

				// Now that we are recording the profile name is locked.
				spinner.isEnabled = false

				// Make sure we don't have any graph data
				recordedData.clear()
			}
		}
	}

	/**
	 * Returns true when no throttle PID is configured. It also stops the looper and shows a
	 * dialog, so callers only need to return.
	 */
	private fun checkTPSForNull(): Boolean {
		if(viewModel.throttlePID == null) {
			viewModel.stopLooper()
			android.app.AlertDialog.Builder(activity)
				.setTitle(R.string.dynometer_null_pid_title)
				.setMessage(R.string.dynometer_null_pid_message)
				.create()
				.show()

			return true
		}
		return false
	}

	@Throws(IOException::class)
	private fun getSelectedProfile(): ProfileModel? {
		// Returns null when there are no profiles or none matches selectedProfile.
		return FileUtils.getProfiles(context)?.get(selectedProfile)
	}

	private fun gotoGraph(
		pointData: HashMap<Long, DynoPoint>?,
		historyMode: Boolean
	) {
		val graphFragment: Fragment
		graphFragment = try {
			// Only a live run needs data; with no points it resets the screen instead of
			// navigating. History mode may open the graph with an empty map.
			if (!historyMode && (pointData == null || pointData.isEmpty())) {
				actionCancel()
				return
			}

			// Sort the recorded data using natural ordering based on the key. (Time)
			var sortedData = if (pointData != null && !pointData.isEmpty()) TreeMap(pointData) else TreeMap<Long, DynoPoint>()
			// The TreeMap orders the points by their timestamp key, so the graph receives them in
			// time order.
			GraphFragment.newInstance(sortedData, getSelectedProfile() ?: run {
				Toast.makeText(context, R.string.dynometer_no_profile_selected, Toast.LENGTH_LONG).show()
				return
			}, historyMode)

		} catch (e: IOException) {
			Log.e(TAG, "Could not find profile.")
			return
		}

		// Committing a transaction after the state is saved throws an IllegalStateException, so
		// navigation only happens while this fragment is resumed.
		if (isResumed) {
			// We are going to GraphFragment so let the screen go back to sleep.
			activity?.let { ScreenUtils.keepScreenOn(it, false) }

			// If we don't have the fragment manager then don't continue
			val fragmentManager: FragmentManager = this.fragmentManager ?: return

			// Create a new Fragment to be placed in the activity layout
			fragmentManager.beginTransaction().replace(R.id.fragment_container, graphFragment, "DynoGraph")
				.addToBackStack(graphFragment.toString()).apply {
					// Clear the PIDs that we are listening to
					SelectedPids.clearAll()

					commit()
				}
		} else {
			Log.d(
				TAG,
				"Fragment transaction aborted due to current fragment not being in a resumed state"
			)
			Logging.logException(Exception("Fragment transaction aborted due to current fragment not being in a resumed state"))
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	companion object {
		private val TAG = DynamometerFragment::class.java.simpleName

		fun newInstance(): DynamometerFragment {
			return DynamometerFragment()
		}
	}
}
