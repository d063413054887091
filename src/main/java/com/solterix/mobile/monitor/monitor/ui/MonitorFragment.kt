/*
 * Shows live readings for the selected PIDs in a list and lets the user start and stop recording
 * from the options menu. Starting a recording runs a GetPIDsTask with this fragment as its
 * PidRetriever. Each batch of results comes back through onPidsRetrieved, which refreshes the
 * adapter. onRetrieverCanceled and onDeactivate both end the run. The adapter, the task and the
 * recording flag are kept in the companion object, so every instance shares them and they outlive
 * a recreated view.
 */
package com.solterix.mobile.monitor.monitor.ui

import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pnuema.android.obd.models.PID
import com.solterix.android.R
import com.solterix.mobile.statics.BluetoothUtils
import com.solterix.mobile.statics.FileUtils
import com.solterix.mobile.statics.Logging
import com.solterix.mobile.statics.PIDCalcUtils
import com.solterix.mobile.statics.SelectedPids
import com.solterix.mobile.statics.SettingsUtils
import com.solterix.mobile.tasks.GetPIDsTask
import com.solterix.mobile.tasks.PidRetriever
import com.solterix.mobile.ui.fragments.IFragment

class MonitorFragment : Fragment(), IFragment, PidRetriever {

    private var mOptionsMenu: Menu? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returns no view when the fragment is not attached to an activity.
        if (activity == null) return null

        val rootView = inflater.inflate(R.layout.fragment_monitor, container, false)

        val llm = LinearLayoutManager(rootView.context)

        rootView.findViewById<RecyclerView>(R.id.listview_monitor).apply {
            layoutManager = llm
            addItemDecoration(
                DividerItemDecoration(
                    rootView.context,
                    llm.orientation
                )
            )

            // Each new view replaces the shared adapter with a fresh one, filled from a copy of
            // the current selection, so the rows appear before any readings arrive.
            mAdapter = MonitorArrayAdapter(ArrayList(SelectedPids.getSelectedPids()))
            mAdapter?.setMetric(SettingsUtils.getMetricUnits(this@MonitorFragment.context))
            adapter = mAdapter
        }

        setHasOptionsMenu(true)

        // When the fragment is recreated, the current selection is reloaded into the adapter
        // through onActivate.
        if (savedInstanceState != null)
            onActivate()

        return rootView
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater
    ) {
        super.onCreateOptionsMenu(menu, inflater)
        mOptionsMenu = menu
        inflater.inflate(R.menu.monitor_menu, menu)

        // Visibility follows the shared recording flag, so a menu rebuilt during a run still shows
        // Stop rather than Start.
        val stopItem = mOptionsMenu?.findItem(R.id.action_stop_recording)
        stopItem?.isVisible = mRecordingStatus

        val startItem = mOptionsMenu?.findItem(R.id.action_start_recording)
        startItem?.isVisible = !mRecordingStatus
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_start_recording -> {
                startRecording()
                Logging.dropBreadcrumb("Start Recording Clicked")
                true
            }
            R.id.action_stop_recording -> {
                stopRecording()
                Logging.dropBreadcrumb("Stop Recording Clicked")
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivate() {
        Log.d(MonitorFragment::class.java.simpleName, "onActivate")
        // Requires onCreateView to have run first, because the adapter is dereferenced with !!.
        mAdapter!!.populateList(ArrayList(SelectedPids.getSelectedPids()))
    }

    override fun onDeactivate() {
        Log.d(MonitorFragment::class.java.simpleName, "onDeactivate")
        // Ends any running recording; stopRecording does nothing when no recording is running.
        stopRecording()
    }

    override fun onPidsRetrieved(list: List<PID>) {
        Log.d(TAG, "PIDS per second: ${PIDCalcUtils.getPidsPerSecond(list)}")

        mAdapter?.let {
            // The units setting is read again for every batch, so a change to metric units shows
            // on the next update.
            it.setMetric(SettingsUtils.getMetricUnits(context))
            it.populateList(list)
        }

    }

    override fun onRetrieverCanceled() {
        stopRecording()
    }

    private fun startRecording() {
        // Prevents a second task from starting while one is already recording.
        if (mRecordingStatus) return

        Log.d(MonitorFragment::class.java.simpleName, "Start Recording")

        // Requires onCreateOptionsMenu to have stored the menu, because both lookups use !!.
        val stopItem = mOptionsMenu!!.findItem(R.id.action_stop_recording)
        val startItem = mOptionsMenu!!.findItem(R.id.action_start_recording)

        if (stopItem != null && startItem != null) {
            // Without a connected ELM device, this branch only starts a Bluetooth connection and
            // leaves the flag and menu unchanged, so recording does not begin here.
            if (!BluetoothUtils.isELMConnected()) {
                BluetoothUtils.connectToBluetoothAdapter(context)
            } else {

                stopItem.isVisible = true
                startItem.isVisible = false
                mRecordingStatus = true

                // Cancels any leftover task before its reference is overwritten.
                mPidLooperTask?.cancel(true)
                // Passing this fragment to execute makes it the receiver of the task's results and
                // its cancellation.
                mPidLooperTask = GetPIDsTask(
                    context!!,
                    SelectedPids.getSelectedPids(),
                    true,
                    FileUtils.FileExt.LOG
                ).execute(this)
            }
        }
    }

    private fun stopRecording() {
        if (!mRecordingStatus) return

        Log.d(MonitorFragment::class.java.simpleName, "Stop Recording")

        // Passing true lets the running task be interrupted as well as marked cancelled.
        mPidLooperTask?.cancel(true)

        mOptionsMenu?.let { menu ->
            menu.findItem(R.id.action_start_recording)?.apply { isVisible = true }
            menu.findItem(R.id.action_stop_recording)?.apply { isVisible = false }
        }

        mRecordingStatus = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private val TAG = MonitorFragment::class.java.simpleName

        /**
         * Companion state shared by all instances, so a new fragment or view sees the task and
         * flag set by an earlier one.
         */
        private var mAdapter: MonitorArrayAdapter? = null
        private var mPidLooperTask: AsyncTask<PidRetriever, PID?, Collection<PID>?>? = null
        private var mRecordingStatus: Boolean = false

        fun newInstance(): MonitorFragment =
            MonitorFragment().apply {
                arguments = Bundle()
            }
    }
}
