package callbacks

/**
 * Told by the playlist options sheet whether the playlist was changed.
 */
fun interface PlaylistEditCallback {
    fun onEditResult(saved: Boolean)
}
