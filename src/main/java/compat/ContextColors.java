/*
 * Static pass-throughs to ResourcesCompat, so callers get colours and drawables resolved against a
 * theme and fonts loaded from a context through one class.
 */
package compat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

/**
 * Colours, drawables and fonts read from resources with the given theme.
 */
public final class ContextColors {
    /**
     * No instances: the class is used only through its static methods.
     */
    private ContextColors() {}

    public static int getColor(Resources resources, int id, Resources.Theme theme) {
        return ResourcesCompat.getColor(resources, id, theme);
    }

    public static Drawable getDrawable(Resources resources, int id, Resources.Theme theme) {
        return ResourcesCompat.getDrawable(resources, id, theme);
    }

    /**
     * Makes the same call as getDrawable, so the two always give the same result.
     */
    public static Drawable getThemedDrawable(Resources resources, int id, Resources.Theme theme) {
        return ResourcesCompat.getDrawable(resources, id, theme);
    }

    public static Typeface getFont(Context context, int id) {
        return ResourcesCompat.getFont(context, id);
    }

    /**
     * Same call as getFont; both names load the font resource id.
     */
    public static Typeface getTypeface(Context context, int id) {
        return ResourcesCompat.getFont(context, id);
    }
}
