/*
 * Runs a dyno pull over the OBD link in three stages: it polls throttle and RPM until the throttle
 * passes a threshold, then records timestamped throttle/RPM points for as long as the throttle
 * stays above it, then hands the points to a graph screen. The Ready button starts the scan; every
 * poll result comes back through onPidsRetrieved and is routed by the current stage. Ending a pull
 * sets the stage to NONE and cancels the polling task, and the cancel callback is what opens the
 * graph. The polling task and the two PIDs are static, so they are shared by every instance of the
 * screen, and the selected profile is stored in settings and reloaded on each resume.
 */
package com.solterix.mobile.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.eldatro.lib.enums.ObdModes;
import com.eldatro.lib.models.PID;
import com.eldatro.lib.statics.PIDUtils;
import com.solterix.mobile.R;
import com.solterix.mobile.models.DynoPoint;
import com.solterix.mobile.models.ProfileModel;
import com.solterix.mobile.statics.BluetoothUtils;
import com.solterix.mobile.statics.FileUtils;
import com.solterix.mobile.statics.Logging;
import com.solterix.mobile.statics.ScreenUtils;
import com.solterix.mobile.statics.SelectedPids;
import com.solterix.mobile.statics.SettingsUtils;
import com.solterix.mobile.tasks.GetPIDsTask;
import com.solterix.mobile.tasks.PidRetriever;
import com.solterix.mobile.ui.activities.MainActivity;
import com.solterix.mobile.ui.activities.SettingsActivity;
import com.solterix.mobile.ui.elements.SemiCircleGauge;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.joda.time.DateTime;

/**
 * The fragment is its own PID callback and click listener, so all three buttons and every poll
 * result arrive in this one object.
 */
public class DynamometerFragment extends Fragment implements PidRetriever, View.OnClickListener {

    private static final String TAG = DynamometerFragment.class.getSimpleName();

    /**
     * Throttle reading, compared to the PID's calculated result, that separates the scan from the
     * recording: a reading above 70 starts recording, and 70 or below ends it.
     */
    private static final float WOT_THRESHOLD = 70;

    /**
     * The one polling task that is running. It is replaced when scanning switches to recording,
     * and actionCancel acts only while it is non-null.
     */
    private static AsyncTask<PidRetriever, PID, Collection<PID>> mPidLooperTask;
    private static PID mThrottlePID;
    private static PID mRpmPID;

    /**
     * Highest throttle seen during recording; it is raised on each recorded batch and is never
     * reset.
     */
    private float WOT_max_value = 0;
    /**
     * Points keyed by capture time in milliseconds, so a second batch in the same millisecond
     * replaces the earlier point. It is cleared when recording starts and on cancel, so only one
     * pull's points are held.
     */
    private final HashMap<Long, DynoPoint> recordedData = new HashMap<>();
    /**
     * Profile names shown in the picker; a dialog click index is read from this list, so the
     * adapter must be filled from it in the same order.
     */
    private final ArrayList<String> profileNames = new ArrayList<>();

    private AppCompatTextView spinner;
    private AppCompatButton readyButton;
    private AppCompatButton cancelButton;
    private SemiCircleGauge gaugeView;
    private TextView tpsLabel;
    private TextView dynoDirections;
    private TextView tpsDirections;

    /**
     * Decides what onPidsRetrieved does with a batch. NONE also tells onRetrieverCanceled that the
     * run has ended.
     */
    private STAGE mStage;
    private String selectedProfile;

    public static DynamometerFragment newInstance() {
        final DynamometerFragment fragment = new DynamometerFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Every view is checked here and an InflateException is thrown if any is missing, so the rest
     * of the class uses these fields without null checks.
     */
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Set menu
        setHasOptionsMenu(true);

        // Set View
        final View view = inflater.inflate(R.layout.fragment_dynamometer, container, false);
        if (view == null) {
            throw new InflateException("Failed to inflate fragment_dynamometer");
        } else {
            // Get Views
            spinner = (AppCompatTextView) view.findViewById(R.id.spinnerProfileName);
            readyButton = (AppCompatButton) view.findViewById(R.id.dyno_ready_button);
            cancelButton = (AppCompatButton) view.findViewById(R.id.dyno_cancel_button);
            gaugeView = (SemiCircleGauge) view.findViewById(R.id.gauge_tps);
            tpsLabel = (TextView) view.findViewById(R.id.dyno_tps_label);
            dynoDirections = (TextView) view.findViewById(R.id.dyno_directions);
            tpsDirections = (TextView) view.findViewById(R.id.tps_directions);

            // Check to see if they all exist
            if (spinner != null
                    && readyButton != null
                    && gaugeView != null
                    && tpsLabel != null
                    && cancelButton != null
                    && dynoDirections != null
                    && tpsDirections != null) {
                // Set Listeners
                readyButton.setOnClickListener(this);
                cancelButton.setOnClickListener(this);
                spinner.setOnClickListener(this);
            } else {
                throw new InflateException("Failed to find all views in fragment_dynamometer");
            }
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // The polling task is static and would outlive this view, so a run in progress ends here.
        actionCancel();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on each resume, so a profile picked in settings while this screen was paused
        // shows up here.
        selectedProfile = SettingsUtils.getSelectedProfile(getContext());
        populateProfilesDropdown();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.dyno_menu, menu);

        final MenuItem menuItemHistory = menu.findItem(R.id.action_history);
        if (menuItemHistory != null) {
            menuItemHistory.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem menuItem) {
                    actionHistory();
                    return true;
                }
            });
        }
    }

    @Override
    public void onPidsRetrieved(final List<PID> pidList) {
        // A batch that arrives while the stage is NONE, for example one already in flight after a
        // cancel, is ignored.
        switch (mStage) {
            case RECORDING:
                recordPids(pidList);
                break;
            case WOT_SCAN:
                lookForWOT(pidList);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRetrieverCanceled() {
        // When the run has ended, the shared PID selection is dropped. While the scan task is
        // being swapped for the recording task the stage is never NONE, so the selection survives
        // for the new task.
        if (mStage == STAGE.NONE) {
            SelectedPids.clearAll();
        }

        // Cancel from the user clears recordedData before the task is stopped, so only a pull that
        // ended on its own reaches the graph.
        if (!recordedData.isEmpty() && mStage == STAGE.NONE) {
            // Go to graph. The graph holds its own copy, so the run's points are dropped here and
            // a later run that ends without recording does not open this one again.
            gotoGraph(recordedData);
            recordedData.clear();
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.dyno_cancel_button:
                actionCancel();
                break;
            case R.id.dyno_ready_button:
                actionReady();
                break;
            case R.id.spinnerProfileName:
                actionSelectProfileName();
                break;
            default:
                break;
        }
    }

    /**
     * Setting NONE and emptying the points before cancel(true) means the cancel callback clears
     * the PID selection but opens no graph. The views are put back to their pre-Ready state.
     */
    private void actionCancel() {
        if (mPidLooperTask != null) {
            mStage = STAGE.NONE;
            recordedData.clear();
            mPidLooperTask.cancel(true);
            readyButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            tpsLabel.setVisibility(View.INVISIBLE);
            gaugeView.setVisibility(View.INVISIBLE);
            dynoDirections.setVisibility(View.VISIBLE);
            tpsDirections.setVisibility(View.INVISIBLE);
            // A recording locked the profile name; the idle state frees it again.
            spinner.setEnabled(true);
            final Activity activity = getActivity();
            if (activity != null) {
                ScreenUtils.keepScreenOn(activity, false);
            }
        }
    }

    private void actionHistory() {
        gotoGraph(null);
    }

    /**
     * The pull starts only with a connected adapter and a non-empty profile name; otherwise a
     * toast explains which one is missing and nothing changes.
     */
    private void actionReady() {
        if (BluetoothUtils.isELMConnected()) {
            if (selectedProfile != null && !selectedProfile.isEmpty()) {
                detectWideOpenThrottle();
                readyButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                tpsLabel.setVisibility(View.VISIBLE);
                gaugeView.setVisibility(View.VISIBLE);
                dynoDirections.setVisibility(View.INVISIBLE);
                tpsDirections.setVisibility(View.VISIBLE);
                final Activity activity = getActivity();
                if (activity != null) {
                    ScreenUtils.keepScreenOn(activity, true);
                }
            } else {
                Toast.makeText(getContext(), R.string.dynometer_no_profile_selected, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.bluetooth_device_not_connected, Toast.LENGTH_LONG).show();
        }
    }

    private void actionSelectProfileName() {
        final Context context = getContext();
        if (context != null) {
            final AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
            // A new adapter is filled from profileNames each time, so the dialog reflects the list
            // as of the last resume.
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, R.layout.listitem_string_single_select);
            arrayAdapter.clear();
            arrayAdapter.addAll(profileNames);
            builderSingle.setTitle(R.string.dynometer_select_profile)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    });
            builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // The choice is saved in settings as well as in the field, so it is what
                    // onResume reads back later.
                    selectedProfile = profileNames.get(which);
                    SettingsUtils.setSelectedProfile(context, selectedProfile);
                    spinner.setText(selectedProfile);
                }
            });
            builderSingle.show();
        }
    }

    /**
     * Main Methods
     */
    private void detectWideOpenThrottle() {
        // Without a context the stage is left unchanged and no task starts.
        final Context context = getContext();
        if (context != null) {
            // Set Mode
            mStage = STAGE.WOT_SCAN;

            // Check for bluetooth
            if (BluetoothUtils.isELMConnected()) {
                // Start to monitor the pids until the throttle is open
                SelectedPids.clearAll();
                populateRequestPids();
                if (!SelectedPids.getSelectedPids().isEmpty()) {
                    // This first task is started with no file extension, while the recording task
                    // in lookForWOT is started with VDYNO.
                    mPidLooperTask = new GetPIDsTask(context, SelectedPids.getSelectedPids(), true, null).execute(this);
                } else {
                    Log.e(TAG, "Could not monitor for WOT");
                }
            } else {
                // Try and connect to the bluetooth adapter
                BluetoothUtils.connectToBluetoothAdapter(context);
            }
        }
    }

    /**
     * Helper Methods
     */
    private void populateProfilesDropdown() {
        // This local array has the same name as the field, so the field is reached through
        // DynamometerFragment.this below.
        final String[] profileNames = FileUtils.getProfileNames();
        if (selectedProfile != null) {
            spinner.setText(selectedProfile);
        }
        if (profileNames != null) {
            DynamometerFragment.this.profileNames.clear();
            DynamometerFragment.this.profileNames.addAll(Arrays.asList(profileNames));
        } else {
            // With no profiles found, a dialog that cannot be dismissed by tapping outside it
            // sends the user either to settings or to the main screen.
            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            builder.setTitle(R.string.dynometer_no_profile_detected_title);
            builder.setMessage(R.string.dynometer_no_profile_detected);
            builder.setPositiveButton(R.string.dynometer_no_profile_positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(getActivity(), SettingsActivity.class));
                }
            });
            builder.setNegativeButton(R.string.dynometer_no_profile_negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(getActivity(), MainActivity.class));
                }
            });
            builder.create().show();
        }
    }

    private void populateRequestPids() {
        try {
            // The throttle PID comes from the settings. If none is set, checkTPSForNull later
            // stops the run and shows a dialog.
            mThrottlePID = SettingsUtils.getDynoThrottlePID(getActivity());
            if (mThrottlePID != null) {
                Log.d(TAG, "Throttle PID: " + mThrottlePID.PID + ": " + mThrottlePID.Description);
            }
            SelectedPids.addElement(mThrottlePID);
        } catch (final IOException e) {
            Log.e(TAG, "Failed to get the TPS pid");
        }
        try {
            // The RPM PID, as the log message names it; its value becomes the first argument of
            // each DynoPoint.
            mRpmPID = PIDUtils.getPid(ObdModes.MODE_01, "0C");
            SelectedPids.addElement(mRpmPID);
        } catch (final IOException e) {
            Log.e(TAG, "Failed to get the RPM pid");
        }
    }

    private void recordPids(List<PID> pidList) {
        if (!checkTPSForNull()) {
            final Context context = getContext();
            if (context != null) {
                final long currentTimeMillis = DateTime.now().getMillis();

                // The gauge shows the truncated integer, capped at 100: a reading of 112.4 becomes
                // 112 and then 100, and 85.9 becomes 85. Green marks the recording stage.
                gaugeView.setValue((int) mThrottlePID.CalculatedResult > 100 ? 100 : (int) mThrottlePID.CalculatedResult);
                gaugeView.setPointStartColor(ContextCompat.getColor(context, R.color.green));
                gaugeView.setPointEndColor(ContextCompat.getColor(context, R.color.green));

                // The pull ends on the first batch that carries the throttle at 70 or below, for
                // example 68. Cancelling the task then triggers onRetrieverCanceled, which opens
                // the graph, while the Ready button shows the processing text.
                if (pidList.contains(mThrottlePID) && mThrottlePID.CalculatedResult <= WOT_THRESHOLD) {
                    mStage = STAGE.NONE;
                    if (mPidLooperTask != null) {
                        mPidLooperTask.cancel(true);
                    }
                    if (readyButton != null) {
                        readyButton.setText(R.string.dynometer_processing);
                    }
                } else {
                    // Only batches above the threshold become points. A batch without the throttle
                    // PID is also recorded, using the last known values.
                    recordedData.put(currentTimeMillis, new DynoPoint(mRpmPID.CalculatedResult, mThrottlePID.CalculatedResult, currentTimeMillis));
                    WOT_max_value = Math.max(WOT_max_value, mThrottlePID.CalculatedResult);
                Log.d(TAG, "Recording: RPM=" + mRpmPID.CalculatedResult + " TPS=" + mThrottlePID.CalculatedResult);
                }
            }
        }
    }

    private void lookForWOT(final List<PID> pidList) {
        if (!checkTPSForNull()) {
            final Context context = getContext();
            if (context == null) {
                actionCancel();
            } else {
                // Red marks the scanning stage, and the clamp is the same as in recordPids.
                gaugeView.setValue((int) mThrottlePID.CalculatedResult > 100 ? 100 : (int) mThrottlePID.CalculatedResult);
                gaugeView.setPointStartColor(ContextCompat.getColor(context, R.color.red));
                gaugeView.setPointEndColor(ContextCompat.getColor(context, R.color.red));
                // A throttle reading above 70, for example 72, ends the scan.
                if (mThrottlePID != null && pidList.contains(mThrottlePID) && mThrottlePID.CalculatedResult > WOT_THRESHOLD) {
                    // The scan task is replaced by a new task with the same PIDs that also writes
                    // a VDYNO file. The spinner stays locked until actionCancel frees it.
                    if (getView() != null && mPidLooperTask != null) {
                        mPidLooperTask.cancel(true);
                        mPidLooperTask = new GetPIDsTask(context, SelectedPids.getSelectedPids(), true, FileUtils.FileExt.VDYNO).execute(this);
                        spinner.setEnabled(false);
                        // On WOT, clear out all recording data from when we were scanning for WOT.
                        recordedData.clear();
                        mStage = STAGE.RECORDING;
                    }
                }
            }
        }
    }

    /**
     * Returns true when no throttle PID is available. In that case the stage is set to NONE,
     * polling stops and an explanatory dialog is shown, so callers just skip the batch.
     */
    private boolean checkTPSForNull() {
        boolean tpsIsNull = false;
        if (mThrottlePID == null) {
            mStage = STAGE.NONE;
            if (mPidLooperTask != null) {
                mPidLooperTask.cancel(true);
            }

            new android.app.AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dynometer_null_pid_title)
                    .setMessage(R.string.dynometer_null_pid_message)
                    .create().show();

            tpsIsNull = true;
        }
        return tpsIsNull;
    }

    /**
     * Returns null when the profile file gives no map or the selected name is not in it; an
     * IOException is passed on to gotoGraph.
     */
    private ProfileModel getSelectedProfile() throws IOException {
        ProfileModel profileModel = null;
        final HashMap<String, ProfileModel> profiles = FileUtils.getProfiles();
        if (profiles != null) {
            profileModel = profiles.get(selectedProfile);
        }
        return profileModel;
    }

    /**
     * A null map opens the graph in history mode. Otherwise the points are copied into a TreeMap,
     * which orders them by timestamp.
     */
    private void gotoGraph(final HashMap<Long, DynoPoint> data) {
        Fragment graphFrag;
        try {
            if (data == null) {
                graphFrag = GraphFragment.newInstance(null, getSelectedProfile());
            } else {
                graphFrag = GraphFragment.newInstance(new TreeMap<>(data), getSelectedProfile());
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not find profile.");
            return;
        }

        // The transaction runs only while this fragment is resumed; otherwise the graph is dropped
        // and the abort is logged and reported through Logging.
        if (isResumed()) {
            final Activity activity = getActivity();
            if (activity != null) {
                ScreenUtils.keepScreenOn(activity, false);
            }
            final FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.fragment_container, graphFrag, "DynoGraph");
                transaction.addToBackStack(graphFrag.toString());
                // The shared PID selection is cleared before the graph takes over the container.
                SelectedPids.clearAll();
                transaction.commit();
            }
        } else {
            Log.d(TAG, "Fragment transaction aborted due to current fragment not being in a resumed state");
            Logging.logException(new Exception("Fragment transaction aborted due to current fragment not being in a resumed state"));
        }
    }

    private enum STAGE {
        WOT_SCAN, RECORDING, NONE
    }
}
