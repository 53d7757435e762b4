/*
 * Routes three dialog actions back to AfterPlayActivity. Confirm submits the rating, one action
 * opens the system Wi-Fi settings screen, and one opens the support screen through
 * ActivityNavigator with no extras.
 */
package com.garvodex.library.activities

import android.content.Intent
import android.provider.Settings
import com.garvodex.base.utils.ActivitiesNameEnum
import com.garvodex.base.utils.ActivityNavigator
import listeners.DialogCallback

class AfterPlayDialogCallback(private val activity: AfterPlayActivity) : DialogCallback {
    override fun onConfirm() {
        activity.submitRating()
    }

    override fun onOpenWifiSettings() {
        activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
    }

    override fun onContactSupport() {
        ActivityNavigator().openActivity(activity, ActivitiesNameEnum.SupportActivityEnum, null)
    }
}
