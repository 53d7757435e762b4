package callbacks

/**
 * The two actions of a notification row's options sheet.
 */
interface NotificationCallback {
    fun onMarkRead()

    fun delete()
}
