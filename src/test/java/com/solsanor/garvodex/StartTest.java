package com.solsanor.garvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Base64;
import android.widget.EditText;

import com.chaos.view.PinView;

import com.garvodex.base.utils.AppPreferences;
import com.garvodex.base.utils.UserManager;
import com.solsanor.classes.Classes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import app.calendar.AppInfo;
import app.database.DatabaseHelper;
import app.resources2.ResourceIds;
import stubserver.StubServer;

/**
 * The start and account jobs, each from the screen that the program opens, against the server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = SignedIn.startServer();
        StartRun.realPhone();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A first run on a real phone passes the gate, fetches the guest base and opens the intro. */
    @Test
    public void firstRunReachesIntro() throws Exception {
        StartRun.open(SplashActivity.class, new Intent());
        Intent next = StartRun.nextScreen();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new AppPreferences(RuntimeEnvironment.getApplication()).getSkipUrl().endsWith("/guest/"));
    }

    /** The device gate stays in force: a rooted phone goes no further than Splash. */
    @Test
    public void rootedPhoneIsRefused() throws Exception {
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(magisk);
        StartRun.open(SplashActivity.class, new Intent());
        assertNull(StartRun.nextScreen(5));
    }

    /** An emulator's Build fields are refused at Splash. */
    @Test
    public void emulatorIsRefused() throws Exception {
        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:14/UE1A.230829.036/10807455:user/release-keys");
        ShadowBuild.setHardware("ranchu");
        StartRun.open(SplashActivity.class, new Intent());
        assertNull(StartRun.nextScreen(5));
    }

    /** A number of the wrong length is refused before any request. */
    @Test
    public void wrongLengthNumberIsRefused() throws Exception {
        StartRun.open(SplashActivity.class, new Intent());
        StartRun.nextScreen();
        LoginActivity login = StartRun.open(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(ResourceIds.phoneInput)).setText("912123");
        login.findViewById(ResourceIds.continueButton).performClick();
        assertNull(server.codeSentTo("+98912123"));
    }

    /** Skip saves a guest and opens Home. */
    @Test
    public void skipReachesHomeAsGuest() throws Exception {
        StartRun.open(SplashActivity.class, new Intent());
        StartRun.nextScreen();
        LoginActivity login = StartRun.open(LoginActivity.class, new Intent());
        login.findViewById(ResourceIds.skipButton).performClick();
        Intent next = StartRun.nextScreen();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(new UserManager().isLoggedIn(login));
    }

    /** A wrong code is refused, the right one signs in without premium. */
    @Test
    public void rightCodeSignsInWrongCodeIsRefused() throws Exception {
        StartRun.open(SplashActivity.class, new Intent());
        StartRun.nextScreen();
        String phone = "+989121234567";
        OTPActivity.phoneNumber = phone;
        OTPActivity otp = StartRun.open(OTPActivity.class, new Intent());
        // with no code pending (Login sets its timer), the screen sends the first code itself
        for (int i = 0; i < 20 && server.codeSentTo(phone) == null; i++) StartRun.nextScreen(1);
        String code = server.codeSentTo(phone);
        PinView pin = otp.findViewById(ResourceIds.pinView);
        pin.setText(code.equals("000000") ? "111111" : "000000");
        otp.findViewById(ResourceIds.confirmLayout).performClick();
        assertNull(StartRun.nextScreen(5));
        assertFalse(new UserManager().isLoggedIn(otp));
        pin.setText(code);
        otp.findViewById(ResourceIds.confirmLayout).performClick();
        Intent next = StartRun.nextScreen();
        assertTrue(new UserManager().isLoggedIn(otp));
        assertFalse(new UserManager().hasEslLessonPermission(otp));
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
    }

    /** A signed-in user whose token has run out gets a new one from the server at start. */
    @Test
    public void expiredTokenIsRefreshed() throws Exception {
        Classes.appContext = RuntimeEnvironment.getApplication();
        String phone = "+989121234568";
        Classes.requestSmsCode(phone);
        JSONObject reply = new JSONObject(Classes.verifySmsCode(phone, server.codeSentTo(phone)));
        String expired = "e30." + Base64.encodeToString("{\"sub\":\"sms|989121234568\",\"exp\":1}".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".x";
        new DatabaseHelper().createTables(Classes.appContext);
        AppInfo user = new AppInfo();
        user.setPlatform(expired);
        user.setLanguage(reply.getString("scope"));
        user.setRegion(reply.getString("refresh_token"));
        user.setAppVersion(reply.getString("encrypt_key"));
        user.setDeviceId(phone);
        new DatabaseHelper().saveUser(Classes.appContext, user);

        SplashActivity splash = StartRun.open(SplashActivity.class, new Intent());
        assertEquals(OnBoardingActivity.class.getName(), StartRun.nextScreen().getComponent().getClassName());
        assertFalse(new UserManager().isTokenExpired(splash));
    }

    /** A deep link restarts at Splash with its target kept for Home. */
    @Test
    public void deepLinkIsRoutedToSplash() throws Exception {
        StartRun.open(DeeplinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("com.garvodex.garvodex://?t=lesson&d=esl_0001")));
        Intent next = StartRun.nextScreen();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("lesson", HomeActivity.deepLinkType);
        assertEquals("esl_0001", HomeActivity.deepLinkData);
    }
}
