package app.callbacks

import app.calendar.EventInfo

/**
 * Result of the edit-note dialog, with the note as edited.
 */
fun interface CalendarNoteAddInterface {
    fun onNoteResult(result: Boolean, editedEvent: EventInfo)
}
