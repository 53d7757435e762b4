package callbacks

import model.CalendarDay

/**
 * Tap on a row of the calendar timeline, with the row's day.
 */
fun interface CalendarItemCallback {
    fun onItemClick(event: CalendarDay)
}
