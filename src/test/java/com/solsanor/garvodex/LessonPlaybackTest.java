package com.solsanor.garvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;

import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.MediaPlaybackHelper;
import com.garvodex.base.utils.UserManager;
import com.solsanor.classes.Classes;
import com.solsanor.services.BackgroundAudioService;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import app.database.LessonProgressStore;
import app.resources.DrawableIds;
import stubserver.StubServer;

/**
 * The lesson player's playback: the free lesson esl_0001 with its audio on the phone, played through
 * MediaPlaybackHelper and the media session of BackgroundAudioService; chunk highlight and chunk
 * tap, the listening progress, the media notification and its play/pause action.
 */
@RunWith(RobolectricTestRunner.class)
public class LessonPlaybackTest {

    private StubServer server;
    private Application app;
    private Lesson lesson;
    private BackgroundAudioService service;

    @Before
    public void signIn() throws Exception {
        server = SignedIn.startServer();
        app = RuntimeEnvironment.getApplication();
        SignedIn.afterSplash(app);
        Classes.preferences.initDefaults();
        SignedIn.signIn(app, server, "9121234567");
        new UserManager().refreshSessionCaches(app);
        // the player, its lesson and the media browser are app statics kept from an earlier test
        AppConfig.accessor.setMediaPlayer(null);
        AppConfig.accessor.setLesson(null);
        java.lang.reflect.Field browser = MediaPlaybackHelper.class.getDeclaredField("mediaBrowser");
        browser.setAccessible(true);
        browser.set(null, null);
        MediaPlaybackHelper.Companion.setMediaController(null);
        // the host installs the manifest's providers; Picasso takes its context from its own
        Robolectric.setupContentProvider(PicassoProvider.class);

        // the audio as the download leaves it; the host's player gets its length (20 s)
        File audio = new File(app.getFilesDir(), "files/esl_0001.m4a");
        audio.getParentFile().mkdirs();
        Files.copy(new File("stubs/server/data/lessons/esl_0001/audio.wav").toPath(), audio.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(20000, 0));
        // the host binds the media browser service: its binder goes to bindService
        service = Robolectric.buildService(BackgroundAudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundAudioService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens esl_0001 as Home does (its audio is loaded with the text) and plays it from the player panel. */
    private LessoneActivity openAndPlay() throws Exception {
        lesson = SignedIn.findLesson(Classes.fetchGarvoDexList("esl"), "esl_0001");
        LessoneActivity activity = SignedIn.openLesson(lesson);
        activity.audioPlayerLayout.performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Moves the host's clock (the player's position) on; the app's one-second threads then catch up. */
    private static void playFor(int ms) {
        ShadowLooper.idleMainLooper();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the app's worker threads run and posts their UI work until done, at most 20 s. */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        return done.getAsBoolean();
    }

    private static int background(TextView view) {
        return view.getBackground() instanceof ColorDrawable ? ((ColorDrawable) view.getBackground()).getColor() : 0;
    }

    @Test
    public void playingHighlightsTheSpokenChunkAndATapPlaysAChunk() throws Exception {
        LessoneActivity activity = openAndPlay();

        assertTrue(new MediaPlaybackHelper().isPlaying());
        // the browser reaches the service's media session
        assertTrue(MediaPlaybackHelper.Companion.getMediaBrowser().isConnected());
        assertNotNull(MediaPlaybackHelper.Companion.getMediaController());

        // chunk 2 spans 00:00:05,000 - 00:00:10,000
        playFor(7000);
        TextView spoken = (TextView) activity.chunkContainer.getChildAt(1);
        assertTrue(await(() -> background(spoken) == Color.parseColor("#fff2db")));
        assertNotEquals(Color.parseColor("#fff2db"), background((TextView) activity.chunkContainer.getChildAt(0)));

        activity.bottomChunkLayout.getChildAt(3).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(15000, AppConfig.accessor.getMediaPlayer().getCurrentPosition());
        assertTrue(new MediaPlaybackHelper().isPlaying());
    }

    @Test
    public void nextFromTheLastButOneSentenceGoesToTheLast() throws Exception {
        LessoneActivity activity = openAndPlay();

        // chunk 3 spans 00:00:10,000 - 00:00:15,000, the last one starts at 15 s
        playFor(12000);
        activity.playButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(15000, AppConfig.accessor.getMediaPlayer().getCurrentPosition());
    }

    /** In a lesson of thirty sentences the Player row shows its state in the first window, and the spoken sentence stays in view as playback moves on. */
    @Test
    public void playerRowAndTheSpokenSentenceOfALongLessonStayInView() throws Exception {
        // esl_0001 as thirty sentences of 0.6 s, from a server on a copy of the data
        Path given = Paths.get("stubs/server/data");
        Path data = Files.createTempDirectory("long-lesson");
        try (Stream<Path> files = Files.walk(given)) {
            for (Path file : (Iterable<Path>) files::iterator) Files.copy(file, data.resolve(given.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        StringBuilder chunks = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            chunks.append(String.format("<Chunk><Number>%d</Number><NewSentence>Sentence %d.</NewSentence><Transcript>Sentence %d.</Transcript>"
                    + "<StartTime>00:00:%02d,%03d</StartTime><EndTime>00:00:%02d,%03d</EndTime></Chunk>",
                    i + 1, i + 1, i + 1, i * 600 / 1000, i * 600 % 1000, (i + 1) * 600 / 1000, (i + 1) * 600 % 1000));
        }
        Path text = data.resolve("lessons/esl_0001/lesson.xml");
        Files.write(text, new String(Files.readAllBytes(text), StandardCharsets.UTF_8)
                .replaceAll("(?s)<GarvoDexChunks>.*</GarvoDexChunks>", "<GarvoDexChunks>" + chunks + "</GarvoDexChunks>").getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = SignedIn.startServer(data);
        SignedIn.signIn(app, server, "9121234567");

        LessoneActivity activity = openAndPlay();
        assertEquals(30, activity.chunkContainer.getChildCount());
        Rect shown = new Rect();
        activity.audioPlayerLayout.performClick();
        assertTrue(activity.mainPlayIcon.getGlobalVisibleRect(shown) && shown.height() == activity.mainPlayIcon.getHeight());
        assertEquals(DrawableIds.ic_play, shadowOf(activity.mainPlayIcon.getDrawable()).getCreatedFromResId());
        activity.audioPlayerLayout.performClick();
        assertEquals(DrawableIds.ic_pause, shadowOf(activity.mainPlayIcon.getDrawable()).getCreatedFromResId());

        // the user scrolls the page to the sentences; sentence 25 spans 14.4 - 15 s
        activity.chunkScroll.requestRectangleOnScreen(new Rect(0, 0, activity.chunkScroll.getWidth(), activity.chunkScroll.getHeight()), true);
        playFor(14700);
        TextView spoken = (TextView) activity.chunkContainer.getChildAt(24);
        assertTrue(await(() -> background(spoken) == Color.parseColor("#fff2db")));
        ShadowLooper.idleMainLooper();
        assertTrue(spoken.getGlobalVisibleRect(shown) && shown.height() == spoken.getHeight());
    }

    @Test
    public void listeningStoresPositionAndDailyTimeAndFinishesTheLesson() throws Exception {
        // Splash starts the position saver
        new MediaPlaybackHelper().startProgressSaver(app);
        LessoneActivity activity = openAndPlay();
        // The tap starts the host's player; the media browser's connection seeks it and starts it
        // again. When a frame moves the host's clock 15 ms before that seek ends, the host's player
        // keeps a second end, 15 ms before the audio's end, and stops there short of the lesson's
        // length, so the lesson is not finished. A pause and a start at one moment leave one end.
        AppConfig.accessor.getMediaPlayer().pause();
        AppConfig.accessor.getMediaPlayer().start();

        playFor(17000);
        int position = AppConfig.accessor.getMediaPlayer().getCurrentPosition();
        assertTrue(await(() -> new LessonProgressStore().getSavedPosition(app, lesson) == position));
        Calendar today = Calendar.getInstance();
        assertEquals(17, new LessonProgressStore().getPlayedMsOnDate(app, today.get(Calendar.YEAR),
                today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE)));

        // the audio ends
        playFor(4000);
        ShadowLooper.idleMainLooper();
        assertEquals("esl_0001", new LessonProgressStore().getFinishedLessons(app).get(0).getNumber());
        assertEquals(com.garvodex.library.activities.AfterPlayActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The notification's next, from the third of the four sentences, plays the last one. */
    @Test
    public void notificationNextFromTheThirdSentencePlaysTheLast() throws Exception {
        openAndPlay();
        // chunk 3 spans 00:00:10,000 - 00:00:15,000
        playFor(12000);
        NotificationManager manager = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        shadowOf(manager).getNotification(1).actions[2].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(15000, AppConfig.accessor.getMediaPlayer().getCurrentPosition());
    }

    @Test
    public void notificationPlayPauseTogglesThePlayer() throws Exception {
        openAndPlay();
        NotificationManager manager = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        Notification playing = shadowOf(manager).getNotification(1);
        assertEquals(4, playing.actions.length);
        assertEquals("prev", playing.actions[0].title.toString());
        assertEquals("Pause", playing.actions[1].title.toString());
        assertEquals("next", playing.actions[2].title.toString());
        assertEquals("close", playing.actions[3].title.toString());
        // swiping it away stops the session through the media button receiver
        assertNotNull(playing.deleteIntent);

        playing.actions[1].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertFalse(new MediaPlaybackHelper().isPlaying());
        Notification paused = shadowOf(manager).getNotification(1);
        assertEquals("play", paused.actions[1].title.toString());

        paused.actions[1].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertTrue(new MediaPlaybackHelper().isPlaying());
    }

    /** A headset's or a controller's pause, which reaches the session's callback (the host's media sessions pass no command on, so the test calls it as the system does). */
    @Test
    public void aControllersPausePausesThePlayer() throws Exception {
        openAndPlay();
        java.lang.reflect.Field callback = BackgroundAudioService.class.getDeclaredField("sessionCallback");
        callback.setAccessible(true);
        ((MediaSessionCompat.Callback) callback.get(service)).onPause();
        ShadowLooper.idleMainLooper();
        assertFalse(new MediaPlaybackHelper().isPlaying());
    }
}
