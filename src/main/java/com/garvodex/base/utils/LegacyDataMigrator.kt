/*
 * Moves data left by older app versions into the current storage, using the stored app version and
 * two flag strings kept in AppPreferences to decide what is still pending. The preference step
 * reads the legacy SharedPreferences and copies a fixed set of named keys, plus numbered esl_
 * entries, into AppPreferences. It then removes them from the old file and sets migrationXml to
 * "1". The SQLCipher step closes the app's database helpers, decrypts each database file that is
 * still encrypted, and sets sqlcipherXml to "1" only after all six files are handled. One call to
 * migrate performs at most one of these two steps.
 */
package com.garvodex.base.utils

import preferences.LegacyPrefsProvider
import android.content.Context
import android.content.SharedPreferences
import app.database.DatabaseChunksHelper
import app.database.DatabaseDownloadHelper
import app.database.DatabaseHelper
import database.DatabaseKeyProvider
import app.database.EventDatabaseHelper
import app.database.LessonProgressStore
import app.database.PlaylistDatabase
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Holds no fields; every method builds AppPreferences afresh from the given context, so any
 * instance gives the same answers.
 */
class LegacyDataMigrator {

    /**
     * Uses the same test as the first branch of migrate. A null or empty stored version counts as
     * 0, so a fresh install returns false; version "150" with migrationXml "0" returns true.
     */
    fun isPrefsMigrationPending(context: Context): Boolean {
        val appPrefs = AppPreferences(context)
        val version = AppPreferences(context).appVersion
        // toInt is not guarded, so a non-numeric stored version throws NumberFormatException out
        // of this method.
        val oldVersion = if (version.isNullOrEmpty()) 0 else version.toInt()
        return oldVersion in 1..183 && appPrefs.migrationXml == "0"
    }

    /**
     * The range 1..240 matches migrate's oldVersion < 241 check after its < 1 check. With version
     * "100" and both flags "0", both pending checks return true, but migrate needs two calls
     * because the preference branch returns first.
     */
    fun isSqlcipherMigrationPending(context: Context): Boolean {
        val appPrefs = AppPreferences(context)
        val version = AppPreferences(context).appVersion
        val oldVersion = if (version.isNullOrEmpty()) 0 else version.toInt()
        return oldVersion in 1 ..240 && appPrefs.sqlcipherXml == "0"
    }

    /**
     * Returns true when the preference step completes or the SQLCipher branch is entered. Returns
     * false when nothing is pending, the version is 0, or the legacy preferences could not be
     * obtained.
     */
    fun migrate(context: Context): Boolean {
        var version = AppPreferences(context).appVersion
        var oldVersion = if (version.isNullOrEmpty()) 0 else version.toInt()
        val appPrefs = AppPreferences(context)

        // MIGRATE PREFS

        if (oldVersion in 1..183 &&  appPrefs.migrationXml == "0") {

            // The token is copied before the legacy file is read, so this happens even when the
            // retry loop below gives up and migrate returns false.
            appPrefs.setAccessToken(DatabaseHelper().getBearerToken(context), context)

            //Read from old prefs
            var prefs: SharedPreferences? = null
            var attempts = 0;
            // Calls getPreferences up to 6 times and sleeps after every miss, including the last one.
            // The calling thread can block for about 6 seconds.
            while (attempts <= 5) {
                prefs = LegacyPrefsProvider.getPreferences(context)
                if (prefs != null) break

                attempts++
                Thread.sleep(1000) // Wait for 1 second before retrying
            }
            // If prefs is still null after the retries, the method returns false and migrationXml
            // stays "0", so the next call repeats the whole branch, including the token copy.
            if (prefs != null) {
                //Move each value and remove it from the old prefs
                val editor = prefs.edit()

                val oldGarvodexPodcastPrefs = prefs
                // Each key is copied only if present; a missing key leaves the matching
                // AppPreferences value untouched.
                oldGarvodexPodcastPrefs.getString("refreshtoken", null)?.also { refreshTokenValue ->
                    appPrefs.setRefreshToken(refreshTokenValue, context)
                    editor.remove("refreshtoken")
                }
                oldGarvodexPodcastPrefs.getString("guide", null)?.also { guideValue ->
                    appPrefs.setGuide(guideValue)
                    editor.remove("guide")
                }
                // The key strings must match the stored legacy names exactly, including spellings
                // such as "casheHome" and "lastLessone"; changing them would leave those values
                // behind.
                oldGarvodexPodcastPrefs.getString("casheHome", null)?.also { cacheHomeValue ->
                    appPrefs.setCacheHome(cacheHomeValue)
                    editor.remove("casheHome")
                }
                oldGarvodexPodcastPrefs.getString("lastLessone", null)?.also { lastLessonValue ->
                    appPrefs.setLastLesson(lastLessonValue)
                    editor.remove("lastLessone")
                }
                oldGarvodexPodcastPrefs.getString("lastMetaData", null)?.also { lastMetaDataValue ->
                    appPrefs.setLastMetaData(lastMetaDataValue)
                    editor.remove("lastMetaData")
                }
                oldGarvodexPodcastPrefs.getString("lastDataFa", null)?.also { lastDataFaValue ->
                    appPrefs.setLastDataFa(lastDataFaValue)
                    editor.remove("lastDataFa")
                }
                oldGarvodexPodcastPrefs.getString("lastData", null)?.also { lastDataValue ->
                    appPrefs.setLastData(lastDataValue)
                    editor.remove("lastData")
                }
                oldGarvodexPodcastPrefs.getString("guide_subscription", null)?.also { guide_subscriptionValue ->
                    appPrefs.setGuideSubscription(guide_subscriptionValue)
                    editor.remove("guide_subscription")
                }
                oldGarvodexPodcastPrefs.getString("guide_referral", null)?.also { guide_referralValue ->
                    appPrefs.setGuideReferral(guide_referralValue)
                    editor.remove("guide_referral")
                }
                oldGarvodexPodcastPrefs.getString("home_on_boarding", null)?.also { home_on_boardingValue ->
                    appPrefs.setHomeOnBoarding(home_on_boardingValue)
                    editor.remove("home_on_boarding")
                }
                oldGarvodexPodcastPrefs.getString("signup", null)?.also { signupValue ->
                    appPrefs.setSignup(signupValue)
                    editor.remove("signup")
                }
                oldGarvodexPodcastPrefs.getString("home_banner", null)?.also { home_bannerValue ->
                    appPrefs.setHomeBanner(home_bannerValue)
                    editor.remove("home_banner")
                }
                oldGarvodexPodcastPrefs.getString("home_banner2", null)?.also { home_banner2Value ->
                    appPrefs.setHomeBanner2(home_banner2Value)
                    editor.remove("home_banner2")
                }
                oldGarvodexPodcastPrefs.getString("home_suggestion", null)?.also { home_suggestionValue ->
                    appPrefs.setHomeSuggestion(home_suggestionValue)
                    editor.remove("home_suggestion")
                }
                oldGarvodexPodcastPrefs.getString("force_update", null)?.also { force_updateValue ->
                    appPrefs.setForceUpdate(force_updateValue)
                    editor.remove("force_update")
                }
                oldGarvodexPodcastPrefs.getString("ChangeLog", null)?.also { ChangeLog ->
                    appPrefs.setChangeLog(ChangeLog)
                    editor.remove("ChangeLog")
                }
                oldGarvodexPodcastPrefs.getString("homeDemoGuide", null)?.also { homeDemoGuide ->
                    appPrefs.setHomeDemoGuide(homeDemoGuide)
                    editor.remove("homeDemoGuide")
                }
                oldGarvodexPodcastPrefs.getString("UncompletedPurchaseFeedback", null)?.also { UncompletedPurchaseFeedback ->
                    appPrefs.setUncompletedPurchaseFeedback(UncompletedPurchaseFeedback)
                    editor.remove("UncompletedPurchaseFeedback")
                }
                oldGarvodexPodcastPrefs.getString("menuSmartBanner", null)?.also { menuSmartBanner ->
                    appPrefs.setMenuSmartBanner(menuSmartBanner)
                    editor.remove("menuSmartBanner")
                }
                oldGarvodexPodcastPrefs.getString("lockPodcastSmartBanner", null)?.also { lockPodcastSmartBanner ->
                    appPrefs.setLockPodcastSmartBanner(lockPodcastSmartBanner)
                    editor.remove("lockPodcastSmartBanner")
                }
                oldGarvodexPodcastPrefs.getString("podcastListSmartBanner", null)?.also { podcastListSmartBanner ->
                    appPrefs.setPodcastListSmartBanner(podcastListSmartBanner)
                    editor.remove("podcastListSmartBanner")
                }
                oldGarvodexPodcastPrefs.getString("myPodcastsSmartBanner", null)?.also { myPodcastsSmartBanner ->
                    appPrefs.setMyPodcastsSmartBanner(myPodcastsSmartBanner)
                    editor.remove("myPodcastsSmartBanner")
                }
                oldGarvodexPodcastPrefs.getString("myPodcastsTourGuide", null)?.also { myPodcastsTourGuide ->
                    appPrefs.setMyPodcastsTourGuide(myPodcastsTourGuide)
                    editor.remove("myPodcastsTourGuide")
                }
                oldGarvodexPodcastPrefs.getString("faq", null)?.also { faq ->
                    appPrefs.setFaq(faq)
                    editor.remove("faq")
                }
                // This apply commits the named-key removals; the esl_ loop below still reads from
                // the same prefs object.
                editor.apply()

                //Move the numbered esl_ entries with their meta_data_ and fa_ companions
                val symbols = DecimalFormatSymbols(Locale.US)
                // Locale.US symbols keep the digits ASCII on every device locale, and the pattern
                // pads to four digits: i = 7 gives "esl_0007" and i = 1300 gives "esl_1300".
                val formatter = DecimalFormat("0000", symbols)
                // Only numbers 1 through 1300 are scanned; esl_ entries outside that range stay in
                // the legacy file.
                for (i in 1..1300) {
                    val esl_key = "esl_" + formatter.format(i.toLong())
                    val esl_value = prefs.getString(esl_key, null)
                    // Companions are moved only alongside an existing esl_ value. They default to
                    // "", so a missing meta_data_ or fa_ entry is still written to the new store
                    // as an empty string.
                    if (esl_value != null) {
                        val meta_data = prefs.getString("meta_data_$esl_key", "")
                        val fa = prefs.getString("fa_$esl_key", "")
                        meta_data?.let {
                            appPrefs.writePref(context, "meta_data_$esl_key", "meta_data_$esl_key", it)
                        }
                        fa?.let {
                            appPrefs.writePref(context, "fa_$esl_key", "fa_$esl_key", it)
                        }
                        esl_value.let {
                            appPrefs.writePref(context, esl_key, esl_key, it)
                        }
                        // All three keys are queued for removal even if a companion was absent;
                        // removing a missing key has no effect in SharedPreferences.
                        editor.remove("meta_data_$esl_key")
                        editor.remove("fa_$esl_key")
                        editor.remove(esl_key)
                    }
                }
                // The second apply on the same editor commits the esl_ removals queued in the
                // loop.
                editor.apply()

                // The flag is set only after both apply calls. If the process stops earlier, the
                // branch reruns, and keys already removed read as null and are skipped.
                appPrefs.setMigrationXml("1")
            } else {
                return false
            }

            // Returning here means a pending SQLCipher step waits for the next call to migrate.
            return true
        }
        // MIGRATE SQLCIPHER ENCRYPTION
        if (oldVersion < 1) {
            // Version 0 means no stored version, so there is nothing to convert.
            return false
        } else if (oldVersion < 241) {
            // When the flag is already "1", control falls through to the final return false.
            if (appPrefs.sqlcipherXml == "0") {
                //Close databases before converting
                FileLogger().logMessage("start-Migration-Sqlcipher", "DB-Migration")
                // counter records how many files were handled; only a full pass marks the migration done
                lateinit var state: SQLCipherUtils.State; var counter = 0
                try {
                    // All six helpers are closed first so that none of them holds a database file
                    // open while it is being decrypted.
                    DatabaseHelper().close()
                    DatabaseChunksHelper().closeDatabase()
                    DatabaseDownloadHelper().closeDatabase()
                    LessonProgressStore().closeDatabase()
                    EventDatabaseHelper().closeDatabase()
                    PlaylistDatabase().close()
                    //SQL key
                    val key = DatabaseKeyProvider().getKey(context)

                    //DB files
                    val databaseFile = context.getDatabasePath("drbook.db")
                    val garvodexChunk = context.getDatabasePath("garvodex_chunk.db")
                    val garvodexDownload = context.getDatabasePath("garvodex-download.db")
                    val podcastsLocal = context.getDatabasePath("garvodex_my_podcasts.db")
                    val garvodexActivities = context.getDatabasePath("garvodex_activities.db")
                    val garvodexEvents = context.getDatabasePath("garvodex_events.db")

                    //Convert each
                    state = SQLCipherUtils().getDatabaseState(garvodexChunk)
                    if (state == SQLCipherUtils.State.ENCRYPTED) {
                        FileLogger().logMessage("start-UNENCRYPTED-garvodexChunk", "DB-Migration")
                        SQLCipherUtils().decrypt(context, garvodexChunk, key.toByteArray())
                    }
                    // counter is advanced before each next check, so after an exception it equals
                    // the number of files finished. A failure while decrypting drbook.db, for
                    // example, leaves counter at 2.
                    counter = 1; state = SQLCipherUtils().getDatabaseState(garvodexDownload)
                    if (state == SQLCipherUtils.State.ENCRYPTED) {
                        FileLogger().logMessage("start-UNENCRYPTED-garvodexDownload", "DB-Migration")
                        SQLCipherUtils().decrypt(context, garvodexDownload, key.toByteArray())
                    }
                    counter = 2; state = SQLCipherUtils().getDatabaseState(databaseFile)
                    if (state == SQLCipherUtils.State.ENCRYPTED) {
                        FileLogger().logMessage("start-UNENCRYPTED-databaseFile", "DB-Migration")
                        SQLCipherUtils().decrypt(context, databaseFile, key.toByteArray())
                    }
                    counter = 3; state = SQLCipherUtils().getDatabaseState(garvodexActivities)
                    if (state == SQLCipherUtils.State.ENCRYPTED) {
                        FileLogger().logMessage("start-UNENCRYPTED-garvodexActivities", "DB-Migration")
                        SQLCipherUtils().decrypt(context, garvodexActivities, key.toByteArray())
                    }
                    counter = 4; state = SQLCipherUtils().getDatabaseState(podcastsLocal)
                    if (state == SQLCipherUtils.State.ENCRYPTED) {
                        FileLogger().logMessage("start-UNENCRYPTED-garvodexMyPodcasts", "DB-Migration")
                        SQLCipherUtils().decrypt(context, podcastsLocal, key.toByteArray())
                    }
                    counter = 5; state = SQLCipherUtils().getDatabaseState(garvodexEvents)
                    if (state == SQLCipherUtils.State.ENCRYPTED) {
                        FileLogger().logMessage("start-UNENCRYPTED-garvodexEvents", "DB-Migration")
                        SQLCipherUtils().decrypt(context, garvodexEvents, key.toByteArray())
                    }
                    counter = 6
                } catch (e: Exception) {
                    // The exception is logged with its message and not rethrown, so control always
                    // reaches the counter check.
                    FileLogger().logMessage("start-UNENCRYPTED-Exception:" + e.message, "DB-Migration")
                }
                // Anything below 6 leaves sqlcipherXml at "0", so the next call rechecks all six
                // files; files already decrypted are skipped by their state check.
                if (counter >= 6) {
                    appPrefs.setSqlcipherXml("1")
                }
                // True is returned whether or not every file was handled; only the flag records
                // full completion.
                return true
            }
        }
        // Reached when the version is 241 or higher, or when the SQLCipher flag is already "1".
        return false
    }
}
