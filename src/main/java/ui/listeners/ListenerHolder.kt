/*
 * Keeps ViewListener objects, duplicates allowed, and calls each one's onNotify, last added first,
 * when notified.
 */
package ui.listeners

class ListenerHolder {
    private val listeners = mutableListOf<ViewListener>()

    fun add(listener: ViewListener) {
        listeners.add(listener)
    }

    fun remove(listener: ViewListener) {
        listeners.remove(listener)
    }

    fun notifyListeners() {
        for (i in listeners.indices.reversed())
            listeners[i].onNotify()
    }
}
