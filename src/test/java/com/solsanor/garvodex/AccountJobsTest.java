package com.solsanor.garvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.garvodex.base.activities.MigrationActivity;
import com.garvodex.base.activities.OrientationActivity;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.AppPreferences;
import com.garvodex.base.utils.LessonManager;
import com.google.gson.Gson;
import com.solsanor.classes.Classes;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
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
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.resources.ViewIds;
import app.resources2.ResourceIds;
import preferences.LegacyPrefsProvider;
import stubserver.StubServer;

/** The account and start jobs that StartTest leaves: onboarding, update notice, migration, wipe, restore, server check, portrait notice. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = SignedIn.startServer();
        StartRun.realPhone();
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The status icon's check reaches the health check and the CDN file, then hides the icon. */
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

    /** A screen opened in landscape shows the portrait notice, which closes on turning back. */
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

    /** The questionnaire keeps name and gender, sends the chosen interests to the server, and its loading screen's button opens Home. */
    @Test
    public void onboardingSendsProfileAndInterestsThenOpensHome() throws Exception {
        StartRun.open(SplashActivity.class, new Intent());
        StartRun.nextScreen();
        SignedIn.signIn(RuntimeEnvironment.getApplication(), server, "9121230011");
        OnBoardingActivity onboarding = StartRun.open(OnBoardingActivity.class, new Intent());
        ((EditText) onboarding.findViewById(ResourceIds.name_edit_text)).setText("Sara");
        onboarding.findViewById(ResourceIds.male_layout).performClick();
        onboarding.findViewById(ResourceIds.continue_button).performClick();
        onboarding.findViewById(ResourceIds.answer7).performClick();
        onboarding.findViewById(ResourceIds.answer2).performClick();
        onboarding.findViewById(ResourceIds.continue_button).performClick();
        onboarding.executorService.submit(() -> { }).get(20, TimeUnit.SECONDS);
        AppPreferences prefs = new AppPreferences(onboarding);
        assertEquals("7,2", prefs.getHomeInterestsAnswerId());
        JSONObject profile = new JSONObject(Classes.fetchUserProfile());
        assertEquals("Sara", profile.getString("first_name"));
        assertEquals("male", profile.getString("gender"));
        assertEquals("7,2", profile.getString("topics"));
        onboarding.findViewById(ResourceIds.skip_button).performClick();
        assertEquals(HomeActivity.class.getName(), StartRun.nextScreen().getComponent().getClassName());
    }

    /** On a phone set to Persian, the birthday reaches the server as an ASCII yyyy-MM-dd date. */
    @Test
    public void onboardingSendsAsciiBirthdayOnPersianPhone() throws Exception {
        Locale phoneLocale = Locale.getDefault();
        try {
            StartRun.open(SplashActivity.class, new Intent());
            StartRun.nextScreen();
            SignedIn.signIn(RuntimeEnvironment.getApplication(), server, "9121230012");
            Locale.setDefault(new Locale("fa", "IR"));
            OnBoardingActivity onboarding = StartRun.open(OnBoardingActivity.class, new Intent());
            ((EditText) onboarding.findViewById(ResourceIds.name_edit_text)).setText("Sara");
            onboarding.findViewById(ResourceIds.continue_button).performClick();
            onboarding.findViewById(ResourceIds.answer7).performClick();
            onboarding.findViewById(ResourceIds.continue_button).performClick();
            onboarding.executorService.submit(() -> { }).get(20, TimeUnit.SECONDS);
            String birthday = new JSONObject(Classes.fetchUserProfile()).getString("birthday");
            assertTrue(birthday, birthday.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"));
        } finally {
            Locale.setDefault(phoneLocale);
        }
    }

    /** When the server has a newer build, Home's version check shows the update notice; its update button opens the link in a browser. */
    @Test
    public void newerBuildOnServerShowsUpdateNotice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartRun.open(SplashActivity.class, new Intent());
        StartRun.nextScreen();
        // Home opened before left its lessons cached; a new process has none in memory
        Classes.preferences.setCacheHome(Classes.fetchEslList());
        LessonManager.Companion.getLessons().clear();
        // this phone runs a build older than the server's newest; the check runs once a process
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        Field once = HomeActivity.class.getDeclaredField("versionChecked");
        once.setAccessible(true);
        once.set(null, false);
        StartRun.open(HomeActivity.class, new Intent());
        Dialog notice = null;
        for (int i = 0; i < 400 && notice == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing() && latest.findViewById(ResourceIds.update_button) != null) notice = latest;
        }
        while (shadowOf(app).getNextStartedActivity() != null) ;
        notice.findViewById(ResourceIds.update_button).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://vendor.example/app-mirror.apk", browser.getDataString());
    }

    /** An older version's settings, found at start, are moved to their current names by the migration screen. */
    @Test
    public void legacyPreferencesMoveToCurrentNames() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LegacyPrefsProvider.getPreferences(app).edit().putString("appVersion", "150").putString("casheHome", "<Lessons/>").commit();
        StartRun.open(SplashActivity.class, new Intent());
        Intent next = StartRun.nextScreen();
        assertEquals(MigrationActivity.class.getName(), next.getComponent().getClassName());
        MigrationActivity migration = StartRun.open(MigrationActivity.class, next);
        migration.findViewById(ViewIds.startButton).performClick();
        View success = migration.findViewById(ViewIds.successLayout);
        for (int i = 0; i < 400 && success.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, success.getVisibility());
        assertEquals("<Lessons/>", new AppPreferences(app).getCacheHome());
        assertEquals(null, LegacyPrefsProvider.getPreferences(app).getString("casheHome", null));
    }

    /** The lesson that was playing last is rebuilt from the stored settings at start. */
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

    /** A database that cannot be opened brings the wipe prompt; its button deletes the files and restarts at Splash. */
    @Test
    public void unopenableDatabaseIsWipedAndRestarts() throws Exception {
        File db = RuntimeEnvironment.getApplication().getDatabasePath("drbook.db");
        db.getParentFile().mkdirs();
        assertTrue(db.mkdir());
        // the main settings file, named after the app's id
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("VerifieID", "v1").commit();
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
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("VerifieID"));
    }
}
