/*
 * On success, logs a FirebaseHelper event, updates the level-change title and then reloads level
 * recommendations with the activity's current recommendType. A failed result leaves the screen
 * unchanged.
 */
package com.garvodex.library.activities

import callbacks.CalendarNoteAddCallback
import com.garvodex.base.utils.FirebaseHelper

class AfterPlayLevelCallback(
    private val activity: AfterPlayActivity,
) : CalendarNoteAddCallback {
    override fun onResult(success: Boolean) {
        if (success) {
            FirebaseHelper().trackEvent(
                activity,
                "avc_aftrply_nc_nlike_level_change_level",
                ""
            )
            activity.updateLevelChangeTitle()
            activity.loadLevelRecommendations(activity.recommendType)
        }
    }
}
