package ui.listeners

/**
 * Listener kept in a view's [ListenerHolder] and notified through notifyListeners.
 */
fun interface ViewListener {
    fun onNotify()
}
