/*
 * After a successful add, records the day in AddToCalendarActivity's selectedDays and redraws its
 * calendar. A failed add changes nothing.
 */
package com.garvodex.library.activities

import model.CalendarDay
import callbacks.DayAddCallback

class AddToCalendarDayCallback(
    private val activity: AddToCalendarActivity,
    private val day: CalendarDay,
) : DayAddCallback {
    override fun onResult(success: Boolean) {
        if (success) {
            activity.selectedDays.add(day)
            activity.refreshCalendar()
        }
    }
}
