/*
 * Keeps the app's settings, flags and cached text payloads in a set of Android SharedPreferences
 * files, with a getter and setter for each stored key. The constructor opens every file once and
 * keeps the handles in companion fields, so all instances share them and later instances reuse the
 * handles opened first. initDefaults seeds absent keys so that later reads find "0", "" or a
 * numeric default instead of nothing. Most getters read one key from one file. Some fall back to a
 * bundled raw resource when the stored text is empty, and the two tokens pass through AesCipher on
 * the way in and out. A few generic methods read and write caller-named keys in the main,
 * playlist, banner-sequence and after-play files, or in any file the caller names.
 */
package com.garvodex.base.utils

import android.content.Context
import android.content.SharedPreferences
import preferences.LegacyPrefsProvider
import app.resources.RawIds as RawResources
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Date
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Each instance holds only a Context, while every storage handle lives in the companion. Building
 * several instances is therefore cheap after the first, and all of them read and write the same
 * files. Every accessor below dereferences a companion handle with !!, so it relies on at least
 * one construction having filled that handle.
 */
class AppPreferences(baseContext: Context) {

    /**
     * These handles are static for the whole process. Nothing in this class sets them back to
     * null, so the files opened at the first construction stay in use for every later instance,
     * whatever Context that instance was given.
     */
    companion object {

        /**
         * Unlike the other handles, this one comes from LegacyPrefsProvider rather than from a
         * named file. Most scalar flags, counters and the generic getPrefValue/setMainValue pair
         * use it.
         */
        private var mainPrefs: SharedPreferences? = null
        /**
         * Holds the profile fields (names, gender, birthday, avatar). initDefaults never seeds
         * them, so their getters return null until a setter has run.
         */
        private var userInfoPrefs: SharedPreferences? = null
        private var guidePrefs: SharedPreferences? = null
        /**
         * Holds the access and refresh tokens, which the token setters store encrypted and which
         * initDefaults seeds as plain empty text.
         */
        private var authPrefs: SharedPreferences? = null
        private var cacheHomePrefs: SharedPreferences? = null
        private var lastLessonPrefs: SharedPreferences? = null
        private var lastMetaDataPrefs: SharedPreferences? = null
        private var lastDataFaPrefs: SharedPreferences? = null
        private var lastDataPrefs: SharedPreferences? = null
        private var guideSubscriptionPrefs: SharedPreferences? = null
        private var guideReferralPrefs: SharedPreferences? = null
        private var homeOnBoardingPrefs: SharedPreferences? = null
        private var signupPrefs: SharedPreferences? = null
        private var discoverPrefs: SharedPreferences? = null
        private var eventsPrefs: SharedPreferences? = null
        private var homeBannerPrefs: SharedPreferences? = null
        private var homeBanner2Prefs: SharedPreferences? = null
        private var homeSuggestionPrefs: SharedPreferences? = null
        private var forceUpdatePrefs: SharedPreferences? = null
        private var changeLogPrefs: SharedPreferences? = null
        private var homeDemoGuidePrefs: SharedPreferences? = null
        private var uncompletedPurchaseFeedbackPrefs: SharedPreferences? = null
        private var menuSmartBannerPrefs: SharedPreferences? = null
        private var lockPodcastSmartBannerPrefs: SharedPreferences? = null
        /**
         * Opened on the file "podcastListSmartBanner", and read and written only under the key of
         * the same name.
         */
        private var podcastListPrefs: SharedPreferences? = null
        private var myPodcastsSmartBannerPrefs: SharedPreferences? = null
        private var myPodcastsTourGuidePrefs: SharedPreferences? = null
        private var faqPrefs: SharedPreferences? = null
        /**
         * Holds three keys, not one: "support" and the two profile smart-banner keys written by
         * the setters near the end of the class.
         */
        private var supportPrefs: SharedPreferences? = null
        private var configPrefs: SharedPreferences? = null
        /**
         * Keys in this file are chosen by the callers of setPlaylistValue and getPlaylistValue,
         * not fixed here.
         */
        private var playlistPrefs: SharedPreferences? = null
        /**
         * Keys in this file are chosen by the callers of hasValue and setFlagTrue, so the file
         * acts as a set of named one-shot flags.
         */
        private var bannerSequencePrefs: SharedPreferences? = null
        /**
         * Holds per-lesson flags under keys built from a lesson id by isLessonComplete and
         * markLessonComplete.
         */
        private var afterPlayPrefs: SharedPreferences? = null
    }


    /**
     * This instance's own context is used only by the raw-resource fallbacks. The token methods
     * take a Context argument of their own, and writePref, readPref and clearPrefs likewise use
     * the one passed in.
     */
    private var context: Context
    init {
        context = baseContext

        // Each handle is opened only while its field is still null, so only the first construction
        // opens files and later ones skip every branch.
        if (mainPrefs == null)
            mainPrefs = LegacyPrefsProvider.getPreferences(baseContext)

        if (userInfoPrefs == null)
            // MODE_PRIVATE limits each file to this app. The file name passed here, together with
            // the key used in the accessors, is what existing installs hold data under, so
            // renaming either one leaves earlier data unread.
            userInfoPrefs = baseContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE)

        if (guidePrefs == null)
            guidePrefs = baseContext.getSharedPreferences("guide", Context.MODE_PRIVATE)

        if (authPrefs == null)
            authPrefs = baseContext.getSharedPreferences("auth", Context.MODE_PRIVATE)

        if (cacheHomePrefs == null)
            cacheHomePrefs = baseContext.getSharedPreferences("cacheHome", Context.MODE_PRIVATE)

        if (lastLessonPrefs == null)
            lastLessonPrefs = baseContext.getSharedPreferences("lastLesson", Context.MODE_PRIVATE)

        if (lastMetaDataPrefs == null)
            lastMetaDataPrefs = baseContext.getSharedPreferences("lastMetaData", Context.MODE_PRIVATE)

        if (lastDataFaPrefs == null)
            lastDataFaPrefs = baseContext.getSharedPreferences("lastDataFa", Context.MODE_PRIVATE)

        if (lastDataPrefs == null)
            lastDataPrefs = baseContext.getSharedPreferences("lastData", Context.MODE_PRIVATE)

        if (guideSubscriptionPrefs == null)
            guideSubscriptionPrefs = baseContext.getSharedPreferences("guide_subscription", Context.MODE_PRIVATE)

        if (guideReferralPrefs == null)
            guideReferralPrefs = baseContext.getSharedPreferences("guide_referral", Context.MODE_PRIVATE)

        if (homeOnBoardingPrefs == null)
            homeOnBoardingPrefs = baseContext.getSharedPreferences("home_on_boarding", Context.MODE_PRIVATE)

        if (signupPrefs == null)
            signupPrefs = baseContext.getSharedPreferences("signup", Context.MODE_PRIVATE)

        if (discoverPrefs == null)
            discoverPrefs = baseContext.getSharedPreferences("discover", Context.MODE_PRIVATE)

        if (eventsPrefs == null)
            eventsPrefs = baseContext.getSharedPreferences("events", Context.MODE_PRIVATE)

        if (homeBannerPrefs == null)
            homeBannerPrefs = baseContext.getSharedPreferences("home_banner", Context.MODE_PRIVATE)

        if (homeBanner2Prefs == null)
            homeBanner2Prefs = baseContext.getSharedPreferences("home_banner2", Context.MODE_PRIVATE)

        if (homeSuggestionPrefs == null)
            homeSuggestionPrefs = baseContext.getSharedPreferences("home_suggestion", Context.MODE_PRIVATE)

        if (forceUpdatePrefs == null)
            forceUpdatePrefs = baseContext.getSharedPreferences("force_update", Context.MODE_PRIVATE)

        if (changeLogPrefs == null)
            // The capitalized file name matches the capitalized key used by initDefaults and
            // changeLog; the two must stay in step.
            changeLogPrefs = baseContext.getSharedPreferences("ChangeLog", Context.MODE_PRIVATE)

        if (homeDemoGuidePrefs == null)
            homeDemoGuidePrefs =
                baseContext.getSharedPreferences("homeDemoGuide", Context.MODE_PRIVATE)

        if (uncompletedPurchaseFeedbackPrefs == null)
            uncompletedPurchaseFeedbackPrefs = baseContext.getSharedPreferences(
                "UncompletedPurchaseFeedback", Context.MODE_PRIVATE
            )

        if (menuSmartBannerPrefs == null)
            menuSmartBannerPrefs =
                baseContext.getSharedPreferences("menuSmartBanner", Context.MODE_PRIVATE)

        if (lockPodcastSmartBannerPrefs == null)
            lockPodcastSmartBannerPrefs =
                baseContext.getSharedPreferences("lockPodcastSmartBanner", Context.MODE_PRIVATE)

        if (podcastListPrefs == null)
            // The handle named podcastListPrefs points at the file called
            // "podcastListSmartBanner", so the field name and the file name differ.
            podcastListPrefs = baseContext.getSharedPreferences(
                "podcastListSmartBanner", Context.MODE_PRIVATE)

        if (myPodcastsSmartBannerPrefs == null)
            myPodcastsSmartBannerPrefs =
                baseContext.getSharedPreferences("myPodcastsSmartBanner", Context.MODE_PRIVATE)

        if (myPodcastsTourGuidePrefs == null)
            myPodcastsTourGuidePrefs =
                baseContext.getSharedPreferences("myPodcastsTourGuide", Context.MODE_PRIVATE)

        if (faqPrefs == null)
            faqPrefs =
                baseContext.getSharedPreferences("faq", Context.MODE_PRIVATE)

        if (supportPrefs == null)
            supportPrefs =
                baseContext.getSharedPreferences("support", Context.MODE_PRIVATE)

        if (configPrefs == null)
            configPrefs =
                baseContext.getSharedPreferences("config", Context.MODE_PRIVATE)

        if (playlistPrefs == null)
            playlistPrefs =
                baseContext.getSharedPreferences("playlist", Context.MODE_PRIVATE)

        if (bannerSequencePrefs == null)
            bannerSequencePrefs =
                baseContext.getSharedPreferences("bannerSequencePreference", Context.MODE_PRIVATE)

        if (afterPlayPrefs == null)
            afterPlayPrefs =
                baseContext.getSharedPreferences("afterPlayPreference", Context.MODE_PRIVATE)
    }


    // Writes a default value for every key that has not been stored yet.
    fun initDefaults() {
        // Each block reads with a null default, so only an absent key is seeded. A stored empty
        // string counts as present and is left alone. The method can run on every start, because
        // after the first run every seeded key exists and each check is false.
        if (mainPrefs!!.getString("app_theme", null) == null) {
            // Each block opens its own editor and calls apply, which updates the in-memory map at
            // once and writes to disk in the background. A later getter in the same run therefore
            // already sees the seeded value.
            val editor = mainPrefs!!.edit()
            editor.putString("app_theme", "0")
            editor.apply()
        }
        if (mainPrefs!!.getString("is_use_dark_mode", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("is_use_dark_mode", "0")
            editor.apply()
        }

        if (mainPrefs!!.getString("is_crash_last_time", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("is_crash_last_time", "0")
            editor.apply()
        }

        // The two migration flags start at "0", and only the setters near the end of the class
        // change them.
        if (mainPrefs!!.getString("migration-xml", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("migration-xml", "0")
            editor.apply()
        }

        if (mainPrefs!!.getString("sqlcipher-xml", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("sqlcipher-xml", "0")
            editor.apply()
        }

        if (mainPrefs!!.getString("appInstall", null) == null) {
            val editor = mainPrefs!!.edit()
            // The install time is written as epoch milliseconds in decimal text, and only on the
            // first run: after that the key exists and this branch is skipped.
            editor.putString("appInstall", Date().time.toString())
            editor.apply()
        }

        if (mainPrefs!!.getString("debugInfo", null) == null) {
            val editor = mainPrefs!!.edit()
            // Uses the same first-run timestamp scheme as appInstall, under a separate key.
            editor.putString("debugInfo", Date().time.toString())
            editor.apply()
        }

        if (mainPrefs!!.getString("appVersion", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("appVersion", "")
            editor.apply()
        }

        if (mainPrefs!!.getString("login_last_state", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("login_last_state", "0")
            editor.apply()
        }

        if (mainPrefs!!.getString("appWelcome", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("appWelcome", "0")
            editor.apply()
        }

        if (mainPrefs!!.getString("first_open", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("first_open", "0")
            editor.apply()
        }

        if (mainPrefs!!.getString("rudderStack", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("rudderStack", "0")
            editor.apply()
        }

        if (mainPrefs!!.getString("purchase_start", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("purchase_start", "0")
            editor.apply()
        }

        if (mainPrefs!!.getString("VerifieID", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("VerifieID", "")
            editor.apply()
        }

        // The seed is plain empty text, not cipher text. After this runs, getAccessToken finds a
        // non-null value and passes "" to decrypt rather than returning null early.
        if (authPrefs!!.getString("accesstoken", null) == null) {
            val editor = authPrefs!!.edit()
            editor.putString("accesstoken", "")
            editor.apply()
        }

        if (mainPrefs!!.getString("seeHomeOnboard", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("seeHomeOnboard", "0")
            editor.apply()
        }

        // Same plain-empty seed as the access token, with the same effect on getRefreshToken.
        if (authPrefs!!.getString("refreshtoken", null) == null) {
            val editor = authPrefs!!.edit()
            editor.putString("refreshtoken", "")
            editor.apply()
        }

        // This check uses 0F rather than null as the test, because getFloat has no null default.
        // An absent key and a stored 0 both read as 0F and become 1F. For example, a fresh install
        // reads 0F and gets 1F, while a stored 1.5 reads as 1.5 and is kept.
        if (mainPrefs!!.getFloat("playbackSpeed", 0F) == 0F) {
            val editor = mainPrefs!!.edit()
            editor.putFloat("playbackSpeed", 1F)
            editor.apply()
        }

        if (mainPrefs!!.getString("skip", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("skip", "0")
            editor.apply()
        }

        if (mainPrefs!!.getString("skipUrl", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("skipUrl", "")
            editor.apply()
        }

        // The cache payloads in the per-feature files are seeded with "", which the fallback
        // getters treat as empty. Seeding therefore does not stop those getters from returning the
        // bundled raw resource.
        if (cacheHomePrefs!!.getString("cacheHome", null) == null) {
            val editor = cacheHomePrefs!!.edit()
            editor.putString("cacheHome", "")
            editor.apply()
        }

        if (mainPrefs!!.getString("imgDNS", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("imgDNS", "")
            editor.apply()
        }

        if (mainPrefs!!.getString("voicDNS", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("voicDNS", "")
            editor.apply()
        }

        if (mainPrefs!!.getString("nextplaymode", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("nextplaymode", "0")
            editor.apply()
        }

        if (mainPrefs!!.getString("default_playlist", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("default_playlist", "")
            editor.apply()
        }

        if (mainPrefs!!.getString("exdate", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("exdate", "0")
            editor.apply()
        }

        if (mainPrefs!!.getString("exdate", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("exdate", "0")
            editor.apply()
        }


        if (mainPrefs!!.getString("fbtoken", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("fbtoken", "")
            editor.apply()
        }

        // The three lastData-style files each get an empty string here, so their getters return ""
        // rather than null after the first run.
        if (lastDataPrefs!!.getString("lastData", null) == null) {
            val editor = lastDataPrefs!!.edit()
            editor.putString("lastData", "")
            editor.apply()
        }

        if (lastDataFaPrefs!!.getString("lastDataFa", null) == null) {
            val editor = lastDataFaPrefs!!.edit()
            editor.putString("lastDataFa", "")
            editor.apply()
        }


        if (lastMetaDataPrefs!!.getString("lastMetaData", null) == null) {
            val editor = lastMetaDataPrefs!!.edit()
            editor.putString("lastMetaData", "")
            editor.apply()
        }

        // Because the read default is 0, an absent key and a stored 0 both take this branch and
        // end up holding 0. The net effect is that the key exists afterwards, while any non-zero
        // value is kept.
        if (mainPrefs!!.getInt("lastChunk", 0) == 0) {
            val editor = mainPrefs!!.edit()
            editor.putInt("lastChunk", 0)
            editor.apply()
        }

        if (lastLessonPrefs!!.getString("lastLesson", null) == null) {
            val editor = lastLessonPrefs!!.edit()
            editor.putString("lastLesson", "")
            editor.apply()
        }

        // This check uses -1 as the test for absence, so a stored 0 survives. An absent key, or a
        // stored -1, becomes 0.
        if (mainPrefs!!.getInt("screenLock", -1) == -1) {
            val editor = mainPrefs!!.edit()
            editor.putInt("screenLock", 0)
            editor.apply()
        }

        // Absence is again detected with -1. The seeded font size of 12 matches the default that
        // fontChunk returns.
        if (mainPrefs!!.getInt("fontchunk", -1) == -1) {
            val editor = mainPrefs!!.edit()
            editor.putInt("fontchunk", 12)
            editor.apply()
        }

        // The unread-chat count starts at 1, and only setChatUnCount changes it.
        if (mainPrefs!!.getInt("chatuncount", -1) == -1) {
            val editor = mainPrefs!!.edit()
            editor.putInt("chatuncount", 1)
            editor.apply()
        }

        if (mainPrefs!!.getString("version", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("version", "")
            editor.apply()
        }

        if (mainPrefs!!.getString("app_update_date", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("app_update_date", "")
            editor.apply()
        }

        if (mainPrefs!!.getString("register_username", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("register_username", "")
            editor.apply()
        }

        // The registration and help-center counters are kept as text and seeded with "0". Callers
        // must parse them to do arithmetic.
        if (mainPrefs!!.getString("register_timer", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("register_timer", "0")
            editor.apply()
        }

        if (mainPrefs!!.getString("register_try", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("register_try", "0")
            editor.apply()
        }

        if (mainPrefs!!.getString("support_count", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("support_count", "0")
            editor.apply()
        }

        // Like the cache payloads, the guide keys in their own files are seeded with "".
        if (guidePrefs!!.getString("guide", null) == null) {
            val editor = guidePrefs!!.edit()
            editor.putString("guide", "")
            editor.apply()
        }

        if (mainPrefs!!.getString("seen_guide_tour", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("seen_guide_tour", "")
            editor.apply()
        }

        if (guideSubscriptionPrefs!!.getString("guide_subscription", null) == null) {
            val editor = guideSubscriptionPrefs!!.edit()
            editor.putString("guide_subscription", "")
            editor.apply()
        }

        if (guideReferralPrefs!!.getString("guide_referral", null) == null) {
            val editor = guideReferralPrefs!!.edit()
            editor.putString("guide_referral", "")
            editor.apply()
        }

        // The flags in the main file from here on are seeded as "0" or "". Their getters return
        // the stored string unchanged, so callers must test for both forms.
        if (mainPrefs!!.getString("start_download_all", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("start_download_all", "0")
            editor.apply()
        }

        if (mainPrefs!!.getString("home_suggestion_answer_id", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("home_suggestion_answer_id", "")
            editor.apply()
        }

        if (mainPrefs!!.getString("home_level_answer_id", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("home_level_answer_id", "")
            editor.apply()
        }

        if (mainPrefs!!.getString("home_interests_answer_id", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("home_interests_answer_id", "")
            editor.apply()
        }

        if (mainPrefs!!.getString("done_wait_page", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("done_wait_page", "")
            editor.apply()
        }

        if (mainPrefs!!.getString("seen_home_demo_guide_tour", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("seen_home_demo_guide_tour", "")
            editor.apply()
        }

        if (mainPrefs!!.getString("demo_allow_lesson", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("demo_allow_lesson", "")
            editor.apply()
        }

        if (mainPrefs!!.getString("is_close_my_podcast_guide", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("is_close_my_podcast_guide", "0")
            editor.apply()
        }

        if (mainPrefs!!.getString("is_see_support_init_popup", null) == null) {
            val editor = mainPrefs!!.edit()
            editor.putString("is_see_support_init_popup", "0")
            editor.apply()
        }

        if (homeOnBoardingPrefs!!.getString("home_on_boarding", null) == null) {
            val editor = homeOnBoardingPrefs!!.edit()
            editor.putString("home_on_boarding", "")
            editor.apply()
        }

        if (signupPrefs!!.getString("signup", null) == null) {
            val editor = signupPrefs!!.edit()
            editor.putString("signup", "")
            editor.apply()
        }

        // The home banner key is seeded "" here, but the homeBanner getter still returns the
        // bundled resource because it treats "" as empty.
        if (homeBannerPrefs!!.getString("home_banner", null) == null) {
            val editor = homeBannerPrefs!!.edit()
            editor.putString("home_banner", "")
            editor.apply()
        }

        if (homeBanner2Prefs!!.getString("home_banner2", null) == null) {
            val editor = homeBanner2Prefs!!.edit()
            editor.putString("home_banner2", "")
            editor.apply()
        }

        if (homeSuggestionPrefs!!.getString("home_suggestion", null) == null) {
            val editor = homeSuggestionPrefs!!.edit()
            editor.putString("home_suggestion", "")
            editor.apply()
        }

        if (forceUpdatePrefs!!.getString("force_update", null) == null) {
            val editor = forceUpdatePrefs!!.edit()
            editor.putString("force_update", "")
            editor.apply()
        }

        if (changeLogPrefs!!.getString("ChangeLog", null) == null) {
            val editor = changeLogPrefs!!.edit()
            editor.putString("ChangeLog", "")
            editor.apply()
        }

        if (homeDemoGuidePrefs!!.getString("homeDemoGuide", null) == null) {
            val editor = homeDemoGuidePrefs!!.edit()
            editor.putString("homeDemoGuide", "")
            editor.apply()
        }

        // Checked and seeded the same way as the others; the condition only wraps across lines.
        if (uncompletedPurchaseFeedbackPrefs!!.getString("UncompletedPurchaseFeedback", null)
            == null
        ) {
            val editor = uncompletedPurchaseFeedbackPrefs!!.edit()
            editor.putString("UncompletedPurchaseFeedback", "")
            editor.apply()
        }

        if (menuSmartBannerPrefs!!.getString("menuSmartBanner", null) == null) {
            val editor = menuSmartBannerPrefs!!.edit()
            editor.putString("menuSmartBanner", "")
            editor.apply()
        }

        if (lockPodcastSmartBannerPrefs!!.getString("lockPodcastSmartBanner", null) == null) {
            val editor = lockPodcastSmartBannerPrefs!!.edit()
            editor.putString("lockPodcastSmartBanner", "")
            editor.apply()
        }

        if (podcastListPrefs!!.getString("podcastListSmartBanner", null) == null) {
            val editor = podcastListPrefs!!.edit()
            editor.putString("podcastListSmartBanner", "")
            editor.apply()
        }

        if (myPodcastsSmartBannerPrefs!!.getString("myPodcastsSmartBanner", null) == null) {
            val editor = myPodcastsSmartBannerPrefs!!.edit()
            editor.putString("myPodcastsSmartBanner", "")
            editor.apply()
        }

        if (myPodcastsTourGuidePrefs!!.getString("myPodcastsTourGuide", null) == null) {
            val editor = myPodcastsTourGuidePrefs!!.edit()
            editor.putString("myPodcastsTourGuide", "")
            editor.apply()
        }

        if (faqPrefs!!.getString("faq", null) == null) {
            val editor = faqPrefs!!.edit()
            editor.putString("faq", "")
            editor.apply()
        }

        if (supportPrefs!!.getString("support", null) == null) {
            val editor = supportPrefs!!.edit()
            editor.putString("support", "")
            editor.apply()
        }

        // The config key is seeded "", so config falls back to its bundled raw resource until
        // setConfig stores non-empty text.
        if (configPrefs!!.getString("config", null) == null) {
            val editor = configPrefs!!.edit()
            editor.putString("config", "")
            editor.apply()
        }

    }


    /**
     * Only the exact strings "Light" and "Dark" select those themes. Anything else, including the
     * seeded "0" or a missing key, yields AppTheme.OS.
     */
    val appTheme: AppTheme
        get() {
            val prefs = mainPrefs!!
            val theme = prefs.getString("app_theme", "0")
            if (theme == "Light") {
                return AppTheme.Light
            }
            else if (theme == "Dark") {
                return AppTheme.Dark
            }
            else {
                return AppTheme.OS
            }
        }

    fun setAppTheme(appTheme: AppTheme) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        // Stores the enum's toString text. A theme round-trips through appTheme only when that
        // text is exactly "Light" or "Dark"; any other text reads back as OS.
        editor.putString("app_theme", appTheme.toString())
        editor.apply()
    }

    /**
     * Returns null only when the key is absent. After initDefaults it returns "" until a
     * suggestion is stored.
     */
    val homeSuggestion: String? get() {
        val prefs = homeSuggestionPrefs!!
        return prefs.getString("home_suggestion", null)
    }

    fun setHomeSuggestion(homeSuggestion: String) {
        val prefs = homeSuggestionPrefs!!
        val editor = prefs.edit()
        editor.putString("home_suggestion", homeSuggestion)
        editor.apply()
    }

    /**
     * Has no raw fallback: callers get whatever is stored, which after seeding is "".
     */
    val changeLog: String? get() {
        val prefs = changeLogPrefs!!
        return prefs.getString("ChangeLog", null)
    }

    fun setChangeLog(changeLog: String){
        val prefs = changeLogPrefs!!
        val editor = prefs.edit()
        editor.putString("ChangeLog", changeLog)
        editor.apply()
    }

    val homeDemoGuide: String? get() {
        val prefs = homeDemoGuidePrefs!!
        return prefs.getString("homeDemoGuide", null)
    }

    fun setHomeDemoGuide(homeDemoGuide: String){
        val prefs = homeDemoGuidePrefs!!
        val editor = prefs.edit()
        editor.putString("homeDemoGuide", homeDemoGuide)
        editor.apply()
    }

    /**
     * Returns the stored text unchanged, so it is "" after seeding and null only before
     * initDefaults runs.
     */
    val forceUpdate: String? get() {
        val prefs = forceUpdatePrefs!!
        return prefs.getString("force_update", null)
    }

    fun setForceUpdate(forceUpdate: String){
        val prefs = forceUpdatePrefs!!
        val editor = prefs.edit()
        editor.putString("force_update", forceUpdate)
        editor.apply()
    }

    /**
     * This getter is non-null. When the stored text is null or empty, it reads the bundled raw
     * resource through DeviceInfoUtils, and if that read yields null it returns "". After
     * initDefaults the key holds "", so the bundled text is used until a setter stores something
     * non-empty.
     */
    val uncompletedPurchaseFeedback: String get() {
        val prefs = uncompletedPurchaseFeedbackPrefs!!
        val data = prefs.getString("UncompletedPurchaseFeedback", null)
        if (data.isNullOrEmpty()) {
            return DeviceInfoUtils().readRawResource(context,RawResources.uncompletedPurchaseFeedback) ?: ""
        } else {
            return data
        }
    }

    /**
     * Storing "" here does not clear the feature: the getter then goes back to the bundled
     * resource.
     */
    fun setUncompletedPurchaseFeedback(uncompletedPurchaseFeedback: String) {
        val prefs = uncompletedPurchaseFeedbackPrefs!!
        val editor = prefs.edit()
        editor.putString("UncompletedPurchaseFeedback", uncompletedPurchaseFeedback)
        editor.apply()
    }

    fun setMenuSmartBanner(menuSmartBanner: String){
        val prefs = menuSmartBannerPrefs!!
        val editor = prefs.edit()
        editor.putString("menuSmartBanner", menuSmartBanner)
        editor.apply()
    }

    /**
     * Uses the same fallback as uncompletedPurchaseFeedback: stored text if non-empty, otherwise
     * the raw resource, otherwise "".
     */
    val menuSmartBanner: String get() {
        val prefs = menuSmartBannerPrefs!!
        val data = prefs.getString("menuSmartBanner", null)
        if (data.isNullOrEmpty()) {
            return DeviceInfoUtils().readRawResource(context,RawResources.menuSmartBanner) ?: ""
        } else {
            return data
        }
    }

    fun setLockPodcastSmartBanner(lockPodcastSmartBanner: String){
        val prefs = lockPodcastSmartBannerPrefs!!
        val editor = prefs.edit()
        editor.putString("lockPodcastSmartBanner", lockPodcastSmartBanner)
        editor.apply()
    }

    /**
     * Same empty-to-bundled fallback, reading its own raw resource, with "" as the last resort.
     */
    val lockPodcastSmartBanner: String get() {
        val prefs = lockPodcastSmartBannerPrefs!!
        val data = prefs.getString("lockPodcastSmartBanner", null)
        if (data.isNullOrEmpty()) {
            return DeviceInfoUtils().readRawResource(context,RawResources.lockPodcastSmartBanner) ?: ""
        } else {
            return data
        }
    }

    fun setPodcastListSmartBanner(podcastListSmartBanner: String){
        val prefs = podcastListPrefs!!
        val editor = prefs.edit()
        editor.putString("podcastListSmartBanner", podcastListSmartBanner)
        editor.apply()
    }

    /**
     * Reads podcastListPrefs, the file named "podcastListSmartBanner", and falls back in the same
     * way.
     */
    val podcastListSmartBanner: String get() {
        val prefs = podcastListPrefs!!
        val data = prefs.getString("podcastListSmartBanner", null)
        if (data.isNullOrEmpty()) {
            return DeviceInfoUtils().readRawResource(context,RawResources.podcastListSmartBanner) ?: ""
        } else {
            return data
        }
    }

    fun setMyPodcastsSmartBanner(myPodcastsSmartBanner: String){
        val prefs = myPodcastsSmartBannerPrefs!!
        val editor = prefs.edit()
        editor.putString("myPodcastsSmartBanner", myPodcastsSmartBanner)
        editor.apply()
    }

    /**
     * Same fallback chain, against the my-podcasts raw resource.
     */
    val myPodcastsSmartBanner: String get() {
        val prefs = myPodcastsSmartBannerPrefs!!
        val data = prefs.getString("myPodcastsSmartBanner", null)
        if (data.isNullOrEmpty()) {
            return DeviceInfoUtils().readRawResource(context,RawResources.myPodcastsSmartBanner) ?: ""
        } else {
            return data
        }
    }

    fun setMyPodcastsTourGuide(myPodcastsTourGuide: String){
        val prefs = myPodcastsTourGuidePrefs!!
        val editor = prefs.edit()
        editor.putString("myPodcastsTourGuide", myPodcastsTourGuide)
        editor.apply()
    }

    /**
     * Unlike the smart-banner getters beside it, this one has no raw fallback and returns exactly
     * what is stored.
     */
    val myPodcastsTourGuide: String? get() {
        val prefs = myPodcastsTourGuidePrefs!!
        return prefs.getString("myPodcastsTourGuide", null)
    }

    /**
     * The flag is stored as free text; initDefaults seeds "0", and callers decide what other
     * values mean.
     */
    fun setFirstOpen(firstOpen: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("first_open", firstOpen)
        editor.apply()
    }

    val firstOpen: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("first_open", null)
    }

    fun setRudderStack(rudderStack: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("rudderStack", rudderStack)
        editor.apply()
    }

    /**
     * Returns the stored text; initDefaults seeds "0".
     */
    val rudderStack: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("rudderStack", null)
    }

    fun setPurchaseStart(purchaseStart: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("purchase_start", purchaseStart)
        editor.apply()
    }

    val purchaseStart: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("purchase_start", null)
    }

    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        NoSuchAlgorithmException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    fun setAccessToken(accessToken: String, context: Context) {
        val prefs = authPrefs!!
        val editor = prefs.edit()
        editor.putString("accesstoken", AesCipher().encrypt(accessToken, context))
        editor.apply()
    }

    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        NoSuchAlgorithmException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    /**
     * Returns null only when the key is absent. After initDefaults the key holds a plain "", which
     * goes to decrypt like any stored value. Decryption exceptions propagate to the caller.
     */
    fun getAccessToken(context: Context): String? {
        val prefs = authPrefs!!
        val encrpted = prefs.getString("accesstoken", null) ?: return null
        return AesCipher().decrypt(encrpted, context)
    }

    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        NoSuchAlgorithmException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    /**
     * Works the same way as setAccessToken: the value is encrypted first and written only if
     * encryption succeeds.
     */
    fun setRefreshToken(refreshtoken: String, context: Context) {
        val prefs = authPrefs!!
        val editor = prefs.edit()
        editor.putString("refreshtoken", AesCipher().encrypt(refreshtoken, context))
        editor.apply()
    }

    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        NoSuchAlgorithmException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    /**
     * Works the same way as getAccessToken, with null only for an absent key.
     */
    fun getRefreshToken(context: Context): String? {
        val prefs = authPrefs!!
        val encrpted = prefs.getString("refreshtoken", null)?:return null
        return AesCipher().decrypt(encrpted, context)
    }

    fun setAppVersion(appVersion: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("appVersion", appVersion)
        editor.apply()
    }

    /**
     * Seeded as "" by initDefaults, so this is null only before seeding.
     */
    val appVersion: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("appVersion", null)
    }

    fun setLoginLastState(loginLastState: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("login_last_state", loginLastState)
        editor.apply()
    }

    /**
     * Seeded "0"; the meaning of other values is left to callers.
     */
    val loginLastState: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("login_last_state", null)
    }

    fun setAppWelcome(appWelcome: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("appWelcome", appWelcome)
        editor.apply()
    }

    val appWelcome: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("appWelcome", null)
    }

    fun setImgDns(imgDNS: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("imgDNS", imgDNS)
        editor.apply()
    }

    /**
     * The host text for images is stored as given, with no validation or normalization.
     */
    val imgDns: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("imgDNS", null)
    }

    fun setVoiceDns(voiceDNS: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        // The stored key is spelled differently from the property name. Existing installs hold
        // data under this spelling, so it must stay as it is.
        editor.putString("voicDNS", voiceDNS)
        editor.apply()
    }

    val voiceDns: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("voicDNS", null)
    }

    fun setSeeHomeOnboard(seeHomeOnboard: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("seeHomeOnboard", seeHomeOnboard)
        editor.apply()
    }

    val seeHomeOnboard: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("seeHomeOnboard", null)
    }

    fun setAppInstall(appInstall: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("appInstall", appInstall)
        editor.apply()
    }

    /**
     * Returns the first-run epoch-millisecond text written by initDefaults unless setAppInstall
     * has replaced it.
     */
    val appInstall: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("appInstall", null)
    }

    fun setNextPlayMode(nextplaymode: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("nextplaymode", nextplaymode)
        editor.apply()
    }

    /**
     * Seeded "0"; stored and returned as text, not as a number.
     */
    val nextPlayMode: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("nextplaymode", null)
    }

    /**
     * The speed is stored as a float, unlike most values here. Writing 0F would be replaced by 1F
     * on the next initDefaults run.
     */
    fun setPlaybackSpeed(speed: Float) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putFloat("playbackSpeed", speed)
        editor.apply()
    }

    /**
     * The 1F default covers only a missing key; a stored value is returned as it is.
     */
    val playbackSpeed: Float get() {
        val prefs = mainPrefs!!
        return prefs.getFloat("playbackSpeed", 1F)
    }

    fun setDefaultPlaylist(defaultPlaylist: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("default_playlist", defaultPlaylist)
        editor.apply()
    }

    /**
     * Seeded "" by initDefaults, so an empty string means no default playlist has been set.
     */
    val defaultPlaylist: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("default_playlist", null)
    }


    fun setVersion(version: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("version", version)
        editor.apply()
    }


    /**
     * A separate key from "appVersion"; both are seeded "" and are set independently.
     */
    val version: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("version", null)
    }

    fun setRegisterTimer(registerTimer: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("register_timer", registerTimer)
        editor.apply()
    }

    /**
     * This is text: see the existing note in initDefaults about parsing before doing arithmetic.
     */
    val registerTimer: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("register_timer", null)
    }

    fun setRegisterTry(registerTry: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("register_try", registerTry)
        editor.apply()
    }

    /**
     * Text counter seeded "0"; callers parse it and write it back through setRegisterTry.
     */
    val registerTry: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("register_try", null)
    }

    fun setRegisterUsername(registerUsername: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("register_username", registerUsername)
        editor.apply()
    }

    val registerUsername: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("register_username", null)
    }

    /**
     * Writes the guide file; there is no matching getter in this class.
     */
    fun setGuide(guide: String) {
        val prefs = guidePrefs!!
        val editor = prefs.edit()
        editor.putString("guide", guide)
        editor.apply()
    }

    fun setStartDownloadAll(startDownloadAll: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("start_download_all", startDownloadAll)
        editor.apply()
    }

    /**
     * Seeded "0"; returned as stored.
     */
    val startDownloadAll: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("start_download_all", null)
    }

    fun setSeenGuideTour(seenGuideTour: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("seen_guide_tour", seenGuideTour)
        editor.apply()
    }

    /**
     * Seeded "", not "0", so callers should not treat "0" as the only unseen value.
     */
    val seenGuideTour: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("seen_guide_tour", null)
    }

    fun setSeenHomeDemoGuideTour(seenHomeDemoGuideTour: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("seen_home_demo_guide_tour", seenHomeDemoGuideTour)
        editor.apply()
    }

    /**
     * Also seeded "", like seenGuideTour.
     */
    val seenHomeDemoGuideTour: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("seen_home_demo_guide_tour", null)
    }

    fun setDemoAllowLesson(demoAllowLesson: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("demo_allow_lesson", demoAllowLesson)
        editor.apply()
    }

    val demoAllowLesson: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("demo_allow_lesson", null)
    }

    /**
     * Write-only here; the value is seeded "" by initDefaults.
     */
    fun setDoneWaitPage(doneWaitPage: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("done_wait_page", doneWaitPage)
        editor.apply()
    }

    fun setIsCloseMyPodcastGuide(isCloseMyPodcastGuide: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("is_close_my_podcast_guide", isCloseMyPodcastGuide)
        editor.apply()
    }

    /**
     * Without JvmName, Kotlin would name the Java getter after the property itself, because the
     * name starts with "is". The annotation forces the getIsCloseMyPodcastGuide form for Java
     * callers.
     */
    @get:JvmName("getIsCloseMyPodcastGuide") val isCloseMyPodcastGuide: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("is_close_my_podcast_guide", null)
    }

    fun setGuideSubscription(guideSubscription: String) {
        val prefs = guideSubscriptionPrefs!!
        val editor = prefs.edit()
        editor.putString("guide_subscription", guideSubscription)
        editor.apply()
    }

    fun setGuideReferral(guideReferral: String) {
        val prefs = guideReferralPrefs!!
        val editor = prefs.edit()
        editor.putString("guide_referral", guideReferral)
        editor.apply()
    }

    /**
     * Non-null with the same chain as the smart-banner getters: the stored text, then the bundled
     * raw resource, then "".
     */
    val guideReferral: String get() {
        val prefs = guideReferralPrefs!!
        val data = prefs.getString("guide_referral", null)
        if (data.isNullOrEmpty()) {
            return DeviceInfoUtils().readRawResource(context,RawResources.guideReferral) ?: ""
        } else {
            return data
        }
    }

    /**
     * Writes the support-popup key; the parameter name does not change which key is written.
     */
    fun setIsSeeSupportInitPopup(isCloseMyPodcastGuide: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("is_see_support_init_popup", isCloseMyPodcastGuide)
        editor.apply()
    }

    /**
     * Seeded "0"; JvmName keeps the Java getter as getIsSeeSupportInitPopup.
     */
    @get:JvmName("getIsSeeSupportInitPopup") val isSeeSupportInitPopup: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("is_see_support_init_popup", null)
    }

    fun setIsHome(isHome: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("isHome", isHome)
        editor.apply()
    }

    /**
     * This key is not seeded by initDefaults, so the "0" here is the only default it gets.
     */
    @get:JvmName("getIsHome") val isHome: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("isHome", "0")
    }

    /**
     * Any text is accepted, but isCrashLastTime reports true only for "1".
     */
    fun setIsCrashLastTime(value: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("is_crash_last_time", value)
        editor.apply()
    }

    /**
     * True only when the stored text is exactly "1". Values such as "0", "", "true" or an absent
     * key all give false.
     */
    val isCrashLastTime: Boolean
        get() {
            val prefs = mainPrefs!!
            val status = prefs.getString("is_crash_last_time", null)
            return status != null && status.isNotEmpty() && status.contentEquals("1")
        }

    /**
     * Maps the boolean to "1" or "0", the same text that isUseDarkMode tests for.
     */
    fun setUseDarkMode(useDarkMode: Boolean){
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        if (useDarkMode)
            editor.putString("is_use_dark_mode", "1")
        else
            editor.putString("is_use_dark_mode", "0")
        editor.apply()
    }

    /**
     * Reads "1" as true and every other value as false, matching setUseDarkMode.
     */
    val isUseDarkMode: Boolean
        get() {
            val prefs = mainPrefs!!
            val status = prefs.getString("is_use_dark_mode", null)
            return status != null && status.isNotEmpty() && status.contentEquals("1")
        }

    /**
     * The profile fields sit in their own file, so clearing the main file leaves them in place.
     */
    fun setFirstName(firstName: String) {
        val prefs = userInfoPrefs!!
        val editor = prefs.edit()
        editor.putString("first_name", firstName)
        editor.apply()
    }

    /**
     * Not seeded, so this returns null until setFirstName has run.
     */
    val firstName: String? get() {
        val prefs = userInfoPrefs!!
        return prefs.getString("first_name", null)
    }

    fun setLastName(lastName: String) {
        val prefs = userInfoPrefs!!
        val editor = prefs.edit()
        editor.putString("last_name", lastName)
        editor.apply()
    }

    val lastName: String? get() {
        val prefs = userInfoPrefs!!
        return prefs.getString("last_name", null)
    }

    fun setGender(gender: String) {
        val prefs = userInfoPrefs!!
        val editor = prefs.edit()
        editor.putString("gender", gender)
        editor.apply()
    }

    val gender: String? get() {
        val prefs = userInfoPrefs!!
        return prefs.getString("gender", null)
    }

    fun setBirthday(birthday: String) {
        val prefs = userInfoPrefs!!
        val editor = prefs.edit()
        editor.putString("birthday", birthday)
        editor.apply()
    }

    val birthday: String? get() {
        val prefs = userInfoPrefs!!
        return prefs.getString("birthday", null)
    }

    /**
     * Stores whatever text is passed under the "avatar" key of the profile file.
     */
    fun setAvatar(firstName: String) {
        val prefs = userInfoPrefs!!
        val editor = prefs.edit()
        editor.putString("avatar", firstName)
        editor.apply()
    }

    val avatar: String? get() {
        val prefs = userInfoPrefs!!
        return prefs.getString("avatar", null)
    }

    /**
     * Write-only here; initDefaults seeds "0".
     */
    fun setExDate(exDate: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("exdate", exDate)
        editor.apply()
    }

    fun setVerifieId(verifieID: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("VerifieID", verifieID)
        editor.apply()
    }

    /**
     * Seeded "" by initDefaults.
     */
    val verifieId: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("VerifieID", null)
    }

    fun setScreenLock(screenLock: Int) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putInt("screenLock", screenLock)
        editor.apply()
    }

    /**
     * The 0 default covers only a missing key; initDefaults also turns a stored -1 into 0.
     */
    val screenLock: Int get() {
        val prefs = mainPrefs!!
        return prefs.getInt("screenLock", 0)
    }

    fun setFontChunk(fontChunk: Int) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putInt("fontchunk", fontChunk)
        editor.apply()
    }
    /**
     * The default of 12 matches the value that initDefaults seeds.
     */
    val fontChunk: Int get() {
        val prefs = mainPrefs!!
        return prefs.getInt("fontchunk", 12)
    }

    /**
     * Stored as an int. Reading this key with getString, as getPrefValue does, would throw
     * ClassCastException.
     */
    fun setChatUnCount(chatUnCount: Int) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putInt("chatuncount", chatUnCount)
        editor.apply()
    }

    /**
     * Also an int key, so it cannot be read through getPrefValue either.
     */
    fun setLastChunk(lastChunk: Int) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putInt("lastChunk", lastChunk)
        editor.apply()
    }

    fun setLastLesson(lastLesson: String) {
        val prefs = lastLessonPrefs!!
        val editor = prefs.edit()
        editor.putString("lastLesson", lastLesson)
        editor.apply()
    }

    /**
     * Seeded "" by initDefaults, so this is null only before seeding.
     */
    val lastLesson: String? get() {
        val prefs = lastLessonPrefs!!
        return prefs.getString("lastLesson", null)
    }

    fun setLastMetaData(lastMetaData: String) {
        val prefs = lastMetaDataPrefs!!
        val editor = prefs.edit()
        editor.putString("lastMetaData", lastMetaData)
        editor.apply()
    }

    val lastMetaData: String? get() {
        val prefs = lastMetaDataPrefs!!
        return prefs.getString("lastMetaData", null)
    }

    fun setLastDataFa(lastDataFa: String) {
        val prefs = lastDataFaPrefs!!
        val editor = prefs.edit()
        editor.putString("lastDataFa", lastDataFa)
        editor.apply()
    }

    /**
     * The two lastData keys are separate files and are set independently; neither setter touches
     * the other.
     */
    val lastDataFa: String? get() {
        val prefs = lastDataFaPrefs!!
        return prefs.getString("lastDataFa", null)
    }

    fun setLastData(lastData: String) {
        val prefs = lastDataPrefs!!
        val editor = prefs.edit()
        editor.putString("lastData", lastData)
        editor.apply()
    }

    val lastData: String? get() {
        val prefs = lastDataPrefs!!
        return prefs.getString("lastData", null)
    }

    fun setCacheHome(cashHome: String) {
        val prefs = cacheHomePrefs!!
        val editor = prefs.edit()
        editor.putString("cacheHome", cashHome)
        editor.apply()
    }

    /**
     * Seeded "" by initDefaults; the whole cached payload is kept as a single string.
     */
    val cacheHome: String? get() {
        val prefs = cacheHomePrefs!!
        return prefs.getString("cacheHome", null)
    }

    fun setHomeOnBoarding(homeOnBoarding: String) {
        val prefs = homeOnBoardingPrefs!!
        val editor = prefs.edit()
        editor.putString("home_on_boarding", homeOnBoarding)
        editor.apply()
    }

    /**
     * Write-only here; the signup file holds just this one key.
     */
    fun setSignup(signup: String) {
        val prefs = signupPrefs!!
        val editor = prefs.edit()
        editor.putString("signup", signup)
        editor.apply()
    }

    fun setDiscover(discover: String) {
        val prefs = discoverPrefs!!
        val editor = prefs.edit()
        editor.putString("discover", discover)
        editor.apply()
    }

    /**
     * Not seeded by initDefaults, so both an absent key and "" fall back to the bundled resource.
     * This getter is nullable and returns whatever the raw read yields, null included.
     */
    val discover: String? get() {
        val prefs = discoverPrefs!!
        val data = prefs.getString("discover", null)
        if (data.isNullOrEmpty()) {
            return DeviceInfoUtils().readRawResource(context,RawResources.discover)
        } else {
            return data
        }
    }

    fun setEvents(events: String) {
        val prefs = eventsPrefs!!
        val editor = prefs.edit()
        editor.putString("events", events)
        editor.apply()
    }

    /**
     * Uses the same nullable fallback as discover; the events key is also not seeded.
     */
    val events: String? get() {
        val prefs = eventsPrefs!!
        val data = prefs.getString("events", null)
        if (data.isNullOrEmpty()) {
            return DeviceInfoUtils().readRawResource(context,RawResources.events)
        } else {
            return data
        }
    }

    fun setHomeBanner(homeBanner: String) {
        val prefs = homeBannerPrefs!!
        val editor = prefs.edit()
        editor.putString("home_banner", homeBanner)
        editor.apply()
    }

    /**
     * Uses the nullable fallback. The key is seeded "", which still counts as empty here.
     */
    val homeBanner: String? get() {
        val prefs = homeBannerPrefs!!
        val data = prefs.getString("home_banner", null)
        if (data.isNullOrEmpty()) {
            return DeviceInfoUtils().readRawResource(context,RawResources.homeBanner)
        } else {
            return data
        }
    }

    /**
     * Write-only here; the second home banner file has no getter in this class.
     */
    fun setHomeBanner2(homeBanner2: String) {
        val prefs = homeBanner2Prefs!!
        val editor = prefs.edit()
        editor.putString("home_banner2", homeBanner2)
        editor.apply()
    }

    fun setHomeSuggestionAnswerId(homeSuggestionAnswerId: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("home_suggestion_answer_id", homeSuggestionAnswerId)
        editor.apply()
    }

    val homeSuggestionAnswerId: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("home_suggestion_answer_id", null)
    }

    fun setHomeLevelAnswerId(homeLevelAnswerId: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("home_level_answer_id", homeLevelAnswerId)
        editor.apply()
    }

    val homeLevelAnswerId: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("home_level_answer_id", null)
    }

    fun setHomeInterestsAnswerId(homeInterestsAnswerId: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("home_interests_answer_id", homeInterestsAnswerId)
        editor.apply()
    }

    /**
     * Seeded "" and returned as stored.
     */
    val homeInterestsAnswerId: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("home_interests_answer_id", null)
    }

    /**
     * Writes "home_job_answer_id", a key that initDefaults does not seed.
     */
    fun setHomeJobAnswerId(homeInterestsAnswerId: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("home_job_answer_id", homeInterestsAnswerId)
        editor.apply()
    }

    /**
     * Because the key is never seeded, this returns null until setHomeJobAnswerId runs, unlike the
     * other answer-id getters, which return "".
     */
    val homeJobAnswerId: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("home_job_answer_id", null)
    }

    /**
     * Write-only here; seeded "0".
     */
    fun setSkip(skip: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("skip", skip)
        editor.apply()
    }

    fun setSkipUrl(skipUrl: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("skipUrl", skipUrl)
        editor.apply()
    }

    val skipUrl: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("skipUrl", null)
    }

    /**
     * Both migration flags start as "0" from initDefaults; callers set them as each step
     * completes.
     */
    fun setMigrationXml(migrationXml: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("migration-xml", migrationXml)
        editor.apply()
    }

    val migrationXml: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("migration-xml", null)
    }

    fun setSqlcipherXml(migrationSqlcipher: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString("sqlcipher-xml", migrationSqlcipher)
        editor.apply()
    }

    val sqlcipherXml: String? get() {
        val prefs = mainPrefs!!
        return prefs.getString("sqlcipher-xml", null)
    }

    /**
     * This key and "GarvoDexPro" share the support file with the "support" key, so clearing that
     * file affects all three.
     */
    fun setGarvoDexProfileSmartBanner(support: String) {
        val prefs = supportPrefs!!
        val editor = prefs.edit()
        editor.putString("GarvoDexProfileSmartBanner", support)
        editor.apply()
    }

    /**
     * Nullable fallback: the stored text if non-empty, otherwise the bundled resource or null. The
     * key shares the support file.
     */
    val garvoDexProfileSmartBanner: String? get() {
        val prefs = supportPrefs!!
        val data = prefs.getString("GarvoDexProfileSmartBanner", null)
        if (data.isNullOrEmpty()) {
            return DeviceInfoUtils().readRawResource(context,RawResources.GarvoDexProfileSmartBanner)
        } else {
            return data
        }
    }

    fun setGarvoDexPro(support: String) {
        val prefs = supportPrefs!!
        val editor = prefs.edit()
        editor.putString("GarvoDexPro", support)
        editor.apply()
    }

    /**
     * Same nullable fallback, in the same shared support file.
     */
    val garvoDexPro: String? get() {
        val prefs = supportPrefs!!
        val data = prefs.getString("GarvoDexPro", null)
        if (data.isNullOrEmpty()) {
            return DeviceInfoUtils().readRawResource(context,RawResources.GarvoDexPro)
        } else {
            return data
        }
    }

    fun setSupport(support: String) {
        val prefs = supportPrefs!!
        val editor = prefs.edit()
        editor.putString("support", support)
        editor.apply()
    }

    /**
     * Same nullable fallback; this key is seeded "" by initDefaults.
     */
    val support: String? get() {
        val prefs = supportPrefs!!
        val data = prefs.getString("support", null)
        if (data.isNullOrEmpty()) {
            return DeviceInfoUtils().readRawResource(context,RawResources.support)
        } else {
            return data
        }
    }

    /**
     * Write-only here; the faq file holds this single key.
     */
    fun setFaq(faq: String) {
        val prefs = faqPrefs!!
        val editor = prefs.edit()
        editor.putString("faq", faq)
        editor.apply()
    }

    fun setConfig(support: String) {
        val prefs = configPrefs!!
        val editor = prefs.edit()
        editor.putString("config", support)
        editor.apply()
    }

    /**
     * Returns the bundled config text until a non-empty config is stored; the result can be null
     * if that raw read yields null.
     */
    val config: String? get() {
        val prefs = configPrefs!!
        val data = prefs.getString("config", null)
        if (data.isNullOrEmpty()) {
            return DeviceInfoUtils().readRawResource(context,RawResources.config)
        } else {
            return data
        }
    }

    /**
     * Writes a caller-chosen key in the playlist file. A second call with the same name overwrites
     * the first.
     */
    fun setPlaylistValue(name: String, value: String){
        val prefs = playlistPrefs!!
        val editor = prefs.edit()
        editor.putString(name,value)
        editor.apply()
    }

    /**
     * Returns null for a name that has never been set; no default is applied.
     */
    fun getPlaylistValue(name: String): String? {
        val prefs = playlistPrefs!!
        return prefs.getString(name, null)
    }

    /**
     * Reads any string key from the main file. It throws ClassCastException for keys stored as
     * other types, such as "playbackSpeed", "screenLock", "fontchunk", "chatuncount" or
     * "lastChunk".
     */
    fun getPrefValue(name: String): String? {
        val prefs = mainPrefs!!
        return prefs.getString(name, null)
    }

    /**
     * Always stores text. Using it on a key that other code reads with getInt or getFloat would
     * make those reads throw ClassCastException.
     */
    fun setMainValue(name: String, value: String) {
        val prefs = mainPrefs!!
        val editor = prefs.edit()
        editor.putString(name, value)
        editor.apply()
    }

    // Values of the main file that AppUtils saves and reads under their own keys; a value never
    // saved reads as "" (the feature flag as "0").
    fun setAccountName(accountName: String) = setMainValue("account_name", accountName)
    val accountName: String get() = getPrefValue("account_name") ?: ""
    fun setFeatureFlag(featureFlag: String) = setMainValue("feature_flag", featureFlag)
    val featureFlag: String get() = getPrefValue("feature_flag") ?: "0"
    fun setUserToken(userToken: String) = setMainValue("user_token", userToken)
    val userToken: String get() = getPrefValue("user_token") ?: ""
    fun setShownGuides(shownGuides: String) = setMainValue("shown_guides", shownGuides)
    val shownGuides: String get() = getPrefValue("shown_guides") ?: ""
    fun setReferralCode(referralCode: String) = setMainValue("referral_code", referralCode)
    fun setCampaignCode(campaignCode: String) = setMainValue("campaign_code", campaignCode)
    fun setLanguage(language: String) = setMainValue("language", language)
    val language: String get() = getPrefValue("language") ?: ""
    fun setServerUrl(serverUrl: String) = setMainValue("server_url", serverUrl)
    fun setInviteLink(inviteLink: String) = setMainValue("invite_link", inviteLink)
    // The help-center visits, counted where SupportActivity opens; initDefaults seeds "0".
    fun setSupportCount(supportCount: String) = setMainValue("support_count", supportCount)
    /**
     * Nullable, unlike its neighbours, so it returns null until initDefaults or a setter has run.
     */
    val supportCount: String? get() = getPrefValue("support_count")
    // When the register reminder's three-day wait began (epoch ms), stored by its first check.
    fun setRegistrationTimestamp(registrationTimestamp: String) = setMainValue("registration_timestamp", registrationTimestamp)
    /**
     * Nullable and never seeded, so null means the wait has not started.
     */
    val registrationTimestamp: String? get() = getPrefValue("registration_timestamp")

    /**
     * Builds "<lessonId>_complete" when complete is true and "<lessonId>_not_complete" otherwise,
     * then tests that one key for "1". For lesson id "42" with complete true, it reads
     * "42_complete". The two flags are independent, so both can be true at once.
     */
    fun isLessonComplete(lessonId: String, complete: Boolean): Boolean {
        val prefs = afterPlayPrefs!!
        val notCompleteKey = "${lessonId}_not_complete"
        val completedKey = "${lessonId}_complete"
        val key = if (complete) completedKey else notCompleteKey
        val status = prefs.getString(key, null)
        return status != null && status.isNotEmpty() && status.contentEquals("1")
    }

    /**
     * Only sets the chosen flag to "1" and never clears the other one. Because this class has no
     * method that removes these keys, once a flag is set it stays set until the file is cleared.
     */
    fun markLessonComplete(lessonId: String, complete: Boolean) {
        val prefs = afterPlayPrefs!!
        val editor = prefs.edit()
        val notCompleteKey = "${lessonId}_not_complete"
        val completedKey = "${lessonId}_complete"
        val key = if (complete) completedKey else notCompleteKey
        editor.putString(key, "1")
        editor.apply()
    }

    /**
     * Any non-empty string counts as set, not just the "1" that setFlagTrue writes. An absent key
     * or "" gives false.
     */
    fun hasValue(name:String): Boolean {
        val prefs = bannerSequencePrefs!!
        val status = prefs.getString(name, null)
        return if (status.isNullOrEmpty()) false else true
    }

    /**
     * Marks the named key by writing "1". Repeating the call is harmless, since it writes the same
     * value.
     */
    fun setFlagTrue(name:String){
        val prefs = bannerSequencePrefs!!
        val editor = prefs.edit()
        editor.putString(name,"1")
        editor.apply()
    }

    /**
     * Opens the named file on every call rather than using the cached handles. For a name this
     * class also opens, Android hands back the same SharedPreferences object, so the cached handle
     * sees the write.
     */
    fun writePref(context: Context, pref: String, key: String, value: String) {
        val mypPrefs = context.getSharedPreferences(pref, Context.MODE_PRIVATE)
        val editor = mypPrefs.edit()
        editor.putString(key, value)
        editor.apply()
    }

    /**
     * Returns null for an absent key or an unknown file; a key of another stored type throws
     * ClassCastException.
     */
    fun readPref(context: Context, pref: String, key: String): String? {
        val myPrefs = context.getSharedPreferences(pref, Context.MODE_PRIVATE)
        return myPrefs.getString(key, null)
    }

    /**
     * Clears every key in the named file. Clearing "auth" removes both tokens, so their getters
     * return null until initDefaults seeds them again.
     */
    fun clearPrefs(context: Context, pref: String) {
        try {
            val myPrefs = context.getSharedPreferences(pref, Context.MODE_PRIVATE)
            val editor = myPrefs.edit()
            editor.clear()
            editor.apply()
        } catch (ex: Exception) {
            // Any exception is logged and swallowed, so the caller gets no sign that the clear
            // failed.
            FileLogger().logError(ex.message, "SharedHandler1", ex)
        }
    }

}
