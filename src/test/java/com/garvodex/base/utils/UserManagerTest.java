/*
 * Stores sign-ins through DatabaseHelper.saveUser and checks what UserManager reports after each
 * one. The cases are no user stored, a valid token without the lesson scope, the same token with
 * read:esl-lesson, and a token that is not a JWT. The token is assembled by hand as unsigned JWT
 * parts so that its sub and exp are known.
 */
package com.garvodex.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import app.calendar.AppInfo;
import app.database.DatabaseHelper;

/**
 * Session rules of UserManager on a stored sign-in: a real token means logged in, and only the
 * read:esl-lesson scope gives lesson access (premium).
 */
@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

    /**
     * Base64url without padding or line breaks, which is how JWT parts are encoded.
     */
    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Joins a header, a payload whose exp is the given epoch seconds with sub sms|42, and a fixed
     * signature part, separated by dots.
     */
    private static String token(long expSeconds) {
        return part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "."
                + part("{\"sub\":\"sms|42\",\"exp\":" + expSeconds + "}") + ".sig";
    }

    private static void signIn(Context context, String token, String scope) {
        AppInfo user = new AppInfo();
        user.setPlatform(token);
        user.setLanguage(scope);
        // saveUser stores the sign-in and refreshes UserManager's session caches.
        new DatabaseHelper().saveUser(context, user);
    }

    @Test
    public void loggedInAndPremiumFollowTheTokenAndItsScope() {
        Context context = RuntimeEnvironment.getApplication();
        // A real phone has an ANDROID_ID; the token cipher keys on it.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Splash creates the tables at start.
        new DatabaseHelper().createTables(context);
        UserManager userManager = new UserManager();

        // With no user stored, the refreshed session is logged out and has no lesson access.
        userManager.refreshSessionCaches(context);
        assertFalse(userManager.isLoggedIn(context));
        assertTrue(userManager.isLoggedOut(context));
        assertFalse(userManager.hasEslLessonPermission(context));

        // The expiry is set three days from now, in seconds.
        String jwt = token(System.currentTimeMillis() / 1000 + 3 * 24 * 3600);
        signIn(context, jwt, "openid profile");
        assertTrue(userManager.isLoggedIn(context));
        assertFalse(userManager.hasEslLessonPermission(context));
        assertTrue(userManager.needsEslOnboarding(context));
        // Without the lesson scope the days until expiry read 0, even though the token has three
        // days left.
        assertEquals(0, userManager.getDaysUntilExpiry(context));
        // Traced: the sub value sms|42 gives the id 42.
        assertEquals("42", userManager.getSmsUserId(jwt));

        signIn(context, jwt, "openid profile read:esl-lesson");
        assertTrue(userManager.hasEslLessonPermission(context));
        assertTrue(userManager.hasEslLessonAccess(context));
        assertFalse(userManager.needsEslOnboarding(context));
        assertFalse(userManager.isTokenExpired(context));
        // With the scope, the three-day expiry counts; "at least 2" allows for time already passed
        // and rounding down.
        assertTrue(userManager.getDaysUntilExpiry(context) >= 2);

        // A value that is not a JWT counts as logged out even with the lesson scope, so the scope
        // alone gives no access.
        signIn(context, "skip", "read:esl-lesson");
        assertFalse(userManager.isLoggedIn(context));
        assertFalse(userManager.hasEslLessonPermission(context));
    }
}
