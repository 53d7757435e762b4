/*
 * After a successful note save, reloads the selected day's notes from DatabaseCalendarHelper by
 * the day's key and redraws the calendar. selectedDay must be non-null here.
 */
package com.garvodex.library.activities

import callbacks.NoteSaveCallback
import app.database.DatabaseCalendarHelper

class CalendarNoteSaveCallback(
    private val activity: CalendarActivity,
) : NoteSaveCallback {
    override fun onResult(success: Boolean) {
        if (success) {
            activity.selectedDay!!.notes =
                DatabaseCalendarHelper().getNotesForDay(activity, activity.selectedDay!!.key)
            activity.refreshCalendar()
        }
    }
}
