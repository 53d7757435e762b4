/*
 * Handles lesson actions on CalendarActivity rows, where position indexes into list. The info
 * action opens a delete sheet. When the delete succeeds, it reloads the selected day's tasks from
 * DatabaseCalendarHelper and redraws the calendar. The edit action opens AddToCalendarActivity in
 * playlist edit mode for the chosen event.
 */
package com.garvodex.library.activities

import android.os.Bundle
import app.callbacks.CalendarEventDeleteListener
import com.garvodex.base.model.Lesson
import com.garvodex.base.utils.ActivitiesNameEnum
import com.garvodex.base.utils.ActivityNavigator
import app.database.DatabaseCalendarHelper
import app.calendar.CalendarLessonEvent
import listeners.LessonPlaybackController
import app.sheets.CalendarEventDeleteSheet

class CalendarLessonCallback(
    private val list: List<*>,
    private val activity: CalendarActivity,
) : LessonPlaybackController {
    override fun onLessonInfo(lesson: Lesson, position: Int) {
        // The row at position must be a CalendarLessonEvent, or the cast throws.
        val event = list[position] as CalendarLessonEvent
        val bottomSheetDialog = CalendarEventDeleteSheet(event, object : CalendarEventDeleteListener {
            override fun onResult(success: Boolean) {
                if (success) {
                    // If selectedDay is null, the safe-call assignment skips its right side, so
                    // the !! there never runs on null.
                    activity.selectedDay?.items =
                        DatabaseCalendarHelper().getTasksOn(activity, activity.selectedDay!!.date)
                    activity.refreshCalendar()
                }
            }
        })
        bottomSheetDialog.show(activity.supportFragmentManager, "infoBottomSheet")
    }

    override fun onLessonEdit(lesson: Lesson, position: Int) {
        val event = list[position] as CalendarLessonEvent
        val bundle = Bundle()
        bundle.putString("lessons", lesson.number)
        bundle.putBoolean("isPlaylist", true)
        bundle.putBoolean("isEdit", true)
        // The edit screen gets the event's label as eventId, next to the lesson number and both
        // flags.
        bundle.putString("eventId", event.label)

        ActivityNavigator().openActivity(
            activity,
            ActivitiesNameEnum.AddToCalendarActivityEnum,
            bundle
        )
    }
}
