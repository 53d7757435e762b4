/*
 * Checks PlaylistDatabase's playlist and lesson tables together. The test creates a playlist, is
 * refused a second one with the same name, adds lessons including a repeat, and then reads the
 * lessons and playlists back.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.model.PlayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Library playlists: a playlist lists its lessons in the order added; a taken name is refused. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistDatabaseTest {

    private static Lesson lesson(String number, String title) {
        Lesson lesson = new Lesson();
        lesson.setNumber(number);
        lesson.setTitle(title);
        return lesson;
    }

    @Test
    public void playlistListsItsLessonsInOrder() {
        Context context = RuntimeEnvironment.getApplication();
        PlaylistDatabase db = new PlaylistDatabase();
        // The tables must exist before any playlist or lesson is saved.
        db.createTables(context);

        long id = db.addPlaylist(context, "Morning");
        assertTrue(id > 0);
        // A taken name returns 0 instead of a new id, so later only one playlist exists.
        assertEquals(0, db.addPlaylist(context, "Morning"));
        String pid = String.valueOf(id);
        db.saveLesson(context, "esl_0002", pid, lesson("esl_0002", "Second"));
        db.saveLesson(context, "esl_0001", pid, lesson("esl_0001", "First"));
        // Saving esl_0002 to the same playlist again adds no row, so the playlist still holds two
        // lessons.
        db.saveLesson(context, "esl_0002", pid, lesson("esl_0002", "Second"));

        List<Lesson> lessons = db.getLessons(context, pid);
        assertEquals(2, lessons.size());
        // The order is the order of adding, not of numbers: esl_0002 was saved before esl_0001.
        assertEquals("esl_0002", lessons.get(0).getNumber());
        assertEquals("First", lessons.get(1).getTitle());
        List<PlayList> playlists = db.getPlaylists(context);
        assertEquals(1, playlists.size());
        assertEquals("Morning", playlists.get(0).getName());
        assertTrue(db.isLessonInPlaylist(context, "esl_0001", pid));
    }
}
