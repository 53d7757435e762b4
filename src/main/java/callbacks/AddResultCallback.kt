package callbacks

/**
 * Whether a lesson was added to a playlist.
 */
fun interface AddResultCallback {
    fun onResult(success: Boolean)
}
