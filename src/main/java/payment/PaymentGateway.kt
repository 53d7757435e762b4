package payment

import android.content.Context
import app.calendar.Header
import app.database.DatabaseHelper
import app.esl.ApiClient
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import org.json.JSONObject

/**
 * The checkout's calls to the API server: the web gateway's payment link, the discount check
 * and the store purchase consume. Each returns the reply body, or "" when the request fails;
 * call them off the main thread. Whether anything was paid is the server's to say.
 */
class PaymentGateway {

    /** POST v3/payment {price, mobile}: {payment_url, authority}. */
    fun fetchPaymentUrl(context: Context, price: String, mobile: String): String {
        return post(context, "v3/payment", JSONObject().put("price", price).put("mobile", mobile))
    }

    /** POST v3/plans/discount {code}: the plans at the code's prices; none for an unknown code. */
    fun verifyDiscount(context: Context, code: String): String {
        return post(context, "v3/plans/discount", JSONObject().put("code", code))
    }

    /** POST v3/bazaar/consume: {code:"Success"} once the server has recorded the purchase. */
    fun consume(context: Context, token: String, sku: String, state: Int, payload: String, signature: String): String {
        val body = JSONObject()
            .put("purchase_token", token)
            .put("sku", sku)
            .put("state", state)
            .put("payload", payload)
            .put("signature", signature)
        return post(context, "v3/bazaar/consume", body)
    }

    private fun post(context: Context, path: String, body: JSONObject): String {
        val headers = listOf(Header("Content-Type", "application/json"), Header("Authorization", DatabaseHelper().getBearerToken(context)))
        return ApiClient().executeRequest(context, body.toString(), "application/json".toMediaTypeOrNull(), headers, "POST", ApiClient().getBaseUrl(context) + path)
    }
}
