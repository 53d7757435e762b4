package helper;

import android.content.Context;

import com.garvodex.base.utils.AppPreferences;
import com.solsanor.utils.AppUtils;

/**
 * What VerifieActivity asks of the sign-in state: the resend limit and the device key.
 */
public class AppCleanupHelper {

    public static void handleTooManyTries(Context context) {
        AppUtils.showResendLimitDialog(context);
    }

    public static void storeDeviceKey(String key) {
        new AppPreferences(AppUtils.getContext()).setMainValue("device_key", key);
    }
}
