package helper;

import com.solsanor.classes.Classes;

import app.calendar.AppInfo;
import app.database.DatabaseHelper;
import entity.TokenData;

/**
 * The tokens of the signed-in user, kept in the user row of DatabaseHelper as OTPActivity keeps
 * them: access token as platform, refresh token as region, scope as language, encrypt key as
 * appVersion, and the number the code went to (the request id) as deviceId.
 */
public class TokenStore {

    public static void save(TokenData tokenData) {
        AppInfo user = new AppInfo();
        user.setPlatform(tokenData.getAccessToken());
        user.setRegion(tokenData.getRefreshToken());
        user.setLanguage(tokenData.getScope());
        user.setAppVersion(tokenData.getEncryptKey());
        user.setDeviceId(tokenData.getRequestId());
        new DatabaseHelper().saveUser(Classes.appContext, user);
    }

    public static TokenData load() {
        AppInfo user = new DatabaseHelper().loadUser(Classes.appContext);
        TokenData tokenData = new TokenData();
        tokenData.setAccessToken(user.getPlatform());
        tokenData.setRefreshToken(user.getRegion());
        tokenData.setScope(user.getLanguage());
        tokenData.setEncryptKey(user.getAppVersion());
        tokenData.setRequestId(user.getDeviceId());
        return tokenData;
    }

    public static void clear() {
        new DatabaseHelper().clearUser(Classes.appContext);
    }

    public static String getToken() {
        return new DatabaseHelper().getToken(Classes.appContext);
    }
}
