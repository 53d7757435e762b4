package repository

import android.content.Context
import app.calendar.Header
import app.database.DatabaseHelper
import app.esl.ApiClient
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import org.json.JSONObject

/**
 * Loads the plans from the API server. Each call returns the reply body, or "" when the request
 * fails; call it off the main thread.
 */
class PlanFetcher {

    /** GET v3/plans: {plans:[...]}. */
    fun fetchPlans(context: Context): String {
        return ApiClient().executeRequest(context, null, null, headers(context), "GET", ApiClient().getBaseUrl(context) + "v3/plans")
    }

    /** POST v3/plans/discount {code}: the plans at the code's prices; none for an unknown code. */
    fun fetchDiscountedPlans(context: Context, code: String): String {
        val body = JSONObject().put("code", code).toString()
        return ApiClient().executeRequest(context, body, "application/json".toMediaTypeOrNull(), headers(context), "POST", ApiClient().getBaseUrl(context) + "v3/plans/discount")
    }

    private fun headers(context: Context): List<Header> {
        return listOf(Header("Content-Type", "application/json"), Header("Authorization", DatabaseHelper().getBearerToken(context)))
    }
}
