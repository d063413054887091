/*
 * Reconnects to the user's last selected Bluetooth device when a Bluetooth broadcast names that
 * device, asking BluetoothUtils to connect only when no ELM connection is already up.
 */
package com.solterix.mobile.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.solterix.mobile.statics.BluetoothUtils;
import com.solterix.mobile.statics.SettingsUtils;

import java.util.Locale;

public class BluetoothConnectedReceiver extends BroadcastReceiver {

    private static final String TAG = BluetoothConnectedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, intent.getAction());
        // EXTRA_DEVICE may be absent from the broadcast, so the condition below checks for null
        // before reading the name; a device with an empty or missing name never matches.
        BluetoothDevice bluetoothDevices = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        // Let's connect to the last-used bluetooth device
        if (SettingsUtils.getSelectedDevice(context) != null &&
                !SettingsUtils.getSelectedDevice(context).isEmpty() &&
                !BluetoothUtils.isELMConnected() &&
                bluetoothDevices != null &&
                !TextUtils.isEmpty(bluetoothDevices.getName()) &&
                bluetoothDevices.getName().toUpperCase(Locale.US).equals(SettingsUtils.getSelectedDevice(context).toUpperCase(Locale.US))) {

            // Reached only when a saved device name exists, no ELM link is connected, and both
            // names are equal after upper-casing with Locale.US, so "obdii" matches "OBDII"; the
            // US locale keeps the comparison independent of the phone's language rules.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BluetoothUtils.connectToBluetoothAdapter(context);
                }
            }).run();
        }
    }
}
