/*
 * Shows a fixed list of CheckableItem rows whose checked state flips on tap. Each toggle first
 * reports the new state to the CheckableItemCallback, then writes it into the item and rebinds the
 * row so the icons follow.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ViewIds
import s1.CheckableItem
import callbacks.CheckableItemCallback

class CheckableItemAdapter(
    private val context: Context,
    private val items: List<CheckableItem>,
    private val callback: CheckableItemCallback
) :
    RecyclerView.Adapter<CheckableItemAdapter.CheckableViewHolder>() {

    inner class CheckableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleText: TextView = itemView.findViewById(ViewIds.item_title)
        val subtitleText: TextView = itemView.findViewById(ViewIds.item_subtitle)
        val leftIcon: ImageView = itemView.findViewById(ViewIds.item_left_icon)
        val rightIcon: ImageView = itemView.findViewById(ViewIds.item_right_icon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CheckableViewHolder {
        val layoutId = LayoutIds.item_checkable
        val view = LayoutInflater.from(parent.context)
            .inflate(layoutId, parent, false)
        return CheckableViewHolder(view)
    }

    override fun onBindViewHolder(holder: CheckableViewHolder, position: Int) {
        bindItem(holder, position)
    }

    override fun getItemCount(): Int = items.size

    private fun handleToggle(item: CheckableItem, adapter: CheckableItemAdapter, position: Int, it: View) {
        // The new state is the inverse of the bound item's flag: an unchecked item becomes true.
        val isChecked = !item.isChecked
        adapter.callback.onCheckedChanged(position, isChecked)

        // Cập nhật trạng thái local
        adapter.items[position].isChecked = isChecked
        // Rebinding through bindItem swaps both icons to match the flag just written.
        adapter.notifyItemChanged(position)

    }

    fun bindItem(holder: CheckableViewHolder, position: Int) {
        val item = items[position]
        holder.titleText.text = item.faName
        holder.subtitleText.text = item.faDesc

        // Unchecked rows pair the unchecked mark with a right arrow; checked rows pair the checked
        // mark with a down arrow.
        if (!item.isChecked) {
            holder.rightIcon.setImageResource(DrawableIds.ic_unchecked)
            holder.leftIcon.setImageResource(app.resources.DrawableIds.ic_arrow_right)
        } else {
            holder.rightIcon.setImageResource(DrawableIds.ic_checked)
            holder.leftIcon.setImageResource(app.resources.DrawableIds.ic_arrow_down)
        }

        // The position is captured at bind time and reused by the toggle, so it is the row index
        // as of the latest bind.
        holder.itemView.setOnClickListener { handleToggle(item, this, position, it) }
    }
}
