/*
 * Robolectric tests of lesson actions against a stub server. Before each test a fresh server is
 * started, the app is prepared as Splash leaves it and a user is signed in; the server is stopped
 * after each test. openFrom runs LessonManager.openLesson on a bare activity and returns the
 * intent it started, so null means the open was refused. The tests cover the guest's single demo
 * lesson, the download button finishing the audio, a favourite appearing in FavActivity and the
 * text that share sends.
 */
package com.solsanor.garvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.startup.InitializationProvider;

import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.AppPreferences;
import com.garvodex.base.utils.LessonManager;
import com.garvodex.base.utils.UserManager;
import com.solsanor.classes.Classes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import app.calendar.AppInfo;
import app.database.DatabaseDownloadHelper;
import app.database.DatabaseHelper;
import stubserver.StubServer;

/**
 * Lesson jobs around the player: the guest's one demo lesson, a lesson favourite listed in
 * FavActivity, the text share of a lesson. Set up as LessonPlayerTest (Splash's tables, a
 * signed-in user on the server stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class LessonJobsTest {

    private StubServer server;
    private Application app;

    @Before
    public void signIn() throws Exception {
        server = SignedIn.startServer();
        app = RuntimeEnvironment.getApplication();
        SignedIn.afterSplash(app);
        SignedIn.signIn(app, server, "9121234567");
        // Reloads the session caches from the user just saved, so the code under test sees the
        // signed-in user.
        new UserManager().refreshSessionCaches(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** LessonManager.openLesson from a list screen; returns what it started, or null. */
    private static Intent openFrom(Activity home, Lesson lesson) {
        new LessonManager().openLesson(home, lesson);
        // Robolectric removes the returned intent from the started-activity queue and returns null
        // when none is left, so successive calls never see an earlier start.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void guestMayOpenOnlyTheFirstLessonOpened() throws Exception {
        // LoginActivity's skip: a placeholder user whose fields are all "skip"
        Classes.prefs.setSkip("1");
        AppInfo guest = new AppInfo();
        guest.setPlatform("skip");
        guest.setAppName("skip");
        guest.setDeviceId("skip");
        guest.setLanguage("skip");
        guest.setRegion("skip");
        // The stored user is cleared first so the guest is the only user, and the caches are
        // refreshed after the save so the guest session takes effect.
        new DatabaseHelper().clearUser(app);
        new DatabaseHelper().saveUser(app, guest);
        new UserManager().refreshSessionCaches(app);
        // Splash keeps the guest base from the server's cdn config
        Classes.preferences.setSkipUrl(new JSONObject(Classes.fetchCdnConfig()).getString("base_url"));
        // Fetched only after the skip URL is set, so the list comes from the guest base.
        String list = Classes.fetchEslList();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();

        Intent first = openFrom(home, SignedIn.findLesson(list, "esl_0002"));
        assertNotNull(first);
        assertEquals(LessoneActivity.class.getName(), first.getComponent().getClassName());
        // The first lesson a guest opens is recorded as the one demo lesson allowed.
        assertEquals("esl_0002", new AppPreferences(app).getDemoAllowLesson());

        // A different lesson starts nothing and shows a dialog instead.
        assertNull(openFrom(home, SignedIn.findLesson(list, "esl_0001")));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Reopening the recorded lesson is still allowed.
        assertNotNull(openFrom(home, SignedIn.findLesson(list, "esl_0002")));
    }

    @Test
    public void downloadButtonStoresTheLessonAudioAsDone() throws Exception {
        // the host's startup provider starts the process lifecycle that the task's events are observed on
        Robolectric.setupContentProvider(InitializationProvider.class, "com.garvodex.Garvodex.androidx-startup");
        LessoneActivity activity = SignedIn.openLesson("esl_0001");
        Lesson lesson = SignedIn.findLesson(Classes.fetchGarvoDexList("esl"), "esl_0001");
        activity.actionButton.performClick();

        // DownloadTask runs on the IO dispatcher and posts its events to the main looper
        for (int i = 0; i < 100 && !new DatabaseDownloadHelper().isCompleted(app, lesson); i++) {
            // The sleep gives the IO thread time to work, and idling the main looper delivers its
            // posted events; 100 rounds of 100 ms cap the wait at about 10 s.
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // Checked again because the loop also ends when it times out.
        assertTrue(new DatabaseDownloadHelper().isCompleted(app, lesson));
        // The audio is stored under the app's files directory as files/esl_0001.m4a and must be
        // non-empty.
        assertTrue(new File(app.getFilesDir(), "files/esl_0001.m4a").length() > 0);
    }

    @Test
    public void favouriteLessonIsListedInFavourites() throws Exception {
        LessoneActivity lesson = SignedIn.openLesson("esl_0001");
        lesson.favoriteButton.performClick();

        assertEquals("esl_0001", new DatabaseHelper().getFavorites(app).get(0).getNumber());
        FavActivity favs = Robolectric.buildActivity(FavActivity.class).setup().get();
        // FavActivity is built after the click, so its list holds the one stored favourite.
        assertEquals(1, favs.favList.getAdapter().getItemCount());
    }

    @Test
    public void shareLessonSendsItsTextThroughAChooser() throws Exception {
        Lesson lesson = SignedIn.findLesson(Classes.fetchGarvoDexList("esl"), "esl_0001");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        new LessonManager().shareLesson(home, lesson);

        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // For a lesson titled T in category C the text is "Listen to T (C)".
        assertEquals("Listen to " + lesson.getTitle() + " (" + lesson.getCategory() + ")",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
