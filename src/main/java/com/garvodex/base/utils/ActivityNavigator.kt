/*
 * Maps screen identifiers to activity class names and starts those activities, and turns deep-link
 * query strings into a Bundle with "type" and "data" entries. navigateToUrl splits the URL, passes
 * its query part to parseDeepLink, and always starts the home activity with that Bundle as extras,
 * falling back to opening the raw URL if any step throws. parseDeepLink reads only the value of
 * the first key=value pair to choose a case. Some cases take a second pair as data, and several
 * are honoured only when the database reports a stored user. The remaining methods look up a class
 * name in the table and start it with Class.forName.
 */
package com.garvodex.base.utils

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.database.DatabaseHelper

class ActivityNavigator {
    /**
     * Builds a new list on each call, and every navigation method searches it with first. An enum
     * constant with no entry here makes those lookups throw NoSuchElementException. Class names
     * are resolved only at launch time, so a wrong string fails with ClassNotFoundException rather
     * than at compile time.
     */
    private fun activityAddresses(): List<ActivityAddress> {
        val items = ArrayList<ActivityAddress>()
        items.add(ActivityAddress(ActivitiesNameEnum.BrowserActivityEnum,
            "com.solsanor.garvodex.BrowserActivity"))
        items.add(ActivityAddress(ActivitiesNameEnum.ProfileMainActivityEnum,
            "com.solsanor.garvodex.ProfileMainActivity"))
        items.add(ActivityAddress(ActivitiesNameEnum.SettingActivityEnum,
            "com.solsanor.garvodex.SettingActivity"))
        items.add(ActivityAddress(ActivitiesNameEnum.SupportActivityEnum,
            "com.garvodex.support.activities.SupportActivity"))
        items.add(ActivityAddress(ActivitiesNameEnum.SupportTicketActivityEnum,
            "com.garvodex.support.activities.SupportTicketActivity"))
        items.add(ActivityAddress(ActivitiesNameEnum.CrispActivityEnum,
            "com.garvodex.support.activities.CrispActivity"))
        items.add(ActivityAddress(ActivitiesNameEnum.HomeActivityEnum,
            "com.solsanor.garvodex.HomeActivity"))
        items.add(ActivityAddress(ActivitiesNameEnum.MyPodcastsActivityEnum,
            "com.garvodex.library.activities.MyPodcastsActivity"))
        items.add(ActivityAddress(ActivitiesNameEnum.LeitnerActivityEnum,
            "com.garvodex.library.activities.LeitnerActivity"))
        items.add(ActivityAddress(ActivitiesNameEnum.AddToCalendarActivityEnum,
            "com.garvodex.library.activities.AddToCalendarActivity"))
        items.add(ActivityAddress(ActivitiesNameEnum.CalendarActivityEnum,
            "com.garvodex.library.activities.CalendarActivity"))
        items.add(ActivityAddress(ActivitiesNameEnum.ExploreActivityEnum,
            "com.solsanor.garvodex.ExploreActivity"))
        items.add(ActivityAddress(ActivitiesNameEnum.FavActivityEnum,
            "com.solsanor.garvodex.FavActivity"))
        items.add(ActivityAddress(ActivitiesNameEnum.SearchActivityEnum,
            "com.solsanor.garvodex.SearchActivity"))
        items.add(ActivityAddress(ActivitiesNameEnum.ActivitiesActivityEnum,
            "com.solsanor.garvodex.ActivitiesActivity"))
        items.add(ActivityAddress(ActivitiesNameEnum.DownloadListActivityEnum,
            "com.solsanor.garvodex.DownloadListActivity"))
        items.add(ActivityAddress(ActivitiesNameEnum.SplashActivityEnum,
            "com.solsanor.garvodex.SplashActivity"))
        items.add(ActivityAddress(ActivitiesNameEnum.LessonActivityEnum,
            "com.solsanor.garvodex.LessoneActivity"))
        items.add(ActivityAddress(ActivitiesNameEnum.SearchDetailActivityEnum,
            "com.solsanor.garvodex.SearchDetailActivity"))
        items.add(ActivityAddress(ActivitiesNameEnum.LoginActivityEnum,
            "com.solsanor.garvodex.LoginActivity"))
        items.add(ActivityAddress(ActivitiesNameEnum.NotificationCenterActivityEnum,
            "com.solsanor.garvodex.NotificationCenterActivity"))
        items.add(ActivityAddress(ActivitiesNameEnum.PlansActivityEnum,
            "com.garvodex.purchase.activities.PlansActivity"))
        items.add(ActivityAddress(ActivitiesNameEnum.ReferralActivityActivityEnum,
            "com.garvodex.share.activities.ReferralActivity"))
        return items
    }

    /**
     * Pairs a screen identifier with the fully qualified class name passed to Class.forName.
     */
    data class ActivityAddress(val requestedActivity: ActivitiesNameEnum, val activityAddress: String)

    //region deep link
    fun parseDeepLink(context: Context, str: String): Bundle {
        var bundleTypeValue = ""
        var bundleDataValue = ""
        val bundle = Bundle()
        try {
            // For "type=lesson&id=42" this gives ["type=lesson", "id=42"]. Splitting each pair on
            // "=" gives ["type", "lesson"], and only index 1 is read.
            val deepLinkParts = str.split(Regex("&")).dropLastWhile { it.isEmpty() }.toTypedArray()
            val keyAndValue = deepLinkParts[0].split(Regex("=")).dropLastWhile { it.isEmpty() }.toTypedArray()
            // The key name is ignored, so "x=lesson" acts like "type=lesson". A first pair with no
            // value throws IndexOutOfBounds, which leaves both type and data empty.
            val keyValue: String = keyAndValue[1]

            when {
                keyValue.contentEquals("home") -> {
                    // the home link carries no type and no data
                }
                keyValue.contentEquals("lesson") -> {
                    // Data is read before the type is set. A link without a second pair therefore
                    // throws here and ends with type "" rather than "lesson".
                    val keyAndValue = deepLinkParts[1].split(Regex("=")).dropLastWhile { it.isEmpty() }.toTypedArray()
                    bundleDataValue = keyAndValue[1]
                    bundleTypeValue = "lesson"
                }
                keyValue.contentEquals("purchase_6m") -> {
                    // Without a stored user the type stays empty, so the purchase link carries no
                    // target.
                    if (DatabaseHelper().hasUser(context))
                        bundleTypeValue = "purchase_6m"
                }
                keyValue.contentEquals("purchase_trial") -> {
                    if (DatabaseHelper().hasUser(context))
                        bundleTypeValue = "purchase_trial"
                }
                keyValue.contentEquals("register") -> {
                    bundleTypeValue = "register"
                    bundleDataValue = ""
                }
                keyValue.contentEquals("value") -> {
                    if (DatabaseHelper().hasUser(context))
                        bundleTypeValue = "value"
                }
                keyValue.contentEquals("plans") -> {
                    if (DatabaseHelper().hasUser(context)) {
                        bundleTypeValue = "plans"
                        // Here the type is set before the second pair is read. If that pair is
                        // missing, the catch clears the data but keeps type "plans".
                        val keyAndValue = deepLinkParts[1].split(Regex("=")).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val keyValue: String = keyAndValue[1]
                        // An empty value cannot reach this point, because dropLastWhile drops an
                        // empty trailing piece and keyAndValue[1] throws first. The else branch
                        // only restates the empty string.
                        bundleDataValue = if (keyValue.isNotEmpty()) {
                            keyValue
                        } else {
                            ""
                        }
                    }
                }
                keyValue.contentEquals("plans_off_code") -> {
                    if (DatabaseHelper().hasUser(context)) {
                        bundleTypeValue = "plans_off_code"
                        val keyAndValue = deepLinkParts[1].split(Regex("=")).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val keyValue: String = keyAndValue[1]
                        bundleDataValue = if (keyValue.isNotEmpty()) {
                            keyValue
                        } else {
                            ""
                        }
                    }
                }
                keyValue.contentEquals("faq") -> {
                    bundleTypeValue = "faq"
                }
                keyValue.contentEquals("activities") -> {
                    bundleTypeValue = "activities"
                }
                keyValue.contentEquals("downloads") -> {
                    bundleTypeValue = "downloads"
                }
                keyValue.contentEquals("favorites") -> {
                    bundleTypeValue = "favorites"
                }
                keyValue.contentEquals("cats") -> {
                    val keyAndValue = deepLinkParts[1].split(Regex("=")).dropLastWhile { it.isEmpty() }.toTypedArray()
                    bundleDataValue = keyAndValue[1]
                    bundleTypeValue = "cats"
                }
                keyValue.contentEquals("discover") -> {
                    bundleTypeValue = "discover"
                }
                keyValue.contentEquals("library") -> {
                    bundleTypeValue = "library"
                }
                keyValue.contentEquals("referral") -> {
                    bundleTypeValue = "referral"
                }
                keyValue.contentEquals("alter_referral") -> {
                    bundleTypeValue = "alter_referral"
                }
                keyValue.contentEquals("support") -> {
                    bundleTypeValue = "support"
                }
                keyValue.contentEquals("support_ticket") -> {
                    bundleTypeValue = "support_ticket"
                }
                keyValue.contentEquals("support_category") -> {
                    val keyAndValue = deepLinkParts[1].split(Regex("=")).dropLastWhile { it.isEmpty() }.toTypedArray()
                    bundleDataValue = keyAndValue[1]
                    bundleTypeValue = "support_category"
                }
                keyValue.contentEquals("in_app_landing") -> {
                    val keyAndValue = deepLinkParts[1].split(Regex("=")).dropLastWhile { it.isEmpty() }.toTypedArray()
                    bundleDataValue = keyAndValue[1]
                    bundleTypeValue = "in_app_landing"
                }
                keyValue.contentEquals("discover_journey") -> {
                    val keyAndValue = deepLinkParts[1].split(Regex("=")).dropLastWhile { it.isEmpty() }.toTypedArray()
                    bundleDataValue = keyAndValue[1]
                    bundleTypeValue = "discover_journey"
                }
                keyValue.contentEquals("calendar") -> {
                    bundleTypeValue = "calendar"
                }
            }
        } catch (ex: Exception) {
            // the type set before the failure is kept
            bundleDataValue = ""
        }
        /**
         * Both keys are always present. An unknown value, or a failure before any type is set,
         * yields "" for each.
         */
        bundle.putString("type", bundleTypeValue)
        bundle.putString("data", bundleDataValue)
        return bundle
    }

    fun navigateToUrl(context: Context, url:String) {
        try {
            val deepLinkParts = url.split(Regex("://\\?")).dropLastWhile { it.isEmpty() }.toTypedArray()
            val bundle = parseDeepLink(context, deepLinkParts[1])
            // Every deep link opens the home activity. The home screen must read "type" and "data"
            // from the extras to go further.
            val activityInfo = activityAddresses().first { it.requestedActivity == ActivitiesNameEnum.HomeActivityEnum }
            val intent = Intent(context, Class.forName(activityInfo.activityAddress))
            intent.putExtras(bundle)
            context.startActivity(intent)
        } catch (exp: Exception) {
            // Any failure, including an unresolvable class, is logged and the whole URL is handed
            // to UiUtils.openUrl instead.
            val logger = FileLogger()
            logger.logError(exp.message, "ModuleNavigator2", exp)
            val uiUtils = UiUtils()
            uiUtils.openUrl(context, url)
        }
    }
    //endregion

    fun openHome(context: Context) {
        // The context must be an AppCompatActivity, or the cast throws outside any catch.
        // finishAffinity closes this activity and those below it in the same affinity before home
        // starts.
        val activityInfo = activityAddresses().first { it.requestedActivity == ActivitiesNameEnum.HomeActivityEnum }
        val intent = Intent(context, Class.forName(activityInfo.activityAddress))
        (context as AppCompatActivity) .finishAffinity()
        context.startActivity(intent)
    }

    fun openSplash(context: Context) {
        // Same flow as openHome, so it has the same precondition that the context is an
        // AppCompatActivity.
        val activityInfo = activityAddresses().first { it.requestedActivity == ActivitiesNameEnum.SplashActivityEnum }
        val intent = Intent(context, Class.forName(activityInfo.activityAddress))
        (context as AppCompatActivity) .finishAffinity()
        context.startActivity(intent)
    }

    fun openActivity(context: Context, classNameEnum: ActivitiesNameEnum, bundle: Bundle?) {
        // The lookup is outside the try, so an unregistered enum constant throws to the caller
        // rather than being logged.
        val activityInfo = activityAddresses().first { it.requestedActivity == classNameEnum }
        try {
            val intent: Intent?
            intent = Intent(context, Class.forName(activityInfo.activityAddress))
            // A null bundle starts the activity without extras.
            bundle?.let { intent.putExtras(it) }
            context.startActivity(intent)
        } catch (e: ClassNotFoundException) {
            val logger = FileLogger()
            logger.logError(e.message, "ModuleNavigator1", e)
        }
    }
}
