/*
 * Binds the settings screen's preferences, loaded from the preferences XML, to values read and
 * written through SettingsUtils. On each resume it checks permissions and whether a Bluetooth
 * adapter exists. It then fills the device list from paired devices and the profile list from
 * FileUtils, and builds fixed lists for the correction factor (-15 to 15), the smoothing level (0
 * to 5) and the throttle PID. Each change listener stores the new value, reads it back, sets the
 * shown value and summary itself, and returns false, so the framework does not also save the raw
 * value. The no-Bluetooth dialog is kept in a field so that onPause can dismiss it.
 */
package com.solterix.mobile.settings.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.pnuema.android.obd.models.PID;
import com.solterix.android.R;
import com.solterix.mobile.statics.BluetoothUtils;
import com.solterix.mobile.statics.FileUtils;
import com.solterix.mobile.statics.Permissions;
import com.solterix.mobile.statics.SettingsUtils;

import java.text.DecimalFormat;
import java.util.Set;

public class SettingsFragment extends PreferenceFragmentCompat
{
    /**
     * Set only when no Bluetooth adapter is found, and kept so that onPause can dismiss the
     * dialog.
     */
    private AlertDialog mNoBluetoothDialog;

    // region Lifecycle
    /**
     * Create a new instance of SettingsFragment
     * @return      A new SettingsFragment instance
     */
    public static SettingsFragment newInstance()
    {
        return new SettingsFragment();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Binding again on every resume picks up permissions granted or devices paired while the
        // fragment was paused, because both are read again each time.
        this.addPreferenceClickListeners();
    }

    @Override
    public void onPause()
    {
        // The no-Bluetooth alert is shown again on the next resume, so it does not stack up.
        if (mNoBluetoothDialog != null)
            mNoBluetoothDialog.dismiss();
        super.onPause();
    }
    //endregion

    //region Helpers
    @SuppressLint("StringFormatInvalid")
    private void addPreferenceClickListeners()
    {
        Activity activity = this.getActivity();
        // A fragment with no activity binds nothing; every preference keeps its state from the
        // XML.
        if (activity == null)
            return;

        // hasPermissions is true only when checkForPermissions returns an empty result.
        boolean hasPermissions = Permissions.checkForPermissions(activity).isEmpty();

        final ListPreference butDeviceSelection = findPreference("pref_selected_device");
        // Without a Bluetooth adapter only the device preference is left out; the profile, units,
        // correction, smoothing and PID preferences are still bound below.
        if (BluetoothUtils.getBluetoothAdapter() == null)
        {
            mNoBluetoothDialog = new AlertDialog
                    .Builder(activity)
                    .setMessage(R.string.no_bluetooth_available)
                    .setIcon(R.drawable.ic_bluetooth)
                    .setTitle(R.string.bluetooth_select_device)
                    .setNegativeButton(android.R.string.ok, (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        // The device preference is disabled only when the user taps OK; until then
                        // it keeps its earlier enabled state.
                        butDeviceSelection.setEnabled(false);
                        butDeviceSelection.setSummary(R.string.bluetooth_unavailable);
                    }).show();
        }
        else
        {
            // When an adapter exists, device selection is enabled only if permissions are granted.
            butDeviceSelection.setEnabled(hasPermissions);
        }

        if (hasPermissions && BluetoothUtils.getBluetoothAdapter() != null)
        {
            Set<BluetoothDevice> pairedDevices = BluetoothUtils.getBluetoothAdapter().getBondedDevices();
            // Device names serve as both the entries and the entry values, so the stored selection
            // is a device name.
            String[] pairedDeviceList = new String[pairedDevices.size()];

            int i = 0;
            for (BluetoothDevice device : pairedDevices)
            {
                pairedDeviceList[i] = device.getName();
                i++;
            }

            // An empty stored device shows the none-selected text; otherwise the summary is the
            // stored name.
            butDeviceSelection.setSummary(SettingsUtils.getSelectedDevice(activity).isEmpty() ? this.getString(R.string.setting_active_device_none_selected) : SettingsUtils.getSelectedDevice(this.getActivity()));
            butDeviceSelection.setEntries(pairedDeviceList);
            butDeviceSelection.setEntryValues(pairedDeviceList);
            butDeviceSelection.setValue(SettingsUtils.getSelectedDevice(activity));
            butDeviceSelection.setEnabled((BluetoothUtils.getBluetoothAdapter() != null && butDeviceSelection.getEntries() != null && butDeviceSelection.getEntryValues() != null));
            if (butDeviceSelection.getEntries() != null && butDeviceSelection.getEntryValues() != null)
            {
                butDeviceSelection.setOnPreferenceChangeListener((preference, newValue) -> {
                    String setting = (String) newValue;
                    butDeviceSelection.setValue(setting);
                    SettingsUtils.setSelectedDevice(activity, setting);
                    butDeviceSelection.setSummary(setting);
                    // Returning false stops the preference from saving newValue itself; the value
                    // is already stored through SettingsUtils and shown by the setValue and
                    // setSummary calls above.
                    return false;
                });
            }
            else
            {
                butDeviceSelection.setSummary(this.getString(R.string.no_bluetooth_available));
            }
        }

        final ListPreference butProfileSelection = findPreference("pref_selected_profile");
        butProfileSelection.setEnabled(hasPermissions);
        if (hasPermissions)
        {
            // An empty stored profile shows the none-selected text instead of a blank summary.
            butProfileSelection.setSummary(SettingsUtils.getSelectedProfile(activity).isEmpty() ? this.getString(R.string.setting_active_profile_none_selected) : SettingsUtils.getSelectedProfile(activity));
            butProfileSelection.setEntries(FileUtils.getProfileNames(activity));
            butProfileSelection.setEntryValues(FileUtils.getProfileNames(activity));
            butProfileSelection.setValue(SettingsUtils.getSelectedProfile(activity));
            // After binding, the profile list stays enabled only if FileUtils returns a non-null
            // list of names.
            butProfileSelection.setEnabled((FileUtils.getProfileNames(activity) != null));
            butProfileSelection.setOnPreferenceChangeListener((preference, newValue) -> {
                String setting = (String) newValue;
                butProfileSelection.setValue(setting);
                SettingsUtils.setSelectedProfile(activity, setting);
                butProfileSelection.setSummary(setting);
                return false;
            });
        }

        final SwitchPreference butUseMetricUnits = findPreference("pref_metric_units");
        butUseMetricUnits.setChecked(SettingsUtils.getMetricUnits(activity));
        butUseMetricUnits.setOnPreferenceChangeListener((preference, newValue) -> {
            SettingsUtils.setMetricUnits(activity, (boolean) newValue);
            // The checked state is read back from storage rather than taken from newValue, so the
            // switch shows what was actually saved.
            butUseMetricUnits.setChecked(SettingsUtils.getMetricUnits(activity));
            return false;
        });

        // There are 31 entries for -15 through 15, and index i maps to i - 15: i = 0 gives "-15",
        // i = 15 gives "0" and i = 30 gives "15". Each label passes the number through the
        // percentage string.
        String[] correctionDisplays = new String[31];
        String[] correctionValues = new String[31];
        for (int i = 0; i <= 30; i++)
        {
            int value = (i - 15);
            correctionValues[i] = String.valueOf(value);
            correctionDisplays[i] = this.getString(R.string.setting_percentage_display, String.valueOf(value));
        }

        final ListPreference dynoCorrectionFactor = findPreference("pref_dyno_correction_factor");
        dynoCorrectionFactor.setEnabled(hasPermissions);
        dynoCorrectionFactor.setEntries(correctionDisplays);
        dynoCorrectionFactor.setEntryValues(correctionValues);
        // Shows up to five decimals and drops trailing zeros, so 2.5 shows as "2.5" and 3.0 as
        // "3".
        final DecimalFormat df = new DecimalFormat("0.#####");
        // The stored factor is a float. Casting it to int truncates toward zero so that it matches
        // an entry value: a stored 2.7 selects "2", while the summary on the next line still shows
        // 2.7.
        dynoCorrectionFactor.setValue(String.valueOf((int) SettingsUtils.getDynoCorrectionFactor(activity)));
        dynoCorrectionFactor.setSummary(this.getString(R.string.setting_percentage_display, df.format(SettingsUtils.getDynoCorrectionFactor(activity))));
        dynoCorrectionFactor.setOnPreferenceChangeListener((preference, newValue) -> {
            SettingsUtils.setDynoCorrectionFactor(activity, Float.parseFloat((String) newValue));
            dynoCorrectionFactor.setValue(String.valueOf((int) SettingsUtils.getDynoCorrectionFactor(activity)));
            // After a change, the summary is built from the list value, which is the truncated
            // integer, not the float.
            dynoCorrectionFactor.setSummary(this.getString(R.string.setting_percentage_display, df.format(Double.valueOf(dynoCorrectionFactor.getValue()))));
            return false;
        });

        // Six smoothing levels, 0 to 5, each used as both its label and its value.
        String[] smoothingLevels = new String[6];
        for (int i = 0; i <= 5; i++)
        {
            smoothingLevels[i] = String.valueOf(i);
        }

        final ListPreference dynoSmoothingLevel = findPreference("pref_dyno_smoothing_level");
        dynoSmoothingLevel.setEnabled(hasPermissions);
        dynoSmoothingLevel.setEntries(smoothingLevels);
        dynoSmoothingLevel.setEntryValues(smoothingLevels);
        String smoothingLevel = String.valueOf(SettingsUtils.getDynoSmoothingLevel(activity));
        dynoSmoothingLevel.setValue(smoothingLevel);
        dynoSmoothingLevel.setSummary(smoothingLevel);
        dynoSmoothingLevel.setOnPreferenceChangeListener((preference, newValue) -> {
            SettingsUtils.setDynoSmoothingLevel(activity, Integer.parseInt((String) newValue));
            dynoSmoothingLevel.setValue(String.valueOf(SettingsUtils.getDynoSmoothingLevel(activity)));
            dynoSmoothingLevel.setSummary(dynoSmoothingLevel.getValue());
            return false;
        });


        // Descriptions are shown and PID codes are stored; both arrays follow the order of the
        // shared list, so the same index pairs a description with its code.
        String[] throttlePIDDescriptions = new String[SettingsUtils.getDynoThrottlePIDList().size()];
        String[] throttlePIDs = new String[SettingsUtils.getDynoThrottlePIDList().size()];
        for (int i = 0; i < SettingsUtils.getDynoThrottlePIDList().size(); i++)
        {
            throttlePIDDescriptions[i] = SettingsUtils.getDynoThrottlePIDList().get(i).Description;
            throttlePIDs[i] = SettingsUtils.getDynoThrottlePIDList().get(i).PID;
        }

        final ListPreference dynoThrottlePID = findPreference("pref_dyno_throttle_pid");
        dynoThrottlePID.setEnabled(hasPermissions);
        dynoThrottlePID.setEntries(throttlePIDDescriptions);
        dynoThrottlePID.setEntryValues(throttlePIDs);
        PID dynoThrottlePIDValue = SettingsUtils.getDynoThrottlePID(activity);
        // With no stored PID, both the value and the summary are empty strings.
        dynoThrottlePID.setValue((dynoThrottlePIDValue == null ? "" : dynoThrottlePIDValue.PID));
        dynoThrottlePID.setSummary((dynoThrottlePIDValue != null ? dynoThrottlePIDValue.Description : ""));
        dynoThrottlePID.setOnPreferenceChangeListener((preference, newValue) -> {
            SettingsUtils.setDynoThrottlePID(activity, (String) newValue);
            PID throttlePIDValue = SettingsUtils.getDynoThrottlePID(activity);
            dynoThrottlePID.setValue((throttlePIDValue == null ? "" : throttlePIDValue.PID));
            // getEntry returns the description that matches the value just set, so the summary
            // shows text rather than the PID code.
            dynoThrottlePID.setSummary(dynoThrottlePID.getEntry());
            return false;
        });
    }
    //endregion
}
