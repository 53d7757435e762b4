package app.interfaces

/**
 * The answer of the calendar limit sheet.
 */
fun interface CalendarEventWarningInterface {
    fun onDecision(value: Boolean)
}
