package callbacks

/**
 * Result of a profile question sheet: true when the answer was saved.
 */
fun interface CalendarNoteAddCallback {
    fun onResult(success: Boolean)
}
