package com.solsanor.garvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.garvodex.base.activities.OrientationActivity;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.AppPreferences;
import com.google.gson.Gson;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.resources2.ResourceIds;
import stubserver.StubServer;

/** The account and start jobs that StartTest leaves: onboarding, wipe, restore, server check, portrait notice. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StartRun.server();
        StartRun.realPhone();
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** J14: the status icon's check reaches the health check and the CDN file, then hides the icon. */
    @Test
    public void serverCheckHidesStatusIcon() throws Exception {
        StartRun.open(SplashActivity.class, new Intent());
        assertTrue(StartRun.nextScreen() != null);
        // as when Splash's own check did not reach the server
        AppConfig.accessor.setPremium(false);
        SearchActivity screen = StartRun.open(SearchActivity.class, new Intent());
        View icon = screen.findViewById(ResourceIds.serverStatusImage);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        for (int i = 0; i < 200 && icon.getVisibility() != View.GONE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, icon.getVisibility());
        assertTrue(AppConfig.accessor.isPremium());
    }

    /** J15: a screen opened in landscape shows the portrait notice, which closes on turning back. */
    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsPortraitNotice() throws Exception {
        StartRun.open(SplashActivity.class, new Intent());
        StartRun.nextScreen();
        StartRun.open(SearchActivity.class, new Intent());
        Intent next = StartRun.nextScreen();
        assertEquals(OrientationActivity.class.getName(), next.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<OrientationActivity> notice = Robolectric.buildActivity(OrientationActivity.class, next).setup();
        android.content.res.Configuration portrait = new android.content.res.Configuration(notice.get().getResources().getConfiguration());
        portrait.orientation = android.content.res.Configuration.ORIENTATION_PORTRAIT;
        notice.configurationChange(portrait);
        assertTrue(notice.get().isFinishing());
    }

    /** J11: the questionnaire keeps name and gender from its first step; skipping the interests opens Home. */
    @Test
    public void onboardingKeepsProfileAndOpensHome() throws Exception {
        StartRun.open(SplashActivity.class, new Intent());
        StartRun.nextScreen();
        OnBoardingActivity onboarding = StartRun.open(OnBoardingActivity.class, new Intent());
        ((EditText) onboarding.findViewById(ResourceIds.name_edit_text)).setText("Sara");
        onboarding.findViewById(ResourceIds.male_layout).performClick();
        onboarding.findViewById(ResourceIds.continue_button).performClick();
        onboarding.findViewById(ResourceIds.skip_text).performClick();
        assertEquals(HomeActivity.class.getName(), StartRun.nextScreen().getComponent().getClassName());
        AppPreferences prefs = new AppPreferences(onboarding);
        assertEquals("Sara", prefs.getFirstName());
        assertEquals("male", prefs.getGender());
        assertEquals("0", prefs.getHomeInterestsAnswerId());
    }

    /** J4: the lesson that was playing last is rebuilt from the stored settings at start. */
    @Test
    public void lastLessonIsRestoredAtSplash() throws Exception {
        Lesson lesson = new Lesson();
        lesson.setNumber("esl_0001");
        new AppPreferences(RuntimeEnvironment.getApplication()).setLastLesson(new Gson().toJson(lesson));
        AppConfig.accessor.setLesson(null);
        StartRun.open(SplashActivity.class, new Intent());
        StartRun.nextScreen();
        assertEquals("esl_0001", AppConfig.accessor.getLesson().getNumber());
    }

    /** J13: a database that cannot be opened brings the wipe prompt; its button deletes the files and restarts at Splash. */
    @Test
    public void unopenableDatabaseIsWipedAndRestarts() throws Exception {
        File db = RuntimeEnvironment.getApplication().getDatabasePath("drbook.db");
        db.getParentFile().mkdirs();
        assertTrue(db.mkdir());
        StartRun.open(SplashActivity.class, new Intent());
        Dialog prompt = null;
        for (int i = 0; i < 400 && prompt == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.findViewById(ResourceIds.dbRetryButton) != null) prompt = latest;
        }
        // the restart ends the process; here the exit is caught so the test can look on
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        Intent next = null;
        try {
            prompt.findViewById(ResourceIds.dbRetryButton).performClick();
            for (int i = 0; i < 400 && next == null; i++) {
                Thread.sleep(50);
                try {
                    shadowOf(Looper.getMainLooper()).idle();
                } catch (RuntimeException exit) {
                    // System.exit after the restart was asked for
                }
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(!db.exists());
    }
}
