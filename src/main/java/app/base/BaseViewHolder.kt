package app.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A list row that fills itself for a position.
 */
abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    open fun bind(position: Int) {}
}
