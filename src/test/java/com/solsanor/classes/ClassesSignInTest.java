/*
 * Signs a new user in through the static Classes calls: it requests an SMS code, then verifies it
 * with the code the StubServer recorded. The reply's tokens are stored through DatabaseHelper.
 * UserManager and LessonDataLoader then work from that stored user, so the checks on login state,
 * permission and lesson access all depend on saveUser running first.
 */
package com.solsanor.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garvodex.base.utils.UserManager;
import com.solsanor.garvodex.SignedIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.calendar.AppInfo;
import app.database.DatabaseHelper;
import app.esl.LessonDataLoader;
import stubserver.StubServer;

/**
 * Sign-in by SMS code through Classes against the server stand-in: the new user's token carries
 * no premium scope, so the free lesson opens and a premium one answers Unauthorized.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassesSignInTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = SignedIn.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void smsCodeSignInGivesTokenWithoutPremium() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The static Classes calls below use this context, so it is set before any of them.
        Classes.appContext = context;
        String phone = "9121234567";

        assertTrue(new JSONObject(Classes.requestSmsCode(phone)).getBoolean("status"));
        // codeSentTo returns the code the server issued for this phone, so no SMS has to be read.
        JSONObject reply = new JSONObject(Classes.verifySmsCode(phone, server.codeSentTo(phone)));

        // stored as OTPActivity stores it
        new DatabaseHelper().createTables(context);
        // AppInfo's fields are used as slots. Platform takes the access token, language the scope,
        // region the refresh token, appVersion the encrypt key and deviceId the phone.
        AppInfo user = new AppInfo();
        user.setPlatform(reply.getString("access_token"));
        user.setLanguage(reply.getString("scope"));
        user.setRegion(reply.getString("refresh_token"));
        user.setAppVersion(reply.getString("encrypt_key"));
        user.setDeviceId(phone);
        new DatabaseHelper().saveUser(context, user);

        UserManager userManager = new UserManager();
        // The phone number is recovered from the access token itself.
        assertEquals(phone, userManager.getSmsUserId(reply.getString("access_token")));
        assertTrue(userManager.isLoggedIn(context));
        assertFalse(userManager.hasEslLessonPermission(context));
        assertTrue(new LessonDataLoader().loadLesson(context, "esl_0001").contains("<Transcript>"));
        // The premium lesson answers with JSON whose code is Unauthorized, while the free one
        // above returns lesson XML.
        assertEquals("Unauthorized", new JSONObject(new LessonDataLoader().loadLesson(context, "esl_0002")).getString("code"));
    }
}
