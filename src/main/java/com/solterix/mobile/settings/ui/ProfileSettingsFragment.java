/*
 * Lets the user choose or create a vehicle profile, edit its weights, gear and final drive ratios,
 * tire diameter, drag coefficient, frontal area and unit switches, and save it as a JSON file in
 * the profiles folder. onCreateView builds a ViewHolder that finds the views and wires the buttons
 * and unit switches. onResume fills the profile spinner from the profile file names. Choosing an
 * item stores it as the last profile in shared preferences and loads its values into the form.
 * onSaveClick validates the fields, writes the profile with Gson, records its name as the last
 * profile and leaves the screen.
 */
package com.solterix.mobile.settings.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Bundle;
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

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solterix.android.R;
import com.solterix.mobile.dynomometer.model.ProfileModel;
import com.solterix.mobile.settings.models.ProfileSettings;
import com.solterix.mobile.statics.FileUtils;
import com.solterix.mobile.statics.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ProfileSettingsFragment extends Fragment {

    private static final String TAG = ProfileSettingsFragment.class.getSimpleName();

    /**
     * Created in onCreateView and used by every click handler and loader, so those must not run
     * before the view exists.
     */
    private ViewHolder viewHolder;

    /**
     * Looks each view up once from the inflated root, and its constructor also attaches the click
     * listeners. Because of that, button handlers can only fire after onCreateView has built this
     * holder.
     */
    private class ViewHolder {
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

        ViewHolder(View rootView) {
            mRootView = rootView;
            mEditWeight = mRootView.findViewById(R.id.editWeight);
            mSwitchMetricWeight = mRootView.findViewById(R.id.switchMetricWeight);
            mEditOccpWeight = mRootView.findViewById(R.id.editOccpWeight);
            mEditGearRatio = mRootView.findViewById(R.id.editGearRatio);
            mEditFinalDriveRatio = mRootView.findViewById(R.id.editFinalDriveRatio);
            mEditTireDiameter = mRootView.findViewById(R.id.editTireDiameter);
            mSwitchMetricLength = mRootView.findViewById(R.id.switchMetricLength);
            mFrontalArea = mRootView.findViewById(R.id.editFrontalArea);
            mSwitchAreaType = mRootView.findViewById(R.id.switchAreaType);
            mEditDragCoeff = mRootView.findViewById(R.id.editCoefficientOfDrag);
            mNewProfileNameLabel = mRootView.findViewById(R.id.textNewProfileName);
            mProfileNameLabel = mRootView.findViewById(R.id.textProfileName);
            mSelectProfileContainer = mRootView.findViewById(R.id.innerProfileSelect);
            mNewProfileContainer = mRootView.findViewById(R.id.innerProfileCreate);
            mEditProfileName = mRootView.findViewById(R.id.editProfileName);
            mSpinnerProfile = mRootView.findViewById(R.id.spinnerProfileName);
            mButtonNewProfile = mRootView.findViewById(R.id.newProfileButton);
            mButtonNewProfile.setOnClickListener(v -> onNewClick());
            mButtonCancelNewProfile = mRootView.findViewById(R.id.cancelNewProfileButton);
            mButtonCancelNewProfile.setOnClickListener(v -> onCancelNewClick());
            mButtonSaveSettings = mRootView.findViewById(R.id.buttonSaveSettings);
            // The clicked view is passed on so onSaveClick can confirm it came from the save
            // button.
            mButtonSaveSettings.setOnClickListener(v -> onSaveClick(v));
            mButtonCancelSettings = mRootView.findViewById(R.id.buttonCancelSettings);
            mButtonCancelSettings.setOnClickListener(v -> onCancelClick());

            mTextTireDiameterUnit = mRootView.findViewById(R.id.textTireDiameterUnit);
            // Fires only on a user click. setChecked in loadProfileDataForSelectedItem does not
            // trigger click listeners, so that method sets the unit labels itself.
            mSwitchMetricLength.setOnClickListener(v -> mTextTireDiameterUnit.setText(mSwitchMetricLength.isChecked() ? R.string.setting_metric_length_on : R.string.setting_metric_length_off));
            mTextFrontalAreaUnit = mRootView.findViewById(R.id.textFrontalAreaUnit);
            mSwitchAreaType.setOnClickListener(v -> mTextFrontalAreaUnit.setText(mSwitchAreaType.isChecked() ? R.string.setting_metric_area_on : R.string.setting_metric_area_off));
            mTextVehicleWeightUnit = mRootView.findViewById(R.id.textVehicleWeightUnit);
            mTextOccpWeightUnit = mRootView.findViewById(R.id.textOccpWeightUnit);
            mSwitchMetricWeight.setOnClickListener(v -> {
                mTextVehicleWeightUnit.setText(mSwitchMetricWeight.isChecked() ? R.string.setting_metric_weight_on : R.string.setting_metric_weight_off);
                mTextOccpWeightUnit.setText(mSwitchMetricWeight.isChecked() ? R.string.setting_metric_weight_on : R.string.setting_metric_weight_off);
            });
        }
    }

    public static ProfileSettingsFragment newInstance() {
        return new ProfileSettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_profilesettings, container, false);
        viewHolder = new ViewHolder(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        final Activity activity = getActivity();
        if (activity == null)
            return;

        // This runs each time the fragment resumes, so the spinner is rebuilt and includes
        // profiles saved since it was last shown. A null list leaves the spinner without an
        // adapter.
        final List<File> files = FileUtils.getProfilesList(getContext());
        if (files == null) { return; }
        final List<String> profileNames = new ArrayList<>();

        for (File file : files) {
            // replace removes every occurrence of the extension value in the file name, not only a
            // trailing one.
            profileNames.add(file.getName().replace(FileUtils.FileExt.PROFILE.getValue(), ""));
        }
        // With no profiles no adapter is set, so getSelectedItem stays null and saving in select
        // mode flags the name field as invalid.
        if (!profileNames.isEmpty()) {

            final ArrayAdapter spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item_spinner, profileNames);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            viewHolder.mSpinnerProfile.setAdapter(spinnerAdapter);
            // A Spinner also reports its first selection once the adapter is laid out, so the
            // first profile's values fill the form when the screen opens.
            viewHolder.mSpinnerProfile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A new settings object that carries only the last profile name written below.
                    ProfileSettings profileSettings = new ProfileSettings();

                    try {
                        // Every profile is read from storage again on each selection. The map is
                        // keyed by profile name and looked up with the spinner's selected string.
                        HashMap<String, ProfileModel> profiles = FileUtils.getProfiles(getContext());
                        if (null == profiles || profiles.isEmpty()) {
                            Log.d(TAG, "Profiles were empty or null");
                            return;
                        }
                        ProfileModel profileModel = profiles.get(viewHolder.mSpinnerProfile.getSelectedItem());
                        profileSettings.setLastProfile(profileModel.getName());
                        // The selection is persisted first, then loadProfileDataForSelectedItem
                        // reads the profiles a second time to fill the form.
                        saveProfileSettings(activity, profileSettings);
                        loadProfileDataForSelectedItem();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.settings, menu);
    }

    /**
     * Writes to the private preferences file "ProfileSettings" under "pref_selected_profile".
     * apply() commits to disk in the background, and later reads in the same process see the new
     * value at once.
     */
    private static void saveProfileSettings(ContextWrapper activity, ProfileSettings profileSettings) {
        SharedPreferences.Editor editor = activity.getSharedPreferences("ProfileSettings", Context.MODE_PRIVATE).edit();
        editor.putString("pref_selected_profile", profileSettings.getLastProfile());

        editor.apply();
    }

    private void onSaveClick(View obj) {
        Logging.dropBreadcrumb("Profile Settings Save Clicked");

        if (obj.getId() != R.id.buttonSaveSettings)
            return;
        if (viewHolder.mRootView == null)
            return;

        // Each check below sets this flag instead of returning early, so every bad field shows its
        // error marker in a single pass.
        boolean invalid = false;

        ProfileModel profileModel = new ProfileModel();
        ProfileSettings profileSettings = new ProfileSettings();

        String buffer = String.valueOf(viewHolder.mEditProfileName.getText());
        // A hidden select container means new-profile mode. There a non-blank typed name is used
        // as typed, without trimming. A blank typed name makes the form invalid without any error
        // marker. In select mode the spinner's item is used, or the name label is flagged if
        // nothing is selected.
        if (null != viewHolder.mSpinnerProfile && viewHolder.mSelectProfileContainer.getVisibility() == View.GONE && !buffer.trim().isEmpty()) {
            profileModel.setName(buffer);
        } else if (null != viewHolder.mSpinnerProfile && viewHolder.mSelectProfileContainer.getVisibility() != View.GONE) {
            if (viewHolder.mSpinnerProfile.getSelectedItem() != null)
                profileModel.setName(viewHolder.mSpinnerProfile.getSelectedItem().toString());
            else {
                viewHolder.mProfileNameLabel.setError(getString(R.string.setting_invalid_field_input));
                invalid = true;
            }
        } else {
            invalid = true;
        }
        // The name may be null here only when invalid is set, and in that case nothing is saved.
        profileSettings.setLastProfile(profileModel.getName());

        buffer = String.valueOf(viewHolder.mEditWeight.getText());
        // Weights accept ASCII digits only, with no sign, decimal point or spaces, and must fit an
        // int. For example, "1500" passes, but "1500.5", " 1500" and "99999999999" are rejected.
        if (!buffer.trim().isEmpty() && buffer.matches("[0-9]{1,9}")) {
            profileModel.setVehicleWeight(Integer.parseInt(buffer));
        } else {
            viewHolder.mEditWeight.setError(getString(R.string.setting_invalid_field_input));
            invalid = true;
        }

        // Occupant weight follows the same digits-only rule as vehicle weight.
        buffer = String.valueOf(viewHolder.mEditOccpWeight.getText());
        if (!buffer.trim().isEmpty() && buffer.matches("[0-9]{1,9}")) {
            profileModel.setOccupantWeight(Integer.parseInt(buffer));
        } else {
            viewHolder.mEditOccpWeight.setError(getString(R.string.setting_invalid_field_input));
            invalid = true;
        }

        // Double.parseDouble ignores surrounding whitespace and accepts forms such as "4.1",
        // "41e-1", "NaN" and "Infinity". No range check follows, so 0 or negative values are
        // stored as entered. The four decimal fields below use the same rule.
        buffer = String.valueOf(viewHolder.mEditGearRatio.getText());
        if (!buffer.trim().isEmpty()) {
            try {
                profileModel.setGearRatio(Double.parseDouble(buffer));
            } catch (NumberFormatException e) {
                viewHolder.mEditGearRatio.setError(getString(R.string.setting_invalid_field_input));
                invalid = true;
            }
        } else {
            viewHolder.mEditGearRatio.setError(getString(R.string.setting_invalid_field_input));
            invalid = true;
        }

        buffer = String.valueOf(viewHolder.mEditFinalDriveRatio.getText());
        if (!buffer.trim().isEmpty()) {
            try {
                profileModel.setFinalDriveRatio(Double.parseDouble(buffer));
            } catch (NumberFormatException e) {
                viewHolder.mEditFinalDriveRatio.setError(getString(R.string.setting_invalid_field_input));
                invalid = true;
            }
        } else {
            viewHolder.mEditFinalDriveRatio.setError(getString(R.string.setting_invalid_field_input));
            invalid = true;
        }

        buffer = String.valueOf(viewHolder.mEditTireDiameter.getText());
        if (!buffer.trim().isEmpty()) {
            try {
                profileModel.setTireDiameter(Double.parseDouble(buffer));
            } catch (NumberFormatException e) {
                viewHolder.mEditTireDiameter.setError(getString(R.string.setting_invalid_field_input));
                invalid = true;
            }
        } else {
            viewHolder.mEditTireDiameter.setError(getString(R.string.setting_invalid_field_input));
            invalid = true;
        }

        buffer = String.valueOf(viewHolder.mEditDragCoeff.getText());
        if (!buffer.trim().isEmpty()) {
            try {
                profileModel.setCoefficientOfDrag(Double.parseDouble(buffer));
            } catch (NumberFormatException e) {
                viewHolder.mEditDragCoeff.setError(getString(R.string.setting_invalid_field_input));
                invalid = true;
            }
        } else {
            viewHolder.mEditDragCoeff.setError(getString(R.string.setting_invalid_field_input));
            invalid = true;
        }

        buffer = String.valueOf(viewHolder.mFrontalArea.getText());
        if (!buffer.trim().isEmpty()) {
            try {
                profileModel.setFrontalArea(Double.parseDouble(buffer));
            } catch (NumberFormatException e) {
                viewHolder.mFrontalArea.setError(getString(R.string.setting_invalid_field_input));
                invalid = true;
            }
        } else {
            viewHolder.mFrontalArea.setError(getString(R.string.setting_invalid_field_input));
            invalid = true;
        }

        // Only the unit flags are stored. The entered numbers are saved exactly as typed, with no
        // conversion between unit systems.
        profileModel.setMetricWeight(viewHolder.mSwitchMetricWeight.isChecked());
        profileModel.setMetricLength(viewHolder.mSwitchMetricLength.isChecked());
        profileModel.setMetricArea(viewHolder.mSwitchAreaType.isChecked());

        // Returning here writes nothing to disk or preferences and leaves the error markers on
        // screen.
        if (invalid)
            return;

        try {
            if (FileUtils.getFolder(getContext(), FileUtils.FileExt.PROFILE) == null)
                return;
            final File profilesFolder = FileUtils.getFolder(getContext(), FileUtils.FileExt.PROFILE);
            if (profilesFolder == null)
                return;

            // The path is folder, "/", profile name, ".", and the lower-cased FileExt.PROFILE text
            // in the device locale. onResume strips FileExt.PROFILE.getValue() from file names, so
            // a saved profile appears under its plain name only when that value equals the suffix
            // built here.
            final String newProfilePath = profilesFolder.getPath() + "/"
                    + profileModel.getName() + "."
                    + FileUtils.FileExt.PROFILE.toString().toLowerCase(Locale.getDefault());

            final File newFile = new File(newProfilePath);
            final File profileFolder = new File(profilesFolder.getPath());
            // mkdirs creates any missing parent folders. Its failure is thrown so the catch below
            // shows the save-failed toast.
            if (!profileFolder.exists() && !profileFolder.mkdirs()) {
                throw new Exception("Could not create profiles folder");
            }
            if (!newFile.exists() && !newFile.createNewFile()) {
                throw new Exception("Could not create new profile file");
            }
            // Opening with append=false truncates the file, so saving under an existing name
            // replaces that profile. The stream is closed on failure too.
            try (FileOutputStream out = new FileOutputStream(newProfilePath, false)) {
                Gson gson = new GsonBuilder().create();
                String jsonData = gson.toJson(profileModel);
                // On Android the default charset used by getBytes is UTF-8.
                out.write(jsonData.getBytes());
            }
        } catch (Exception e) {
            // Nothing was saved: the screen stays open with the entered values.
            Log.e(TAG, "Save profile error", e);
            Toast.makeText(getActivity(), getString(R.string.setting_save_failed), Toast.LENGTH_LONG).show();
            return;
        }
        // The last-profile preference is updated only after the file was written, so a failed save
        // keeps the previous selection.
        saveProfileSettings(getActivity(), profileSettings);

        Toast.makeText(getActivity(), getString(R.string.setting_save_successful), Toast.LENGTH_SHORT).show();
        // Closes the screen after a successful save, as cancel does.
        getActivity().onBackPressed();
    }

    private void onCancelClick() {
        Logging.dropBreadcrumb("Profile Settings Cancel Clicked");

        // Leaves without writing anything, which discards the edits.
        getActivity().onBackPressed();
    }

    private void onNewClick() {
        Logging.dropBreadcrumb("Profile Settings New Clicked");

        // getView is null before the view is created or after it is destroyed; the holder's views
        // would then not be on screen.
        if (getView() == null)
            return;

        viewHolder.mNewProfileNameLabel.setVisibility(View.VISIBLE);
        viewHolder.mProfileNameLabel.setVisibility(View.GONE);
        // Hiding the select container is the flag onSaveClick reads to take the typed name instead
        // of the spinner item.
        viewHolder.mSelectProfileContainer.setVisibility(View.GONE);
        viewHolder.mNewProfileContainer.setVisibility(View.VISIBLE);
        viewHolder.mEditProfileName.requestFocus();
    }

    private void onCancelNewClick() {
        Logging.dropBreadcrumb("Profile Settings Cancel New Clicked");

        if (getView() == null)
            return;

        // Restores select mode. Any typed name stays in its field, but onSaveClick ignores it
        // while the select container is visible.
        viewHolder.mNewProfileNameLabel.setVisibility(View.GONE);
        viewHolder.mProfileNameLabel.setVisibility(View.VISIBLE);
        viewHolder.mSelectProfileContainer.setVisibility(View.VISIBLE);
        viewHolder.mNewProfileContainer.setVisibility(View.GONE);
    }

    private void loadProfileDataForSelectedItem() {
        if (getView() == null) {
            Log.e(TAG, "getView returned null");
            return;
        }

        HashMap<String, ProfileModel> profiles;
        try {
            // A read failure returns silently and leaves the form's current values in place.
            profiles = FileUtils.getProfiles(getContext());
        } catch (IOException e) {
            return;
        }

        if (null == profiles || profiles.isEmpty()) return;

        ProfileModel profileModel = profiles.get(viewHolder.mSpinnerProfile.getSelectedItem().toString());
        // Weights are cast to int so 1500.0 shows as "1500", which passes the digits-only check on
        // save. A stored 1500.7 would show as "1500".
        viewHolder.mEditWeight.setText(String.valueOf((int) profileModel.getVehicleWeight()));
        viewHolder.mSwitchMetricWeight.setChecked(profileModel.isMetricWeight());
        viewHolder.mEditOccpWeight.setText(String.valueOf((int) profileModel.getOccupantWeight()));
        // String.valueOf gives text such as "3.0" or "4.1E-5", which Double.parseDouble reads back
        // on save.
        viewHolder.mEditGearRatio.setText(String.valueOf(profileModel.getGearRatio()));
        viewHolder.mEditFinalDriveRatio.setText(String.valueOf(profileModel.getFinalDriveRatio()));
        viewHolder.mEditTireDiameter.setText(String.valueOf(profileModel.getTireDiameter()));
        viewHolder.mSwitchMetricLength.setChecked(profileModel.isMetricLength());
        viewHolder.mFrontalArea.setText(String.valueOf(profileModel.getFrontalArea()));
        viewHolder.mSwitchAreaType.setChecked(profileModel.isMetricArea());
        viewHolder.mEditDragCoeff.setText(String.valueOf(profileModel.getCoefficientOfDrag()));
        // Sets the unit labels from the switch states just restored, because setChecked above does
        // not fire the switches' click listeners.
        viewHolder.mTextTireDiameterUnit.setText(viewHolder.mSwitchMetricLength.isChecked() ? R.string.setting_metric_length_on : R.string.setting_metric_length_off);
        viewHolder.mTextFrontalAreaUnit.setText(viewHolder.mSwitchAreaType.isChecked() ? R.string.setting_metric_area_on : R.string.setting_metric_area_off);
        viewHolder.mTextVehicleWeightUnit.setText(viewHolder.mSwitchMetricWeight.isChecked() ? R.string.setting_metric_weight_on : R.string.setting_metric_weight_off);
        viewHolder.mTextOccpWeightUnit.setText(viewHolder.mSwitchMetricWeight.isChecked() ? R.string.setting_metric_weight_on : R.string.setting_metric_weight_off);
    }
}
