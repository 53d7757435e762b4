package com.solsanor.garvodex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;

import com.garvodex.base.utils.AppPreferences;
import com.garvodex.base.utils.UserManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * What the start tests share: the device is a real phone (its Build fields as a shop phone has
 * them), and a screen's background work is waited for.
 */
final class StartRun {

    private StartRun() {
    }

    static void realPhone() {
        freshInstall();
        ShadowBuild.setBrand("samsung");
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setDevice("a52q");
        ShadowBuild.setProduct("a52qnsxx");
        ShadowBuild.setModel("SM-A525F");
        ShadowBuild.setHardware("qcom");
        ShadowBuild.setFingerprint("samsung/a52qnsxx/a52q:13/TP1A.220624.014/A525FXXU5EWC1:user/release-keys");
        // A real phone has an ANDROID_ID; the token cipher keys on it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5c0e7a19d24b8f63");
        // on Wi-Fi at a household link speed, no VPN
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(wifi).setLinkDownstreamBandwidthKbps(50000);
            shadowOf(cm).setNetworkCapabilities(network, wifi);
        }
    }

    /**
     * Each test is a fresh install, but the JVM keeps the program's process-wide handles from the
     * test before (a real fresh install starts a new process): the program's own wipe closes its
     * databases and session caches, and its preference files are opened anew.
     */
    private static void freshInstall() {
        new UserManager().clearUserData(RuntimeEnvironment.getApplication());
        try {
            for (Field field : AppPreferences.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == SharedPreferences.class) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts a screen as its host does. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The next screen that the program starts, waiting up to 20 s for background work. */
    static Intent nextScreen() throws InterruptedException {
        return nextScreen(20);
    }

    static Intent nextScreen(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }
}
