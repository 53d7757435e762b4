/*
 * When the add succeeds, logs a FirebaseHelper event and reloads AfterPlayActivity's boring
 * recommendations using the activity's current dislikeType. A failed result does nothing.
 */
package com.garvodex.library.activities

import callbacks.CalendarNoteAddCallback
import com.garvodex.base.utils.FirebaseHelper

class AfterPlayBoringCallback(private val activity: AfterPlayActivity) : CalendarNoteAddCallback {
    override fun onResult(success: Boolean) {
        if (success) {
            FirebaseHelper().trackEvent(
                activity,
                "avc_aftrply_nc_nlike_boring_change_intrests",
                ""
            )
            activity.loadBoringRecommendations(activity.dislikeType)
        }
    }
}
