/*
 * Drives the PID monitor screen against an Elm327Adapter set to 1726 rpm and speed 100. PIDs are
 * ticked on the first pager page, recorded on the second, and their log files are listed, shared
 * and deleted on the third. open builds the activity visible and, when an adapter is chosen, waits
 * for BluetoothUtils to report a connection. startRecording then ticks PIDs, switches to the
 * monitor page and presses start through the toolbar menu. Each test ends in leave, which pauses
 * the activity and waits on the adapter; it relies on open having set controller, and each test
 * calls open.
 */
package com.solterix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.solterix.android.R;
import com.solterix.elm327.Elm327Adapter;
import com.solterix.mobile.monitor.ui.PidMonitorActivity;
import com.solterix.mobile.statics.BluetoothUtils;
import com.solterix.mobile.statics.FileUtils;
import com.solterix.mobile.statics.SettingsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PidMonitorTest {
    private Elm327Adapter adapter;
    /**
     * Set by open and null before it; leave pauses whatever activity it holds.
     */
    private ActivityController<PidMonitorActivity> controller;
    private PidMonitorActivity screen;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        adapter = Elm327Adapter.pair();
        // These values make the rows read "1726.0 rpm" and, in imperial units, "62.1371 mph".
        adapter.rpm = 1726;
        adapter.speed = 100;
    }

    /**
     * Leaving the screen disconnects; the polling that was running ends before the next test.
     */
    @After
    public void leave() throws InterruptedException {
        controller.pause();
        TestSupport.awaitQuiet(adapter);
    }

    private void open(boolean withAdapterChosen) throws InterruptedException {
        if (withAdapterChosen) SettingsUtils.setSelectedDevice(RuntimeEnvironment.getApplication(), Elm327Adapter.NAME);
        controller = Robolectric.buildActivity(PidMonitorActivity.class).setup().visible();
        screen = controller.get();
        // Without a chosen device nothing connects, as the disconnected test asserts, so
        // open(false) does not wait.
        if (withAdapterChosen) TestSupport.idleUntil("the connection", BluetoothUtils::isELMConnected);
    }

    @Test
    public void chosenPidsAreMonitoredRecordedSharedAndDeleted() throws Exception {
        RecyclerView rows = startRecording("Engine RPM", "Vehicle speed");
        // Values arrive asynchronously. In imperial units, speed 100 is shown as 100 × 0.621371 =
        // 62.1371 mph.
        TestSupport.idleUntil("the values", () -> rowTexts(rows, R.id.monitor_pidvalue).containsAll(List.of("1726.0 rpm", "62.1371 mph")));
        // The log file is looked for only after stop and may appear a little later, hence the
        // wait.
        menu().performIdentifierAction(R.id.action_stop_recording, 0);
        TestSupport.idleUntil("the log", () -> !FileUtils.getLogFiles(screen, FileUtils.FileExt.LOG).isEmpty());

        File log = FileUtils.getLogFiles(screen, FileUtils.FileExt.LOG).get(0);
        List<String> lines = Files.readAllLines(log.toPath());
        // After the time column, the header lists the PIDs in the order they were ticked; the data
        // row holds bare numbers without units.
        assertEquals("Time,Engine RPM,Vehicle speed", lines.get(0));
        assertTrue(lines.get(1), lines.get(1).matches("\\d+,1726\\.0,62\\.1371"));

        showPage(2);
        RecyclerView logs = screen.findViewById(R.id.listview_logs);
        // The logs page lists exactly this one file, by name.
        assertEquals(Collections.singletonList(log.getName()), rowTexts(logs, R.id.logfile_listitem));
        // Share and delete stay disabled until a log row is selected.
        assertFalse(menu().findItem(R.id.action_share_log).isEnabled());
        TestSupport.row(logs, 0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu().findItem(R.id.action_share_log).isEnabled());
        assertTrue(menu().findItem(R.id.action_delete_log).isEnabled());

        menu().performIdentifierAction(R.id.action_share_log, 0);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND_MULTIPLE whose streams are content URIs from the app's
        // file provider authority.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        Uri shared = send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("content", shared.getScheme());
        assertEquals("com.solterix.android.providers.GenericFileProvider", shared.getAuthority());

        menu().performIdentifierAction(R.id.action_delete_log, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(log.exists());
        // The toast reports how many files were deleted, here "1". With nothing left selected,
        // delete is disabled again.
        assertEquals(screen.getString(R.string.action_delete_logs, "1"), ShadowToast.getTextOfLatestToast());
        assertFalse(menu().findItem(R.id.action_delete_log).isEnabled());
    }

    @Test
    public void metricUnitsAndPidsWithoutDataAreSkipped() throws Exception {
        // In metric units the speed is shown unconverted as "100.0 km/h". The coolant PID gets no
        // data from the adapter and shows "--".
        SettingsUtils.setMetricUnits(RuntimeEnvironment.getApplication(), true);
        RecyclerView rows = startRecording("Vehicle speed", "Engine coolant temperature");
        TestSupport.idleUntil("the speed", () -> rowTexts(rows, R.id.monitor_pidvalue).containsAll(List.of("100.0 km/h", "--")));
        // 010D must have gone out more than three times while 0105 went out exactly once. So the
        // PID that returned no data was asked once and then left out of the polling.
        TestSupport.idleUntil("more requests", () -> Collections.frequency(adapter.getCommands(), "010D") > 3);
        assertEquals(1, Collections.frequency(adapter.getCommands(), "0105"));
        menu().performIdentifierAction(R.id.action_stop_recording, 0);
    }

    @Test
    public void startWithNoPidChosenEndsAtOnce() throws Exception {
        // With no descriptions nothing is ticked and start is pressed on an empty selection. The
        // menu must then return to start visible and stop hidden.
        startRecording();
        TestSupport.idleUntil("the end of the polling", () -> menu().findItem(R.id.action_start_recording).isVisible());
        assertFalse(menu().findItem(R.id.action_stop_recording).isVisible());
    }

    @Test
    public void startingWhileDisconnectedConnectsInsteadOfRecording() throws Exception {
        // No device is chosen, so pressing start shows the connecting ProgressDialog. It stays
        // disconnected, keeps the start item and writes no log.
        open(false);
        choose("Engine RPM");
        showPage(1);
        menu().performIdentifierAction(R.id.action_start_recording, 0);
        TestSupport.idleUntil("the connecting dialog", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(BluetoothUtils.isELMConnected());
        assertTrue(menu().findItem(R.id.action_start_recording).isVisible());
        assertFalse(menu().findItem(R.id.action_stop_recording).isVisible());
        assertTrue(FileUtils.getLogFiles(screen, FileUtils.FileExt.LOG).isEmpty());
    }

    @Test
    public void aRebuiltScreenLetsGoOfItsOldPidList() throws Exception {
        open(false);
        RecyclerView old = screen.findViewById(R.id.listview_pids);
        RecyclerView.Adapter<?> pids = old.getAdapter();
        // recreate builds a new activity. Its list must receive the same adapter instance, and the
        // old list must have that adapter detached.
        controller.recreate();
        screen = controller.get();
        assertSame(pids, ((RecyclerView) screen.findViewById(R.id.listview_pids)).getAdapter());
        assertNull(old.getAdapter());
    }

    /**
     * Connects, chooses the PIDs, shows the monitor page and starts recording; returns its list.
     */
    private RecyclerView startRecording(String... descriptions) throws InterruptedException {
        open(true);
        choose(descriptions);
        showPage(1);
        menu().performIdentifierAction(R.id.action_start_recording, 0);
        // The monitor list is returned even when recording does not start, as in the
        // empty-selection test.
        return screen.findViewById(R.id.listview_monitor);
    }

    /**
     * Ticks the PIDs with these descriptions on the first page.
     */
    private void choose(String... descriptions) {
        RecyclerView pids = screen.findViewById(R.id.listview_pids);
        // Rows are matched by their shown text. A description that is not in the list gives index
        // -1, which is passed on unchecked.
        List<String> names = rowTexts(pids, R.id.pid_listitem);
        for (String description : descriptions) {
            TestSupport.row(pids, names.indexOf(description)).itemView.performClick();
        }
    }

    private void showPage(int page) {
        ((ViewPager) screen.findViewById(R.id.monitor_pager)).setCurrentItem(page);
        // Idling lets the page change, and any menu change it brings, apply before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Menu menu() {
        // Idling first lets a menu invalidated by the last action be rebuilt before its items are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }


    private static List<String> rowTexts(RecyclerView list, int view) {
        List<String> texts = new ArrayList<>();
        // Every position of the adapter is bound through TestSupport.row; the view id picks which
        // TextView in the row is read.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) TestSupport.row(list, i).itemView.findViewById(view)).getText().toString());
        }
        return texts;
    }
}
