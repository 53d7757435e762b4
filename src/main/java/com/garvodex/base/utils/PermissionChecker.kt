package com.garvodex.base.utils

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import app.esl.ApiClient

/**
 * The checks that gate network-only features (server status, downloads, payment, lesson files)
 * and reminders.
 */
class PermissionChecker {

    /** True while a Wi-Fi or cellular network is active (ApiClient.isNetworkAvailable). */
    fun hasPermission(context: Context): Boolean = ApiClient().isNetworkAvailable(context)

    /** True when the app may post notifications. */
    fun hasNotificationPermission(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()
}
