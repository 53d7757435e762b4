package app.rating

import android.content.Context
import app.calendar.Header
import app.database.DatabaseHelper
import app.esl.ApiClient
import com.garvodex.base.utils.FileLogger
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import org.json.JSONObject

/**
 * Sends a lesson's rating to the API server (POST v3/rate {lesson, rate}) on a thread of its
 * own, so it can be called from the main thread.
 */
class RatingSubmitter {

    fun submit(context: Context, lesson: String, rate: String) {
        val appContext = context.applicationContext
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            val headers = listOf(Header("Content-Type", "application/json"), Header("Authorization", DatabaseHelper().getBearerToken(appContext)))
            val body = JSONObject().put("lesson", lesson).put("rate", rate).toString()
            val res = ApiClient().executeRequest(appContext, body, "application/json".toMediaTypeOrNull(), headers, "POST", ApiClient().getBaseUrl(appContext) + "v3/rate")
            FileLogger().logMessage("rate $lesson $rate: $res", "RatingSubmitter")
        }
        executor.shutdown()
    }
}
