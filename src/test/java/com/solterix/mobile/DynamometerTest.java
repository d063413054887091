/*
 * Robolectric tests of DynamometerActivity through recording, graphing, history overlays, sharing
 * and upload. Each test starts a fresh process and pairs an Elm327Adapter idling at 2000 rpm. It
 * also points firebase.storage.root at a temp folder that the upload checks read later. A test
 * writes profiles or past runs into the app's folders and opens the screen through open. It then
 * clicks views and menu items and changes the adapter's throttle and rpm, polling with
 * TestSupport.idleUntil until the gauge, graph fragment or files reach the state it checks. leave
 * pauses the screen, signs out and waits for the adapter to go quiet, so no state reaches the next
 * test.
 */
package com.solterix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.Gson;
import com.solterix.android.R;
import com.solterix.elm327.Elm327Adapter;
import com.solterix.mobile.dynomometer.model.ProfileModel;
import com.solterix.mobile.dynomometer.ui.DynamometerActivity;
import com.solterix.mobile.main.ui.MainActivity;
import com.solterix.mobile.settings.ui.SettingsActivity;
import com.solterix.mobile.statics.AppContext;
import com.solterix.mobile.statics.BluetoothUtils;
import com.solterix.mobile.statics.FileUtils;
import com.solterix.mobile.statics.SettingsUtils;
import com.solterix.mobile.ui.elements.SemiCircleGauge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class DynamometerTest {
    private Elm327Adapter adapter;
    /**
     * Set by open; stays null when a test never opens the screen, which leave checks.
     */
    private ActivityController<DynamometerActivity> controller;
    private DynamometerActivity screen;
    /**
     * Upload target folder; a fresh one per test, so earlier uploads never satisfy a check.
     */
    private File cloud;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        adapter = Elm327Adapter.pair();
        // Starting rpm, which the recording test raises from here.
        adapter.rpm = 2000;
        cloud = Files.createTempDirectory("cloud").toFile();
        System.setProperty("firebase.storage.root", cloud.getPath());
    }

    @After
    public void leave() throws InterruptedException {
        if (controller != null) controller.pause();
        // The signed-in account is set through a static setter, so it is cleared for the next
        // test.
        AppContext.setGoogleSigninAccount(null);
        TestSupport.awaitQuiet(adapter);
    }

    @Test
    public void aWideOpenThrottleRunEndsInThePowerGraphAndIsUploaded() throws Exception {
        saveProfile("Civic");
        SettingsUtils.setSelectedProfile(RuntimeEnvironment.getApplication(), "Civic");
        AppContext.setGoogleSigninAccount(new GoogleSignInAccount("Ada Driver", "ada@example.com", null));
        open(true);

        // Ready shows the throttle gauge; its start colour turning red marks that the throttle
        // watch is running while the throttle is closed.
        screen.findViewById(R.id.dyno_ready_button).performClick();
        SemiCircleGauge gauge = screen.findViewById(R.id.gauge_tps);
        assertEquals(View.VISIBLE, gauge.getVisibility());
        int red = ContextCompat.getColor(screen, R.color.red), green = ContextCompat.getColor(screen, R.color.green);
        TestSupport.idleUntil("the throttle watch", () -> gauge.getPointStartColor() == red);
        screen.findViewById(R.id.dyno_cancel_button).performClick();
        TestSupport.awaitQuiet(adapter);
        shadowOf(Looper.getMainLooper()).idle();
        // Resetting the colour to 0 makes the next wait prove that Ready after Cancel restarts the
        // watch, instead of finding the old red.
        gauge.setPointStartColor(0);
        screen.findViewById(R.id.dyno_ready_button).performClick();
        TestSupport.idleUntil("the throttle watch after Cancel", () -> gauge.getPointStartColor() == red);

        // An 80 percent throttle starts the recording: the gauge turns green and shows 80.
        adapter.throttle = 80;
        TestSupport.idleUntil("the recording", () -> gauge.getPointStartColor() == green && gauge.getValue() == 80);
        // Ten steps of 400 rpm, about 150 ms apart, take the engine from 2000 to 6000 rpm over
        // roughly 1.5 s.
        for (int step = 0; step < 10; step++) {
            adapter.rpm += 400;
            long end = System.currentTimeMillis() + 150;
            TestSupport.idleUntil("a moment", () -> System.currentTimeMillis() > end);
        }
        // Dropping the throttle to 50 ends the run and brings up the graph fragment.
        adapter.throttle = 50;
        TestSupport.idleUntil("the graph", () -> graph() != null && graph().isResumed());

        String title = ((TextView) screen.findViewById(R.id.graphTitle)).getText().toString();
        // The title must give positive whole-number peaks for power and torque, with a correction
        // of 0 percent.
        Matcher peaks = Pattern.compile("Peak (\\d+) hp, (\\d+) ft·lb \\(correction 0％\\)").matcher(title);
        assertTrue(title, peaks.matches());
        assertTrue(title, Integer.parseInt(peaks.group(1)) > 0 && Integer.parseInt(peaks.group(2)) > 0);
        // One run gives two data sets.
        assertEquals(2, ((LineChart) screen.findViewById(R.id.chart)).getData().getDataSets().size());
        menu().performIdentifierAction(R.id.action_share_log, 0);
        // Share starts a chooser whose wrapped ACTION_SEND carries the graph image as its stream.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(image.getPath().endsWith(FileUtils.FileExt.TEMPGRAPHIMAGE.getValue()));

        List<File> runs = FileUtils.getLogFiles(screen, FileUtils.FileExt.VDYNO);
        assertEquals(1, runs.size());
        // Uploads land under dyno-logs, then the account's e-mail, then the run's file name,
        // inside the upload folder.
        File uploaded = new File(cloud, "solterix-obd/dyno-logs/ada@example.com/" + runs.get(0).getName());
        TestSupport.idleUntil("the upload", uploaded::exists);
        List<String> rows = Files.readAllLines(runs.get(0).toPath());
        assertEquals("Time,Throttle position,Engine RPM", rows.get(0));
        // The first data row holds a whole-number time, throttle 80.0 and an rpm with one decimal.
        assertTrue(rows.get(1), rows.get(1).matches("\\d+,80\\.0,\\d+\\.0"));
    }

    @Test
    public void cancellingARecordingFreesTheProfileChoice() throws Exception {
        saveProfile("Civic");
        SettingsUtils.setSelectedProfile(RuntimeEnvironment.getApplication(), "Civic");
        open(true);
        screen.findViewById(R.id.dyno_ready_button).performClick();
        SemiCircleGauge gauge = screen.findViewById(R.id.gauge_tps);
        int green = ContextCompat.getColor(screen, R.color.green);
        adapter.throttle = 80;
        TestSupport.idleUntil("the recording", () -> gauge.getPointStartColor() == green);
        View profile = screen.findViewById(R.id.spinnerProfileName);
        // The profile spinner is locked while recording and freed again by Cancel.
        assertFalse(profile.isEnabled());
        screen.findViewById(R.id.dyno_cancel_button).performClick();
        assertTrue(profile.isEnabled());
    }

    @Test
    public void withoutProfilesTheDialogLeadsToSettingsOrHome() throws Exception {
        // No profile exists and no adapter is chosen, so opening shows the no-profiles dialog.
        open(false);
        AlertDialog noProfiles = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button must lead to SettingsActivity.
        noProfiles.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        open(false);
        // The negative button must lead home to MainActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void readyAndHistoryNeedTheAdapterAndAProfile() throws Exception {
        saveProfile("Civic");
        // A profile exists but none is selected, and no adapter is chosen.
        open(false);
        screen.findViewById(R.id.dyno_ready_button).performClick();
        // Without a connection, Ready only shows a toast and stays visible.
        assertEquals(screen.getString(R.string.bluetooth_device_not_connected), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.dyno_ready_button).getVisibility());
        menu().performIdentifierAction(R.id.action_history, 0);
        assertEquals(screen.getString(R.string.dynometer_no_profile_selected), ShadowToast.getTextOfLatestToast());
        assertNull(graph());
        // Paused before the screen is reopened with the adapter chosen.
        controller.pause();

        open(true);
        screen.findViewById(R.id.dyno_ready_button).performClick();
        // Connected but with no selected profile, Ready shows a toast and the gauge stays
        // invisible.
        assertEquals(screen.getString(R.string.dynometer_no_profile_selected), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.gauge_tps).getVisibility());
    }

    @Test
    public void historyOverlaysUpToTwoPastRunsAndSharesThem() throws Exception {
        saveProfile("Civic");
        SettingsUtils.setSelectedProfile(RuntimeEnvironment.getApplication(), "Civic");
        // Three past runs, starting at 2000, 2100 and 2200 rpm.
        for (int run = 0; run < 3; run++) savePastRun("run" + run, 2000 + run * 100);
        open(false);
        menu().performIdentifierAction(R.id.action_history, 0);
        TestSupport.idleUntil("the graph", () -> graph() != null);
        // A history graph shows no title line.
        assertEquals(View.GONE, screen.findViewById(R.id.graphTitle).getVisibility());

        menu().performIdentifierAction(R.id.action_overlay_graphs, 0);
        AlertDialog overlays = ShadowAlertDialog.getLatestAlertDialog();
        RecyclerView runs = overlays.findViewById(R.id.dialog_graph_list);
        // Clicking all three rows exceeds the limit of two, so a toast refuses the third.
        for (int i = 0; i < 3; i++) TestSupport.row(runs, i).itemView.performClick();
        assertEquals(screen.getString(R.string.dynometer_too_many_overlays, 2), ShadowToast.getTextOfLatestToast());
        overlays.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LineChart chart = screen.findViewById(R.id.chart);
        // Two overlays at two data sets each give 4; the history chart adds none of its own, as
        // the clear to 0 below shows.
        assertEquals(4, chart.getData().getDataSets().size());

        menu().performIdentifierAction(R.id.action_share_log, 0);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> shared = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // With overlays, sharing sends three streams, with the graph image last.
        assertEquals(3, shared.size());
        assertTrue(shared.get(2).getPath(), shared.get(2).getPath().endsWith(FileUtils.FileExt.TEMPGRAPHIMAGE.getValue()));

        menu().performIdentifierAction(R.id.action_overlay_graphs, 0);
        // The neutral button clears the overlays, leaving no data sets.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, chart.getData().getDataSets().size());
    }

    @Test
    public void historyWithoutPastRunsSaysSo() throws Exception {
        saveProfile("Civic");
        SettingsUtils.setSelectedProfile(RuntimeEnvironment.getApplication(), "Civic");
        open(false);
        menu().performIdentifierAction(R.id.action_history, 0);
        TestSupport.idleUntil("the graph", () -> graph() != null);
        menu().performIdentifierAction(R.id.action_overlay_graphs, 0);
        assertEquals(screen.getString(R.string.dynometer_no_historical_data_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void onlyASignedInDriversRunIsUploaded() throws Exception {
        // A run file holding only the header is enough to upload.
        FileUtils.writeToLogFile(RuntimeEnvironment.getApplication(), "Time,Throttle position,Engine RPM\r\n".getBytes(), FileUtils.FileExt.VDYNO);
        FileUtils.writeDynoFileToCloud(RuntimeEnvironment.getApplication());
        // With no signed-in account, nothing is written under the upload folder.
        assertFalse(new File(cloud, "solterix-obd").exists());

        AppContext.setGoogleSigninAccount(new GoogleSignInAccount("Ada Driver", "ada@example.com", null));
        FileUtils.writeDynoFileToCloud(RuntimeEnvironment.getApplication());
        FileUtils.closeFile();
        String name = FileUtils.getLogFiles(RuntimeEnvironment.getApplication(), FileUtils.FileExt.VDYNO).get(0).getName();
        assertTrue(new File(cloud, "solterix-obd/dyno-logs/ada@example.com/" + name).exists());
    }

    private void open(boolean withAdapterChosen) throws InterruptedException {
        // An empty device name means no adapter is chosen, so no connection is awaited.
        SettingsUtils.setSelectedDevice(RuntimeEnvironment.getApplication(), withAdapterChosen ? Elm327Adapter.NAME : "");
        controller = Robolectric.buildActivity(DynamometerActivity.class).setup().visible();
        screen = controller.get();
        if (withAdapterChosen) TestSupport.idleUntil("the connection", BluetoothUtils::isELMConnected);
    }

    private Fragment graph() {
        // The graph fragment is looked up by its tag; null means it has not been added.
        return screen.getSupportFragmentManager().findFragmentByTag("DynoGraph");
    }

    private Menu menu() {
        // Drains the main looper first, so any pending toolbar menu work has run before the menu
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }


    /**
     * Writes the profile as Gson JSON into the app's profile folder, as the profile name plus
     * .profile.
     */
    private static void saveProfile(String name) throws Exception {
        ProfileModel model = new ProfileModel();
        model.setName(name);
        model.setVehicleWeight(2800);
        model.setOccupantWeight(170);
        model.setGearRatio(1.0);
        model.setFinalDriveRatio(4.1);
        model.setTireDiameter(25);
        model.setFrontalArea(20);
        model.setCoefficientOfDrag(0.3);
        File folder = FileUtils.getFolder(RuntimeEnvironment.getApplication(), FileUtils.FileExt.PROFILE);
        try (FileWriter out = new FileWriter(new File(folder, name + ".profile"))) {
            out.write(new Gson().toJson(model));
        }
    }

    /**
     * A run's log as the dynamometer writes it: time, throttle, RPM.
     */
    private static void savePastRun(String name, int startRpm) throws Exception {
        // Eight CRLF rows 150 ms apart at 90 percent throttle, rpm rising 400 per row. Example:
        // startRpm 2000 gives 0,90.0,2000.0 through 1050,90.0,4800.0.
        File folder = FileUtils.getFolder(RuntimeEnvironment.getApplication(), FileUtils.FileExt.VDYNO);
        try (FileWriter out = new FileWriter(new File(folder, name + FileUtils.FileExt.VDYNO.getValue()))) {
            out.write("Time,Throttle position,Engine RPM\r\n");
            for (int i = 0; i < 8; i++) out.write((i * 150) + ",90.0," + (startRpm + i * 400) + ".0\r\n");
        }
    }
}
