package callbacks

/**
 * Result of the add-note dialog: true once the note was saved.
 */
fun interface NoteSaveCallback {
    fun onResult(success: Boolean)
}
