package com.solsanor.garvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.AppPreferences;
import com.garvodex.base.utils.LessonManager;
import com.garvodex.base.utils.SuggestionRepository;
import com.solsanor.classes.Classes;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The search screen finds a lesson of the server's guest list by a word of its title, and a
 * word in no title finds none.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = SignedIn.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static SearchActivity openSearchOnTheGuestList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Classes.appContext = context;
        // Robolectric starts no provider of the manifest; Picasso takes its context from its own
        Robolectric.setupContentProvider(PicassoProvider.class);
        // a guest reads the list from the guest base, as Splash stores it from cdn_config
        new AppPreferences(context).setSkipUrl("http://127.0.0.1:8765/guest/");
        LessonManager.Companion.setLessons(new SuggestionRepository().parseGarvoDexUpdate(Classes.fetchEslList()).getLessons());
        return Robolectric.buildActivity(SearchActivity.class).setup().get();
    }

    private static void search(SearchActivity activity, String query) throws Exception {
        activity.searchInput.setText(query);
        activity.searchButton.performClick();
        // the executor runs one search at a time, so an empty task ends after the search
        activity.searchExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aWordOfATitleFindsItsLessonAndAnUnknownWordNone() throws Exception {
        SearchActivity activity = openSearchOnTheGuestList();

        search(activity, "train");
        assertEquals(1, activity.matchedLessons.size());
        assertEquals("esl_0002", ((Lesson) activity.matchedLessons.get(0)).getNumber());

        search(activity, "zebra");
        assertTrue(activity.matchedLessons.isEmpty());
    }

    /** The short-lessons filter keeps a lesson of the list whose length reads "00:00:20". */
    @Test
    public void theUpToTenMinutesFilterKeepsATwentySecondLesson() throws Exception {
        SearchActivity activity = openSearchOnTheGuestList();
        activity.filter.setSecondChoice("1");

        search(activity, "train");
        assertEquals("We Found 1 Results", activity.resultCountText.getText().toString());
    }

    /** With two categories chosen in the filter, the lessons of either category are found. */
    @Test
    public void twoCategoriesFindTheLessonsOfBoth() throws Exception {
        SearchActivity activity = openSearchOnTheGuestList();
        activity.filter.getCategories().add("Travel");
        activity.filter.getCategories().add("Daily life");

        search(activity, "");
        assertEquals(2, activity.adapter.getItemCount());
    }
}
