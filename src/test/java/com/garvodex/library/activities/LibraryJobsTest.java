/*
 * Drives the library screens (collections, import, favourites, playlist detail and favourite
 * chunks) and the playlist reward check under Robolectric. Each test checks its results in
 * PlaylistDatabase, DatabaseHelper, DatabaseDownloadHelper or WorkManager. setUp creates the
 * stores the tests write to, and tearDown puts the static state back, as its own comment says.
 * Tests that need an account call signIn first. Screens that load on a worker thread are polled
 * with waitFor, sheets are fetched with sheet after the main looper idles, and RecyclerViews are
 * sized with layout before their rows are read.
 */
package com.garvodex.library.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import app.database.DatabaseDownloadHelper;
import com.garvodex.base.utils.LessonManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import org.robolectric.shadows.ShadowActivity;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import java.util.concurrent.Executors;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import app.calendar.AppInfo;
import app.database.DatabaseChunksHelper;
import app.database.DatabaseHelper;
import app.database.PlaylistDatabase;
import app.resources.ViewIds;
import app.resources2.ResourceIds;
import com.solsanor.garvodex.R;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.model.PlayList;
import com.garvodex.base.utils.AppPreferences;
import com.garvodex.base.utils.ConfigHandler;
import com.solsanor.classes.Classes;
import com.solsanor.garvodex.ChunkFavActivity;
import com.solsanor.garvodex.FavActivity;
import com.solsanor.garvodex.PlayListDetailAvtivity;
import app.playlists.PlaylistRewardChecker;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Library, playlists and favourites through their screens and sheets. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    private Context context;
    private PlaylistDatabase playlists;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Splash creates the stores at start.
        new DatabaseHelper().createTables(context);
        new DatabaseDownloadHelper().initDatabase(context);
        // The playlist store is kept in a field because most tests seed and read playlists through
        // it.
        playlists = new PlaylistDatabase();
        playlists.createTables(context);
    }

    /**
     * The app keeps its preferences, stores and session caches in statics: the test user is signed
     * out as a guest, the reward config cleared and the stores closed, so the next test class
     * starts clean.
     */
    @After
    public void tearDown() {
        AppInfo guest = new AppInfo();
        guest.setPlatform("skip");
        guest.setLanguage("");
        new DatabaseHelper().saveUser(context, guest);
        new DatabaseHelper().close();
        new AppPreferences(context).setConfig("");
        new ConfigHandler().reloadConfig(context);
        WorkManagerImpl.setDelegate(null);
    }

    private static String part(String json) {
        // Base64url without padding or line breaks is the form each part of a dot-separated token
        // takes.
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** A free account's sign-in as the login screen stores it (no lesson scope). */
    private void signIn() {
        // A device id is set before the user is saved, so code that reads Settings.Secure finds
        // one.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        AppInfo user = new AppInfo();
        // The token has three dot-joined parts: a header, a payload whose subject is sms|42 and
        // whose exp is the current time in seconds plus 86400 (one day), and a last part sig.
        user.setPlatform(part("{\"alg\":\"none\"}") + "."
                + part("{\"sub\":\"sms|42\",\"exp\":" + (System.currentTimeMillis() / 1000 + 86400) + "}") + ".sig");
        user.setLanguage("openid profile");
        new DatabaseHelper().saveUser(context, user);
    }

    private static Lesson lesson(String number, String title) {
        // Builds a free five-minute lesson with rating 4 for seeding the stores and the lesson
        // list.
        Lesson lesson = new Lesson();
        lesson.setNumber(number);
        lesson.setTitle(title);
        lesson.setType("free");
        lesson.setDuration("00:05:00");
        lesson.setRate("4");
        return lesson;
    }

    /** Runs the main looper until the screen's worker thread has posted what is asked for. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds, give the worker thread time; each round
        // idles the looper so results it posted reach the views.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // The final check fails the test if the condition never became true within the rounds.
        assertTrue(done.getAsBoolean());
    }

    private static DialogFragment sheet(FragmentActivity activity, String tag) {
        // Idling first lets a pending show() transaction commit, so the lookup finds the sheet.
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void layout(View view) {
        // Exact 1080 by 1920 specs give the view a fixed size, so a RecyclerView binds its visible
        // rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * The create sheet refuses an empty name and a named playlist is listed; a playlist's
     * options sheet lists its lessons and renames it.
     */
    @Test
    public void libraryCreatesListsAndRenamesPlaylists() throws Exception {
        signIn();
        // addPlaylist returns the new playlist's id, turned into the string form the lesson calls
        // take.
        String morning = String.valueOf(playlists.addPlaylist(context, "Morning"));
        playlists.saveLesson(context, "esl_0001", morning, lesson("esl_0001", "First"));
        MyPodcastsActivity activity = Robolectric.buildActivity(MyPodcastsActivity.class).setup().get();
        LinearLayout rows = activity.findViewById(ViewIds.collectionsContainer);
        // Rows are filled from a worker thread, so the one seeded playlist is waited for.
        waitFor(() -> rows.getChildCount() == 1);

        activity.findViewById(ViewIds.addCollectionButton).performClick();
        DialogFragment create = sheet(activity, "AddCollection");
        View createButton = create.requireView().findViewById(ViewIds.createButton);
        // An empty name is refused: the sheet stays added and no second playlist is stored.
        createButton.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(create.isAdded());
        assertEquals(1, playlists.getPlaylists(context).size());
        ((EditText) create.requireView().findViewById(R.id.nameEditText)).setText("Evening");
        createButton.performClick();
        // The new playlist is appended as the second row.
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("Evening", ((TextView) rows.getChildAt(1).findViewById(ViewIds.list_title)).getText().toString());

        // A tap on a row opens its options sheet with its lessons, where the playlist is renamed.
        rows.getChildAt(0).performClick();
        DialogFragment options = sheet(activity, "EditCollection");
        RecyclerView lessons = options.requireView().findViewById(ViewIds.lesson_list);
        // The lesson list is laid out so its first row can be read.
        layout(lessons);
        assertEquals("First", ((TextView) lessons.findViewHolderForAdapterPosition(0).itemView
                .findViewById(ViewIds.titleText)).getText().toString());
        // The edit button is tapped before the name field is filled, and rename_label then applies
        // the new name.
        options.requireView().findViewById(ViewIds.edit_button).performClick();
        ((EditText) options.requireView().findViewById(ViewIds.name_input)).setText("Day");
        options.requireView().findViewById(ViewIds.rename_label).performClick();
        // The rename appears only once the list reloads, so both the row count and the first title
        // are polled.
        waitFor(() -> rows.getChildCount() == 2
                && "Day".equals(((TextView) rows.getChildAt(0).findViewById(ViewIds.list_title)).getText().toString()));
    }

    /** Deleting a lesson from a playlist never played leaves the playlist with no last-played lesson. */
    @Test
    public void deletingALessonLeavesAnUnplayedPlaylistUnplayed() throws Exception {
        signIn();
        String morning = String.valueOf(playlists.addPlaylist(context, "Morning"));
        playlists.saveLesson(context, "esl_0001", morning, lesson("esl_0001", "First"));
        playlists.saveLesson(context, "esl_0002", morning, lesson("esl_0002", "Second"));
        playlists.saveLesson(context, "esl_0003", morning, lesson("esl_0003", "Third"));
        MyPodcastsActivity activity = Robolectric.buildActivity(MyPodcastsActivity.class).setup().get();
        LinearLayout rows = activity.findViewById(ViewIds.collectionsContainer);
        waitFor(() -> rows.getChildCount() == 1);

        rows.getChildAt(0).performClick();
        DialogFragment options = sheet(activity, "EditCollection");
        options.requireView().findViewById(ViewIds.edit_button).performClick();
        RecyclerView lessons = options.requireView().findViewById(ViewIds.lesson_list);
        layout(lessons);
        // The first row's delete removes esl_0001, leaving two of the three lessons.
        lessons.findViewHolderForAdapterPosition(0).itemView.findViewById(ViewIds.deleteButton).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(2, playlists.getLessons(context, morning).size());
        // The last-played id stays the empty string, since nothing in the playlist was played.
        assertEquals("", playlists.getLastHistoryId(context, morning));
    }

    /** A picked playlist file lists its playlists; importing the ticked one creates it with its lessons queued. */
    @Test
    public void importedFileCreatesItsTickedPlaylist() throws Exception {
        List<Lesson> lessons = new ArrayList<>(List.of(lesson("esl_0003", "Travel talk"), lesson("esl_0004", "Food words")));
        // The lesson list is replaced with the two lessons the file names by PodID.
        LessonManager.Companion.setLessons(lessons);
        File file = new File(context.getCacheDir(), "playlists.xml");
        // The file holds two playlists, IDs 7 and 8, each naming one lesson by PodID.
        Files.write(file.toPath(), ("<Playlists>"
                + "<Playlist><ID>7</ID><FA_Name>Travel</FA_Name><PodID>esl_0003</PodID></Playlist>"
                + "<Playlist><ID>8</ID><FA_Name>Food</FA_Name><PodID>esl_0004</PodID></Playlist>"
                + "</Playlists>").getBytes(StandardCharsets.UTF_8));

        // The phone is on Wi-Fi.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A capabilities object with a Wi-Fi transport is set on the active network, so the
        // connectivity service reports Wi-Fi before the import runs.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        ImportPodcastActivity activity = Robolectric.buildActivity(ImportPodcastActivity.class).setup().get();
        activity.findViewById(ViewIds.chooseFile).performClick();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // The file picker never opens; its intent is taken and answered with the file's Uri as if
        // the user had picked it.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        RecyclerView list = activity.findViewById(ViewIds.podcastList);
        // The list gets its adapter only after the picked file is read, so that is polled.
        waitFor(() -> list.getAdapter() != null);
        layout(list);
        assertEquals(2, list.getAdapter().getItemCount());
        // Ticks the first row, the Travel playlist with ID 7.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        activity.findViewById(ViewIds.importPodcast).performClick();
        // The toast marks the end of the import, so the stores are read only after it appears.
        waitFor(() -> "Podcasts imported".equals(ShadowToast.getTextOfLatestToast()));

        List<PlayList> created = playlists.getPlaylists(context);
        assertEquals(1, created.size());
        assertEquals("Travel", created.get(0).getName());
        assertEquals("esl_0003", playlists.getLessons(context, created.get(0).getId()).get(0).getNumber());
        // The imported playlist's lesson is also queued for download.
        assertTrue(new DatabaseDownloadHelper().isQueued(context, lessons.get(0)));
    }

    /** A favourite lesson's playlist button opens the picker, and submit saves it to the ticked playlist. */
    @Test
    public void favouriteLessonIsAddedToATickedPlaylist() {
        signIn();
        Lesson first = lesson("esl_0001", "First");
        // The lesson is stored as a favourite so the favourites screen lists it.
        new DatabaseHelper().toggleFavorite(context, first.getNumber(), first);
        String pid = String.valueOf(playlists.addPlaylist(context, "Morning"));

        FavActivity activity = Robolectric.buildActivity(FavActivity.class).setup().get();
        RecyclerView list = activity.findViewById(ResourceIds.list);
        layout(list);
        assertEquals(1, list.getAdapter().getItemCount());
        // The row's bookmark button opens the playlist picker tagged AddCollection.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(ViewIds.bookmarkButton).performClick();

        DialogFragment picker = sheet(activity, "AddCollection");
        ViewGroup rows = picker.requireView().findViewById(ViewIds.listContainer);
        // Only the one playlist created above is offered.
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performClick();
        picker.requireView().findViewById(ViewIds.submitButton).performClick();
        ShadowLooper.idleMainLooper();

        // The lesson is stored in the ticked playlist together with its title.
        assertTrue(playlists.isLessonInPlaylist(context, "esl_0001", pid));
        assertEquals("First", playlists.getLessons(context, pid).get(0).getTitle());
    }

    /** A playlist with a pending two-thirds event gets the configured reward sheet. */
    @Test
    public void pendingTwoThirdsEventShowsTheReward() throws Exception {
        // The PlaylistReward66 entry is enabled for all user types and carries the code PLAY66.
        new AppPreferences(context).setConfig("<Configs><PlaylistReward66><ID>r66</ID><Name>Coupon</Name>"
                + "<Status>Enabled</Status><UserType>All</UserType><Code>PLAY66</Code></PlaylistReward66></Configs>");
        // reloadConfig reads the stored config back, so the checker sees the reward.
        new ConfigHandler().reloadConfig(context);
        String pid = String.valueOf(playlists.addPlaylist(context, "Morning"));
        // A pending play_66 event is what the checker looks for.
        playlists.addEvent(context, pid, "play_66");

        // A plain AppCompatActivity hosts the sheet, so no library screen takes part.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        new PlaylistRewardChecker().checkPlaylistReward(host, host.getSupportFragmentManager());
        // The sheet is added asynchronously, so its tag is polled.
        waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("playlistRewardSheet") != null);

        DialogFragment reward = sheet(host, "playlistRewardSheet");
        assertEquals("PLAY66", ((TextView) reward.requireView().findViewById(R.id.code)).getText().toString());
        // Showing the reward also clears the pending event.
        assertTrue(!playlists.hasPendingEvent(context, pid, "play_66"));
    }

    /** Days ticked in the reminder editor are saved, and each schedules the reminder work that posts the notification. */
    @Test
    public void weeklyReminderSchedulesTheNotification() throws Exception {
        // WorkManager is initialised only when no instance is set, since initialize throws on a
        // second call.
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, new Configuration.Builder().build());
        PlayListDetailAvtivity activity = Robolectric.buildActivity(PlayListDetailAvtivity.class).setup().get();
        // The days row opens the reminder editor; Saturday and Monday are ticked, then saved.
        activity.findViewById(ResourceIds.remindDaysRow).performClick();
        activity.findViewById(ResourceIds.saturdayRemindView).performClick();
        activity.findViewById(ResourceIds.mondayRemindView).performClick();
        activity.findViewById(ResourceIds.saveButton).performClick();

        // Saturday is stored as day 0 and Monday as 2, counting from Saturday; the empty string is
        // the playlist key passed in this test.
        assertEquals(List.of("0", "2"), new DatabaseHelper().getReminderDays(context, ""));
        List<WorkInfo> works = WorkManager.getInstance(context).getWorkInfosByTag(Classes.reminderChannelId).get();
        // One work item is queued for each ticked day, both tagged with the reminder channel id.
        assertEquals(2, works.size());

        // The work's spec is read from WorkManager's database on a separate thread, and get()
        // waits for it.
        WorkSpec spec = Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl.getInstance(context)
                .getWorkDatabase().workSpecDao().getWorkSpec(works.get(0).getId().toString())).get();
        // The parameters are built by hand from the spec's id and input data, with no tags, run
        // attempt 0 and an executor that runs tasks inline.
        WorkerParameters params = new WorkerParameters(UUID.fromString(spec.id), spec.input, List.of(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null, null);
        // The configured factory creates the worker from the spec's class name, so doWork can be
        // called directly.
        ListenableWorker worker = WorkManagerImpl.getInstance(context).getConfiguration().getWorkerFactory()
                .createWorkerWithDefaultFallback(context, spec.workerClassName, params);
        ((androidx.work.Worker) worker).doWork();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // doWork posts the reminder under notification id 5.
        assertNotNull(Shadows.shadowOf(manager).getNotification(5));
    }

    /** Favourite chunks list each lesson once, and the search keeps the lessons whose title matches. */
    @Test
    public void favouriteChunksListTheirLessonsOnce() {
        DatabaseChunksHelper chunks = new DatabaseChunksHelper();
        chunks.createTables(context);
        Lesson travel = lesson("esl_0003", "Travel talk");
        Lesson food = lesson("esl_0004", "Food words");
        // Three favourite chunks spread over two lessons.
        chunks.toggleChunkFav(context, "esl_0003", "1", "Where is the station?", travel);
        chunks.toggleChunkFav(context, "esl_0003", "2", "A ticket, please", travel);
        chunks.toggleChunkFav(context, "esl_0004", "1", "I am hungry", food);

        ChunkFavActivity activity = Robolectric.buildActivity(ChunkFavActivity.class).setup().get();
        RecyclerView list = activity.findViewById(ResourceIds.lesson_tracker_recycler);
        // The list has one row per lesson, not per chunk.
        assertEquals(2, list.getAdapter().getItemCount());

        ((EditText) activity.findViewById(ResourceIds.searchEditText)).setText("FOOD");
        // The search text FOOD in capitals matches Food words, so title matching ignores case.
        activity.findViewById(ResourceIds.buttonSearch).performClick();
        // The list is looked up again after the search before its count is read.
        list = activity.findViewById(ResourceIds.lesson_tracker_recycler);
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
