package com.garvodex.library.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.LessonManager;
import com.garvodex.base.utils.SuggestionRepository;
import com.garvodex.base.utils.UserManager;
import com.solsanor.classes.Classes;
import com.solsanor.garvodex.R;
import com.solsanor.garvodex.SignedIn;
import com.willy.ratingbar.ScaleRatingBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.database.LessonProgressStore;
import app.playlists.PodcastFeedHelper;
import app.sheets.PlansPromptDialog;
import stubserver.StubServer;

/**
 * The after-lesson flow: a signed-in user who has played a lesson to its end gets the screen
 * from PodcastFeedHelper.showAfterPlay (as LessoneActivity starts it), sees only the completed flow,
 * rates the lesson and then sees only the done panel; the review plan stays behind the premium
 * scope; "later" in the not-completed flow opens AddToCalendar for the lesson.
 */
@RunWith(RobolectricTestRunner.class)
public class AfterPlayTest {

    private StubServer server;
    private Application app;
    private Lesson lesson;

    @Before
    public void signIn() throws Exception {
        server = SignedIn.startServer();
        app = RuntimeEnvironment.getApplication();
        SignedIn.afterSplash(app);
        SignedIn.signIn(app, server, "9121234567");
        new UserManager().refreshSessionCaches(app);
        AppConfig.accessor.setMediaPlayer(null);
        // the lesson list as Home keeps it
        LessonManager.Companion.setLessons(new SuggestionRepository().parseGarvoDexUpdate(Classes.fetchGarvoDexList("esl")).getLessons());
        lesson = new LessonManager().findLessonByNumber("esl_0001");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    /** The player's position saver has reached the lesson's end (20 s); the lesson screen then calls showAfterPlay. */
    private Intent afterPlayIntent() {
        new LessonProgressStore().savePosition(app, lesson.getNumber(), "0", lesson);
        new LessonProgressStore().updatePosition(app, lesson.getNumber(), "20000");
        Activity lessonScreen = Robolectric.buildActivity(Activity.class).setup().get();
        new PodcastFeedHelper().showAfterPlay(lessonScreen, lesson);
        return shadowOf(lessonScreen).getNextStartedActivity();
    }

    private static int ratingRows(Application app, String number) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("drbook.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("select * from rate where id = ?", new String[]{number})) {
            return c.getCount();
        } finally {
            db.close();
        }
    }

    @Test
    public void completedLessonShowsOnlyItsFlowAndStoresTheRating() throws Exception {
        Intent intent = afterPlayIntent();
        assertEquals(AfterPlayActivity.class.getName(), intent.getComponent().getClassName());
        AfterPlayActivity activity = Robolectric.buildActivity(AfterPlayActivity.class, intent).setup().get();
        // the stars and Done show; the not-completed answers, the later panel and the print email (until print is ticked) do not
        assertTrue(activity.findViewById(R.id.imageView82).isShown() && activity.findViewById(R.id.panel_after_play_completed_btn).isShown());
        assertFalse(activity.findViewById(R.id.first_button34).isShown() || activity.findViewById(R.id.first_button39).isShown()
                || activity.findViewById(R.id.editTextEmail1).isShown());

        ((ScaleRatingBar) activity.findViewById(R.id.imageView82)).setRating(4f);
        activity.findViewById(R.id.panel_after_play_completed_btn).performClick();

        assertTrue(await(() -> ratingRows(app, "esl_0001") == 1));
        // after Done only the done panel shows
        assertTrue(activity.findViewById(R.id.panel_after_play_completed_d_garvodex).isShown());
        assertFalse(activity.findViewById(R.id.imageView82).isShown() || activity.findViewById(R.id.panel_after_play_completed_btn).isShown());
    }

    @Test
    public void leavingRightAfterDoneStillStoresTheRating() throws Exception {
        ActivityController<AfterPlayActivity> controller = Robolectric.buildActivity(AfterPlayActivity.class, afterPlayIntent()).setup();
        AfterPlayActivity activity = controller.get();
        ((ScaleRatingBar) activity.findViewById(R.id.imageView82)).setRating(4f);
        activity.findViewById(R.id.panel_after_play_completed_btn).performClick();
        controller.destroy();

        // the result posted after the screen is gone stores the rating and loads the done panel's list
        RecyclerView list = activity.findViewById(R.id.panel_after_play_completed_d_rv);
        assertTrue(await(() -> ratingRows(app, "esl_0001") == 1 && list.getAdapter() != null));
    }

    @Test
    public void reviewPlanStaysHiddenWithoutTheScope() throws Exception {
        AfterPlayActivity activity = Robolectric.buildActivity(AfterPlayActivity.class, afterPlayIntent()).setup().get();

        activity.findViewById(R.id.checkBox_txt1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("infoBottomSheet") instanceof PlansPromptDialog);
        assertFalse(((CheckBox) activity.findViewById(R.id.checkBox_txt1_checkbox)).isChecked());
        assertFalse(activity.findViewById(R.id.checkBox_txt1_garvodex).isShown());
    }

    @Test
    public void notCompletedLaterOpensAddToCalendarForTheLesson() {
        // nothing in the program starts the not-completed flow: the showAfterPlay extras with the flag the screen reads
        Intent intent = afterPlayIntent().putExtra("isNotComplete", true);
        AfterPlayActivity activity = Robolectric.buildActivity(AfterPlayActivity.class, intent).setup().get();

        activity.findViewById(R.id.first_button34).performClick();
        activity.findViewById(R.id.not_completed_latter_choose_now).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddToCalendarActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("esl_0001", started.getStringExtra("lessons"));
        assertTrue(activity.isFinishing());
    }
}
