package app.billing

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import com.garvodex.base.model.Plan
import ir.cafebazaar.poolakey.Payment
import org.json.JSONArray
import org.json.JSONObject

/**
 * The plans as the server lists them, and the store billing client that buys them.
 */
class BillingPlans {

    companion object {
        /** The package of the store app whose billing buys the plans. */
        private const val BAZAAR_PACKAGE = "com.farsitel.bazaar"

        @JvmField
        val instance = BillingPlans()

        /** Set by the screens that open the plans; false everywhere but the lesson screen. */
        var bazaarFlag: Boolean = false
    }

    fun setBazaarFlag(flag: Boolean) {
        bazaarFlag = flag
    }

    /**
     * Whether the store app is installed, so that plans are bought through its billing instead
     * of the web gateway.
     */
    fun isBazaarInstalled(context: Context): Boolean {
        return try {
            context.packageManager.getPackageInfo(BAZAAR_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * The store billing client; the purchase itself and the server's consume decide whether
     * anything was paid.
     */
    fun createBillingClient(activity: Activity): Payment {
        return Payment(activity)
    }

    /**
     * The plans of a reply {plans:[{sku, name, name_per, price, original_price,
     * discount_percentage, ...}]}. A reply that is not JSON throws; one with no plans gives an
     * empty list.
     */
    fun parsePlans(context: Context, json: String): List<Plan> {
        val items = JSONObject(json).optJSONArray("plans") ?: JSONArray()
        val plans = ArrayList<Plan>()
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val plan = Plan()
            plan.sku = item.optString("sku")
            plan.name = item.optString("name")
            plan.name_per = item.optString("name_per")
            plan.price = item.optString("price")
            plan.original_price = item.optString("original_price")
            plan.discount_percentage = item.optString("discount_percentage", "0")
            plan.discount_remaining_day = item.optString("discount_remaining_day")
            plan.discount_valid_second = item.optString("discount_valid_second")
            plan.isDiscount = (plan.discount_percentage!!.toDoubleOrNull() ?: 0.0) > 0
            plans.add(plan)
        }
        return plans
    }
}
