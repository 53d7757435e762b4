package callback

/**
 * The date picked in the Persian date picker, formatted.
 */
fun interface DateCallback {
    fun onDateSelected(date: String)
}
