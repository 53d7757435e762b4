package com.solsanor.garvodex;

import android.content.res.Resources;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Stand-in for android-gif-drawable's decoder under Robolectric: its native library has no build
 * for the host JVM, so opening a GIF fails with the IOException the library itself throws for an
 * unreadable file, and the app takes its own no-animation path.
 */
@Implements(GifDrawable.class)
public class NoNativeGifDrawable {

    @Implementation
    protected void __constructor__(Resources resources, int id) throws IOException {
        throw new IOException("no native GIF decoder on this host");
    }
}
