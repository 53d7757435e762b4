package callbacks

import model.CalendarDay

/**
 * Hands back the calendar day that a sheet showed or the user picked.
 */
fun interface DayEventCallback {
    fun onDaySelected(day: CalendarDay)
}
