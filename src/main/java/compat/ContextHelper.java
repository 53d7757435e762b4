/*
 * Static pass-throughs to ContextCompat for reading a colour and checking a permission on a
 * context.
 */
package compat;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Colour and permission checks on a context.
 */
public final class ContextHelper {
    private ContextHelper() {}

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
