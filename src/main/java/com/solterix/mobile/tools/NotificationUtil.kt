package com.solterix.mobile.tools

object NotificationUtil {
    /**
     * Channel ID; changing it creates a new channel without the user's earlier settings.
     */
    val NOTIFICATION_CHANNEL_BLUETOOTH_CONNECTED = "NOTIFICATION_CHANNEL_BLUETOOTH_CONNECTED"
}
