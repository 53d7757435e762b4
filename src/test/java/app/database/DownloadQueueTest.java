package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.garvodex.base.model.DownloadItem;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.LessonManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Download queue (J77): the next queued lesson is the lowest number not yet downloaded. */
@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {

    @Test
    public void queuesLowestLessonNotYetDownloaded() {
        Context context = RuntimeEnvironment.getApplication();
        List<Lesson> lessons = new ArrayList<>();
        for (String number : new String[] {"esl_0001", "esl_0002", "esl_0003"}) {
            Lesson lesson = new Lesson();
            lesson.setNumber(number);
            lessons.add(lesson);
        }
        LessonManager.Companion.setLessons(lessons);

        DatabaseDownloadHelper downloads = new DatabaseDownloadHelper();
        downloads.initDatabase(context);
        downloads.saveItem(context, "esl_0001", "DONE", "100", lessons.get(0));
        downloads.saveItem(context, "esl_0003", "DONE", "100", lessons.get(2));

        downloads.enqueueNextLesson(context);

        List<DownloadItem> queued = downloads.getItemsByState(context, "QUEUE");
        assertEquals(1, queued.size());
        assertEquals("esl_0002", queued.get(0).getId());
        assertTrue(downloads.isQueued(context, lessons.get(1)));
    }
}
