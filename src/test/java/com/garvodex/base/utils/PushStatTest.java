/*
 * Sends a push notification status through Notify.sendNotificationStat and checks two things. The
 * status is posted to the tracking_url given in the message data, and its queued row in
 * EventDatabaseHelper is gone after a successful post. The first test uses a local HttpServer that
 * records the API key header and body of each request; the second posts to StubServer. Both tests
 * poll the pending queue because the post finishes after the call returns.
 */
package com.garvodex.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.database.EventDatabaseHelper;
import com.solsanor.garvodex.SignedIn;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

/** Push statistics: a status is queued, posted to the message's tracking URL (also the server stand-in's), and no longer pending once sent. */
@RunWith(RobolectricTestRunner.class)
public class PushStatTest {

    @Test
    public void receivedStatusIsPostedAndLeavesTheQueue() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The tracker tables must exist before a status can be queued.
        new EventDatabaseHelper().createTables(context);
        List<String> posted = new ArrayList<>();
        // Port 0 lets the system choose a free port, which is read back from getAddress to build
        // the tracking URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                // Records one entry per request: the X-API-key header, a space, and the body.
                posted.add(exchange.getRequestHeaders().getFirst("X-API-key") + " " + body.toString(StandardCharsets.UTF_8.name()));
            }
            // Status 200 with length -1 sends no response body; the success is what lets the
            // pending row be dropped.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String data = "{\"tracking_url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/track\",\"notification_id\":\"n7\",\"utm_source\":\"push\"}";
            new Notify().sendNotificationStat(context, data, "received", "device-token");
            // Waits at most 200 × 50 ms, about ten seconds, for the queue to empty.
            for (int i = 0; i < 200 && !new EventDatabaseHelper().getPendingTrackers(context).isEmpty(); i++) {
                Thread.sleep(50);
            }
            assertEquals(0, new EventDatabaseHelper().getPendingTrackers(context).size());
            // A single entry shows the status was posted once and not sent again after succeeding.
            assertEquals(1, posted.size());
            // The body carries the event type passed in and the notification id taken from the
            // data.
            assertTrue(posted.get(0).contains("\"event_type\":\"received\""));
            assertTrue(posted.get(0).contains("\"notification_id\":\"n7\""));
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void statusPostedToTheServerLeavesTheQueue() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new EventDatabaseHelper().createTables(context);
        StubServer server = SignedIn.startServer();
        try {
            // Here the tracking URL points at StubServer's port and its stat path, so the status
            // is posted there.
            String data = "{\"tracking_url\":\"http://127.0.0.1:" + StubServer.PORT + "/v3/notification_stat\",\"notification_id\":\"n8\"}";
            new Notify().sendNotificationStat(context, data, "clicked", "device-token");
            for (int i = 0; i < 200 && !new EventDatabaseHelper().getPendingTrackers(context).isEmpty(); i++) {
                Thread.sleep(50);
            }
            assertEquals(0, new EventDatabaseHelper().getPendingTrackers(context).size());
        } finally {
            server.stop();
        }
    }
}
