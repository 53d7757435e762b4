package listeners

/**
 * The four entries of the notification centre's more menu.
 */
interface MoreMenuListener {
    fun onMarkAllRead()

    fun onClearAll()

    fun onShowAll()

    fun onShowUnread()
}
