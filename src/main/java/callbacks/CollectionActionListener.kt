package callbacks

/**
 * The new-playlist button of the add-to-playlist dialog.
 */
fun interface CollectionActionListener {
    fun onCreateClicked()
}
