/*
 * A form for editing a vehicle profile's weights, gear and final drive ratios, tire diameter,
 * frontal area and drag coefficient, each with metric switches that relabel the units. On resume,
 * the profile files are listed in a spinner. Picking one stores its name as the last profile in
 * shared preferences and fills the form from the parsed profiles. The new and cancel-new buttons
 * switch between choosing an existing name and typing a new one, and onSaveClick reads that
 * visibility to decide where the name comes from. Saving marks every invalid field, and only when
 * all fields pass does it write the model as JSON, record it as the last profile and leave the
 * screen.
 */
package com.solterix.mobile.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solterix.mobile.R;
import com.solterix.mobile.models.ProfileModel;
import com.solterix.mobile.models.ProfileSettings;
import com.solterix.mobile.statics.FileUtils;
import com.solterix.mobile.statics.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Profile Settings Fragment
 */
public class ProfileSettingsFragment extends Fragment {

    /**
     * Log tag used by every Log.d and Log.e call in this class.
     */
    private static final String TAG = ProfileSettingsFragment.class.getSimpleName();
    /**
     * Assigned in onCreateView and read by every handler, so it stays null until the layout has
     * been inflated.
     */
    private ViewHolder viewHolder;

    /**
     * Name of the private shared preferences file; saveProfileSettings writes the
     * pref_selected_profile key into it.
     */
    public static final String PROFILE_PREFS_NAME = "ProfileSettings";

    /**
     * Instance Constructor
     */
    public static ProfileSettingsFragment newInstance() {
        // No arguments bundle is attached; the fragment keeps no state beyond its views.
        return new ProfileSettingsFragment();
    }

    /**
     * Holds View Pointers
     */
    private class ViewHolder {

        /**
         * Kept so onSaveClick can return early when no root view was captured.
         */
        View mRootView;
        AppCompatEditText mEditWeight;
        SwitchCompat mSwitchMetricWeight;
        AppCompatEditText mEditOccpWeight;
        AppCompatEditText mEditGearRatio;
        AppCompatEditText mEditFinalDriveRatio;
        AppCompatEditText mEditTireDiameter;
        SwitchCompat mSwitchMetricLength;
        AppCompatEditText mFrontalArea;
        SwitchCompat mSwitchAreaType;
        AppCompatEditText mEditDragCoeff;
        AppCompatTextView mNewProfileNameLabel;
        AppCompatTextView mProfileNameLabel;
        LinearLayout mSelectProfileContainer;
        LinearLayout mNewProfileContainer;
        AppCompatEditText mEditProfileName;
        AppCompatSpinner mSpinnerProfile;
        Button mButtonNewProfile;
        Button mButtonCancelNewProfile;
        Button mButtonSaveSettings;
        Button mButtonCancelSettings;
        AppCompatTextView mTextTireDiameterUnit;
        AppCompatTextView mTextFrontalAreaUnit;
        AppCompatTextView mTextVehicleWeightUnit;
        AppCompatTextView mTextOccpWeightUnit;

        /**
         * Looks up each view by id and wires its listener once per inflation. The unit labels
         * react to clicks on the switches, not to changes in checked state, so a setChecked call
         * made in code does not update them.
         */
        public ViewHolder(View root) {
            mRootView = root;
            mEditWeight = (AppCompatEditText)root.findViewById(R.id.editWeight);
            mSwitchMetricWeight = (SwitchCompat)root.findViewById(R.id.switchMetricWeight);
            mEditOccpWeight = (AppCompatEditText)root.findViewById(R.id.editOccpWeight);
            mEditGearRatio = (AppCompatEditText)root.findViewById(R.id.editGearRatio);
            mEditFinalDriveRatio = (AppCompatEditText)root.findViewById(R.id.editFinalDriveRatio);
            mEditTireDiameter = (AppCompatEditText)root.findViewById(R.id.editTireDiameter);
            mSwitchMetricLength = (SwitchCompat)root.findViewById(R.id.switchMetricLength);
            mFrontalArea = (AppCompatEditText)root.findViewById(R.id.editFrontalArea);
            mSwitchAreaType = (SwitchCompat)root.findViewById(R.id.switchAreaType);
            mEditDragCoeff = (AppCompatEditText)root.findViewById(R.id.editCoefficientOfDrag);
            mNewProfileNameLabel = (AppCompatTextView)root.findViewById(R.id.textNewProfileName);
            mProfileNameLabel = (AppCompatTextView)root.findViewById(R.id.textProfileName);
            mSelectProfileContainer = (LinearLayout) root.findViewById(R.id.innerProfileSelect);
            mNewProfileContainer = (LinearLayout) root.findViewById(R.id.innerProfileCreate);
            mEditProfileName = (AppCompatEditText)root.findViewById(R.id.editProfileName);
            mSpinnerProfile = (AppCompatSpinner)root.findViewById(R.id.spinnerProfileName);
            mButtonNewProfile = (Button)root.findViewById(R.id.newProfileButton);
            // Switches the form into new-profile mode; see onNewClick.
            mButtonNewProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNewClick();
                }
            });
            mButtonCancelNewProfile = (Button)root.findViewById(R.id.cancelNewProfileButton);
            mButtonCancelNewProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancelNewClick();
                }
            });
            mButtonSaveSettings = (Button)root.findViewById(R.id.buttonSaveSettings);
            mButtonSaveSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the clicked view so onSaveClick can confirm it came from the save
                    // button.
                    onSaveClick(v);
                }
            });
            mButtonCancelSettings = (Button)root.findViewById(R.id.buttonCancelSettings);
            mButtonCancelSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancelClick();
                }
            });
            mTextTireDiameterUnit = (AppCompatTextView)root.findViewById(R.id.textTireDiameterUnit);
            mSwitchMetricLength.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A switch toggles its state before the click listener runs, so isChecked
                    // already holds the new position when the label is chosen.
                    mTextTireDiameterUnit.setText(mSwitchMetricLength.isChecked() ? R.string.setting_metric_length_on : R.string.setting_metric_length_off);
                }
            });
            mTextFrontalAreaUnit = (AppCompatTextView)root.findViewById(R.id.textFrontalAreaUnit);
            mSwitchAreaType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTextFrontalAreaUnit.setText(mSwitchAreaType.isChecked() ? R.string.setting_metric_area_on : R.string.setting_metric_area_off);
                }
            });
            mTextVehicleWeightUnit = (AppCompatTextView)root.findViewById(R.id.textVehicleWeightUnit);
            mTextOccpWeightUnit = (AppCompatTextView)root.findViewById(R.id.textOccpWeightUnit);
            // One switch drives both weight labels, so vehicle and occupant weights always share
            // one unit.
            mSwitchMetricWeight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTextVehicleWeightUnit.setText(mSwitchMetricWeight.isChecked() ? R.string.setting_metric_weight_on : R.string.setting_metric_weight_off);
                    mTextOccpWeightUnit.setText(mSwitchMetricWeight.isChecked() ? R.string.setting_metric_weight_on : R.string.setting_metric_weight_off);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_profilesettings, container, false);
        // Built right after inflation so the listeners and every later handler have live views.
        viewHolder = new ViewHolder(view);
        return view;
    }

    @Override
    public void onResume() {
        // Runs each time the screen returns to the foreground and rebuilds the spinner from
        // storage. If getProfilesList gives null, the spinner keeps its old adapter.
        super.onResume();
        List<File> files = FileUtils.getProfilesList();
        if (files == null) { return; }

        List<String> profileNameList = new ArrayList<>();
        for (File f : files) {
            // The display name is the file name with every occurrence of the PROFILE extension
            // value removed. That text is later used as the key into the map from getProfiles.
            profileNameList.add(f.getName().replace(FileUtils.FileExt.PROFILE.getValue(), ""));
        }

        // With no profile files, neither an adapter nor a listener is set, so the spinner stays
        // empty and onSaveClick flags it in select mode.
        if (!profileNameList.isEmpty()) {
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                    getActivity(), R.layout.list_item_spinner, profileNameList);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            viewHolder.mSpinnerProfile.setAdapter(spinnerArrayAdapter);
            // Android also calls onItemSelected for the initial position once an adapter is set,
            // so the first entry is stored and loaded when the list appears.
            viewHolder.mSpinnerProfile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A fresh settings object with only LastProfile filled in, so the saved
                    // preference depends only on the current selection.
                    ProfileSettings profileSettings = new ProfileSettings();
                    try {
                        // All profiles are read again from storage on every selection. The
                        // spinner's selected text must match a map key for the lookup to find a
                        // model.
                        HashMap<String, ProfileModel> profiles = FileUtils.getProfiles();
                        if (profiles != null && !profiles.isEmpty()) {
                            ProfileModel selectedItem = profiles.get(viewHolder.mSpinnerProfile.getSelectedItem());
                            profileSettings.LastProfile = selectedItem.name;
                            // The preference is written before the form is loaded, so the
                            // selection is kept even if loading returns early.
                            saveProfileSettings(getActivity(), profileSettings);
                            loadProfileDataForSelectedItem();
                        } else {
                            Log.d(TAG, "Profiles were empty or null");
                        }
                    } catch (IOException e) {
                        // A read failure is only logged and the form keeps whatever values it
                        // already showed.
                        Log.e(TAG, e.getMessage(), e);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.settings, menu);
    }

    /**
     * Static and taking any ContextWrapper, so the activity passed by callers can supply the
     * preferences file. Each call overwrites the single pref_selected_profile key. A null
     * LastProfile removes the key, because putString with null acts as remove. apply updates
     * memory at once and writes to disk in the background.
     */
    public static void saveProfileSettings(ContextWrapper contextWrapper, ProfileSettings profileSettings) {
        SharedPreferences settings = contextWrapper.getSharedPreferences(PROFILE_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("pref_selected_profile", profileSettings.LastProfile);
        // Commit the edits
        editor.apply();
    }

    /**
     * Checks every field, even after an earlier failure, so each invalid input gets its own error
     * mark in one pass. Clicks from views other than the save button are ignored.
     */
    public void onSaveClick(View view) {
        Logging.dropBreadcrumb("Profile Settings Save Clicked");
        if(view.getId() == R.id.buttonSaveSettings) {
            View root = viewHolder.mRootView;
            if (root == null) { return; }

            boolean errorEncountered = false;
            ProfileModel model = new ProfileModel();
            ProfileSettings profileSettings = new ProfileSettings();

            // The name depends on which container is visible. If the selection container is GONE
            // and the typed name is not blank, the new name is used. If it is visible, the
            // spinner's selection is used. Otherwise, for example create mode with a name of only
            // spaces, the error flag is set without marking any field.
            String temp = viewHolder.mEditProfileName.getText().toString();
            if (viewHolder.mSpinnerProfile != null && viewHolder.mSelectProfileContainer.getVisibility() == View.GONE && !temp.trim().isEmpty()) {
                //we are in creating mode
                model.name = temp;
            } else if (viewHolder.mSpinnerProfile != null && viewHolder.mSelectProfileContainer.getVisibility() != View.GONE) {
                if (viewHolder.mSpinnerProfile.getSelectedItem() == null) {
                    viewHolder.mProfileNameLabel.setError(getString(R.string.setting_invalid_field_input));
                    errorEncountered = true;
                } else {
                    model.name = viewHolder.mSpinnerProfile.getSelectedItem().toString();
                }
            } else {
                errorEncountered = true;
            }
            // LastProfile is null whenever no name was resolved, but in that case errorEncountered
            // also blocks the save.
            profileSettings.LastProfile = model.name;

            temp = viewHolder.mEditWeight.getText().toString();
            // Weights must be digits only and fit an int. A sign, decimal point or spaces are
            // rejected, so "1500" passes and "1500.5" and "99999999999" fail.
            if (temp.trim().isEmpty() || !temp.matches("[0-9]{1,9}")) {
                viewHolder.mEditWeight.setError(getString(R.string.setting_invalid_field_input));
                errorEncountered = true;
            } else {
                // At most nine digits gives at most 999999999, below Integer.MAX_VALUE, so
                // parseInt cannot overflow here.
                model.vehicleWeight = Integer.parseInt(temp);
            }

            temp = viewHolder.mEditOccpWeight.getText().toString();
            if (temp.trim().isEmpty() || !temp.matches("[0-9]{1,9}")) {
                viewHolder.mEditOccpWeight.setError(getString(R.string.setting_invalid_field_input));
                errorEncountered = true;
            } else {
                model.occupantWeight = Integer.parseInt(temp);
            }

            // The decimal fields below share one rule: blank text is rejected and everything else
            // goes to Double.parseDouble. It accepts signs, exponents and surrounding spaces, so
            // "-2.5" and "1e3" pass while "3,5" and "abc" throw and are flagged. Zero or negative
            // values are not checked.
            temp = viewHolder.mEditGearRatio.getText().toString();
            if (temp.trim().isEmpty()) {
                viewHolder.mEditGearRatio.setError(getString(R.string.setting_invalid_field_input));
                errorEncountered = true;
            } else {
                try {
                    model.gearRatio = Double.parseDouble(temp);
                } catch (NumberFormatException ex) {
                    viewHolder.mEditGearRatio.setError(getString(R.string.setting_invalid_field_input));
                    errorEncountered = true;
                }
            }

            temp = viewHolder.mEditFinalDriveRatio.getText().toString();
            if (temp.trim().isEmpty()) {
                viewHolder.mEditFinalDriveRatio.setError(getString(R.string.setting_invalid_field_input));
                errorEncountered = true;
            } else {
                try {
                    model.finalDriveRatio = Double.parseDouble(temp);
                } catch (NumberFormatException ex) {
                    viewHolder.mEditFinalDriveRatio.setError(getString(R.string.setting_invalid_field_input));
                    errorEncountered = true;
                }
            }
            // Same parse as the ratio fields; the entered number is stored as typed whichever unit
            // the length switch shows.
            temp = viewHolder.mEditTireDiameter.getText().toString();
            if (temp.trim().isEmpty()) {
                viewHolder.mEditTireDiameter.setError(getString(R.string.setting_invalid_field_input));
                errorEncountered = true;
            } else {
                try {
                    model.tireDiameter = Double.parseDouble(temp);
                } catch (NumberFormatException ex) {
                    viewHolder.mEditTireDiameter.setError(getString(R.string.setting_invalid_field_input));
                    errorEncountered = true;
                }
            }

            temp = viewHolder.mEditDragCoeff.getText().toString();
            if (temp.trim().isEmpty()) {
                viewHolder.mEditDragCoeff.setError(getString(R.string.setting_invalid_field_input));
                errorEncountered = true;
            } else {
                try {
                    model.coefficientOfDrag = Double.parseDouble(temp);
                } catch (NumberFormatException ex) {
                    viewHolder.mEditDragCoeff.setError(getString(R.string.setting_invalid_field_input));
                    errorEncountered = true;
                }
            }

            // Frontal area follows the same blank check and parse as the other decimal fields.
            temp = viewHolder.mFrontalArea.getText().toString();
            if (temp.trim().isEmpty()) {
                viewHolder.mFrontalArea.setError(getString(R.string.setting_invalid_field_input));
                errorEncountered = true;
            } else {
                try {
                    model.frontalArea = Double.parseDouble(temp);
                } catch (NumberFormatException ex) {
                    viewHolder.mFrontalArea.setError(getString(R.string.setting_invalid_field_input));
                    errorEncountered = true;
                }
            }

            // Only the unit flags are saved; the entered numbers are not converted when a switch
            // changes.
            model.isMetricLength = viewHolder.mSwitchMetricLength.isChecked();
            model.isMetricWeight = viewHolder.mSwitchMetricWeight.isChecked();
            model.isMetricArea = viewHolder.mSwitchAreaType.isChecked();

            // Now Save if no errors
            if (!errorEncountered) {
                try {
                    // If getFolder gives null, the method returns without a message and the form
                    // stays as entered.
                    if(FileUtils.getFolder(FileUtils.FileExt.PROFILE) == null) { return; }
                    File folder = FileUtils.getFolder(FileUtils.FileExt.PROFILE);
                    if(folder == null) { return; }
                    // The file name is the profile name as entered, then a dot, then the PROFILE
                    // constant's toString in lowercase under the default locale.
                    String path = folder.getPath() + "/" + model.name + "." + FileUtils.FileExt.PROFILE.toString().toLowerCase(Locale.getDefault());
                    File file = new File(path);
                    // Points at the same path as folder; it is used only to create the directory
                    // when it is absent.
                    File dir = new File(folder.getPath());

                    // A failed directory or file creation throws into the catch below, which shows
                    // the failure toast.
                    if(!dir.exists() && !dir.mkdirs()) {
                        throw new Exception("Could not create profiles folder");
                    }
                    if(!file.exists() && !file.createNewFile()) {
                        throw new Exception("Could not create new profile file");
                    }
                    // With append set to false, an existing profile of the same name is truncated
                    // and replaced, not merged. The stream is closed on failure too.
                    try (FileOutputStream outputStream = new FileOutputStream(path, false)) {
                        // Gson writes the model's fields, including the name and unit flags, as
                        // one JSON text. getBytes uses the platform default charset.
                        Gson gson = new GsonBuilder().create();
                        String modelJson = gson.toJson(model);
                        outputStream.write(modelJson.getBytes());
                    }
                } catch(Exception e) {
                    // Nothing was saved: the screen stays open with the entered values.
                    Log.e(TAG, "Save profile error", e);
                    Toast.makeText(getActivity(), getString(R.string.setting_save_failed), Toast.LENGTH_LONG).show();
                    return;
                }

                // Reached only after the file write succeeds, so a failed write leaves the stored
                // last profile unchanged.
                saveProfileSettings(getActivity(), profileSettings);

                // Show the confirmation and close
                Toast.makeText(getActivity(), getString(R.string.setting_save_successful), Toast.LENGTH_SHORT).show();
                // Leaves the screen through the activity's back handling, the same path
                // onCancelClick uses.
                getActivity().onBackPressed();
            }
        }
    }

    /**
     * Nothing is written; edits in the form are dropped when the screen closes.
     */
    public void onCancelClick() {
        Logging.dropBreadcrumb("Profile Settings Cancel Clicked");
        // Should abort settings and need to close the fragment
        getActivity().onBackPressed();
    }

    /**
     * The GONE selection container set here is the state onSaveClick reads as create mode. The
     * getView check skips the change when the view does not exist yet or has been destroyed.
     */
    public void onNewClick() {
        Logging.dropBreadcrumb("Profile Settings New Clicked");
        if(getView() == null) {
            return;
        }

        viewHolder.mNewProfileNameLabel.setVisibility(View.VISIBLE);
        viewHolder.mProfileNameLabel.setVisibility(View.GONE);
        viewHolder.mSelectProfileContainer.setVisibility(View.GONE);
        viewHolder.mNewProfileContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Restores select mode. Any typed name stays in its field, but onSaveClick ignores it while
     * the selection container is visible.
     */
    public void onCancelNewClick() {
        Logging.dropBreadcrumb("Profile Settings Cancel New Clicked");
        if(getView() == null) {
            return;
        }

        viewHolder.mNewProfileNameLabel.setVisibility(View.GONE);
        viewHolder.mProfileNameLabel.setVisibility(View.VISIBLE);
        viewHolder.mSelectProfileContainer.setVisibility(View.VISIBLE);
        viewHolder.mNewProfileContainer.setVisibility(View.GONE);
    }

    /**
     * Reloads all profiles and looks up the spinner's selected text. A read failure returns
     * without touching the form.
     */
    private void loadProfileDataForSelectedItem() {
        if (getView() == null) {
            Log.e(TAG, "getView returned null");
            return;
        }

        HashMap<String, ProfileModel> profiles;
        try {
            profiles = FileUtils.getProfiles();
        } catch (IOException ex) {
            return;
        }
        if (profiles != null && !profiles.isEmpty()) {
            ProfileModel selectedItem = profiles.get(viewHolder.mSpinnerProfile.getSelectedItem().toString());
            // The cast drops any fraction, so a stored 1500.0 shows as "1500" and passes the
            // digit-only check on the next save.
            viewHolder.mEditWeight.setText(String.valueOf((int) selectedItem.vehicleWeight));
            viewHolder.mSwitchMetricWeight.setChecked(selectedItem.isMetricWeight);
            viewHolder.mEditOccpWeight.setText(String.valueOf((int) selectedItem.occupantWeight));
            // Decimal values keep Java's double text form, so a ratio of 4 shows as "4.0".
            viewHolder.mEditGearRatio.setText(String.valueOf(selectedItem.gearRatio));
            viewHolder.mEditFinalDriveRatio.setText(String.valueOf(selectedItem.finalDriveRatio));
            viewHolder.mEditTireDiameter.setText(String.valueOf(selectedItem.tireDiameter));
            viewHolder.mSwitchMetricLength.setChecked(selectedItem.isMetricLength);
            viewHolder.mFrontalArea.setText(String.valueOf(selectedItem.frontalArea));
            viewHolder.mSwitchAreaType.setChecked(selectedItem.isMetricArea);
            viewHolder.mEditDragCoeff.setText(String.valueOf(selectedItem.coefficientOfDrag));
            // Labels are set here because setChecked above does not fire the switches' click
            // listeners.
            viewHolder.mTextTireDiameterUnit.setText(viewHolder.mSwitchMetricLength.isChecked() ? R.string.setting_metric_length_on : R.string.setting_metric_length_off);
            viewHolder.mTextFrontalAreaUnit.setText(viewHolder.mSwitchAreaType.isChecked() ? R.string.setting_metric_area_on : R.string.setting_metric_area_off);
            viewHolder.mTextVehicleWeightUnit.setText(viewHolder.mSwitchMetricWeight.isChecked() ? R.string.setting_metric_weight_on : R.string.setting_metric_weight_off);
            viewHolder.mTextOccpWeightUnit.setText(viewHolder.mSwitchMetricWeight.isChecked() ? R.string.setting_metric_weight_on : R.string.setting_metric_weight_off);
        }
    }
}
