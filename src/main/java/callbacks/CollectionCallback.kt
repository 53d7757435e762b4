package callbacks

/**
 * End of the add-to-playlist dialog: submitted after its saves, or cancelled.
 */
interface CollectionCallback {
    fun onSubmitted()

    fun onCancelled()
}
