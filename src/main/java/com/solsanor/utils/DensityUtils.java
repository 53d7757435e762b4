/*
 * Converts dp to pixels using display density, adding 0.5 so truncating the result rounds it.
 */
package com.solsanor.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public abstract class DensityUtils {

    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return valueInDp * metrics.density + 0.5f;
    }
}
