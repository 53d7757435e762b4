/*
 * Holds an optional list and an optional map; the map can be replaced only through setItems.
 */
package app.calendar

class ItemStore {
    var list: List<Any>? = null
    var map: HashMap<Any?, Any?>? = null
        private set

    fun setItems(items: HashMap<Any?, Any?>) {
        map = items
    }
}
