package com.solsanor.garvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvodex.base.utils.LessonManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import stubserver.StubServer;

/**
 * The lesson player: a signed-in user opens a lesson from the lesson list through LessonManager;
 * a free lesson shows its timed chunks with their translation, a premium one stays locked (the
 * lock panel in place of the player) without the read:esl-lesson scope.
 */
@RunWith(RobolectricTestRunner.class)
public class LessonPlayerTest {

    private StubServer server;
    private Application app;

    @Before
    public void signIn() throws Exception {
        server = SignedIn.startServer();
        app = RuntimeEnvironment.getApplication();
        SignedIn.afterSplash(app);
        SignedIn.signIn(app, server, "9121234567");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String textAt(LinearLayout layout, int index) {
        return ((TextView) layout.getChildAt(index)).getText().toString();
    }

    @Test
    public void freeLessonShowsItsChunksWithTranslation() throws Exception {
        LessoneActivity activity = SignedIn.openLesson("esl_0001");

        assertEquals(View.VISIBLE, activity.controlsLayout.getVisibility());
        assertEquals(4, activity.chunkContainer.getChildCount());
        assertEquals("Every morning I boil water for a cup of tea.", textAt(activity.chunkContainer, 0));
        assertEquals("Then I wash the cup and start my day.", textAt(activity.chunkContainer, 3));
        assertEquals("00:00:05,000", activity.garvoDexData.getGarvoDexChunks().get(1).getStartTime());
        assertEquals(4, activity.bottomBar.getChildCount());
        assertTrue(textAt(activity.bottomBar, 0).startsWith("هر روز صبح"));
    }

    @Test
    public void premiumLessonStaysLockedWithoutScope() throws Exception {
        LessoneActivity activity = SignedIn.openLesson("esl_0002");

        // the lock panel stands in place of the player, and no text is shown
        assertEquals(View.VISIBLE, activity.chunkPanel.getVisibility());
        assertEquals(View.GONE, activity.controlsLayout.getVisibility());
        assertEquals(View.GONE, activity.audioLayout.getVisibility());
        assertEquals(0, activity.chunkContainer.getChildCount());
        assertEquals(0, activity.bottomBar.getChildCount());
    }
}
