/*
 * Background task that turns Bluetooth on and, when a device is selected and no live ELM link
 * exists, connects to it through BluetoothUtils. The context passed to execute is returned to
 * onPostExecute on the main thread. There the task records the final connection state and notifies
 * the context if it is a BluetoothDeviceConnectionListener.
 */
package com.solterix.mobile.tasks

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import com.solterix.mobile.statics.BluetoothUtils
import com.solterix.mobile.statics.SettingsUtils

class EnableBluetoothTask : AsyncTask<Context, Void, Context>() {
    override fun doInBackground(vararg contexts: Context?): Context? {
        // A cancelled task gets onCancelled instead of onPostExecute, so no listener is told that
        // the connection completed.
        if (contexts.isEmpty()) {
            cancel(true)
            return null
        }

        val context = contexts[0]
        Log.d(TAG, "Start of EnableBluetoothTask")

        if (context is BluetoothUtils.BluetoothDeviceConnectionListener) {
            // This runs on the background thread, unlike onConnectionCompleted.
            context.onBeginConnection()
        }

        //Make sure bluetooth is enabled, return if it could not be
        if (!BluetoothUtils.enableBluetooth(context)) return context

        BluetoothUtils.setConnectedStatus(context, BluetoothUtils.isELMConnected())

        val device = SettingsUtils.getSelectedDevice(context)
        if (device.isEmpty()) return context

        //If bluetoothSocket is already connected then stop, don't need to reconnect
        BluetoothUtils.getBluetoothSocket()?.let {
            if (it.isConnected && BluetoothUtils.isELMConnected()) return context
        }

        BluetoothUtils.connectToElmDevice(context)

        return context
    }

    override fun onPostExecute(context: Context) {
        super.onPostExecute(context)

        // Every early return above still reaches this point, so the status is refreshed even when
        // no connection was attempted.
        BluetoothUtils.setConnectedStatus(context, BluetoothUtils.isELMConnected())

        if (BluetoothUtils.isELMConnected()) {
            BluetoothUtils.BluetoothAdapterConnected()
        } else {
            BluetoothUtils.BluetoothAdapterDisconnected(context)
        }

        if (context is BluetoothUtils.BluetoothDeviceConnectionListener) {
            context.onConnectionCompleted()
        }
    }

    companion object {
        private val TAG = EnableBluetoothTask::class.java.simpleName
    }
}
