package network

import android.content.Context
import app.calendar.Header
import app.esl.ApiClient
import com.garvodex.base.utils.FileLogger
import okhttp3.MediaType.Companion.toMediaTypeOrNull

/**
 * Posts a notification's tracking record to the tracking URL that came with the notification.
 */
class StatSender {

    fun send(context: Context, trackingUrl: String, headers: List<Header>, body: String, status: String, notificationId: String) {
        val res = ApiClient().executeRequest(context, body, "application/json".toMediaTypeOrNull(), headers, "POST", trackingUrl)
        FileLogger().logMessage("stat $status $notificationId: $res", "StatSender")
    }
}
