/*
 * Builds the app's settings screen from the preferences XML and, on every resume, binds each list
 * and checkbox to the values read through SettingsUtils. Each change listener saves the new choice
 * through SettingsUtils, then sets the widget's value and summary by hand and returns false. Most
 * preferences are enabled only when the permission check comes back empty. The Bluetooth device
 * list depends on a paired adapter, and the profile list depends on FileUtils. Before the fragment
 * pauses, any alert or list dialog still showing is dismissed, and the next resume builds
 * everything again.
 */
package com.solterix.mobile.ui.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.eldatro.lib.models.PID;
import com.solterix.mobile.R;
import com.solterix.mobile.statics.BluetoothUtils;
import com.solterix.mobile.statics.FileUtils;
import com.solterix.mobile.statics.Permissions;
import com.solterix.mobile.statics.SettingsUtils;

import java.text.DecimalFormat;
import java.util.Set;

public class SettingsFragment extends PreferenceFragment {
    private static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * The highest smoothing level offered: the list runs from 0 to this value, giving six entries.
     */
    private static final int SMOOTHING_LEVELS = 5;
    /**
     * The largest correction in either direction: the list runs from -15 to +15, giving 31 entries
     * with 0 in the middle.
     */
    private static final int CORRECTION_FACTORS = 15;

    /**
     * Kept only so dismissAllDialogs can close it. It stays null while a Bluetooth adapter exists.
     */
    private AlertDialog mNoBluetoothDialog;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding happens on each resume rather than once in onCreate, so returning from the
        // profile screen or granting permissions shows current values and enabled states.
        addPreferenceClickListeners();
    }

    @Override
    public void onPause() {
        // Open dialogs are dismissed before the fragment pauses: the no-Bluetooth alert and the
        // device and profile lists.
        dismissAllDialogs();
        super.onPause();
    }

    @SuppressLint("StringFormatInvalid")
    private void addPreferenceClickListeners() {
        // True only when the permission check returns an empty result. It gates the device,
        // profile, manage, correction, smoothing and throttle preferences, but not the metric
        // checkbox.
        final boolean screenEnabled = Permissions.checkForPermissions(getActivity()).isEmpty();

        //----
        // Bluetooth device list
        //----
        final ListPreference pref_selected_device = (ListPreference) findPreference("pref_selected_device");
        // Without a Bluetooth adapter only the device list is left out; the other settings are
        // still bound below.
        if (BluetoothUtils.getBluetoothAdapter() == null) {
            // Shown on every resume while no adapter exists. The device preference is disabled and
            // its summary changed only when the user taps OK, not when the dialog is dismissed
            // another way.
            mNoBluetoothDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.no_bluetooth_available)
                    .setIcon(R.drawable.ic_bluetooth)
                    .setTitle(R.string.bluetooth_select_device)
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            pref_selected_device.setEnabled(false);
                            pref_selected_device.setSummary(R.string.bluetooth_unavailable);
                        }
                    })
                    .show();
        } else {
            pref_selected_device.setEnabled(screenEnabled);
            if (screenEnabled) {
                // The paired device names serve as both labels and stored values, so the selection
                // is remembered by name. With no paired devices the list is simply empty.
                Set<BluetoothDevice> pairedDevices = BluetoothUtils.getBluetoothAdapter().getBondedDevices();
                final String[] aryDeviceNames = new String[pairedDevices.size()];
                int i = 0;
                for (BluetoothDevice device : pairedDevices) {
                    aryDeviceNames[i++] = device.getName();
                }

                // An empty stored name shows the "none selected" text; otherwise the summary is
                // the stored device name.
                pref_selected_device.setSummary((SettingsUtils.getSelectedDevice(getActivity()).isEmpty()) ?
                        getString(R.string.setting_active_device_none_selected) :
                        SettingsUtils.getSelectedDevice(getActivity()));
                pref_selected_device.setEntries(aryDeviceNames);
                pref_selected_device.setEntryValues(aryDeviceNames);
                pref_selected_device.setValue(SettingsUtils.getSelectedDevice(getActivity()));
                pref_selected_device.setEnabled(BluetoothUtils.getBluetoothAdapter() != null &&
                        pref_selected_device.getEntries() != null &&
                        pref_selected_device.getEntryValues() != null);
                if (pref_selected_device.getEntries() != null && pref_selected_device.getEntryValues() != null) {
                    pref_selected_device.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        /**
                         * Called when a Preference has been changed by the user. This is
                         * called before the state of the Preference is about to be updated and
                         * before the state is persisted.
                         *
                         * @param preference The changed Preference.
                         * @param newValue   The new value of the Preference.
                         * @return True to update the state of the Preference with the new value.
                         */
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Value, saved setting and summary are all set here. Returning false
                            // below stops the framework from applying the change a second time.
                            pref_selected_device.setValue((String) newValue);
                            SettingsUtils.setSelectedDevice(getActivity(), (String) newValue);
                            pref_selected_device.setSummary((String) newValue);
                            // The connect call comes after the new name has been saved.
                            BluetoothUtils.connectToBluetoothAdapter(getActivity());
                            return false;
                        }
                    });
                } else {
                    pref_selected_device.setSummary(getString(R.string.no_bluetooth_available));
                }
            }
        }

        //----
        // Profiles list
        //----
        final ListPreference pref_selected_profile = (ListPreference) findPreference("pref_selected_profile");
        pref_selected_profile.setEnabled(screenEnabled);
        if (screenEnabled) {
            // The summary follows the same rule as the device list: an empty stored profile shows
            // the "none selected" text.
            pref_selected_profile.setSummary((SettingsUtils.getSelectedProfile(getActivity()).isEmpty()) ?
                    getString(R.string.setting_active_profile_none_selected) :
                    SettingsUtils.getSelectedProfile(getActivity()));
            // The same profile names serve as labels and values. The list is enabled only when
            // FileUtils returns a non-null array.
            pref_selected_profile.setEntries(FileUtils.getProfileNames());
            pref_selected_profile.setEntryValues(FileUtils.getProfileNames());
            pref_selected_profile.setValue(SettingsUtils.getSelectedProfile(getActivity()));
            pref_selected_profile.setEnabled(FileUtils.getProfileNames() != null);
            pref_selected_profile.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    pref_selected_profile.setValue((String) newValue);
                    SettingsUtils.setSelectedProfile(getActivity(), (String) newValue);
                    pref_selected_profile.setSummary((String) newValue);
                    return false;
                }
            });
        }


        //----
        // Manage Profiles button
        //----
        final Preference pref_manage_profile = findPreference("pref_manage_profile");
        pref_manage_profile.setEnabled(screenEnabled);
        pref_manage_profile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentTransaction fragTrans = getFragmentManager().beginTransaction();
                // The profile screen replaces this one inside the settings container and goes on
                // the back stack. Pressing Back returns here, and onResume rebinds the profile
                // list.
                fragTrans.replace(R.id.fragment_settings_container, ProfileSettingsFragment.newInstance(), TAG);
                fragTrans.addToBackStack(TAG);
                fragTrans.commit();
                return false;
            }
        });


        //----
        // Metric Units
        //----
        final CheckBoxPreference pref_display_metric_units = (CheckBoxPreference) findPreference("pref_metric_units");
        // The checkbox is bound whatever the permission state, because it takes no enabled flag.
        pref_display_metric_units.setChecked(SettingsUtils.getMetricUnits(getActivity()));
        pref_display_metric_units.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SettingsUtils.setMetricUnits(getActivity(), (Boolean) newValue);
                // The state is read back from SettingsUtils, so the box shows what was actually
                // stored rather than the raw new value.
                pref_display_metric_units.setChecked(SettingsUtils.getMetricUnits(getActivity()));
                return false;
            }
        });


        //----
        // Correction factor
        //----
        String[] aryCorrectionFactors = new String[CORRECTION_FACTORS * 2 + 1];
        String[] aryCorrectionFactorsDisplays = new String[CORRECTION_FACTORS * 2 + 1];
        for (int i = 0; i <= CORRECTION_FACTORS * 2; i++) {
            aryCorrectionFactors[i] = String.valueOf(i - CORRECTION_FACTORS);
            aryCorrectionFactorsDisplays[i] = getActivity().getString(R.string.setting_percentage_display, String.valueOf(i - CORRECTION_FACTORS));
        }
        final ListPreference pref_dyno_correction_factor = (ListPreference) findPreference("pref_dyno_correction_factor");
        pref_dyno_correction_factor.setEnabled(screenEnabled);
        pref_dyno_correction_factor.setEntries(aryCorrectionFactorsDisplays);
        pref_dyno_correction_factor.setEntryValues(aryCorrectionFactors);


        // Prints up to five decimals and drops trailing zeros: 2.5 becomes "2.5" and 3.0 becomes
        // "3".
        final DecimalFormat decimalFormat = new DecimalFormat("0.#####");
        // The stored factor is a float and is cast to int to match one of the whole-number
        // entries. The cast truncates toward zero, so 2.7 selects "2" and -2.7 selects "-2", while
        // the summary on the next line still shows 2.7.
        pref_dyno_correction_factor.setValue(String.valueOf((int) SettingsUtils.getDynoCorrectionFactor(getActivity())));
        pref_dyno_correction_factor.setSummary(getActivity().getString(R.string.setting_percentage_display, decimalFormat.format(SettingsUtils.getDynoCorrectionFactor(getActivity()))));
        pref_dyno_correction_factor.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The chosen entry string, such as "-3", is parsed to -3.0f before it is stored.
                SettingsUtils.setDynoCorrectionFactor(getActivity(), Float.parseFloat((String) newValue));
                // Entry values are whole numbers, so store the value in the same form
                pref_dyno_correction_factor.setValue(String.valueOf((int) SettingsUtils.getDynoCorrectionFactor(getActivity())));
                pref_dyno_correction_factor.setSummary(getActivity().getString(R.string.setting_percentage_display,
                        decimalFormat.format(Double.valueOf(pref_dyno_correction_factor.getValue()))));
                return false;
            }
        });


        //----
        // Smoothing level
        //----
        String[] arySmoothingLevels = new String[SMOOTHING_LEVELS + 1];
        // Produces the strings "0" through "5", each used as both label and value.
        for (int i = 0; i <= SMOOTHING_LEVELS; i++) {
            arySmoothingLevels[i] = String.valueOf(i);
        }
        final ListPreference pref_dyno_smoothing_level = (ListPreference) findPreference("pref_dyno_smoothing_level");
        pref_dyno_smoothing_level.setEnabled(screenEnabled);
        pref_dyno_smoothing_level.setEntries(arySmoothingLevels);
        pref_dyno_smoothing_level.setEntryValues(arySmoothingLevels);
        // One string is used for both the selected value and the summary, so the screen shows the
        // level number itself.
        final String smoothingValue = String.valueOf(SettingsUtils.getDynoSmoothingLevel(getActivity()));
        pref_dyno_smoothing_level.setValue(smoothingValue);
        pref_dyno_smoothing_level.setSummary(smoothingValue);
        pref_dyno_smoothing_level.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SettingsUtils.setDynoSmoothingLevel(getActivity(), Integer.parseInt((String) newValue));
                // The level is read back from SettingsUtils after saving, and the summary takes
                // the resulting value.
                pref_dyno_smoothing_level.setValue(String.valueOf(SettingsUtils.getDynoSmoothingLevel(getActivity())));
                pref_dyno_smoothing_level.setSummary(pref_dyno_smoothing_level.getValue());
                return false;
            }
        });


        //----
        // Throttle PIDs for Dyno
        //----
        String[] aryThrottlePIDDisplays = new String[SettingsUtils.getDynoThrottlePIDList().size()];
        String[] aryThrottlePIDValues = new String[SettingsUtils.getDynoThrottlePIDList().size()];
        for (int i = 0; i < SettingsUtils.getDynoThrottlePIDList().size(); i++) {
            aryThrottlePIDDisplays[i] = SettingsUtils.getDynoThrottlePIDList().get(i).Description;
            aryThrottlePIDValues[i] = SettingsUtils.getDynoThrottlePIDList().get(i).PID;
        }
        final ListPreference pref_dyno_throttle_pid = (ListPreference) findPreference("pref_dyno_throttle_pid");
        pref_dyno_throttle_pid.setEnabled(screenEnabled);
        pref_dyno_throttle_pid.setEntries(aryThrottlePIDDisplays);
        pref_dyno_throttle_pid.setEntryValues(aryThrottlePIDValues);
        final PID throttlePID = SettingsUtils.getDynoThrottlePID(getActivity());
        // With no stored PID, the value and summary are set to empty strings, so no entry is
        // selected and the summary is blank.
        pref_dyno_throttle_pid.setValue((throttlePID == null) ? "" : throttlePID.PID);
        pref_dyno_throttle_pid.setSummary((throttlePID == null) ? "" : throttlePID.Description);
        pref_dyno_throttle_pid.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SettingsUtils.setDynoThrottlePID(getActivity(), (String) newValue);
                final PID throttlePID = SettingsUtils.getDynoThrottlePID(getActivity());
                pref_dyno_throttle_pid.setValue((throttlePID == null) ? "" : throttlePID.PID);
                // getEntry returns the label for the current value, meaning the PID's Description.
                // It returns null when the value matches no entry, such as after the empty string
                // is set.
                pref_dyno_throttle_pid.setSummary(pref_dyno_throttle_pid.getEntry());
                return false;
            }
        });
    }

    /**
     * ListPreference.getDialog returns null when its list has not been opened, so each dialog is
     * dismissed only if it exists.
     */
    private void dismissAllDialogs() {
        // The no-Bluetooth alert is shown again on the next resume, so it does not stack up.
        if (mNoBluetoothDialog != null) {
            mNoBluetoothDialog.dismiss();
        }
        Dialog listPreferenceDialog;
        // The cast and lookup rely on both keys existing in the preferences XML as list
        // preferences; a missing key would cause a null dereference here during pause.
        listPreferenceDialog = ((ListPreference) findPreference("pref_selected_device")).getDialog();
        if (listPreferenceDialog != null) {
            listPreferenceDialog.dismiss();
        }
        listPreferenceDialog = ((ListPreference) findPreference("pref_selected_profile")).getDialog();
        if (listPreferenceDialog != null) {
            listPreferenceDialog.dismiss();
        }
    }
}
