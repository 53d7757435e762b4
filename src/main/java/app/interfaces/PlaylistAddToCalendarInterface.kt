package app.interfaces

/**
 * The yes/no answer of the add-playlist-to-calendar sheet.
 */
fun interface PlaylistAddToCalendarInterface {
    fun onAddToCalendarSelected(selected: Boolean)
}
