/*
 * Drives the support screens and the notification code through Robolectric: the ticket screen's
 * attachment picker and mail handoff, the live chat page's URL, WorkManager scheduling of a local
 * notification, and the daily alarm that posts guest reminders. registerGallery binds a
 * ContentProvider to an authority so a picked content Uri resolves to either a file path or only a
 * display name, and pick hands that Uri back as the picker's result. Several tests poll in
 * sleep-and-idle loops, since their results come from background work. The tests share the
 * process's application, so the alarm test clears static preferences and the WorkManager test
 * drops its delegate afterwards.
 */
package com.solsanor.garvodex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.garvodex.base.base.NotificationConfig;
import com.garvodex.base.utils.AppPreferences;
import com.garvodex.base.utils.Notify;
import com.garvodex.base.utils.UserManager;
import com.garvodex.support.activities.CrispActivity;
import com.garvodex.support.activities.SupportActivity;
import com.garvodex.support.activities.SupportTicketActivity;
import com.solsanor.classes.Classes;
import com.solsanor.services.AlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.calendar.AppInfo;
import app.database.DatabaseHelper;
import app.resources.StringIds;
import app.resources.ViewIds;
import stubserver.StubServer;

/** Support ticket (an attachment over the size limit is refused), live chat, local scheduled notifications and the guest nudge. */
@RunWith(RobolectricTestRunner.class)
public class SupportJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A gallery under the authority; with a path, an item answers its file path, as a gallery does;
     * without, only its display name, as the photo picker's items do.
     */
    private static void registerGallery(String authority, boolean withPath) {
        // Binds the provider to the authority so content Uris with it resolve here; only query
        // answers, and the other operations return null or 0.
        ShadowContentResolver.registerProviderInternal(authority, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // With a path the cursor takes the caller's projection and one row holding the
                // Uri's path; addRow needs one value per column, so only a one-column projection
                // is answered.
                MatrixCursor row = new MatrixCursor(withPath ? projection : new String[] {"_display_name"});
                row.addRow(new Object[] {withPath ? uri.getPath() : "photo.jpg"});
                return row;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
    }

    /** Picks the item in the ticket's image picker. */
    private static void pick(SupportTicketActivity ticket, Uri picked) {
        ticket.findViewById(ViewIds.attachButton).performClick();
        // The attach button starts an activity for result; the same request intent is answered
        // with RESULT_OK and the picked Uri as data, then the main looper runs the result handler.
        ShadowActivity.IntentForResult picker = shadowOf(ticket).getNextStartedActivityForResult();
        shadowOf(ticket).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowLooper.idleMainLooper();
    }

    /** Picks a file in the ticket's image picker; a gallery answers the picked item's file path. */
    private static void attach(SupportTicketActivity ticket, File file) {
        registerGallery("gallery", true);
        pick(ticket, Uri.parse("content://gallery" + file.getPath()));
    }

    private File fileOf(long bytes, String name) throws Exception {
        File file = new File(context.getCacheDir(), name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength gives the file exactly that many bytes without writing any content.
            out.setLength(bytes);
        }
        return file;
    }

    @Test
    public void ticketMailGoesToTheSubjectsAddressWithTheLogZipAndAFileWithinTheLimit() throws Exception {
        // One ConfigItem makes the ticket screen show a single subject, whose FA text becomes the
        // mail subject and whose EMAIL the recipient.
        new AppPreferences(context).setSupport("<Support><ConfigItem><ID>1</ID><FA>Payment</FA>"
                + "<EMAIL>billing@vendor.example</EMAIL></ConfigItem></Support>");
        SupportTicketActivity ticket = Robolectric.buildActivity(SupportTicketActivity.class).setup().get();
        LinearLayout subjects = ticket.findViewById(ViewIds.configContainer);
        // Subjects appear only after setup; this waits at most 100 × 50 ms = 5 s for the first.
        for (int i = 0; i < 100 && subjects.getChildCount() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        subjects.getChildAt(0).performClick();
        ((EditText) ticket.findViewById(ViewIds.messageInput)).setText("Lesson 2 does not play");
        ((CheckBox) ticket.findViewById(ViewIds.includeLogs)).setChecked(true);
        // 11 × 1024 × 1024 = 11534336 bytes is refused with the fileTooLarge toast; the 1024-byte
        // file attached next is the one kept.
        attach(ticket, fileOf(11 * 1024 * 1024, "big.png"));
        assertEquals(context.getString(StringIds.fileTooLarge), ShadowToast.getTextOfLatestToast());
        attach(ticket, fileOf(1024, "small.png"));
        ticket.findViewById(ViewIds.submitButton).performClick();

        // the mail app opens after a five-second countdown
        Intent mail = null;
        // Waits up to 300 × 50 ms = 15 s to cover the countdown; started intents other than
        // ACTION_SEND_MULTIPLE are passed over.
        for (int i = 0; i < 300 && mail == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(ticket).getNextStartedActivity();
            if (next != null && Intent.ACTION_SEND_MULTIPLE.equals(next.getAction())) mail = next;
        }
        assertArrayEquals(new String[] {"billing@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Payment", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two streams in this order: the log zip, present because includeLogs is checked, then the
        // attached file.
        assertEquals(2, files.size());
        assertTrue(files.get(0).toString().endsWith("garvodex.zip"));
        assertTrue(files.get(1).toString().endsWith("small.png"));
    }

    @Test
    public void aPhotoPickerItemWithNoFilePathIsAttachedAndSizeChecked() {
        SupportTicketActivity ticket = Robolectric.buildActivity(SupportTicketActivity.class).setup().get();
        // Without a path the query answers only _display_name, so the only source of the item's
        // size is the 11 MiB stream registered for this exact Uri.
        registerGallery("picker", false);
        Uri picked = Uri.parse("content://picker/media/1000000034");
        shadowOf(ticket.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[11 * 1024 * 1024]));
        pick(ticket, picked);
        assertEquals(context.getString(StringIds.fileTooLarge), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveChatPageCarriesTheUsersNameAndPhone() {
        // Closes what the helper holds open from earlier tests before the tables are created
        // again.
        new DatabaseHelper().close();
        new DatabaseHelper().createTables(context);
        AppInfo user = new AppInfo();
        // The device id field carries the phone number here, as the phoneNumber parameter asserted
        // below shows.
        user.setDeviceId("9121230002");
        new DatabaseHelper().saveUser(context, user);
        new AppPreferences(context).setFirstName("Sara");

        CrispActivity chat = Robolectric.buildActivity(CrispActivity.class).setup().get();

        String url = shadowOf((WebView) chat.findViewById(ViewIds.webView)).getLastLoadedUrl();
        // The URL is the assertion message, so a failure shows the whole loaded URL.
        assertTrue(url, url.startsWith("https://cdn.chat-host.example/app-files/muchat.html?firstName=Sara&"));
        assertTrue(url, url.contains("&phoneNumber=9121230002&"));
    }

    @Test
    public void scheduledNotificationWaitsUnderItsTag() throws Exception {
        NotificationConfig config = new NotificationConfig();
        config.setTitle("Lesson 2 is waiting");
        config.setSource("local");
        config.setSchedule(true);
        // One hour ahead: 3600000 ms.
        config.setScheduleDelay(new Date(System.currentTimeMillis() + 3600000));
        config.setScheduleTag("lesson_reminder");

        try {
            // getInstance throws IllegalStateException when WorkManager hasn't been initialized in
            // this process.
            WorkManager.getInstance(context);
        } catch (IllegalStateException notStartedYet) {
            // the manifest's startup provider does this in the app
            WorkManager.initialize(context, new Configuration.Builder().build());
        }
        new Notify().scheduleNotification(context, config);

        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosByTag("lesson_reminder").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        // The bound leaves 3600000 − 3500000 = 100000 ms for time spent between building the date
        // and enqueueing the work.
        assertTrue(work.get(0).getInitialDelayMillis() > 3500000);
        // lets a later test start WorkManager with its own configuration
        WorkManagerImpl.setDelegate(null);
    }

    /** The alarm that broadcasts to AlarmReceiver, as it stands now (each firing sets the next day's). */
    private static ShadowAlarmManager.ScheduledAlarm dailyAlarm(AlarmManager alarms) {
        ShadowAlarmManager.ScheduledAlarm daily = null;
        // Matches alarms by the component of the PendingIntent's saved intent; if several match,
        // the last one listed is returned.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (AlarmReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) daily = alarm;
        }
        return daily;
    }

    /** Delivers the daily alarm as a new process of the app gets it, with no screen's preferences set up. */
    private static void fireInANewProcess(AlarmManager alarms) {
        Classes.preferences = null;
        // Firing and then idling the main looper runs the receiver's main-thread part before this
        // returns.
        shadowOf(alarms).fireAlarm(dailyAlarm(alarms));
        ShadowLooper.idleMainLooper();
    }

    /** A guest's start sets the daily alarm; three days after its first broadcast it posts the register reminder and, after two help-center visits, the support reminder. */
    @Test
    public void guestStartSetsTheAlarmWhoseBroadcastPostsBothReminders() throws Exception {
        // The server is needed only for Splash's start; it is stopped before any alarm fires.
        StubServer server = SignedIn.startServer();
        try {
            StartRun.realPhone();
            StartRun.open(SplashActivity.class, new Intent());
            StartRun.nextScreen();
        } finally {
            server.stop();
        }
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // A day-long interval shows the alarm repeats daily.
        assertEquals(AlarmManager.INTERVAL_DAY, dailyAlarm(alarms).getIntervalMs());

        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler given = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from other threads go to this list instead of the default handler,
        // so a crash in the receiver's background work fails the last assertion; the previous
        // handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            // Without this permission, posting a notification is refused on Android 13 and later.
            shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            new DatabaseHelper().close();
            new UserManager().refreshSessionCaches(context);
            NotificationManager notifications = context.getSystemService(NotificationManager.class);
            AppPreferences preferences = new AppPreferences(context);

            // the first alarm starts the three-day wait and posts nothing
            fireInANewProcess(alarms);
            // Waits up to 5 s for the first firing to store its timestamp, then 200 ms more so a
            // late notification would still be counted; the timestamp must be within 60 s of now.
            for (int i = 0; i < 100 && preferences.getRegistrationTimestamp() == null; i++) Thread.sleep(50);
            Thread.sleep(200);
            assertTrue(System.currentTimeMillis() - Long.parseLong(preferences.getRegistrationTimestamp()) < 60000);
            assertEquals(0, shadowOf(notifications).size());

            // three days on, the register reminder
            preferences.setRegistrationTimestamp(String.valueOf(System.currentTimeMillis() - 3L * 24 * 3600 * 1000 - 60000));
            fireInANewProcess(alarms);
            for (int i = 0; i < 100 && shadowOf(notifications).getNotification(1000) == null; i++) Thread.sleep(50);
            assertEquals("register", shadowOf(shadowOf(notifications).getNotification(1000).contentIntent).getSavedIntent().getStringExtra("type"));
            Thread.sleep(200);
            // Notification 1000 is the register reminder; 1001, the support reminder, must not be
            // posted yet.
            assertEquals(null, shadowOf(notifications).getNotification(1001));

            // two help-center visits, then the support reminder
            Robolectric.buildActivity(SupportActivity.class).setup();
            // Each setup of SupportActivity counts as one help-center visit.
            Robolectric.buildActivity(SupportActivity.class).setup();
            fireInANewProcess(alarms);
            for (int i = 0; i < 100 && shadowOf(notifications).getNotification(1001) == null; i++) Thread.sleep(50);
            Intent opens = shadowOf(shadowOf(notifications).getNotification(1001).contentIntent).getSavedIntent();
            assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
            assertEquals("register_support", opens.getStringExtra("type"));
            // Comparing with an empty list makes a failure print every collected throwable.
            assertEquals(new ArrayList<Throwable>(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(given);
        }
    }
}
