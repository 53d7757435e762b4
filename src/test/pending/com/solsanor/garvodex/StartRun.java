package com.solsanor.garvodex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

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
