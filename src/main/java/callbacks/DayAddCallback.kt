package callbacks

/**
 * Whether a picked day may take the task: true once the day check allows it.
 */
fun interface DayAddCallback {
    fun onResult(success: Boolean)
}
