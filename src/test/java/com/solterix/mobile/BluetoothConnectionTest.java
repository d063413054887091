/*
 * Robolectric tests of the ELM327 connection as the app's screens and broadcast receiver drive it.
 * They cover choosing the paired adapter from the device dialog, recovering after a failed set-up,
 * the dialog's message when nothing can be chosen, and reconnecting on an ACL broadcast. Each test
 * pairs or configures an Elm327Adapter and opens GaugesActivity or sends a broadcast. It then
 * polls with TestSupport.idleUntil until BluetoothUtils reports the expected connection state, and
 * checks the adapter's recorded commands, the stored device name and the notifications.
 */
package com.solterix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solterix.elm327.Elm327Adapter;
import com.solterix.mobile.gauges.ui.GaugesActivity;
import com.solterix.mobile.main.ui.MainActivity;
import com.solterix.mobile.statics.BluetoothUtils;
import com.solterix.mobile.statics.SettingsUtils;
import com.solterix.mobile.tools.NotificationUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric backs this manager with a shadow, which the first test queries for posted
     * notifications.
     */
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Runs before every test; the third test calls it again after turning Bluetooth support
        // off, so its second activity starts afresh.
        TestSupport.freshProcess();
    }

    @Test
    public void choosingTheAdapterConnectsAndNotifies() throws Exception {
        Elm327Adapter adapter = Elm327Adapter.pair();
        ActivityController<GaugesActivity> screen = Robolectric.buildActivity(GaugesActivity.class).setup();

        // setup() of GaugesActivity leaves the device choice as the latest dialog, with one list
        // row per paired device.
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView devices = choice.getListView();
        assertEquals(Elm327Adapter.NAME, devices.getAdapter().getItem(0));
        // A click on row 0 with a null view and id 0 is enough to choose the device.
        devices.performItemClick(null, 0, 0);

        // Both conditions are needed, because being connected can be true while the connecting
        // dialog fragment is still shown.
        TestSupport.idleUntil("the connection", () -> BluetoothUtils.isELMConnected()
                && screen.get().getSupportFragmentManager().findFragmentByTag("BLUETOOTH_CONNECTING_DIALOG_ID") == null);
        assertEquals(Elm327Adapter.NAME, SettingsUtils.getSelectedDevice(context));
        // containsAll ignores order and allows extra commands; it only checks that each set-up
        // command was sent.
        assertTrue(adapter.getCommands().containsAll(Arrays.asList("ATZ", "ATE0", "ATL0", "ATS0", "ATH0", "ATSP0", "ATST19", "0100")));

        assertNotNull(notifications.getNotificationChannel(NotificationUtil.INSTANCE.getNOTIFICATION_CHANNEL_BLUETOOTH_CONNECTED()));
        // The connected notification is expected to be the first one posted.
        Notification connected = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(NotificationUtil.INSTANCE.getNOTIFICATION_CHANNEL_BLUETOOTH_CONNECTED(), connected.getChannelId());
        Intent tap = shadowOf(connected.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(shadowOf(connected.contentIntent).isImmutable());

        // Pausing the screen must end the connection and remove the notification.
        screen.pause();
        assertFalse(BluetoothUtils.isELMConnected());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aFailedSetUpLetsGoOfTheAdapterSoTheNextVisitConnects() throws Exception {
        Elm327Adapter adapter = Elm327Adapter.pair();
        // With ignition off the set-up does not complete, as the assertion below shows, yet the
        // 0100 probe is still sent.
        adapter.ignitionOn = false;
        SettingsUtils.setSelectedDevice(context, Elm327Adapter.NAME);
        ActivityController<GaugesActivity> screen = Robolectric.buildActivity(GaugesActivity.class).setup();
        TestSupport.idleUntil("the probe", () -> adapter.getCommands().contains("0100"));
        // Waits for the adapter to go quiet and drains the main looper, so the failed attempt has
        // ended before the check.
        TestSupport.awaitQuiet(adapter);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BluetoothUtils.isELMConnected());

        adapter.ignitionOn = true;
        // Pause and resume stand for the next visit; with ignition on it must connect, which shows
        // the failed attempt did not keep hold of the adapter.
        screen.pause().resume();
        TestSupport.idleUntil("the connection on the next visit", BluetoothUtils::isELMConnected);

        BluetoothUtils.BluetoothAdapterDisconnected(context);
        assertFalse(BluetoothUtils.isELMConnected());
    }

    @Test
    public void theChoiceDialogTellsWhatIsMissing() throws ReflectiveOperationException {
        Robolectric.buildActivity(GaugesActivity.class).setup();
        assertEquals(context.getString(com.solterix.android.R.string.no_bluetooth_devices_paired), message(ShadowDialog.getLatestDialog()));

        // This switch applies to all of Robolectric, so freshProcess follows to make the next
        // activity see Bluetooth as unsupported.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        TestSupport.freshProcess();
        Robolectric.buildActivity(GaugesActivity.class).setup();
        assertEquals(context.getString(com.solterix.android.R.string.no_bluetooth_available), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void theReceiverReconnectsOnlyToTheStoredAdapter() throws Exception {
        Elm327Adapter adapter = Elm327Adapter.pair();
        SettingsUtils.setSelectedDevice(context, Elm327Adapter.NAME);

        BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(other).setName("Headset");
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        // The condition is true at once; the call only lets queued work, the broadcast among it,
        // run.
        TestSupport.idleUntil("the broadcast", () -> true);
        // Gives any connection attempt started off the main thread time to show up before
        // asserting that none was made.
        Thread.sleep(300);
        assertNull(BluetoothUtils.getBluetoothSocket());
        assertTrue(adapter.getCommands().isEmpty());

        // The stored adapter's own device must trigger the reconnection.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getDevice()));
        TestSupport.idleUntil("the reconnection", BluetoothUtils::isELMConnected);
    }

    /**
     * An AlertDialog shows its message in the platform TextView android.R.id.message.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
