/*
 * Delivers a data-only RemoteMessage to MyFirebaseMessagingService and checks that it reaches
 * EventDatabaseHelper's inbox unread, and that marking it read drops the unread count while
 * keeping the row. If WorkManager isn't running yet, it is started with one single-thread executor
 * for both its work and its tasks, so the storing runs on one background thread. The test then
 * polls the unread count until the message shows up.
 */
package com.solsanor.services;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import app.database.EventDatabaseHelper;
import com.garvodex.base.base.NotificationConfig;
import com.google.firebase.messaging.RemoteMessage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Push and inbox: a data message lands in the inbox unread; marking it read lowers the unread count. */
@RunWith(RobolectricTestRunner.class)
public class PushInboxTest {

    @Test
    public void pushLandsUnreadAndReadingItLowersTheCount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Executor worker = Executors.newSingleThreadExecutor();
        // WorkManager is one a process: an earlier test in this JVM may have started it already
        if (!WorkManager.isInitialized()) {
            // The same executor serves both roles, so queued work runs in order on one thread.
            WorkManager.initialize(context, new Configuration.Builder().setExecutor(worker).setTaskExecutor(worker).build());
        }
        EventDatabaseHelper inbox = new EventDatabaseHelper();
        // The inbox tables must exist before the message arrives, or the worker has nowhere to
        // store it.
        inbox.createTables(context);

        Map<String, String> data = new HashMap<>();
        data.put("title", "New lesson");
        data.put("body", "Lesson 2 is out");
        data.put("source", "local");
        data.put("type", "lesson");
        data.put("data", "esl_0002");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data, null));

        // The worker stores the message off the main thread.
        for (int i = 0; i < 200 && inbox.getUnreadCount(context) == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // true returns only unread rows; false returns every row, which is why the read message
        // still counts below.
        List<NotificationConfig> unread = inbox.getNotifications(context, true);
        assertEquals(1, unread.size());
        assertEquals("New lesson", unread.get(0).getTitle());
        assertEquals("esl_0002", unread.get(0).getData());
        assertEquals(1, inbox.getUnreadCount(context));

        // The id is passed as text.
        inbox.markNotificationRead(context, String.valueOf(unread.get(0).getId()));
        assertEquals(0, inbox.getUnreadCount(context));
        assertEquals(1, inbox.getNotifications(context, false).size());
    }
}
