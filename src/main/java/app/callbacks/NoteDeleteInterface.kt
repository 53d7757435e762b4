package app.callbacks

/**
 * Answer of the delete-note dialog: true once the note was deleted, false when it was kept.
 */
fun interface NoteDeleteInterface {
    fun onDecision(value: Boolean)
}
