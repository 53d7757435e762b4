/*
 * Starts the StubServer from SignedIn and StartRun's phone setup, opens Splash, and walks up to
 * three screens, printing each one's class name and its visible non-empty texts. Each next screen
 * is built from the intent the previous one started, so its extras arrive as the program sent
 * them. The walk ends early when nextScreen returns null, and the server is stopped in finally
 * even if a screen fails to build.
 */
package com.solsanor.garvodex;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Not a check: starts the server stand-in and the launcher on a real phone and prints each screen
 * that the program reaches with its visible texts (mvn -o test -Dtest=StartWalk).
 */
@RunWith(RobolectricTestRunner.class)
public class StartWalk {

    @Test
    public void walk() throws Exception {
        StubServer server = SignedIn.startServer();
        StartRun.realPhone();
        try {
            Activity screen = StartRun.open(SplashActivity.class, new Intent());
            // At most three hops: Splash and the two screens after it; a null screen ends the
            // loop.
            for (int hop = 0; hop < 3 && screen != null; hop++) {
                print(screen);
                Intent next = StartRun.nextScreen();
                // The class is loaded by the name in the started intent's component and built with
                // that same intent.
                screen = next == null ? null : Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
            }
        } finally {
            server.stop();
        }
    }

    private static void print(Activity screen) {
        System.out.println("SCREEN " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // A view that isn't VISIBLE is skipped along with its whole subtree, so a visible child
        // inside a gone layout is not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
