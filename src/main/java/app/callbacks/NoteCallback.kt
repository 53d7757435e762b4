package app.callbacks

import app.calendar.EventInfo

/**
 * Told by NoteAdapter once a note was deleted.
 */
fun interface NoteCallback {
    fun onNoteDeleted(note: EventInfo)
}
