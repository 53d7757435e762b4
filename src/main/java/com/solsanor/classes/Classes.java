package com.solsanor.classes;

import android.content.Context;

import com.garvodex.base.model.Category;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.AppPreferences;
import com.garvodex.base.utils.DeviceInfoUtils;
import com.garvodex.base.utils.FileLogger;
import com.solsanor.utils.AppUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.calendar.Header;
import app.database.DatabaseHelper;
import app.esl.ApiClient;
import app.esl.LessonDataLoader;
import okhttp3.MediaType;

/**
 * The app's client of its API and content server, with the shared state that the screens keep in
 * one place. Every request goes through ApiClient, so retries, logging and the 401/403 handling
 * are the same as everywhere else. Each call returns the reply body, or "" when the request fails.
 * API paths are joined to SERVICE_URL, sign-in paths to AUTH_URL (both from the env asset and
 * ending in "/"), and content files to the image host (the guest base when logged out).
 */
public class Classes {

    /**
     * The screen in front. Each screen sets it to itself in onCreate or onResume.
     */
    public static Context appContext;
    public static Context activityContext;

    /**
     * Set by the launching screen (new AppPreferences(this)); every instance shares the same files.
     */
    public static AppPreferences preferences;
    public static AppPreferences prefs;

    public static String T = "Classes";
    public static String testValue = "testisbest";
    public static String privacyPolicyUrl = "https://vendor.example/privacy/";
    public static String reminderChannelId = "playlistReminder";

    /**
     * True once the config feeds have been requested in this process.
     */
    public static boolean debugEnabled = false;
    public static int retryCount = 0;
    /**
     * A background request is cancelled after this long.
     */
    public static long shortDelayMs = 30000;
    /**
     * How long a requested login code stays valid, and how long the resend countdown runs.
     */
    public static long cacheExpiryMs = 120000;
    public static long requestDelayMs = 1000;
    public static int seekStep = 10000;
    public static int totalLessons = 1300;

    public enum FilterTypes {
        avcSortGARVODEX, avcSortEslNumber, avcSortMostViewed, avcSortEasy2Hard, avcSortHard2Easy,
        avcSortShort2Long, avcSortLong2Short, avcSortDownloaded, avcSortPlayed
    }

    private static List<Header> getHeaders() {
        List<Header> headers = new ArrayList<>();
        headers.add(new Header("Content-Type", "application/json"));
        headers.add(new Header("Authorization", new DatabaseHelper().getBearerToken(appContext)));
        return headers;
    }

    private static String getRequest(String url) {
        return new ApiClient().executeRequest(appContext, null, null, getHeaders(), "GET", url);
    }

    private static String postRequest(String url, JSONObject body) {
        return new ApiClient().executeRequest(appContext, body.toString(), MediaType.parse("application/json"), getHeaders(), "POST", url);
    }

    private static String getApiUrl() {
        return new ApiClient().getBaseUrl(appContext);
    }

    private static String getAuthUrl() {
        return new AppConfig(appContext).getConfigA(appContext);
    }

    /**
     * Config feeds live under app-files/ on the content host, as TourGuideSync reads them.
     */
    private static String fetchAppFile(String name) {
        return new ApiClient().executeRequest(appContext, null, null, new ArrayList<>(), "GET", new ApiClient().getCachedBaseUrl(appContext) + "app-files/" + name);
    }

    /**
     * Reply: {status}. true means a code was sent to the number.
     */
    public static String requestSmsCode(String phoneNumber) {
        try {
            JSONObject body = new JSONObject();
            body.put("client_id", new AppConfig(appContext).getConfigB(appContext));
            body.put("connection", "sms");
            body.put("phone_number", phoneNumber);
            return postRequest(getAuthUrl() + "passwordless/start", body);
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "Classes5", e);
        }
        return "";
    }

    /**
     * Reply: {access_token, refresh_token, scope, expires_in, encrypt_key}.
     */
    public static String verifySmsCode(String phoneNumber, String code) {
        try {
            JSONObject body = new JSONObject();
            body.put("client_id", new AppConfig(appContext).getConfigB(appContext));
            body.put("username", phoneNumber);
            body.put("otp", code);
            return postRequest(getAuthUrl() + "passwordless/verify", body);
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "Classes6", e);
        }
        return "";
    }

    /**
     * Reply: {access_token, scope, expires_in}.
     */
    public static String refreshAuthToken() {
        return new ApiClient().requestAccessToken(appContext);
    }

    public static void saveExpiryTime(long validityInSeconds) {
        new AppConfig(appContext).saveExpiryTime(appContext, validityInSeconds);
    }

    public static String checkHealth() {
        return getRequest(getApiUrl() + "v3/health_check");
    }

    /**
     * Reply: {base_url}, the base that guests read lessons and files from.
     */
    public static String fetchCdnConfig() {
        return getRequest(getApiUrl() + "v3/cdn_config");
    }

    /**
     * Reply: {image, voice}, the hosts of lesson images and audio.
     */
    public static String fetchCdnList() {
        return getRequest(getApiUrl() + "v3/cdn_list");
    }

    public static String fetchCdnCheckXml() {
        return fetchAppFile("GarvoDexCDNCheck.xml");
    }

    /**
     * Reply: {update, apk_link, apk_link_2, url, is_force}.
     */
    public static String checkAppVersion() {
        return getRequest(getApiUrl() + "v3/app_version?version_code=" + AppUtils.getVersionCode(appContext));
    }

    /**
     * Reply: {first_name, last_name, gender, birthday, job, purpose, level, topics, avatar, plan,
     * remaining_days_expire, purchase_list[{amount, date, date_epoch, zarinpal_authority}]}.
     */
    public static String fetchUserProfile() {
        return getRequest(getApiUrl() + "v3/profile");
    }

    /**
     * Sends the profile as the preferences hold it, with the keys that fetchUserProfile returns.
     */
    public static String updateUserProfile() {
        try {
            AppPreferences appPreferences = new AppPreferences(appContext);
            JSONObject body = new JSONObject();
            body.put("first_name", appPreferences.getFirstName());
            body.put("last_name", appPreferences.getLastName());
            body.put("gender", appPreferences.getGender());
            body.put("birthday", appPreferences.getBirthday());
            body.put("job", appPreferences.getHomeJobAnswerId());
            body.put("purpose", appPreferences.getHomeSuggestionAnswerId());
            body.put("level", appPreferences.getHomeLevelAnswerId());
            body.put("topics", appPreferences.getHomeInterestsAnswerId());
            body.put("avatar", appPreferences.getAvatar());
            return postRequest(getApiUrl() + "v3/profile", body);
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "Classes7", e);
        }
        return "";
    }

    /**
     * Reply: a JSON array of first names.
     */
    public static String fetchFirstNames() {
        return getRequest(getApiUrl() + "v3/first_names");
    }

    public static String updateDeviceToken(String fcmToken, String deviceId) {
        try {
            JSONObject body = new JSONObject();
            body.put("fcm_token", fcmToken);
            body.put("device_id", deviceId);
            return postRequest(getApiUrl() + "v3/device_token", body);
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "Classes8", e);
        }
        return "";
    }

    /**
     * Reply: {status}, true when a trial is offered to this user.
     */
    public static String checkTrialPlan() {
        return getRequest(getApiUrl() + "v3/trial");
    }

    /**
     * Reply: {code}, "success" when the trial was started.
     */
    public static String enableTrialPlan() {
        return postRequest(getApiUrl() + "v3/trial", new JSONObject());
    }

    public static String rateLesson(String lessonNumber, String rate) {
        try {
            JSONObject body = new JSONObject();
            body.put("lesson", lessonNumber);
            body.put("rate", rate);
            return postRequest(getApiUrl() + "v3/rate", body);
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "Classes9", e);
        }
        return "";
    }

    /**
     * Reply: {status}; "None" when the code is unknown.
     */
    public static String getPlaylistByDiscountCode(String code) {
        try {
            JSONObject body = new JSONObject();
            body.put("code", code);
            return postRequest(getApiUrl() + "v3/discount_code", body);
        } catch (Exception e) {
            new FileLogger().logError(e.getMessage(), "Classes10", e);
        }
        return "";
    }

    /**
     * The lesson list XML (GarvoDexUpdate) of the given type, for a signed-in user.
     */
    public static String fetchGarvoDexList(String type) {
        return getRequest(getApiUrl() + "v3/lesson-list/" + type + ".xml");
    }

    /**
     * The lesson list XML (GarvoDexUpdate) on the guest base.
     */
    public static String fetchEslList() {
        return getRequest(new ApiClient().getApiBaseUrl(appContext) + "esl-list.xml");
    }

    public static String decryptLessonData(byte[] data) {
        return new LessonDataLoader().decryptLesson(appContext, data);
    }

    public static String getImageUrl(String number) {
        return new AppConfig(appContext).buildImagePath(appContext, number);
    }

    public static String fetchSupportXml() {
        return fetchAppFile("GarvoDexSupportXML.xml");
    }

    public static String fetchSubscriptionXml() {
        return fetchAppFile("GarvoDexSubscriptionXML.xml");
    }

    public static String fetchHomeSmartBannerXml() {
        return fetchAppFile("GarvoDexHomeSmartBannerXML.xml");
    }

    public static String fetchHomeProductBannerXml() {
        return fetchAppFile("GarvoDexHomeProductBannerXML.xml");
    }

    public static String fetchOnboardingQuestionsXml() {
        return fetchAppFile("GarvoDexOnboardingQuestionsXML.xml");
    }

    public static String fetchForceUpdateXml() {
        return fetchAppFile("GarvoDexForceUpdateXML.xml");
    }

    public static String fetchChangeLogXml() {
        return fetchAppFile("GarvoDexChangeLogXML.xml");
    }

    public static String fetchUncompletedPurchaseFeedbackXml() {
        return fetchAppFile("GarvoDexUncompletedPurchaseFeedbackXML.xml");
    }

    public static String fetchMenuSmartBanner() {
        return fetchAppFile("GarvoDexMenuSmartBannerXML.xml");
    }

    public static String fetchLockPodcastSmartBannerXml() {
        return fetchAppFile("GarvoDexLockPodcastSmartBannerXML.xml");
    }

    public static String fetchPodcastListSmartBanner() {
        return fetchAppFile("GarvoDexPodcastListSmartBannerXML.xml");
    }

    public static String fetchMyPodcastsSmartBanner() {
        return fetchAppFile("DemoPodMyPodcastsSmartBannerXML.xml");
    }

    public static String fetchMyPodcastTourGuide() {
        return fetchAppFile("DemoPodMyPodcastTourGuideXML.xml");
    }

    public static String fetchProXml() {
        return fetchAppFile("GarvoDexProXML.xml");
    }

    public static String fetchProfileSmartBannerXml() {
        return fetchAppFile("GarvoDexProfileSmartBannerXML.xml");
    }

    public static String fetchConfigXml() {
        return fetchAppFile("GarvoDexConfigXML.xml");
    }

    public static String fetchReferralXml() {
        return fetchAppFile("GarvoDexReferralXML.xml");
    }

    public static String fetchDiscoverXml() {
        return fetchAppFile("GarvoDexDiscoverXML.xml");
    }

    public static String fetchExtraXml() {
        return fetchAppFile("GarvoDexExtraXML.xml");
    }

    /**
     * The entry that stands for every category; MainActivity takes all lessons for its name.
     */
    public static Category getAllCategory() {
        Category category = new Category();
        category.setId("0");
        category.setName("All categories");
        category.setOldID("All categories");
        return category;
    }

    /**
     * The fixed categories, led by the all-categories entry when withAll is true.
     */
    public static List<Category> getCategories(boolean withAll) {
        List<Category> categories = new ArrayList<>();
        if (withAll) {
            categories.add(getAllCategory());
        }
        categories.addAll(new DeviceInfoUtils().getCategories());
        return categories;
    }

    /**
     * The fixed categories followed by the all-categories entry, as a new list on every call.
     */
    public static List<Category> getAllCategories() {
        List<Category> categories = getCategories(false);
        categories.add(getAllCategory());
        return categories;
    }
}
