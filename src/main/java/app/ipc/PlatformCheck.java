package app.ipc;

import android.os.Build;

/**
 * Platform checks for receiver registration.
 */
public final class PlatformCheck {
    private PlatformCheck() {}

    /** Receivers take the RECEIVER_EXPORTED / RECEIVER_NOT_EXPORTED flags from API 33 on. */
    public static boolean requiresExportFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
}
