package listeners

/**
 * A row that shows when it is picked up and put down again by a drag.
 */
interface DraggableHolder {
    fun onItemSelected()

    fun onItemClear()
}
