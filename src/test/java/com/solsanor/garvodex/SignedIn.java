package com.solsanor.garvodex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.AppPreferences;
import com.garvodex.base.utils.LessonManager;
import com.garvodex.base.utils.SuggestionRepository;
import com.solsanor.classes.Classes;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import app.calendar.AppInfo;
import app.database.DatabaseCalendarHelper;
import app.database.DatabaseChunksHelper;
import app.database.DatabaseDownloadHelper;
import app.database.DatabaseHelper;
import app.database.EventDatabaseHelper;
import app.database.LeitnerDatabase;
import app.database.LessonProgressStore;
import app.database.PlaylistDatabase;
import stubserver.StubServer;

/**
 * The set-up the job tests share: the server stand-in, what SplashActivity prepares at start, and a
 * user signed in by SMS code, stored as OTPActivity stores the reply; a lesson opened as Home opens it.
 */
public final class SignedIn {

    private SignedIn() {
    }

    /** Starts the server stand-in; its port is fixed (the env asset names it), so it waits while another run holds it. */
    public static StubServer startServer() throws Exception {
        return startServer(Paths.get("stubs/server/data"));
    }

    /** Starts the server stand-in on that data folder. */
    public static StubServer startServer(Path data) throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                StubServer server = new StubServer(data, Files.createTempDirectory("stub-server"), StubServer.PORT);
                server.start();
                return server;
            } catch (BindException busy) {
                if (tries > 120) throw busy;
                Thread.sleep(500);
            }
        }
    }

    /** Splash's shared preferences and tables, on a phone with an ANDROID_ID (the token cipher keys on it). */
    public static void afterSplash(Context context) {
        Classes.appContext = context;
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Classes.prefs = Classes.preferences = new AppPreferences(context);
        new DatabaseHelper().createTables(context);
        new DatabaseChunksHelper().createTables(context);
        new LessonProgressStore().initDatabase(context);
        new DatabaseDownloadHelper().initDatabase(context);
        new EventDatabaseHelper().createTables(context);
        new PlaylistDatabase().createTables(context);
        new DatabaseCalendarHelper().createTables(context);
        new LeitnerDatabase().createTable(context);
    }

    /** Requests and verifies the phone's SMS code on the server, then stores the user as OTPActivity does. */
    public static void signIn(Context context, StubServer server, String phone) throws Exception {
        Classes.requestSmsCode(phone);
        JSONObject reply = new JSONObject(Classes.verifySmsCode(phone, server.codeSentTo(phone)));
        AppInfo user = new AppInfo();
        user.setPlatform(reply.getString("access_token"));
        user.setLanguage(reply.getString("scope"));
        user.setRegion(reply.getString("refresh_token"));
        user.setAppVersion(reply.getString("encrypt_key"));
        user.setDeviceId(phone);
        new DatabaseHelper().saveUser(context, user);
    }

    /** The lesson of that number in a lesson list the server sent. */
    public static Lesson findLesson(String list, String number) throws Exception {
        for (Lesson item : new SuggestionRepository().parseGarvoDexUpdate(list).getLessons()) {
            if (item.getNumber().equals(number)) return item;
        }
        return null;
    }

    /** Opens the lesson of that number in the signed-in list, as Home does. */
    public static LessoneActivity openLesson(String number) throws Exception {
        return openLesson(findLesson(Classes.fetchGarvoDexList("esl"), number));
    }

    /** Opens the lesson as the list screens do, from their own activity through LessonManager, and waits for its text. */
    public static LessoneActivity openLesson(Lesson lesson) throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        new LessonManager().openLesson(home, lesson);
        LessoneActivity activity = Robolectric.buildActivity(LessoneActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // the lesson text loads on the activity's own executor, then shows on the UI thread
        activity.executor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
        return activity;
    }
}
