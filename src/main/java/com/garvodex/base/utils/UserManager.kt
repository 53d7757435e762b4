package com.garvodex.base.utils

import android.content.Context
import com.auth0.android.jwt.JWT
import app.database.DatabaseChunksHelper
import app.database.DatabaseDownloadHelper
import app.database.DatabaseHelper
import app.database.EventDatabaseHelper
import app.database.LessonProgressStore
import app.database.PlaylistDatabase
import app.database.PurchaseDatabase
import java.io.File
import java.util.Date

/**
 * Session and permission queries. Results live in the companion object, so every instance shares
 * them until clearCaches runs.
 */
class UserManager {
    // Cache for frequently accessed preferences to avoid repeated reads
    companion object {
        /**
         * Null means "not computed yet". Every field is reset together, and only in clearCaches.
         */
        private var cachedNeedsEsl: Boolean? = null
        private var cachedHasEslPermission: Boolean? = null
        private var cachedHasEslAccess: Boolean? = null
        private var cachedHasEslScope: Boolean? = null
        private var cachedIsLoggedIn: Boolean? = null
        private var cachedIsLoggedOut: Boolean? = null
        private var cachedToken: String? = null
        private var cachedUserName: String? = null
        private var cachedSmsUserId: String? = null
    }

    /**
     * Clear all cached values.
     */
    private fun clearCaches() {
        cachedNeedsEsl = null
        cachedHasEslPermission = null
        cachedHasEslAccess = null
        cachedHasEslScope = null
        cachedIsLoggedIn = null
        cachedIsLoggedOut = null
        cachedToken = null
        cachedUserName = null
        cachedSmsUserId = null

        // Close any data base helper connection.
        val helper = DatabaseHelper()
        // This runs on every cache clear, so clearUserData and refreshSessionCaches both close
        // this helper before doing anything else.
        helper.close()
    }

    /**
     * Returns the user ID from the bearer token's subject, with the "sms|" prefix removed.
     * Result is cached after the first call.
     */

    fun getSmsUserId(token: String): String {
        // Once set, this value is returned whatever token is passed, until clearCaches runs.
        cachedSmsUserId?.let { return it }
        // Stripping "Bearer " lets a raw header value be passed. A token without a subject throws
        // at the !! below, and nothing here catches it.
        val jwt = JWT(token.replace("Bearer ", ""))
        // For example, subject "sms|123" gives "123".
        val result = jwt.subject!!.replace("sms|", "")
        cachedSmsUserId = result
        return result
    }

    /**
     * Returns the number of days remaining before the user's token expires.
     * Returns 0 if the user does not have ESL lesson permission, if the token has already expired,
     * or if the expiry cannot be determined. A positive value less than a full day is rounded up to 1.
     */
    fun getDaysUntilExpiry(context: Context): Int {
        if (!hasEslLessonPermission(context)) return 0
        return try {
            val token = DatabaseHelper().getToken(context)
            val jwt = JWT(token)
            // A token with no exp claim counts as 0 days left.
            val expiresAt = jwt.expiresAt ?: return 0
            val currentTime = System.currentTimeMillis()
            val expiryTime = expiresAt.time
            val diffInMillis = expiryTime - currentTime
            // 86,400,000 ms per day fits in Int. Integer division truncates, so 36 h gives 1 and 5
            // h gives 0, which the next line lifts to 1. An expired token gives a negative value,
            // which becomes 0.
            val days = (diffInMillis / (1000 * 60 * 60 * 24)).toInt()
            if (diffInMillis > 0 && days == 0) 1 else if (days > 0) days else 0
        } catch (error: Exception) {
            // Any parse or database failure yields 0.
            FileLogger().logError(error.message, "UserManagement6", error)
            0
        }
    }

    /**
     * Returns the user name from cache or local database.
     */
    fun getUserName(context: Context): String {
        cachedUserName?.let { return it }
        val name = DatabaseHelper().getUserName(context)
        cachedUserName = name
        return name
    }

    /**
     * Returns the token from cache or the local database.
     */
    fun getToken(context: Context): String {
        cachedToken?.let { return it }
        val token = DatabaseHelper().getBearerToken(context)
        cachedToken = token
        return token
    }

    /**
     * Returns the userId from local storage, or falls back to the value in AppPreferences.
     */
    fun getUserId(context: Context): String {
        // An empty stored userId falls back to the preference value.
        val userId = DatabaseHelper().loadUser(context).appName
        return if (userId.isEmpty()) {
            AppPreferences(context).verifieId.toString()
        } else {
            userId
        }
    }

    /**
     * Checks if the user's authentication token has expired.
     * Returns true if logged in and the token expiry date is before the current date.
     */
    fun isTokenExpired(context: Context): Boolean {
        if (isLoggedIn(context)) {
            // This reads DatabaseHelper().getToken rather than the cached bearer token. A token
            // without exp throws at the !! below, and nothing here catches it.
            val token = DatabaseHelper().getToken(context)
            val jwt = JWT(token)
            val expirationDate = jwt.expiresAt!!
            // An expiry exactly equal to now does not count as expired.
            return expirationDate.before(Date())
        }
        return false
    }

    /**
     * Determine if user needs ESL onboarding.
     * Logic: User is logged in AND doesn't have the read:esl-lesson scope.
     */
    fun needsEslOnboarding(context: Context): Boolean {
        cachedNeedsEsl?.let { return it }

        return try {
            val token = getToken(context)
            // Uses the same logged-in rule as isLoggedIn: the token is not "skip" and is longer
            // than 20 characters.
            val hasValidToken = token != "skip" && token.length > 20
            val result = hasValidToken &&
                !DatabaseHelper().loadUser(context).language.contains("read:esl-lesson")
            cachedNeedsEsl = result
            result
        } catch (error: Exception) {
            FileLogger().logError(error.message, "UserManagement2", error)
            // Failures return false without caching, so the next call tries again.
            false
        }
    }

    /**
     * Checks only the scope and ignores the token. The result is cached separately from the other
     * ESL checks.
     */
    fun hasEslScope(context: Context): Boolean {
        cachedHasEslScope?.let { return it }

        return try {
            val hasEslScope =
                DatabaseHelper().loadUser(context).language.contains("read:esl-lesson")
            cachedHasEslScope = hasEslScope
            hasEslScope
        } catch (error: Exception) {
            FileLogger().logError(error.message, "UserManagement5", error)
            false
        }
    }

    /**
     * Determine if user has access to ESL lessons.
     * Logic: User is logged in AND has the read:esl-lesson scope
     */
    fun hasEslLessonAccess(context: Context): Boolean {
        cachedHasEslAccess?.let { return it }

        return try {
            val token = getToken(context)
            // False is cached before the lookup. If loadUser throws after this, false stays cached
            // and later calls skip the retry.
            cachedHasEslAccess = false
            if (token != "skip" && token.length > 20) {
                val hasEslScope = DatabaseHelper().loadUser(
                    context,
                ).language.contains("read:esl-lesson")
                if (hasEslScope) {
                    cachedHasEslAccess = true
                }
            }

            cachedHasEslAccess!!
        } catch (error: Exception) {
            FileLogger().logError(error.message, "UserManagement4", error)
            false
        }
    }

    /**
     * Returns true if the user is logged in and has the read:esl-lesson scope.
     */
    fun hasEslLessonPermission(context: Context): Boolean {
        // Same rule as hasEslLessonAccess, but with its own cache field, so the two may be filled
        // at different times.
        cachedHasEslPermission?.let { return it }

        return try {
            val token = getToken(context)
            cachedHasEslPermission = false
            if (token != "skip" && token.length > 20) {
                val hasEslScope = DatabaseHelper().loadUser(
                    context,
                ).language.contains("read:esl-lesson")
                if (hasEslScope) {
                    cachedHasEslPermission = true
                }
            }

            cachedHasEslPermission!!
        } catch (error: Exception) {
            FileLogger().logError(error.message, "UserManagement3", error)
            false
        }
    }

    /**
     * Checks if the user is currently logged in.
     * Returns true if the token is not "skip" and is longer than 20 characters.
     */
    fun isLoggedIn(context: Context): Boolean {
        cachedIsLoggedIn?.let { return it }

        return try {
            val token = getToken(context)
            val result = token != "skip" && token.length > 20
            cachedIsLoggedIn = result
            result
        } catch (error: Exception) {
            FileLogger().logError(error.message, "UserManagement1", error)
            false
        }
    }

    /**
     * Checks if the user is currently logged out.
     * Returns true if the user is not logged in.
     */
    fun isLoggedOut(context: Context): Boolean {
        cachedIsLoggedOut?.let { return it }

        // Cached independently of isLoggedIn. Both are cleared together.
        val result = !isLoggedIn(context)
        cachedIsLoggedOut = result
        return result
    }

    /**
     * Clears all locally stored user data including preferences, databases and the cache directory.
     */
    fun clearUserData(context: Context) {
        // Paths are resolved before the connections are closed, and the files are removed only
        // after that.
        val databaseFilePath = context.getDatabasePath("garvodex_chunk.db")
        val databaseDownloadFile = context.getDatabasePath("garvodex-download.db")
        val databaseBooksFile = context.getDatabasePath("drbook.db")
        val databaseActivitiesFile = context.getDatabasePath("garvodex_activities.db")
        val databasePodcastsFile = context.getDatabasePath("garvodex_my_podcasts.db")
        val databasePurchaseFile = context.getDatabasePath("garvodex_purchases.db")
        val databaseEventFile = context.getDatabasePath("garvodex_events.db")
        // Connections are closed first, so no open helper is left pointing at a file deleted
        // below.
        clearCaches()
        DatabaseChunksHelper().closeDatabase()
        DatabaseDownloadHelper().closeDatabase()
        LessonProgressStore().closeDatabase()
        PlaylistDatabase().close()
        PurchaseDatabase().close()
        EventDatabaseHelper().closeDatabase()
        if (databaseFilePath.exists()) {
            databaseFilePath.delete()
        }

        if (databaseDownloadFile.exists()) {
            databaseDownloadFile.delete()
        }

        if (databaseBooksFile.exists()) {
            databaseBooksFile.delete()
        }

        if (databaseActivitiesFile.exists()) {
            databaseActivitiesFile.delete()
        }

        if (databasePodcastsFile.exists()) {
            databasePodcastsFile.delete()
        }

        if (databasePurchaseFile.exists()) {
            databasePurchaseFile.delete()
        }

        if (databaseEventFile.exists()) {
            databaseEventFile.delete()
        }

        val pckgName = context.filesDir.parent
        // shared_prefs is taken as a sibling of filesDir under the app data directory.
        val sharedPrefsPath = if (pckgName == null) "" else "$pckgName/shared_prefs/"
        val sharedPrefsFolder = File(sharedPrefsPath)

        // Delete shared preferences
        sharedPrefsFolder.list()?.forEach { fileName ->
            val file = File(sharedPrefsFolder, fileName)
            val name = file.name
            // auth.xml and signup.xml must match exactly. Other files are removed when the name
            // contains "last", "esl" or "Garvodex_preferences", which is a case-sensitive substring
            // test.
            if (name == "auth.xml" ||
                name == "signup.xml" ||
                name.contains("last") ||
                name.contains("esl") ||
                name.contains("Garvodex_preferences")
            ) {
                // Clearing through the API also empties the in-process copy that
                // getSharedPreferences holds for this name. Deleting the file alone would leave
                // that copy intact.
                context.getSharedPreferences(fileName.replace(".xml", ""), Context.MODE_PRIVATE).
                edit().clear().apply()
                file.delete()
            }
        }

        val cacheDir = context.cacheDir
        // deleteRecursively removes the cache directory itself as well as its contents.
        cacheDir.deleteRecursively() // Delete all files and subdirectories
    }

    /**
     * Pre-warm authentication cache by checking all permission states once
     */
    fun refreshSessionCaches(context: Context) {
        // Caches are cleared first so every call below reads fresh values. getToken runs first, so
        // the later checks reuse the cached token.
        clearCaches()
        // Pre-warm all caches by calling once
        getToken(context)
        getUserName(context)
        isLoggedOut(context)
        isLoggedIn(context)
        needsEslOnboarding(context)
        hasEslLessonPermission(context)
        hasEslLessonAccess(context)
        hasEslScope(context)
    }

    /**
     * Retrieve the user’s selected learning goal.
     * Returns an empty string if no match is found.
     */
    fun getLearningGoalText(context: Context): String {
        val xmlParser = SuggestionRepository()
        val homeJob = xmlParser.parseHomeSuggestion(context, "4")
        val prefs = AppPreferences(context)
        val answerId = prefs.homeJobAnswerId ?: ""

        // Returns the text of the first answer whose id string equals the stored id. An unset
        // preference is compared as "".
        for (answer in homeJob.answers ?: emptyList()) {
            if (answerId == answer.id.toString()) {
                return "${answer.text}"
            }
        }
        return ""
    }

    /**
     * Retrieve the user’s selected learning topic.
     * Returns an empty string if no match is found.
     */
    fun getLearningTopicText(context: Context): String {
        val xmlParser = SuggestionRepository()
        val homeSuggestion = xmlParser.parseHomeSuggestion(context, "")
        val prefs = AppPreferences(context)
        val answerId = prefs.homeSuggestionAnswerId ?: ""

        for (answer in homeSuggestion.answers ?: emptyList()) {
            if (answerId == answer.id.toString()) {
                return "${answer.text}"
            }
        }
        return ""
    }

    /**
     * Retrieve the short English level label (Beginner / Intermediate / Advance).
     */
    fun getLevelName(context: Context): String =
        AppPreferences(context).homeLevelAnswerId?.let {
            // Only ids "4", "5" and "6" have labels. Any other or unset id gives "".
            when (it) {
                "4" -> "Beginner"
                "5" -> "Intermediate"
                "6" -> "Advance"
                else -> ""
            }
        } ?: ""

    /**
     * Retrieve the detailed English level description.
     */
    fun getLevelDescription(context: Context): String =
        AppPreferences(context).homeLevelAnswerId?.let {
            // Uses the same ids as getLevelName.
            when (it) {
                "4" -> "\u062a\u0627\u0632\u0647 \u0634\u0631\u0648\u0639 \u06a9\u0631\u062f\u0645 (\u062a\u0627\u0632\u0647\u200c\u06a9\u0627\u0631)"
                "5" -> "\u0645\u062f\u062a\u06cc\u0647 \u062f\u0627\u0631\u0645 \u0631\u0648\u0634 \u06a9\u0627\u0631 \u0645\u06cc\u06a9\u0646\u0645 (\u062f\u0631 \u062d\u0627\u0644 \u067e\u06cc\u0634\u0631\u0641\u062a)"
                "6" -> "\u062e\u06cc\u0644\u06cc \u0648\u0642\u062a\u0647 \u062f\u0631 \u062d\u0627\u0644 \u06cc\u0627\u062f\u06af\u06cc\u0631\u06cc \u0647\u0633\u062a\u0645 (\u062d\u0631\u0641\u0647\u200c\u0627\u06cc)"
                else -> ""
            }
        } ?: ""

    /**
     * Retrieve a Persian short label for the user’s level.
     */
    fun getLevelShortLabel(context: Context): String =
        AppPreferences(context).homeLevelAnswerId?.let {
            when (it) {
                "4" -> "\u062a\u0627\u0632\u0647 \u06a9\u0627\u0631"
                "5" -> "\u062f\u0631 \u062d\u0627\u0644 \u067e\u06cc\u0634\u0631\u0641\u062a"
                "6" -> "\u062d\u0631\u0641\u0647 \u0627\u06cc"
                else -> ""
            }
        } ?: ""

    /**
     * Retrieve all selected categories (comma-separated category names) from preferences.
     * Only adds separator between items that have catID.
     */
    fun getSelectedCategoryNames(context: Context): String {
        val xmlParser = SuggestionRepository()
        val homeInterests = xmlParser.parseHomeSuggestion(context, "3")
        val prefs = AppPreferences(context)
        val answerIdsString = prefs.homeInterestsAnswerId ?: ""
        // An unset preference splits into a single empty element.
        val answerIds = answerIdsString.split(",")

        var result = ""
        // Output order follows the parsed answers, not the stored ids. For example, stored "7,3"
        // with answers ordered 3, 7 gives "text3,text7".
        for (answer in homeInterests.answers ?: emptyList()) {
            for (answerId in answerIds) {
                if (answerId == answer.id.toString()) {
                    // Only process if the answer has a non-empty catID
                    if (!answer.catID.isNullOrEmpty()) {
                        // Add separator before the new text if result already has content
                        if (result.isNotEmpty()) {
                            result += ","
                        }
                        result += answer.text
                        // Stops after the first matching id, so a duplicated stored id adds its
                        // text only once.
                        break
                    }
                }
            }
        }
        return result
    }
}
