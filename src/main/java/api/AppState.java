package api;

import android.content.Context;
import android.provider.Settings;

import com.garvodex.base.utils.DialogHelper;
import com.solsanor.classes.Classes;

import helper.TokenStore;

/**
 * The sign-in calls of VerifieActivity, made through Classes against the auth and API servers.
 * The request id is the number the code was sent to.
 */
public class AppState {

    /** A background request is cancelled after this long. */
    public static long TASK_TIMEOUT = Classes.shortDelayMs;
    /** How long the resend countdown runs. */
    public static long RESEND_DELAY = Classes.cacheExpiryMs;
    public static String imageUrl = "";
    public static String voiceUrl = "";

    public static void showLoading(Context context) {
        new DialogHelper().showLoading(context, "");
    }

    public static void hideLoading() {
        new DialogHelper().hideLoading();
    }

    public static String verifyCode(String requestId, String code) {
        return Classes.verifySmsCode(requestId, code);
    }

    public static String resendCode(String requestId) {
        return Classes.requestSmsCode(requestId);
    }

    public static void setExpiresIn(long expiresIn) {
        Classes.saveExpiryTime(expiresIn);
    }

    public static String getSessionToken() {
        return TokenStore.getToken();
    }

    public static String requestAccessToken() {
        return Classes.refreshAuthToken();
    }

    public static String getDeviceKey() {
        return Settings.Secure.getString(Classes.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String fetchConfig() {
        return Classes.fetchCdnList();
    }

    public static String finishLogin(String fcmToken, String deviceId) {
        return Classes.updateDeviceToken(fcmToken, deviceId);
    }
}
