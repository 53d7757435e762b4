/*
 * Holds a mutable list of Card question/answer pairs for a RecyclerView and reports taps through
 * an optional OnCardActionListener. addItems, removeItem and clearItems each change the list and
 * then send the matching fine-grained RecyclerView notification. Thumbnail taps and whole-row taps
 * go to separate listener methods, each given the holder's current position.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.calendar.Card
import app.resources.LayoutIds
import app.resources.ViewIds

class CardAdapter(private val context: Context) :
    RecyclerView.Adapter<CardAdapter.CardViewHolder>() {

    private val items = mutableListOf<Card>()
    private var listener: OnCardActionListener? = null

    interface OnCardActionListener {
        fun onActionClick(position: Int, card: Card)
        fun onItemClick(position: Int, card: Card)
    }

    inner class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView = itemView.findViewById(ViewIds.card_thumbnail)
        val titleText: TextView = itemView.findViewById(ViewIds.card_title)
        val subtitleText: TextView = itemView.findViewById(ViewIds.card_subtitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(LayoutIds.item_card, parent, false)
        return CardViewHolder(view)
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        bindCard(holder, position)
    }

    override fun getItemCount(): Int = items.size

    /**
     * Uses the card id parsed as a number when possible, otherwise the position: id "42" gives 42,
     * while a null or non-numeric id at position 3 gives 3.
     */
    override fun getItemId(position: Int): Long
        = items[position].id?.toLongOrNull() ?: position.toLong()

    fun addItems(newItems: List<Card>) {
        val start = items.size
        items.addAll(newItems)
        // Example: with 5 cards and 3 new ones, rows 5 to 7 are reported as inserted.
        notifyItemRangeInserted(start, newItems.size)
    }

    fun setListener(listener: OnCardActionListener) {
        this.listener = listener
    }

    fun removeItem(position: Int) {
        // Out-of-range positions are ignored instead of throwing.
        if (position in 0 until items.size) {
            items.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clearItems() {
        // The size is read before clearing so the removed range covers the old rows; an empty list
        // reports a range of zero.
        val size = items.size
        items.clear()
        notifyItemRangeRemoved(0, size)
    }

    private fun handleActionClick(adapter: CardAdapter, holder: CardViewHolder, card: Card, it: View?) {
        // adapterPosition is read at tap time, so it reflects removals since the bind and can be
        // RecyclerView.NO_POSITION; with no listener set the tap does nothing.
        adapter.listener?.onActionClick(holder.adapterPosition, card)
    }

    private fun handleItemClick(adapter: CardAdapter, holder: CardViewHolder, card: Card, it: View?) {
        adapter.listener?.onItemClick(holder.adapterPosition, card)
    }

    fun bindCard(holder: CardViewHolder, position: Int) {
        val card = items[position]
        holder.titleText.text = card.question
        holder.subtitleText.text = card.answer

        // Click thumbnail to do action
        holder.thumbnail.setOnClickListener { handleActionClick(this@CardAdapter, holder, card, it) }

        // Click whole item
        holder.itemView.setOnClickListener { handleItemClick(this@CardAdapter, holder, card, it) }
    }
}
