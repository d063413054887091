/*
 * Drives the trouble-codes screen under Robolectric against a paired Elm327Adapter, whose codes
 * map sets what modes 03, 07 and 0A return, and checks the rows, the lookup link, the clear action
 * and the empty state. setUp resets process-wide state first, so each test starts as a new launch.
 * The idleUntil waits pump the main looper while the adapter answers on its own thread. The last
 * test calls GetDTCTask's private decoder by reflection on hand-written replies.
 */
package com.solterix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pnuema.android.obd.enums.ObdModes;
import com.pnuema.android.obd.models.DTC;
import com.solterix.android.R;
import com.solterix.elm327.Elm327Adapter;
import com.solterix.mobile.statics.SettingsUtils;
import com.solterix.mobile.tasks.GetDTCTask;
import com.solterix.mobile.troublecodes.ui.TroubleCodesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TroubleCodesTest {
    @Before
    public void setUp() throws ReflectiveOperationException {
        // Without this reset, a connection, chosen PIDs or dialog flag left by an earlier test
        // would carry into this one.
        TestSupport.freshProcess();
    }

    @Test
    public void codesAreReadDescribedLookedUpAndCleared() throws Exception {
        Elm327Adapter adapter = Elm327Adapter.pair();
        // Two stored codes, one pending and one permanent make four rows, listed in mode order 03,
        // 07, 0A, so the permanent U0100 lands at position 3.
        adapter.codes.put("03", new ArrayList<>(Arrays.asList("P0133", "P2A00")));
        adapter.codes.put("07", new ArrayList<>(Arrays.asList("P0300")));
        adapter.codes.put("0A", new ArrayList<>(Arrays.asList("U0100")));
        // Choosing the adapter's name in settings up front skips the device picker that the second
        // test answers by hand.
        SettingsUtils.setSelectedDevice(RuntimeEnvironment.getApplication(), Elm327Adapter.NAME);
        TroubleCodesActivity screen = Robolectric.buildActivity(TroubleCodesActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.dtc_list);
        // The codes arrive from background work, so the count is polled with the main looper
        // pumped between checks.
        TestSupport.idleUntil("the codes", () -> list.getAdapter().getItemCount() == 4);

        RecyclerView.ViewHolder stored = TestSupport.row(list, 0);
        assertEquals("P0133", text(stored, R.id.dtc_code));
        assertEquals("O2 sensor circuit slow response (bank 1 sensor 1)", text(stored, R.id.dtc_description));
        assertEquals(screen.getString(R.string.trouble_codes_mode_3), text(stored, R.id.dtc_mode));
        RecyclerView.ViewHolder unknown = TestSupport.row(list, 1);
        assertEquals("P2A00", text(unknown, R.id.dtc_code));
        // P2A00 gets the unknown-description text, so a code without a description still gets a
        // row.
        assertEquals(screen.getString(R.string.trouble_codes_dtc_descripton_unknown), text(unknown, R.id.dtc_description));
        RecyclerView.ViewHolder permanent = TestSupport.row(list, 3);
        assertEquals("U0100", text(permanent, R.id.dtc_code));
        // The permanent code's mode label is drawn in red.
        assertEquals(ContextCompat.getColor(screen, R.color.red), ((TextView) permanent.itemView.findViewById(R.id.dtc_mode)).getCurrentTextColor());
        assertEquals(View.GONE, screen.findViewById(R.id.dtc_none_found).getVisibility());

        // Clicking a row opens the code's lookup page: the website format string filled in with
        // that row's code.
        unknown.itemView.performClick();
        Intent lookup = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, lookup.getAction());
        assertEquals(String.format(screen.getString(R.string.obd_code_lookup_website), "P2A00"), lookup.getDataString());

        Menu menu = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so that the clear item's enabled state follows
        // the loaded codes.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_clear_dtc).isEnabled());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_clear_dtc));
        TestSupport.idleUntil("the clear", () -> screen.getString(R.string.trouble_codes_dtcs_cleared).equals(ShadowToast.getTextOfLatestToast()));
        // The clear sends mode 04, which empties the adapter's 03 and 07 lists but keeps 0A.
        assertTrue(adapter.getCommands().contains("04"));
        // After the clear the list reloads, leaving only U0100, labelled with the mode A string.
        TestSupport.idleUntil("the permanent code alone", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("U0100", text(TestSupport.row(list, 0), R.id.dtc_code));
        assertEquals(screen.getString(R.string.trouble_codes_mode_A), text(TestSupport.row(list, 0), R.id.dtc_mode));
        screen.onPrepareOptionsMenu(menu);
        // The clear action stays enabled while a code is still listed.
        assertTrue(menu.findItem(R.id.action_clear_dtc).isEnabled());
    }

    @Test
    public void aFirstVisitLoadsOnceTheAdapterIsChosenAndALaterVisitConnectsAgain() throws Exception {
        Elm327Adapter adapter = Elm327Adapter.pair();
        adapter.codes.put("03", Arrays.asList("P0133"));
        // No device is chosen in settings here, so setup shows a picker; item 0 is the only bonded
        // device, the paired adapter, and choosing it loads the code.
        ActivityController<TroubleCodesActivity> first = Robolectric.buildActivity(TroubleCodesActivity.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        RecyclerView codes = first.get().findViewById(R.id.dtc_list);
        TestSupport.idleUntil("the codes after the choice", () -> codes.getAdapter().getItemCount() == 1);
        // The later screen shows no picker and must open a new connection; its code shows only if
        // that connection is also served.
        first.pause().stop();

        TroubleCodesActivity later = Robolectric.buildActivity(TroubleCodesActivity.class).setup().get();
        RecyclerView again = later.findViewById(R.id.dtc_list);
        TestSupport.idleUntil("the codes on a later visit", () -> again.getAdapter().getItemCount() == 1);
    }

    @Test
    public void aLongListOfCodesIsReadWhole() throws Exception {
        Elm327Adapter adapter = Elm327Adapter.pair();
        List<String> stored = new ArrayList<>();
        // Forty codes, P0100 to P0127 (i runs 0 to 0x27), make an 82-byte reply: 2 header bytes
        // plus 2 per code.
        for (int i = 0; i < 40; i++) stored.add(String.format(Locale.US, "P01%02X", i));
        adapter.codes.put("03", stored);
        SettingsUtils.setSelectedDevice(RuntimeEnvironment.getApplication(), Elm327Adapter.NAME);
        TroubleCodesActivity screen = Robolectric.buildActivity(TroubleCodesActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.dtc_list);
        // The adapter puts 6 bytes in frame 0 and 7 in each later frame: 6 + 11 × 7 = 83 ≥ 82, so
        // there are twelve frames, numbered 0 to B, and the last one is padded with one zero byte.
        TestSupport.idleUntil("the codes from twelve frames, 0 to B", () -> list.getAdapter().getItemCount() == 40);
        // The last row proves that the final, padded frame was read.
        assertEquals("P0127", text(TestSupport.row(list, 39), R.id.dtc_code));
    }

    @Test
    public void aRefreshThatLosesTheAdapterEndsWithNoneFound() throws Exception {
        Elm327Adapter adapter = Elm327Adapter.pair();
        adapter.codes.put("03", Arrays.asList("P0133"));
        SettingsUtils.setSelectedDevice(RuntimeEnvironment.getApplication(), Elm327Adapter.NAME);
        TroubleCodesActivity screen = Robolectric.buildActivity(TroubleCodesActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.dtc_list);
        TestSupport.idleUntil("the codes", () -> list.getAdapter().getItemCount() == 1);

        // Unplugging drops the open link, so the refresh's requests find the link down.
        adapter.unplug();
        SwipeRefreshLayout refresh = screen.findViewById(R.id.refresh_trouble_codes);
        // The pull's listener, as the layout calls it once a pull is let go.
        Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pulled.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(refresh)).onRefresh();
        // The spinner is on as soon as the refresh starts.
        assertTrue(refresh.isRefreshing());
        // Advancing the main looper's clock by two seconds lets delayed main-thread work run, so
        // the refresh can finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.idleUntil("the end of the refresh", () -> !refresh.isRefreshing());
        // The failed refresh empties the list and shows the none-found text rather than keeping
        // the old code.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.dtc_none_found).getVisibility());
    }

    @Test
    public void notConnectedShowsNoneFound() throws Exception {
        // With no adapter paired and no device chosen, the load ends empty.
        TroubleCodesActivity screen = Robolectric.buildActivity(TroubleCodesActivity.class).setup().get();
        TestSupport.idleUntil("the empty load", () -> screen.findViewById(R.id.dtc_none_found).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.dtc_list)).getAdapter().getItemCount());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void rawRepliesAreDecoded() throws Exception {
        GetDTCTask task = new GetDTCTask();
        // translateRawDTCData is private, so it is reached by reflection.
        Method translate = GetDTCTask.class.getDeclaredMethod("translateRawDTCData", ObdModes.class, String.class);
        translate.setAccessible(true);

        // In 43 02 0133 4123, 43 is mode 03 plus 0x40 and 02 the count; each two bytes are a code
        // whose top two bits pick P, C, B or U, as the adapter encodes them: 0x4123 has bits 01,
        // so C0123.
        List<DTC> single = (List<DTC>) translate.invoke(task, ObdModes.MODE_03, "430201334123\r");
        assertEquals(Arrays.asList("P0133", "C0123"), codes(single));
        assertEquals("03", single.get(0).mode);

        // A CAN reply in frames after its length; the last frame's padding makes all-zero groups.
        String frames = "008\r0:430301338100\r1:C1000000000000\r";
        assertEquals(Arrays.asList("P0133", "B0100", "U0100"), codes((List<DTC>) translate.invoke(task, ObdModes.MODE_07, frames)));

        // A NODATA reply gives an empty list, not an error.
        assertTrue(((List<DTC>) translate.invoke(task, ObdModes.MODE_0A, "NODATA")).isEmpty());
    }

    /**
     * Reduces decoded DTCs to their code strings so that whole lists compare with assertEquals.
     */
    private static List<String> codes(List<DTC> dtcs) {
        List<String> codes = new ArrayList<>();
        for (DTC dtc : dtcs) codes.add(dtc.code);
        return codes;
    }


    /**
     * Reads a text view of a bound row by its id.
     */
    private static String text(RecyclerView.ViewHolder row, int view) {
        return ((TextView) row.itemView.findViewById(view)).getText().toString();
    }
}
