/*
 * Opens AddToCalendarActivity for one lesson, taps a day and then save. It then reads the calendar
 * tables to check that exactly one task for that lesson is stored on tomorrow's date.
 */
package com.garvodex.library.activities;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.GridLayout;
import org.robolectric.RuntimeEnvironment;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import app.calendar.CalendarLessonEvent;
import app.database.DatabaseCalendarHelper;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.LessonManager;
import com.solsanor.garvodex.R;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A lesson put on a picked day is stored as that day's task. */
@RunWith(RobolectricTestRunner.class)
public class AddToCalendarActivityTest {

    @Test
    public void savingALessonStoresItsTaskOnThePickedDay() {
        Context context = RuntimeEnvironment.getApplication();
        // WorkManager may be initialised only once per process, so this skips the call when an
        // earlier test already did it.
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, new Configuration.Builder().build());
        new DatabaseCalendarHelper().createTables(context);
        Lesson lesson = new Lesson();
        lesson.setNumber("7");
        // The activity looks up lesson 7 in LessonManager's list, so the lesson is added there
        // first.
        LessonManager.Companion.getLessons().add(lesson);

        // The lessons extra carries the lesson number, and isPlaylist false marks it as a single
        // lesson.
        Intent intent = new Intent(context, AddToCalendarActivity.class)
                .putExtra("lessons", "7").putExtra("isPlaylist", false);
        AddToCalendarActivity activity = Robolectric.buildActivity(AddToCalendarActivity.class, intent).setup().get();
        // The second cell is tomorrow.
        ((GridLayout) activity.findViewById(R.id.daysGrid)).getChildAt(1).performClick();
        activity.findViewById(R.id.saveButton).performClick();

        // Tomorrow is today plus one day on the default calendar, which is the date getTasksOn is
        // asked about.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        List<CalendarLessonEvent> tasks = new DatabaseCalendarHelper().getTasksOn(context, tomorrow.getTime());
        assertEquals(1, tasks.size());
        assertEquals("7", tasks.get(0).getLesson().getNumber());
    }
}
