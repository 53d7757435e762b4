/*
 * Drives the lesson download queue under Robolectric: a signed-in premium session, a playlist's
 * download button that queues lessons, and the download manager's download-all and stop-all
 * buttons. The checks read the per-lesson states that DatabaseDownloadHelper keeps.
 * queueTwoAndOpenDownloads builds the shared setup for the three flow tests. signOut clears the
 * session and stops the server so one test's sign-in and caches do not carry into the next.
 * Progress arrives after the clicks return, so these tests poll the database in bounded loops of
 * sleeps and main-looper idles. The last test calls enqueueNextLesson directly on hand-saved rows.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import app.calendar.AppInfo;
import app.resources.ViewIds;
import app.resources2.ResourceIds;
import app.sheets.PlaylistOptionsSheet;
import com.garvodex.base.model.DownloadItem;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.model.PlayList;
import com.garvodex.base.utils.LessonDownloadHelper;
import com.garvodex.base.utils.LessonManager;
import com.garvodex.base.utils.UserManager;
import com.solsanor.classes.Classes;
import com.solsanor.garvodex.DownloadListActivity;
import com.solsanor.garvodex.SignedIn;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import payment.PaymentGateway;
import stubserver.StubServer;

/**
 * Download queue: the next queued lesson is the lowest number not yet downloaded; the
 * download manager's "download all" downloads the queued lessons and stop-all pauses them.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only by queueTwoAndOpenDownloads, so it stays null in the test that never starts a
     * server, which is why signOut checks it.
     */
    private StubServer server;

    @After
    public void signOut() {
        // the premium session's caches would outlive the test
        new UserManager().clearUserData(context);
        if (server != null) server.stop();
    }

    /** A premium user on the server stand-in queues two lessons by a playlist's download all, then opens the download manager. */
    private ActivityController<DownloadListActivity> queueTwoAndOpenDownloads() throws Exception {
        // The server starts first so that the sign-in, purchase and token refresh below get
        // answers.
        server = SignedIn.startServer();
        SignedIn.afterSplash(context);
        // the preference handles outlive a test, so a download all left on would start at once
        Classes.preferences.setStartDownloadAll("0");
        SignedIn.signIn(context, server, "9121234567");
        // A paid result makes the server accept the purchase consumed on the next line; the
        // trailing arguments are left zero or empty.
        server.setPaidResult(true);
        new PaymentGateway().consume(context, "purchase-1", "esl_1m", 0, "", "");
        // the token sync after a purchase brings the premium scope
        JSONObject token = new JSONObject(Classes.refreshAuthToken());
        // The token and its scope go into the stored user fields that UserManager reads: platform
        // holds the token and language holds the scope. The caches are then refreshed so the
        // premium scope takes effect at once.
        AppInfo user = new DatabaseHelper().loadUser(context);
        user.setPlatform(token.getString("access_token"));
        user.setLanguage(token.getString("scope"));
        new DatabaseHelper().saveUser(context, user);
        new UserManager().refreshSessionCaches(context);
        // Clears any current download left over, so the queue starts its own task.
        LessonDownloadHelper.Companion.setCurrentDownload(null);

        String list = Classes.fetchGarvoDexList("esl");
        PlayList playList = new PlayList();
        playList.setId("1");
        // Two lessons from the server's esl catalogue, in the order whose queue handling the tests
        // check.
        playList.setLessons(Arrays.asList(SignedIn.findLesson(list, "esl_0001"), SignedIn.findLesson(list, "esl_0002")));
        // The save callback does nothing because only the download button is used.
        PlaylistOptionsSheet sheet = new PlaylistOptionsSheet(playList, saved -> { });
        sheet.show(Robolectric.buildActivity(AppCompatActivity.class).setup().get().getSupportFragmentManager(), "options");
        ShadowLooper.idleMainLooper();
        sheet.requireView().findViewById(ViewIds.download_button).performClick();

        ActivityController<DownloadListActivity> manager = Robolectric.buildActivity(DownloadListActivity.class).setup();
        // Download all asks for confirmation. Pressing the dialog's positive button starts the
        // queue, and idling runs the work posted to the main looper.
        manager.get().findViewById(ResourceIds.downloadAllButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return manager;
    }

    @Test
    public void downloadAllDownloadsTheQueuedLessonsOneAfterAnother() throws Exception {
        ActivityController<DownloadListActivity> manager = queueTwoAndOpenDownloads();
        DatabaseDownloadHelper downloads = new DatabaseDownloadHelper();
        // DownloadTask runs on the IO dispatcher and posts its events to the main looper
        for (int i = 0; i < 100 && downloads.getCompletedCount(context) < 2; i++) {
            assertTrue(downloads.getItemsByState(context, "DOWNLOADING").size() <= 1);
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // The second lesson's audio file has content, which shows the queue moved on past the
        // first lesson.
        assertTrue(new File(context.getFilesDir(), "files/esl_0002.m4a").length() > 0);
        // Pausing and resuming lets the screen load its list again now that the downloads have
        // finished.
        manager.pause().resume();
        ExpandableListAdapter shown = ((ExpandableListView) manager.get().findViewById(ResourceIds.list)).getExpandableListAdapter();
        // Group 0 is the Completed group, and it holds both lessons.
        assertEquals("Completed", shown.getGroup(0));
        assertEquals(2, shown.getChildrenCount(0));
    }

    @Test
    public void stopAllPausesTheRunningLessonAndLeavesTheRestQueued() throws Exception {
        DownloadListActivity screen = queueTwoAndOpenDownloads().get();
        // neither the list nor the base layout's content area squeezes the scroll above it to nothing
        assertTrue(((View) screen.findViewById(ResourceIds.stopAllButton).getParent().getParent()).getHeight() > 0);
        assertTrue(((View) screen.findViewById(ViewIds.navExplore).getParent().getParent()).getHeight() > 0);
        // Stop all is pressed while esl_0001 is running and esl_0002 is waiting.
        screen.findViewById(ResourceIds.stopAllButton).performClick();
        ShadowLooper.idleMainLooper();
        DatabaseDownloadHelper downloads = new DatabaseDownloadHelper();
        // The running lesson moves to PAUSE, the waiting one stays in QUEUE, and nothing is
        // downloading or complete.
        assertEquals("esl_0001", downloads.getItemsByState(context, "PAUSE").get(0).getId());
        assertEquals("esl_0002", downloads.getItemsByState(context, "QUEUE").get(0).getId());
        assertEquals(0, downloads.getItemsByState(context, "DOWNLOADING").size() + downloads.getCompletedCount(context));
        // pauseDownload lets go of the stopped task two seconds later
        while (LessonDownloadHelper.Companion.getCurrentDownload() != null) Thread.sleep(100);
    }

    @Test
    public void downloadAllRightAfterStopAllDownloadsTheQueuedLesson() throws Exception {
        DownloadListActivity screen = queueTwoAndOpenDownloads().get();
        screen.findViewById(ResourceIds.stopAllButton).performClick();
        ShadowLooper.idleMainLooper();
        // Download all is pressed again straight after the stop, before the stopped task is let
        // go.
        screen.findViewById(ResourceIds.downloadAllButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DatabaseDownloadHelper downloads = new DatabaseDownloadHelper();
        // Waits up to about ten seconds for a single completion.
        for (int i = 0; i < 100 && downloads.getCompletedCount(context) < 1; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // Download all does not resume the paused lesson; only the queued esl_0002 downloads and
        // reaches DONE.
        assertEquals("esl_0001", downloads.getItemsByState(context, "PAUSE").get(0).getId());
        assertEquals("esl_0002", downloads.getItemsByState(context, "DONE").get(0).getId());
        // pauseDownload lets go of the stopped task two seconds after the stop
        Thread.sleep(2000);
    }

    @Test
    public void queuesLowestLessonNotYetDownloaded() {
        Context context = RuntimeEnvironment.getApplication();
        List<Lesson> lessons = new ArrayList<>();
        // Three lessons numbered in order. The first and third are saved as DONE, which leaves a
        // gap at the second.
        for (String number : new String[] {"esl_0001", "esl_0002", "esl_0003"}) {
            Lesson lesson = new Lesson();
            lesson.setNumber(number);
            lessons.add(lesson);
        }
        // The next lesson is picked from LessonManager's list, so that list is filled first.
        LessonManager.Companion.setLessons(lessons);

        DatabaseDownloadHelper downloads = new DatabaseDownloadHelper();
        // The download table is created before any item is saved.
        downloads.initDatabase(context);
        downloads.saveItem(context, "esl_0001", "DONE", "100", lessons.get(0));
        downloads.saveItem(context, "esl_0003", "DONE", "100", lessons.get(2));

        // Traced: esl_0001 and esl_0003 are DONE, so the lowest number not yet downloaded is
        // esl_0002, and exactly one QUEUE item for it is expected.
        downloads.enqueueNextLesson(context);

        List<DownloadItem> queued = downloads.getItemsByState(context, "QUEUE");
        assertEquals(1, queued.size());
        assertEquals("esl_0002", queued.get(0).getId());
        // isQueued must agree with the QUEUE query for the same lesson.
        assertTrue(downloads.isQueued(context, lessons.get(1)));
    }
}
