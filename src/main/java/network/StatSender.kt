package network

import android.content.Context
import app.calendar.Header
import app.database.EventDatabaseHelper
import com.garvodex.base.utils.FileLogger
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Posts one push statistic (a NotificationTracker JSON) to its tracking URL. A 2xx answer marks the
 * stored tracker of this notification and status as sent ('1'); otherwise it stays pending for
 * Notify.sendPendingStats. Written from its caller, Notify.sendStatRequest.
 */
class StatSender {
    fun send(context: Context, trackingUrl: String, headers: List<Header>, body: String, status: String, notificationId: String) {
        try {
            val builder = Request.Builder().url(trackingUrl).post(body.toRequestBody("application/json".toMediaTypeOrNull()))
            for (header in headers) {
                builder.addHeader(header.name ?: "", header.value ?: "")
            }
            OkHttpClient().newCall(builder.build()).execute().use { response ->
                if (response.isSuccessful) {
                    EventDatabaseHelper().updateTrackerStatus(context, notificationId, status, "1")
                }
            }
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "StatSender", ex)
        }
    }
}
