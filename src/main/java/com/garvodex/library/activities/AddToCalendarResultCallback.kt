/*
 * Logs one of two FirebaseHelper events depending on whether the add succeeded, then finishes
 * AddToCalendarActivity.
 */
package com.garvodex.library.activities

import callbacks.AddResultCallback
import com.garvodex.base.utils.FirebaseHelper

class AddToCalendarResultCallback(private val activity: AddToCalendarActivity) : AddResultCallback {
    override fun onResult(success: Boolean) {
        if (success) FirebaseHelper().trackEvent(
            activity,
            "avc_aftrply_nc_later_ad2plylist_submit",
            ""
        )
        else FirebaseHelper().trackEvent(
            activity,
            "avc_aftrply_nc_later_ad2plylist_skip",
            ""
        )
        // This runs for both outcomes, so the activity closes even when the add failed.
        activity.finish()
    }
}
