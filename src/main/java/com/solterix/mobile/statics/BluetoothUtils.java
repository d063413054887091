package com.solterix.mobile.statics;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.pnuema.android.obd.commands.OBDCommand;
import com.pnuema.android.obd.enums.ObdModes;
import com.pnuema.android.obd.enums.ObdProtocols;
import com.pnuema.android.obd.models.PID;
import com.pnuema.android.obd.statics.PIDUtils;
import com.pnuema.android.obd.statics.PersistentStorage;
import com.solterix.android.R;
import com.solterix.mobile.main.ui.MainActivity;
import com.solterix.mobile.tasks.EnableBluetoothTask;
import com.solterix.mobile.tools.NotificationUtil;
import com.solterix.mobile.ui.dialogs.ConnectingDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * This Class handles communication with the OBD device
 * <p>
 */

@SuppressWarnings({"MissingPermission", "unused", "FinalPrivateMethod"})
public class BluetoothUtils {

    private static final String TAG = "BluetoothUtils";
    private static int mNotificationId;
    private static NotificationManager mNotificationManager;
    private static long connectionStartTime;

    // Standard SerialPortService ID
    private static final UUID DEVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final BluetoothVars bluetoothVars = new BluetoothVars();
    private static boolean mIsELMConnected = false;

    /**
     * Checks if the device is connected to the ELM adapter
     *
     * @return True if connected, false otherwise
     */
    public static boolean isELMConnected() {
        // The flag is checked first, so the adapter and socket fields are only read after a
        // connection was reported. The live adapter and socket state can still make this false.
        return mIsELMConnected && bluetoothVars.mBluetoothAdapter.isEnabled() && bluetoothVars.mBluetoothSocket.isConnected();
    }

    /**
     * Sets the status of the device as being connected to the ELM adapter or not.
     *
     * @param context Context to use for the connection notification
     * @param isConnected True if this device is connected to a known ELM device
     */
    public static void setConnectedStatus(Context context, boolean isConnected) {
        mIsELMConnected = isConnected;
        controlConnectedNotification(context, mIsELMConnected);
    }

    /**
     * Attempts to enable Bluetooth. This runs on the UI thread.
     *
     * @param context Context to use for getting String resources.
     * @return True if Bluetooth was successfully enabled.  False otherwise
     */
    public static boolean enableBluetooth(Context context) {

        if (BluetoothUtils.getBluetoothAdapter() == null) {
            Toast.makeText(context, R.string.bluetooth_unavailable, Toast.LENGTH_LONG).show();
            return false;
        }

        // enable() only starts turning Bluetooth on, so the check below can return false even when
        // the adapter comes up shortly after.
        if (!BluetoothUtils.getBluetoothAdapter().isEnabled()) {
            BluetoothUtils.getBluetoothAdapter().enable();
        }

        return BluetoothUtils.getBluetoothAdapter().isEnabled();
    }

    /**
     * This will query the set of bonded devices and attempt to connect to a device that has the Bluetooth name that
     * the user has selected to use.  This is a blocking call and should be used on a background thread.
     *
     * @param context Context to be used for reading settings and updating the notification
     */
    public static void connectToElmDevice(Context context) {
        // The field must be null here, or a successful attempt will not store its new socket.
        bluetoothVars.mBluetoothSocket = null;

        if (getBluetoothAdapter() == null || !getBluetoothAdapter().isEnabled()) {
            Log.d(TAG, "Bluetooth was not available or not enabled.");
            setConnectedStatus(context, false);
            return;
        }

        // The status stays false, and its notification stays cancelled, unless the init handshake
        // below succeeds.
        setConnectedStatus(context, false);

        Log.d(TAG, "Starting OBD connection...");

        connectionStartTime = Calendar.getInstance().getTimeInMillis();

        Set<BluetoothDevice> pairedDevices = getBluetoothAdapter().getBondedDevices();

        if(SettingsUtils.getSelectedDevice(context) != null) {
            if (isSelectedDeviceBonded(context)) {
                for (BluetoothDevice bluetoothDevice : pairedDevices) {
                    // Devices are matched by name. The first bonded device with that name gets the
                    // only attempt, and the method returns whether or not it connected.
                    if (SettingsUtils.getSelectedDevice(context).equals(bluetoothDevice.getName())) {
                        try {
                            attemptConnectionToDevice(context, bluetoothDevice);
                        } catch (Exception e) {
                            Crashlytics.log(Log.ERROR, TAG, "Error while trying to connect (connectToElmDevice): " + e.getMessage());
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Disconnects from the Bluetooth OBD device
     *
     * @param context context to use for updating notifications and other application requirements.
     */
    public static void disconnect(Context context) {
        try {
            Log.d(TAG, "Bluetooth disconnection in progress ...");
            // The status is cleared before closing, so the notification goes away even if close
            // throws.
            setConnectedStatus(context, false);
            if (bluetoothVars.mBluetoothSocket != null)
                bluetoothVars.mBluetoothSocket.close();
            Log.d(TAG, "Bluetooth disconnection successful");
        } catch (IOException e) {
            Log.d(TAG, "Bluetooth disconnection failed");
        }
    }

    /**
     * Checks if the bonded device list contains the selected device
     *
     * @param context Context to use for reading the selected device.
     * @return True if the selected device is in the bonded list.
     */
    public static boolean isSelectedDeviceBonded(Context context) {
        Set<BluetoothDevice> pairedDevices = getBluetoothAdapter().getBondedDevices();
        boolean result = false;

        // With no selected device, the result is false. Otherwise it becomes true once any bonded
        // name matches.
        if(SettingsUtils.getSelectedDevice(context) != null) {
            for (BluetoothDevice bluetoothDevice : pairedDevices)
                if (SettingsUtils.getSelectedDevice(context).equals(bluetoothDevice.getName()))
                    result = true;
        }
        return result;
    }

    /**
     * Runs the ELM arming commands to prep the device for queries.
     *
     * @param context to be used for updating notifications and other application requirements.
     * @param bluetoothDevice Bluetooth device to attempt connection to
     * @return True if connection was successful.  False otherwise.
     */
    private static boolean attemptConnectionToDevice(Context context, BluetoothDevice bluetoothDevice) {
        boolean isConnected = false;

        Log.d(TAG, "Device name: " + bluetoothDevice.getName());

        BluetoothSocket socket = connectToBluetoothSocket(bluetoothDevice);
        if (socket == null)
            return false;

        if (socket.isConnected()) {
            try{

                PersistentStorage.clearAll();

                // This PID object carries the AT commands below by having its Mode and PID fields
                // overwritten. A fresh mode 01 PID 00 is fetched again before the real query.
                PID pid = PIDUtils.getPid(ObdModes.MODE_01, "00");

                InputStream inputStream = socket.getInputStream();
                OutputStream outputStream = socket.getOutputStream();

                // The reset is sent first because it restores adapter defaults. Every formatting
                // setting after it must come later or it would be undone.
                pid.Mode = "AT";
                pid.PID = "Z";
                OBDCommand obdCommand = new OBDCommand(pid);
                obdCommand.setIgnoreResult(true);
                obdCommand.run(inputStream, outputStream);
                Log.d(TAG, "Reset command sent (" + pid.Mode + " " + pid.PID + ")");

                pid.PID = "E0";
                obdCommand = new OBDCommand(pid);
                obdCommand.setIgnoreResult(true);
                obdCommand.run(inputStream, outputStream);
                Log.d(TAG, "Extended Responses Off (" + pid.Mode + " " + pid.PID + ")");

                pid.PID = "E0";
                obdCommand = new OBDCommand(pid);
                obdCommand.setIgnoreResult(true);
                obdCommand.run(inputStream, outputStream);
                Log.d(TAG, "Extended Responses Off (" + pid.Mode + " " + pid.PID + ")");

                pid.PID = "L0";
                obdCommand = new OBDCommand(pid);
                obdCommand.setIgnoreResult(true);
                obdCommand.run(inputStream, outputStream);
                Log.d(TAG, "Turn Off Line Feeds (" + pid.Mode + " " + pid.PID + ")");

                pid.PID = "S0";
                obdCommand = new OBDCommand(pid);
                obdCommand.setIgnoreResult(true);
                obdCommand.run(inputStream, outputStream);
                Log.d(TAG, "Printing Spaces Off (" + pid.Mode + " " + pid.PID + ")");

                pid.PID = "H0";
                obdCommand = new OBDCommand(pid);
                obdCommand.setIgnoreResult(true);
                obdCommand.run(inputStream, outputStream);
                Log.d(TAG, "Headers Off (" + pid.Mode + " " + pid.PID + ")");

                pid.Mode = "AT SP";
                pid.PID = String.valueOf(ObdProtocols.AUTO.getValue());
                obdCommand = new OBDCommand(pid);
                obdCommand.setIgnoreResult(true);
                obdCommand.run(inputStream, outputStream);
                Log.d(TAG, "Select Protocol (" + pid.Mode + " " + pid.PID + ")");

                pid.Mode = "AT ST";
                // AT ST takes a hex value in steps of 4 ms, so 25 becomes "19", which is about 100
                // ms.
                pid.PID = Integer.toHexString(25);
                obdCommand = new OBDCommand(pid);
                obdCommand.setIgnoreResult(true);
                obdCommand.run(inputStream, outputStream);
                Log.d(TAG, "Set timeout (" + pid.Mode + " " + pid.PID + ")");

                // The link is checked again, since any of the commands above may have ended it.
                if (socket.isConnected()) {
                    pid = PIDUtils.getPid(ObdModes.MODE_01, "00");

                    obdCommand = new OBDCommand(pid);
                    obdCommand.run(inputStream, outputStream);
                    Log.d(TAG, "Mode 1 PID 00: " + obdCommand.getFormattedResult());

                    // Success is decided only here: the connection counts when the library
                    // produced a calculated result for 01 00. The replies to the AT commands are
                    // ignored.
                    isConnected = (pid.CalculatedResultString != null);

                    if (isConnected) {
                        Log.d(TAG, "Connection time for " + bluetoothDevice.getName() + ":" + (Calendar.getInstance().getTimeInMillis() - connectionStartTime) + "ms");
                        // A socket is stored only into an empty slot. That is why
                        // connectToElmDevice clears the field first. The lock matches
                        // getBluetoothSocket.
                        synchronized (bluetoothVars) {
                            if (bluetoothVars.mBluetoothSocket == null)
                                bluetoothVars.mBluetoothSocket = socket;
                        }

                        setConnectedStatus(context, true);
                    }
                } else {
                    Log.e(TAG, "Bluetooth socket disconnected during connection init");
                }
            } catch (IOException ie) {
                Log.e(TAG, "IOException on init commands: " + ie.getMessage());
            } catch (InterruptedException ie) {
                Log.e(TAG, "InterruptedException on init commands: " + ie.getMessage());
            }
        } else {
            Log.e(TAG, "Failed connecting to bluetooth socket.");
        }
        if (!isConnected) {
            // A socket whose set-up failed is closed, so the adapter's link is not left open.
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "Bluetooth socket could not be closed after a failed set-up.");
            }
        }
        return isConnected;
    }

    /**
     * Attempts a connection to the Bluetooth device
     *
     * @return A {@link BluetoothSocket} connected to the device, or null if the connection failed
     */
    private static BluetoothSocket connectToBluetoothSocket(BluetoothDevice device) {
        BluetoothSocket socket;
        try {
            socket = device.createRfcommSocketToServiceRecord(DEVICE_UUID);
        } catch (IOException er1) {
            Log.d(TAG, "Could not open a bluetooth socket");
            return null;
        }
        // A socket that reports connected before connect() was called counts as a failure.
        if (socket == null || socket.isConnected()) {
            Log.e(TAG, "Failed connecting to bluetooth socket.");
            return null;
        }

        try {
            socket.connect();
            Log.d(TAG, "Bluetooth connected: " + socket.isConnected());
            return socket;
        } catch (IOException eio) {
            // Try to fix connection
            try {
                Method m;
                // If the normal connect fails, a socket is made on RFCOMM channel 1 directly
                // through the hidden createRfcommSocket method, without looking up the service
                // UUID. If that reflection call fails, socket still holds the first socket and
                // connect is tried on it again.
                m = device.getClass().getMethod("createRfcommSocket", int.class);
                BluetoothSocket fallback = (BluetoothSocket) m.invoke(device, 1);
                // The first socket is closed once the fallback replaces it.
                socket.close();
                socket = fallback;
            } catch (IOException er2) {
                Log.e(TAG, "IOException: ", er2);
            } catch (IllegalAccessException er2) {
                Log.e(TAG, "IllegalAccessException: ", er2);
            } catch (InvocationTargetException er2) {
                Log.e(TAG, "InvocationTargetException: ", er2);
            } catch (NoSuchMethodException er2) {
                Log.e(TAG, "NoSuchMethodException: ", er2);
            }
            try {
                socket.connect();
                return socket;
            } catch (IOException eio2) {
                // Have no idea why it won't connect now
                Log.d(TAG, "Could not connect to the ELM device: " + eio2.getMessage());
                try {
                    socket.close();
                } catch (IOException er3) {
                    Log.e(TAG, "IOException: ", er3);
                }
            }
        }
        return null;
    }

    /**
     * Tries to enable bluetooth and connect to the ELM device.  This should always be invoked on the UI thread.
     * <p>
     * This will connect a device if the adapter is already enabled or will try to enable the adapter
     *
     * @param context to be used for pulling string resources
     */
    public static void connectToBluetoothAdapter(Context context) {
        // Discovery is cancelled first because an ongoing scan slows new connections.
        if (getBluetoothAdapter() != null) {
            if (getBluetoothAdapter().isDiscovering()) {
                getBluetoothAdapter().cancelDiscovery();
                Log.d(TAG, "Stop Discovering");
            }
        }
        if (!isELMConnected()) {
            EnableBluetoothTask enableBluetoothTask = new EnableBluetoothTask();
            enableBluetoothTask.execute(context);
        }
    }

    public static void showProgressDialog(FragmentManager fragmentManager) {
        Log.d(TAG, "showProgressDialog");

        if (fragmentManager == null) {
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        ConnectingDialog connectingDialog = new ConnectingDialog();
        // The tag must match the one hideProgressDialog searches for.
        transaction.add(connectingDialog, "BLUETOOTH_CONNECTING_DIALOG_ID");
        // Allows the dialog to be added after state was saved without throwing. Such a dialog may
        // then not survive a restore.
        transaction.commitAllowingStateLoss();
    }

    public static void hideProgressDialog(FragmentManager fragmentManager) {
        Log.d(TAG, "hideProgressDialog");

        // Unlike showProgressDialog, this needs a non-null fragmentManager.
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof DialogFragment) {
                String tag = fragment.getTag();
                if ("BLUETOOTH_CONNECTING_DIALOG_ID".equals(tag)) {
                    ((DialogFragment) fragment).dismissAllowingStateLoss();
                    break;
                }
            }
        }
    }

    public static void BluetoothAdapterConnected() {
        if (getBluetoothAdapter().isDiscovering()) {
            getBluetoothAdapter().cancelDiscovery();
            Log.d(TAG, "Stop Discovering");
        }
    }

    public static void BluetoothAdapterDisconnected(Context context) {
        // The lock keeps getBluetoothSocket from handing out a socket while it is closed and
        // cleared.
        synchronized (bluetoothVars) {
            try {
                if (bluetoothVars.mBluetoothSocket != null)
                    if (bluetoothVars.mBluetoothSocket.isConnected()) {
                        bluetoothVars.mBluetoothSocket.close();
                    }
            } catch (IOException e) {
                Log.e(TAG, "Bluetooth socket could not be closed when Bluetooth adapter was disconnected.");
            }

            controlConnectedNotification(context, false);
            bluetoothVars.mBluetoothSocket = null;
            // The link is down with its socket, so isELMConnected must not read the cleared field.
            mIsELMConnected = false;
        }
    }

    /**
     * Shows or hides a notification for the bluetooth connected status.
     *
     * @param context     context to use
     * @param isConnected True if a notification should be shown.  False to cancel the notification.
     */
    private static void controlConnectedNotification(Context context, boolean isConnected) {

        if (!isConnected) {
            // Only the connection notification is removed. An id of 0 means none is shown.
            if (mNotificationId != 0 && mNotificationManager != null) {
                mNotificationManager.cancel(mNotificationId);
                mNotificationId = 0;
            }
        }

        // A random draw of 0 counts as "none shown", so the next connected call draws again.
        if (isConnected && (mNotificationManager == null || mNotificationId == 0)) {
            Random rand = new Random(Calendar.getInstance().getTimeInMillis());
            mNotificationId = rand.nextInt();

            // With a null context the id is set but nothing is posted.
            if (context != null) {
                PendingIntent contentIntent = PendingIntent.getActivity(
                        context,
                        0, new Intent(context, MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationUtil.INSTANCE.getNOTIFICATION_CHANNEL_BLUETOOTH_CONNECTED())
                        .setSmallIcon(R.drawable.notification_icon_bluetooth)
                        .setContentTitle(context.getString(R.string.bluetooth_connected_title))
                        .setContentText(context.getString(R.string.bluetooth_connected_message))
                        .setContentIntent(contentIntent);

                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                Notification notification = builder.build();
                // Assigning replaces every flag the builder set, so tapping dismisses the
                // notification.
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                mNotificationManager.notify(mNotificationId, notification);
            }
        }
    }

    public static BluetoothAdapter getBluetoothAdapter() {
        synchronized (bluetoothVars) {
            // getDefaultAdapter returns null on hardware without Bluetooth. The field then stays
            // null and is fetched again on every call.
            if (bluetoothVars.mBluetoothAdapter == null)
                bluetoothVars.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            return bluetoothVars.mBluetoothAdapter;
        }
    }

    public static BluetoothSocket getBluetoothSocket() {
        synchronized (bluetoothVars) {
            return bluetoothVars.mBluetoothSocket;
        }
    }

    public static void showOBDChoiceDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Set<BluetoothDevice> pairedDevices = null;

        if (getBluetoothAdapter() == null) {
            builder.setMessage(R.string.no_bluetooth_available);

        } else {
            pairedDevices = getBluetoothAdapter().getBondedDevices();
        }

        if (pairedDevices != null && pairedDevices.isEmpty())
            builder.setMessage(R.string.no_bluetooth_devices_paired);

        builder.setIcon(R.drawable.ic_bluetooth);
        builder.setTitle(R.string.bluetooth_select_device);

        // OK is shown when there is nothing to pick, and Cancel when a device list is offered.
        int okCancelString = android.R.string.ok;
        if (pairedDevices != null && !pairedDevices.isEmpty())
            okCancelString = android.R.string.cancel;

        builder.setNegativeButton(okCancelString, (dialog, which) -> {
            dialog.dismiss();
        });

        if (pairedDevices != null && !pairedDevices.isEmpty()) {
            final ArrayAdapter<String> arrayAdapterString = new ArrayAdapter<>(
                    context, R.layout.listitem_string_single_select);

            // Names appear in the bonded set's order. Null entries are skipped.
            for (BluetoothDevice bt : pairedDevices)
                if (bt != null)
                    arrayAdapterString.add(bt.getName());

            builder.setAdapter(arrayAdapterString, (dialog, which) -> {
                String strName = arrayAdapterString.getItem(which);
                // The name is saved before connecting because connectToElmDevice reads the
                // selection from settings.
                SettingsUtils.setSelectedDevice(context, strName);

                Thread thread = new Thread(() -> {
                    EnableBluetoothTask enableBluetoothTask = new EnableBluetoothTask();
                    enableBluetoothTask.execute(context);
                });

                thread.start();
            });
        }
        builder.show();
    }

    public interface BluetoothDeviceConnectionListener {
        void onBeginConnection();

        void onConnectionCompleted();
    }

    // This holds the adapter and the current socket, and it doubles as the lock for both.
    private static class BluetoothVars {
        BluetoothAdapter mBluetoothAdapter;
        BluetoothSocket mBluetoothSocket;
    }
}
