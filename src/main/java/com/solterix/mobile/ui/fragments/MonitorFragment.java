/*
 * Lists the user's selected PIDs and, while recording, streams fresh values into that list from a
 * background task that reads them over the Bluetooth ELM connection. The recording flag, the task
 * and the adapter are static, so they are shared by every instance and survive the fragment being
 * recreated. The options menu shows either the start or the stop item according to the flag, and
 * both start and stop keep the flag and menu in step. The fragment passes itself to GetPIDsTask as
 * the PidRetriever, so each batch of values comes back through onPidsRetrieved and cancellation
 * comes back through onRetrieverCanceled.
 */
package com.solterix.mobile.ui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.eldatro.lib.models.PID;
import com.solterix.mobile.R;
import com.solterix.mobile.adapters.MonitorArrayAdapter;
import com.solterix.mobile.statics.BluetoothUtils;
import com.solterix.mobile.statics.FileUtils;
import com.solterix.mobile.statics.Logging;
import com.solterix.mobile.statics.PIDCalcUtils;
import com.solterix.mobile.statics.SelectedPids;
import com.solterix.mobile.statics.SettingsUtils;
import com.solterix.mobile.tasks.GetPIDsTask;
import com.solterix.mobile.tasks.PidRetriever;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Fragment that shows all of the selected PIDs, then streams there values
 */
public class MonitorFragment extends Fragment implements IFragment, PidRetriever {

    private static final String TAG = MonitorFragment.class.getSimpleName();

    /**
     * Read by onCreateOptionsMenu to choose which item to show, so a rebuilt menu still matches a
     * recording that is in progress.
     */
    private static boolean mRecordingStatus;

    /** PID loop task. */
    private static AsyncTask<PidRetriever, PID, Collection<PID>> mPidLooperTask;

    /** Adapter for list of PIDs. */
    private static MonitorArrayAdapter mAdapter;

    /**
     * Assigned only in onCreateOptionsMenu and null until the menu has been built.
     */
    private Menu mOptionsMenu;

    /**
     * Use this factory method to create a new instance of this fragment.
     * @return A new instance of fragment MonitorFragment.
     */
    public static MonitorFragment newInstance() {
        MonitorFragment fragment = new MonitorFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
        View v = null;
        if (getActivity() == null) {return v;}

        v = inflater.inflate(R.layout.fragment_monitor, container, false);
        RecyclerView listview = (RecyclerView)v.findViewById(R.id.listview_monitor);
        listview.setLayoutManager(new LinearLayoutManager(getContext()));
        // Wraps the selection in a new ArrayList so the adapter works on its own list rather than
        // SelectedPids' collection.
        mAdapter = new MonitorArrayAdapter(new ArrayList<>(SelectedPids.getSelectedPids()))
                .setMetric(SettingsUtils.getMetricUnits(getContext()));
        listview.setAdapter(mAdapter);

        setHasOptionsMenu(true);

        // if the fragment was restored from a saved instance state, we can assume it was active
        if(inState != null) {onActivate();}

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        mOptionsMenu = menu;

        inflater.inflate(R.menu.monitor_menu, menu);

        // Exactly one of stop and start is visible: stop when recording, start otherwise.
        MenuItem stop = mOptionsMenu.findItem(R.id.action_stop_recording);
        if (stop != null) {
            stop.setVisible(mRecordingStatus);
        }

        MenuItem start = mOptionsMenu.findItem(R.id.action_start_recording);
        if (start != null) {
            start.setVisible(!mRecordingStatus);
        }
    }

    /**
     * Event Handling for clicks on the actionbar.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        switch (item.getItemId())
        {
            case R.id.action_start_recording:
                startRecording();
                Logging.dropBreadcrumb("Start Recording Clicked");
                retVal = true;
                break;
            case R.id.action_stop_recording:
                stopRecording();
                Logging.dropBreadcrumb("Stop Recording Clicked");
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    @Override
    public void onActivate() {
        Log.d(getClass().getSimpleName(), "onActivate");
        // Requires onCreateView to have run first, since it uses mAdapter without a null check.
        mAdapter.populateList(new ArrayList<>(SelectedPids.getSelectedPids()));
    }

    @Override
    public void onDeactivate() {
        Log.d(getClass().getSimpleName(), "onDeactivate");
        stopRecording();
    }

    @Override
    public void onPidsRetrieved(List<PID> list) {
        // Logs the read rate for this batch.
        Log.d(TAG, "PIDS per second: "+ PIDCalcUtils.getPidsPerSecond(list));
        if (mAdapter != null) {
            // Metric units are read again for every batch, so a change to that setting takes
            // effect while streaming.
            mAdapter.setMetric(SettingsUtils.getMetricUnits(getContext()));
            mAdapter.populateList(list);
        }
    }

    @Override
    public void onRetrieverCanceled() {
        stopRecording();
    }

    private void startRecording() {
        // Guards against a second click starting another loop while one is already running.
        if (!mRecordingStatus) {
            Log.d(MonitorFragment.class.getSimpleName(), "Start Recording");

            // mOptionsMenu must already exist here; the method runs from a menu click, so the menu
            // has been created.
            MenuItem stop = mOptionsMenu.findItem(R.id.action_stop_recording);
            MenuItem start = mOptionsMenu.findItem(R.id.action_start_recording);
            if (stop != null && start != null) {
                // Tries to connect once, then checks again; if still not connected, nothing starts
                // and the menu and flag stay unchanged.
                if (!BluetoothUtils.isELMConnected()) {
                    BluetoothUtils.connectToBluetoothAdapter(getContext());
                }

                if (BluetoothUtils.isELMConnected()) {
                    stop.setVisible(true);
                    start.setVisible(false);
                    mRecordingStatus = true;

                    // Cancels any leftover task before the static reference is replaced, so only
                    // one loop is active.
                    if (mPidLooperTask != null) {mPidLooperTask.cancel(true);}

                    // Passes this fragment as the retriever, so results flow back to
                    // onPidsRetrieved.
                    mPidLooperTask = new GetPIDsTask(getContext(), SelectedPids.getSelectedPids(), true, FileUtils.FileExt.LOG).execute(this);
                }
            }
        }
    }

    private void stopRecording() {
        // This check makes repeated calls harmless, for example when onDeactivate and
        // onRetrieverCanceled both stop the same recording.
        if (mRecordingStatus) {
            Log.d(MonitorFragment.class.getSimpleName(), "Stop Recording");

            // The task can be null if recording never began in this process.
            if (mPidLooperTask != null) {
                mPidLooperTask.cancel(true);
            }

            // Null-checked because onDeactivate can call this before any menu has been built.
            if (mOptionsMenu != null) {
                MenuItem item = mOptionsMenu.findItem(R.id.action_start_recording);
                if (item != null){
                    item.setVisible(true);
                }

                item =  mOptionsMenu.findItem(R.id.action_stop_recording);
                if (item != null) {
                    item.setVisible(false);
                }
            }

            mRecordingStatus = false;
        }
    }
}
