/*
 * Lets the user reorder playlist detail rows by long-press dragging, up or down only, and hands
 * each accepted move to the adapter so its data follows the rows. ItemTouchHelper calls
 * onSelectedChanged when a drag starts and clearView when it ends, so each holder, cast to
 * DraggableHolder, gets onItemSelected and later onItemClear to change and then restore its look.
 */
package app.playlists

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.adapters.PlayListDetailAdapter
import listeners.DraggableHolder

class DragSwipeCallback(private val adapter: PlayListDetailAdapter) : ItemTouchHelper.Callback() {
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
        // The second argument is the swipe flag set, and the idle state constant carries no
        // direction bits, so no row can be swiped.
        return makeMovementFlags(dragFlags, ItemTouchHelper.ACTION_STATE_IDLE)
    }

    override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Items move only when itemViewType matches for both holders. Otherwise the move is refused.
        if (source.itemViewType != target.itemViewType) {
            return false
        }

        // Positions are read from the holders at the moment of the move, so the adapter gets the
        // rows' current places.
        adapter.moveLesson(source.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        adapter.onItemSelected(viewHolder.adapterPosition)
    }

    override fun isLongPressDragEnabled(): Boolean {
        return true
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return false
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            (viewHolder as DraggableHolder?)?.onItemSelected()
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        (viewHolder as DraggableHolder).onItemClear()
    }
}
