package com.solsanor.garvodex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * What the start tests share: the device is a real phone (its Build fields as a shop phone has
 * them), and a screen's background work is waited for.
 */
final class StartRun {

    private StartRun() {
    }

    static void realPhone() {
        phoneDataFolder();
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
     * A phone keeps the program's data in /data/user/0/<package>, and Splash refuses a data path
     * with 999 in it (a clone's user) or more than three dots; the sandbox's own folder is named
     * with a random number, now and then with 999 in it, so the program reaches that folder by a
     * phone's path (before anything has opened a file in it).
     */
    private static void phoneDataFolder() {
        Application app = RuntimeEnvironment.getApplication();
        Path phone = Paths.get("target/phone/data/user/0", app.getPackageName());
        try {
            Files.createDirectories(phone.getParent());
            Files.deleteIfExists(phone);
            Files.createSymbolicLink(phone, Paths.get(app.getApplicationInfo().dataDir));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ReflectionHelpers.setField(ReflectionHelpers.getField(app.getBaseContext(), "mPackageInfo"), "mDataDirFile", phone.toFile());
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
