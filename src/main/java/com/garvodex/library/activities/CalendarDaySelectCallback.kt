/*
 * Stores the tapped day as CalendarActivity's selectedDay, then redraws the calendar to show the
 * selection.
 */
package com.garvodex.library.activities

import model.CalendarDay
import callbacks.DayEventCallback

class CalendarDaySelectCallback(
    private val activity: CalendarActivity,
) : DayEventCallback {
    override fun onDaySelected(day: CalendarDay) {
        activity.selectedDay = day
        activity.refreshCalendar()
    }
}
