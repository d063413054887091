/*
 * Registers the single low-importance notification channel used for Bluetooth-connected
 * notifications, under the constant id that code posting those notifications must pass.
 */
package com.solterix.mobile.tools

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.solterix.android.R

object NotificationUtil {
    val NOTIFICATION_CHANNEL_BLUETOOTH_CONNECTED = "NOTIFICATION_CHANNEL_BLUETOOTH_CONNECTED"

    /**
     * Registers the app's notification channels; registering an existing channel changes nothing.
     */
    fun registerChannels(context: Context) {
        // The channel's user-visible name comes from a string resource, so it follows the device
        // locale.
        val channel = NotificationChannel(NOTIFICATION_CHANNEL_BLUETOOTH_CONNECTED,
                context.getString(R.string.notification_channel_bluetooth_connected), NotificationManager.IMPORTANCE_LOW)
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }
}
