package app.callbacks

/**
 * Answer of the delete-event sheet: true once the event was deleted.
 */
fun interface CalendarEventDeleteListener {
    fun onResult(success: Boolean)
}
