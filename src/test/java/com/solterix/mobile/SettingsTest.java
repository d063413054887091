/*
 * Covers the settings screen, the profile editor it swaps in, and the permission flow that ends on
 * PermissionsActivity. Preferences are changed through callChangeListener and read back through
 * SettingsUtils, so each check shows that the listener itself stores the value. Profiles are JSON
 * files named after the profile with a .profile extension in the profile folder. saveProfile
 * writes them directly with Gson, and the editor tests read them back the same way.
 * openProfileEditor, current, type and fillFields let the editor tests fill the form and see which
 * fragment holds the container.
 */
package com.solterix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreference;

import com.google.gson.Gson;
import com.solterix.android.R;
import com.solterix.elm327.Elm327Adapter;
import com.solterix.mobile.about.ui.AboutActivity;
import com.solterix.mobile.dynomometer.model.ProfileModel;
import com.solterix.mobile.settings.ui.PermissionsActivity;
import com.solterix.mobile.settings.ui.ProfileSettingsFragment;
import com.solterix.mobile.settings.ui.SettingsActivity;
import com.solterix.mobile.settings.ui.SettingsFragment;
import com.solterix.mobile.statics.FileUtils;
import com.solterix.mobile.statics.SettingsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void setUp() throws ReflectiveOperationException {
        TestSupport.freshProcess();
    }

    @Test
    public void everySettingShowsAndStoresItsValue() throws Exception {
        // Pairing the adapter makes the device list hold exactly one entry, the adapter's name.
        Elm327Adapter.pair();
        // A profile is on disk before the screen opens, so the profile list holds "Civic".
        saveProfile("Civic", 1200, false);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings fragment is found by the tag "SettingsActivity".
        SettingsFragment settings = (SettingsFragment) screen.getSupportFragmentManager().findFragmentByTag("SettingsActivity");

        ListPreference device = settings.findPreference("pref_selected_device");
        assertArrayEquals(new CharSequence[]{Elm327Adapter.NAME}, device.getEntries());
        // callChangeListener only runs the preference's listener. The stored value and the summary
        // checked next therefore come from that listener.
        device.callChangeListener(Elm327Adapter.NAME);
        assertEquals(Elm327Adapter.NAME, SettingsUtils.getSelectedDevice(screen));
        assertEquals(Elm327Adapter.NAME, device.getSummary());

        ListPreference profile = settings.findPreference("pref_selected_profile");
        assertArrayEquals(new CharSequence[]{"Civic"}, profile.getEntries());
        profile.callChangeListener("Civic");
        assertEquals("Civic", SettingsUtils.getSelectedProfile(screen));

        SwitchPreference metric = settings.findPreference("pref_metric_units");
        metric.callChangeListener(true);
        assertTrue(SettingsUtils.getMetricUnits(screen));
        assertTrue(metric.isChecked());

        ListPreference correction = settings.findPreference("pref_dyno_correction_factor");
        // There are 31 entries starting at "-15". "-5" is stored as the float -5 and summarised
        // with a full-width percent sign (U+FF05), not "%".
        assertEquals(31, correction.getEntryValues().length);
        assertEquals("-15", correction.getEntryValues()[0]);
        correction.callChangeListener("-5");
        assertEquals(-5f, SettingsUtils.getDynoCorrectionFactor(screen), 0f);
        assertEquals("-5％", correction.getSummary());

        ListPreference smoothing = settings.findPreference("pref_dyno_smoothing_level");
        assertArrayEquals(new CharSequence[]{"0", "1", "2", "3", "4", "5"}, smoothing.getEntryValues());
        smoothing.callChangeListener("3");
        assertEquals(3, SettingsUtils.getDynoSmoothingLevel(screen));

        ListPreference throttle = settings.findPreference("pref_dyno_throttle_pid");
        // The stored setting is an object whose PID field holds the chosen entry value, and the
        // summary is that entry's description.
        assertArrayEquals(new CharSequence[]{"11", "45", "47", "48", "49", "4A", "4B", "4C"}, throttle.getEntryValues());
        throttle.callChangeListener("45");
        assertEquals("45", SettingsUtils.getDynoThrottlePID(screen).PID);
        assertEquals("Relative throttle position", throttle.getSummary());

        // manage_profiles swaps ProfileSettingsFragment into the container. Back pops it again and
        // leaves the activity open.
        screen.findViewById(R.id.manage_profiles).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(screen) instanceof ProfileSettingsFragment);
        screen.onBackPressed();
        assertTrue(current(screen) instanceof SettingsFragment);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aNewProfileIsSavedAndListed() throws Exception {
        SettingsActivity screen = openProfileEditor();

        saveNewProfile(screen, "Civic");

        File saved = new File(FileUtils.getFolder(screen, FileUtils.FileExt.PROFILE), "Civic.profile");
        // The file is parsed as JSON with Gson, the same format saveProfile writes.
        ProfileModel model = new Gson().fromJson(new String(Files.readAllBytes(saved.toPath())), ProfileModel.class);
        assertEquals("Civic", model.getName());
        // The weight typed as "1200" is stored as a number; a delta of 0 demands exact values.
        assertEquals(1200, model.getVehicleWeight(), 0);
        assertEquals(4.1, model.getFinalDriveRatio(), 0);
        assertEquals(screen.getString(R.string.setting_save_successful), ShadowToast.getTextOfLatestToast());

        // A successful save returns to SettingsFragment, whose profile list now holds the new
        // name.
        assertTrue(current(screen) instanceof SettingsFragment);
        ListPreference profile = ((SettingsFragment) current(screen)).findPreference("pref_selected_profile");
        assertArrayEquals(new CharSequence[]{"Civic"}, profile.getEntries());
    }

    @Test
    public void badFieldsAreMarkedAndNothingIsSaved() {
        SettingsActivity screen = openProfileEditor();

        screen.findViewById(R.id.newProfileButton).performClick();
        type(screen, R.id.editProfileName, "Civic");
        // Weight "12.5" and an empty gear ratio must both be marked, while the final drive ratio
        // "4.1" must not be.
        fillFields(screen, "12.5", "");
        screen.findViewById(R.id.buttonSaveSettings).performClick();

        assertNotNull(((EditText) screen.findViewById(R.id.editWeight)).getError());
        assertNotNull(((EditText) screen.findViewById(R.id.editGearRatio)).getError());
        assertNull(((EditText) screen.findViewById(R.id.editFinalDriveRatio)).getError());
        // getProfileNames returns null when no profile file exists, so null means nothing was
        // written.
        assertNull(FileUtils.getProfileNames(screen));
        assertTrue(current(screen) instanceof ProfileSettingsFragment);

        ((EditText) screen.findViewById(R.id.editWeight)).setError(null);
        // The old error is cleared first so that the next assertion sees a new one. 99999999999 is
        // above Integer.MAX_VALUE (2147483647) and is refused as well.
        fillFields(screen, "99999999999", "1.0");
        screen.findViewById(R.id.buttonSaveSettings).performClick();
        assertNotNull(((EditText) screen.findViewById(R.id.editWeight)).getError());
        assertNull(FileUtils.getProfileNames(screen));
    }

    @Test
    public void aProfileThatCannotBeWrittenKeepsTheEditorOpen() {
        File folder = FileUtils.getFolder(RuntimeEnvironment.getApplication(), FileUtils.FileExt.PROFILE);
        // A directory with the profile's file name makes writing the file fail.
        assertTrue(new File(folder, "Civic.profile").mkdir());
        SettingsActivity screen = openProfileEditor();

        saveNewProfile(screen, "Civic");

        // A failed write shows the failure toast and keeps the editor open.
        assertEquals(screen.getString(R.string.setting_save_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(current(screen) instanceof ProfileSettingsFragment);
    }

    @Test
    public void withoutBluetoothTheOtherSettingsStillWork() {
        // Without Bluetooth the screen must still open, and the preferences that do not need it
        // must still store their values.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment settings = (SettingsFragment) screen.getSupportFragmentManager().findFragmentByTag("SettingsActivity");

        SwitchPreference metric = settings.findPreference("pref_metric_units");
        metric.callChangeListener(true);
        assertTrue(SettingsUtils.getMetricUnits(screen));
        ListPreference smoothing = settings.findPreference("pref_dyno_smoothing_level");
        smoothing.callChangeListener("3");
        assertEquals(3, SettingsUtils.getDynoSmoothingLevel(screen));
    }

    @Test
    public void choosingASavedProfileLoadsItAndCancelLeaves() throws Exception {
        saveProfile("Civic", 1200, false);
        saveProfile("Golf", 1350, true);
        SettingsActivity screen = openProfileEditor();

        Spinner profiles = screen.findViewById(R.id.spinnerProfileName);
        assertEquals(2, profiles.getAdapter().getCount());
        // The spinner's order is not assumed, so Golf's index is looked up.
        int golf = profiles.getAdapter().getItem(0).equals("Golf") ? 0 : 1;
        profiles.setSelection(golf);
        shadowOf(Looper.getMainLooper()).idle();
        // The loaded weight 1350.0 is shown as "1350". The metric flag saved with Golf sets both
        // weight unit labels to the metric string.
        assertEquals("1350", ((EditText) screen.findViewById(R.id.editWeight)).getText().toString());
        assertEquals(screen.getString(R.string.setting_metric_weight_on), ((TextView) screen.findViewById(R.id.textVehicleWeightUnit)).getText().toString());
        assertEquals(screen.getString(R.string.setting_metric_weight_on), ((TextView) screen.findViewById(R.id.textOccpWeightUnit)).getText().toString());

        // Cancel returns to SettingsFragment without saving.
        screen.findViewById(R.id.buttonCancelSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(screen) instanceof SettingsFragment);
    }

    @Test
    public void deniedPermissionsOpenThePermissionsScreenUntilGranted() {
        // A group named UNDEFINED with two permissions in it is registered with the shadow package
        // manager, so the app can look the permissions up and load their labels.
        PermissionGroupInfo undefined = new PermissionGroupInfo();
        undefined.name = "android.permission-group.UNDEFINED";
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).addPermissionGroupInfo(undefined);
        PermissionInfo connect = platformPermission(Manifest.permission.BLUETOOTH_CONNECT, PermissionInfo.PROTECTION_DANGEROUS, "permlab_bluetooth_connect");
        PermissionInfo notify = platformPermission(Manifest.permission.POST_NOTIFICATIONS,
                PermissionInfo.PROTECTION_DANGEROUS | PermissionInfo.PROTECTION_FLAG_INSTANT, "permlab_postNotification");

        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        // Building AboutActivity requests both permissions. Their order is not checked, hence the
        // sets.
        String[] requested = shadowOf(about.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(new HashSet<>(Arrays.asList(connect.name, notify.name)), new HashSet<>(Arrays.asList(requested)));
        // Denying both through the result callback, with request code 134, starts
        // PermissionsActivity.
        about.get().onRequestPermissionsResult(134, requested, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Intent next = shadowOf(about.get()).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<PermissionsActivity> controller = Robolectric.buildActivity(PermissionsActivity.class, next).setup();
        PermissionsActivity permissions = controller.get();
        // The settings button opens this app's details page in the system settings.
        permissions.findViewById(R.id.settingsButton).performClick();
        Intent settings = shadowOf(permissions).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.solterix.android", settings.getDataString());
        // Pausing and resuming makes the screen check the permissions again; with both still
        // denied, it stays open.
        controller.pause().resume();
        assertFalse(permissions.isFinishing());
        LinearLayout list = permissions.findViewById(R.id.permissionList);
        Set<String> rows = new HashSet<>();
        // There is one TextView per missing permission, showing the permission's label and never
        // its raw name.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(((TextView) list.getChildAt(i)).getText().toString());
        assertEquals(2, list.getChildCount());
        assertEquals(new HashSet<>(Arrays.asList(connect.loadLabel(packages).toString(), notify.loadLabel(packages).toString())), rows);
        assertFalse(rows.toString(), rows.contains(connect.name) || rows.contains(notify.name));

        // Once both permissions are granted, the next resume finishes the screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(connect.name, notify.name);
        controller.pause().resume();
        assertTrue(permissions.isFinishing());
    }

    /**
     * A permission as the platform defines it from SDK 29 on: in the group UNDEFINED, which has
     * no label, labelled with the platform's string.
     */
    private static PermissionInfo platformPermission(String name, int protectionLevel, String label) {
        PermissionInfo permission = new PermissionInfo();
        permission.name = name;
        permission.packageName = "android";
        permission.protectionLevel = protectionLevel;
        permission.group = "android.permission-group.UNDEFINED";
        // The label is the platform string resource with the given name, so loadLabel returns that
        // text, and the screen's rows must match it.
        permission.nonLocalizedLabel = Resources.getSystem().getText(Resources.getSystem().getIdentifier(label, "string", "android"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(permission);
        return permission;
    }

    private static SettingsActivity openProfileEditor() {
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling lets the fragment transaction started by the click run before the editor's views
        // are used.
        screen.findViewById(R.id.manage_profiles).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Types a new profile under this name, with valid fields, and saves it.
     */
    private static void saveNewProfile(SettingsActivity screen, String name) {
        screen.findViewById(R.id.newProfileButton).performClick();
        type(screen, R.id.editProfileName, name);
        fillFields(screen, "1200", "1.0");
        screen.findViewById(R.id.buttonSaveSettings).performClick();
        // Idling lets the save's fragment change and toast happen before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

        private static Fragment current(SettingsActivity screen) {
        // This returns the fragment now in fragment_settings_container, whichever of the two
        // fragments is shown.
        return screen.getSupportFragmentManager().findFragmentById(R.id.fragment_settings_container);
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static void fillFields(Activity screen, String weight, String gearRatio) {
        // Only weight and gear ratio change between tests; the other fields get fixed values that
        // pass the checks.
        type(screen, R.id.editWeight, weight);
        type(screen, R.id.editOccpWeight, "80");
        type(screen, R.id.editGearRatio, gearRatio);
        type(screen, R.id.editFinalDriveRatio, "4.1");
        type(screen, R.id.editTireDiameter, "63");
        type(screen, R.id.editFrontalArea, "2.1");
        type(screen, R.id.editCoefficientOfDrag, "0.3");
    }

    private static void saveProfile(String name, double weight, boolean metricWeight) throws Exception {
        // Only name, weight and the metric-weight flag are set; the file is written without going
        // through the editor.
        ProfileModel model = new ProfileModel();
        model.setName(name);
        model.setVehicleWeight(weight);
        model.setMetricWeight(metricWeight);
        File folder = FileUtils.getFolder(RuntimeEnvironment.getApplication(), FileUtils.FileExt.PROFILE);
        // try-with-resources closes the writer, so the file is complete before any screen reads
        // it.
        try (FileWriter out = new FileWriter(new File(folder, name + ".profile"))) {
            out.write(new Gson().toJson(model));
        }
    }
}
