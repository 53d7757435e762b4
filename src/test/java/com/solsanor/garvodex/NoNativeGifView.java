package com.solsanor.garvodex;

import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for android-gif-drawable's resource loading in GifImageView under Robolectric: without
 * the native decoder a resource is not opened as a GIF (the library's own answer for a resource it
 * cannot read), so the view shows it as a plain ImageView does.
 */
@Implements(className = "pl.droidsonroids.gif.GifViewUtils", isInAndroidSdk = false)
public class NoNativeGifView {

    @Implementation
    protected static boolean setResource(ImageView view, boolean isSrc, int resId) {
        return false;
    }
}
