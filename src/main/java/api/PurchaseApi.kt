package api

import android.content.Context
import app.calendar.Header
import app.database.DatabaseHelper
import app.esl.ApiClient
import okhttp3.MediaType.Companion.toMediaTypeOrNull

/**
 * The value page's free-trial calls to the API server. Each returns the reply body, or "" when
 * the request fails; call them off the main thread.
 */
class PurchaseApi {

    /** GET v3/trial: {status} (whether a trial is offered). */
    fun getTrialStatus(context: Context): String {
        return ApiClient().executeRequest(context, null, null, headers(context), "GET", ApiClient().getBaseUrl(context) + "v3/trial")
    }

    /** POST v3/trial: {code} ("success" once the trial plan is granted). */
    fun getPlanInfo(context: Context): String {
        return ApiClient().executeRequest(context, "{}", "application/json".toMediaTypeOrNull(), headers(context), "POST", ApiClient().getBaseUrl(context) + "v3/trial")
    }

    private fun headers(context: Context): List<Header> {
        return listOf(Header("Content-Type", "application/json"), Header("Authorization", DatabaseHelper().getBearerToken(context)))
    }
}
