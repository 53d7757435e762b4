package callbacks

/**
 * Tells the screen that a row of CheckableItemAdapter was ticked or unticked.
 */
fun interface CheckableItemCallback {
    fun onCheckedChanged(position: Int, isChecked: Boolean)
}
