/*
 * Drives the calendar and profile screens under Robolectric and checks what they store and
 * schedule. setUp installs a WorkManager delegate and creates the calendar tables before each
 * test, so every test has a WorkManager to schedule into and tables to write. Each test seeds data
 * through DatabaseCalendarHelper, AppPreferences or the shared lesson list, then builds a screen
 * and clicks through it or a sheet shown on it. It idles the main looper so fragment transactions
 * and posted work run. Then it reads the result back from the database, the preferences, the views
 * or WorkManager.
 */
package com.garvodex.library.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.icu.util.ULocale;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import app.calendar.CalendarLessonEvent;
import app.database.DatabaseCalendarHelper;
import app.playlists.PodcastFeedHelper;
import app.sheets.CalendarEventDeleteSheet;
import app.sheets.CalendarNoteAddDialog;
import app.sheets.FreeLimitNoteDialog;
import com.garvodex.base.db.AfterPlayTaskEnum;
import com.garvodex.base.model.Lesson;
import com.garvodex.base.utils.AppPreferences;
import com.garvodex.base.utils.LessonManager;
import com.solsanor.garvodex.ProfileEditActivity;
import com.solsanor.garvodex.R;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The learning calendar, day actions, event reminders and the level sheet. */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {

    /**
     * The Robolectric application context, used by the helpers and the WorkManager calls in every
     * test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // A WorkManager built from a default Configuration is set as the delegate, so
        // WorkManager.getInstance(context) in the screens and in the assertions reaches the same
        // instance.
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(context, new Configuration.Builder().build()));
        // Tables are created before any screen is built, because most tests read or write calendar
        // tasks or notes through them.
        new DatabaseCalendarHelper().createTables(context);
    }

    /** The shown Persian month's 1st sits under its weekday (Saturday first), today's empty panel says so, and a free user's note is refused. */
    @Test
    public void monthGridStartsOnTheFirstsWeekdayAndNotesNeedPremium() {
        // setup() runs the activity through create, start and resume, so the month grid is filled
        // before its cells are read.
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();

        // An ICU calendar with the Persian calendar keyword gives the shown Persian month; the
        // weekday of that month's first day decides which grid cell holds 1.
        android.icu.util.Calendar first = android.icu.util.Calendar.getInstance(new ULocale("en@calendar=persian"));
        first.setTime(new java.util.Date()); // the framework's clock under Robolectric is not today's
        first.set(android.icu.util.Calendar.DAY_OF_MONTH, 1);
        // ICU numbers weekdays from Sunday 1 to Saturday 7, so the remainder puts Saturday at 0
        // and Friday at 6; a 1st falling on Monday (2) gives column 2 and the cell textDay3.
        int column = first.get(android.icu.util.Calendar.DAY_OF_WEEK) % 7;
        // Cell ids are looked up by name, textDay followed by the column counted from 1.
        int cell = activity.getResources().getIdentifier("textDay" + (column + 1), "id", activity.getPackageName());
        assertEquals("1", ((TextView) activity.findViewById(cell)).getText().toString());
        // getLocalVisibleRect returns true only when part of the month name is on screen.
        assertTrue(activity.findViewById(R.id.monthName).getLocalVisibleRect(new android.graphics.Rect()));
        // No task is stored for today, so the empty-events panel is visible.
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.llNoEvents).getVisibility());

        // The user here has no premium, so the new-note tap opens the limit dialog under the tag
        // infoBottomSheet instead of a note editor.
        activity.findViewById(R.id.rlNewNote).performClick();
        // The dialog's transaction is committed asynchronously; idling the main looper runs it
        // before the fragment is looked up.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("infoBottomSheet") instanceof FreeLimitNoteDialog);
    }

    /** Deleting a day's task removes its row and cancels its reminder. */
    @Test
    public void deletingATaskCancelsItsReminder() throws Exception {
        Lesson lesson = new Lesson();
        lesson.setNumber("8");
        // Lesson number 8 is put in the shared lesson list before a task with that number is
        // stored and read.
        LessonManager.Companion.getLessons().add(lesson);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 2);
        // Calendar.MONTH is zero-based, so a task on day 14 of the third month gets a tag of the
        // form calendar_YEAR_2_14_8_10:00.
        String tag = "calendar_" + day.get(Calendar.YEAR) + "_" + day.get(Calendar.MONTH) + "_" + day.get(Calendar.DATE) + "_8_10:00";
        new DatabaseCalendarHelper().insertTask(context, "8", day.getTime(), "10:00", "", AfterPlayTaskEnum.Review);
        // The reminder is queued under the same tag that the final assertion queries.
        new PodcastFeedHelper().scheduleLessonNotification(context, tag, "8", day.getTime(), "10:00", AfterPlayTaskEnum.Review);

        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        // getTasksOn returns the tasks of the given day; index 0 is the single task inserted
        // above.
        CalendarLessonEvent task = new DatabaseCalendarHelper().getTasksOn(context, day.getTime()).get(0);
        // A one-element array lets the lambda record the callback's value, since a captured local
        // must be effectively final.
        boolean[] confirmed = {false};
        new CalendarEventDeleteSheet(task, isConfirmed -> confirmed[0] = isConfirmed)
                .show(activity.getSupportFragmentManager(), "delete");
        ShadowLooper.idleMainLooper();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("delete");
        // Tapping delete both reports true to the callback and removes the task; both effects are
        // checked below.
        sheet.requireView().findViewById(R.id.delete).performClick();

        assertTrue(confirmed[0]);
        assertTrue(new DatabaseCalendarHelper().getTasksOn(context, day.getTime()).isEmpty());
        // Cancelled work is still listed by its tag, so its first entry reads CANCELLED rather
        // than the list being empty.
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(context).getWorkInfosByTag(tag).get().get(0).getState());
    }

    /** A task saved on a phone set to Tehran time is read back for its day, with its time. */
    @Test
    public void tasksAreReadBackInTehranTime() {
        // The default zone is saved so the finally block can put it back.
        TimeZone zone = TimeZone.getDefault();
        // Tehran's offset from UTC includes a half hour, so a time of day that shifts on save or
        // read would not come back as 10.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
        try {
            Lesson lesson = new Lesson();
            lesson.setNumber("9");
            LessonManager.Companion.getLessons().add(lesson);
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DATE, 3);
            // The time 10:00 is passed as its own string beside the date.
            new DatabaseCalendarHelper().insertTask(context, "9", day.getTime(), "10:00", "", AfterPlayTaskEnum.Listen);

            List<CalendarLessonEvent> tasks = new DatabaseCalendarHelper().getTasksOn(context, day.getTime());
            assertEquals(1, tasks.size());
            Calendar at = Calendar.getInstance();
            at.setTime(tasks.get(0).getDate());
            // Hour 10, read in the same zone, shows the time survived the save and the day query.
            assertEquals(10, at.get(Calendar.HOUR_OF_DAY));
        } finally {
            // Restoring the default keeps the zone change out of later tests, even when an
            // assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    /** Saving an edited note keeps its tags as they were stored. */
    @Test
    public void savingAnEditedNoteKeepsItsTags() {
        // The tags string a, b is stored with the note under the day key day1.
        new DatabaseCalendarHelper().insertNote(context, "Title", "Note", "a, b", "day1");
        app.calendar.EventInfo note = new DatabaseCalendarHelper().getNotesForDay(context, "day1").get(0);
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        // The result callback is left empty; only the stored row is checked afterwards.
        new CalendarNoteAddDialog(note, (result, edited) -> { }).show(activity.getSupportFragmentManager(), "edit");
        ShadowLooper.idleMainLooper();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("edit");
        // actionButton saves the note without any field having been changed.
        sheet.requireView().findViewById(R.id.actionButton).performClick();

        // The tags are read back through getLink and must be unchanged by the save.
        assertEquals("a, b", new DatabaseCalendarHelper().getNotesForDay(context, "day1").get(0).getLink());
    }

    /** A note edit sheet rebuilt without its note, as on rotation, closes itself instead of crashing the screen. */
    @Test
    public void noteEditSheetClosesOnRecreation() {
        new DatabaseCalendarHelper().insertNote(context, "Title", "Note", "", "day1");
        app.calendar.EventInfo note = new DatabaseCalendarHelper().getNotesForDay(context, "day1").get(0);
        // The controller is kept so the same activity can be recreated later.
        ActivityController<CalendarActivity> controller = Robolectric.buildActivity(CalendarActivity.class).setup();
        new CalendarNoteAddDialog(note, (result, edited) -> { }).show(controller.get().getSupportFragmentManager(), "edit");
        ShadowLooper.idleMainLooper();

        // recreate destroys and rebuilds the activity, and the fragment manager restores the sheet
        // without the note that was passed to its constructor.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // A null lookup means the restored sheet dismissed itself.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("edit"));
    }

    /** Each future Timestamp of an eligible event in the events XML gets its own reminder. */
    @Test
    public void eventsFromTheEventsXmlGetAReminderEach() throws Exception {
        // Dates in next year keep both Timestamps in the future whenever the test runs.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        // One event with ID 5 and two Timestamp elements; the count of 2 below shows the StartDate
        // adds no reminder of its own.
        new AppPreferences(context).setEvents("<Events><Event><ID>5</ID><Name>Fair</Name><SubTitle>Book fair</SubTitle>"
                + "<Store>all</Store><UserStatus>All</UserStatus><StartDate>" + year + "-01-10T08:00:00.000Z</StartDate>"
                + "<Timestamp>" + year + "-01-09T08:00:00.000Z</Timestamp><Timestamp>" + year + "-01-10T07:00:00.000Z</Timestamp>"
                + "<Track><EventDisplay>d</EventDisplay></Track></Event></Events>");

        // Building the screen is what reads the stored events and schedules their reminders.
        Robolectric.buildActivity(CalendarActivity.class).setup();

        List<WorkInfo> queued = WorkManager.getInstance(context)
                .getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get();
        int reminders = 0;
        for (WorkInfo work : queued) {
            for (String workTag : work.getTags()) {
                // Each tag starting with lumen_event_ and the event's ID counts as one reminder
                // for event 5.
                if (workTag.startsWith("lumen_event_5_")) reminders++;
            }
        }
        assertEquals(2, reminders);
    }

    /** Picking a level in the profile's level sheet stores it and shows it. */
    @Test
    public void levelPickedInTheSheetIsStoredAndShown() {
        // The level question offers two answers, with IDs 4 and 5.
        new AppPreferences(context).setHomeSuggestion("<Suggestions><SuggestionList2><Type>level</Type><Question>Level?</Question>"
                + "<Answer><ID>4</ID><Text>Starting</Text></Answer><Answer><ID>5</ID><Text>Growing</Text></Answer>"
                + "</SuggestionList2></Suggestions>");
        ProfileEditActivity activity = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();

        // The level card opens the sheet tagged ChangeUserLevel.
        activity.findViewById(R.id.levelCard).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ChangeUserLevel");
        assertNotNull(sheet);
        android.view.ViewGroup answers = sheet.requireView().findViewById(R.id.suggestionContainer);
        // Child 1 is the second answer, Growing, whose ID is 5.
        answers.getChildAt(1).findViewById(R.id.answerText).performClick();
        sheet.requireView().findViewById(R.id.doneButton).performClick();
        ShadowLooper.idleMainLooper();

        // The picked answer's ID, not its text, is what gets stored.
        assertEquals("5", new AppPreferences(context).getHomeLevelAnswerId());
        TextView level = activity.findViewById(R.id.levelText);
        // Only a non-empty level label is checked, not its wording.
        assertTrue(level.getText().length() > 0);
    }

    /** The profile's interests sheet opens when no interests list is stored. */
    @Test
    public void interestsSheetOpensWithNoStoredList() {
        // No suggestion XML is stored in this test, so the sheet must open without one.
        ProfileEditActivity activity = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();

        activity.findViewById(R.id.suggestCard).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ChangeUserSuggest");
        // The goDone button's presence shows the sheet built its view.
        assertNotNull(sheet.requireView().findViewById(R.id.goDone));
    }
}
