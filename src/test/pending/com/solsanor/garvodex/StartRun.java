package com.solsanor.garvodex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.StubServer;

/**
 * What the start tests share: the device is a real phone (its Build fields as a shop phone has
 * them), the server stand-in runs, and a screen's background work is waited for.
 */
final class StartRun {

    private StartRun() {
    }

    static void realPhone() {
        ShadowBuild.setBrand("samsung");
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setDevice("a52q");
        ShadowBuild.setProduct("a52qnsxx");
        ShadowBuild.setModel("SM-A525F");
        ShadowBuild.setHardware("qcom");
        ShadowBuild.setFingerprint("samsung/a52qnsxx/a52q:13/TP1A.220624.014/A525FXXU5EWC1:user/release-keys");
        // on Wi-Fi, no VPN
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(cm).setNetworkCapabilities(network, wifi);
        }
    }

    static StubServer server() throws Exception {
        StubServer server = new StubServer(Paths.get("stubs/server/data"), Files.createTempDirectory("stub-server"), StubServer.PORT);
        server.start();
        return server;
    }

    /** Starts a screen as its host does. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        realPhone();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The next screen that the program starts, waiting up to 20 s for background work. */
    static Intent nextScreen() throws InterruptedException {
        for (int i = 0; i < 400; i++) {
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
