/*
 * Shows EventInfo notes as rows, each with a title, its description, a Persian-calendar creation
 * date and tags split from its comma-separated link. Each bound row wires three buttons. One opens
 * a detail bottom sheet and passes a confirmed delete to the NoteCallback. One opens an add dialog
 * whose result replaces that row's note in the adapter's own list and redraws the row. One shares
 * the description text. Nothing in the adapter removes a note from its list; only the edit path
 * reassigns it.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.calendar.EventInfo
import app.callbacks.CalendarNoteAddInterface
import app.callbacks.NoteCallback
import app.callbacks.NoteDeleteInterface
import compat.ContextColors
import app.resources.FontIds
import app.resources.LayoutIds
import app.resources.ViewIds
import app.sheets.CalendarNoteAddDialog
import app.sheets.CalendarNoteDialog
import co.lujun.androidtagview.TagContainerLayout
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.TextHelper
import saman.zamani.persiandate.PersianDate

class NoteAdapter(
    val context: Context,
    private val fragmentManager: FragmentManager,
    private var notes: List<EventInfo>,
    private val callback: NoteCallback  // Receives deleted notes
) : RecyclerView.Adapter<NoteAdapter.NoteViewHolder>() {
    inner class NoteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(ViewIds.noteTitle)
        val countTextView: TextView = itemView.findViewById(ViewIds.noteCount)
        val createdAtTextView: TextView = itemView.findViewById(ViewIds.noteCreatedAt)
        val editBtn: ImageButton = itemView.findViewById(ViewIds.noteEditButton)
        val infoBtn: ImageButton = itemView.findViewById(ViewIds.noteInfoButton)
        val addTagButton: ImageButton = itemView.findViewById(ViewIds.noteAddTagButton)
        val tagContainer: TagContainerLayout = itemView.findViewById(ViewIds.noteTags)

        init {
            // The typeface is set once when the holder is built, not on each bind, since a
            // recycled holder keeps it.
            tagContainer.setTagTypeface(ContextColors.getFont(itemView.context, FontIds.tagFont))
        }
    }

    override fun getItemCount(): Int {
        return notes.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(LayoutIds.noteItem, parent, false)
        return NoteViewHolder(view)
    }

    override fun onBindViewHolder(holder: NoteViewHolder, position: Int) {
        val label = notes[position]

        // The time value of createdAt is turned into a Persian-calendar date and shown as its
        // string form.
        holder.createdAtTextView.text = saman.zamani.persiandate.PersianDate(label.createdAt.time).toString()
        holder.titleTextView.text = label.title
        holder.countTextView.text = label.description

        // Holders are recycled, so tags left from a previously bound note must be cleared first,
        // or they would pile up on this row.
        holder.tagContainer.removeAllTags()
        // Trimmed as the edit dialog reads them: "a, b" gives "a" and "b", and an empty link no tag.
        label.link.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            holder.tagContainer.addTag(it)
        }

        holder.infoBtn.setOnClickListener { view ->

            val newBottomSheet = CalendarNoteDialog(
                label,
                object : NoteDeleteInterface {
                    override fun onDecision(value: Boolean) {
                        if(value) {
                            FirebaseHelper().trackEvent(context, "avc_cal_note_delete", "")
                            // Only a confirmed decision reaches the callback, and this adapter's
                            // list is left as it is; any removal is up to the callback's owner.
                            callback.onNoteDeleted(label)
                        }
                    }
                }
            )
            newBottomSheet.show(fragmentManager, "infoBottomSheet")
        }
        holder.addTagButton.setOnClickListener { view ->
            val addNoteTag = CalendarNoteAddDialog(
                label,
                object : CalendarNoteAddInterface {
                    override fun onNoteResult(result: Boolean, editedEvent: EventInfo) {
                        if(result) {
                            // The position used is the one captured when this row was bound: the
                            // list is swapped for a copy with the edited note at that index, then
                            // only that row is rebound.
                            notes = notes.copyWithReplacement(position, editedEvent)
                            notifyItemChanged(position)
                        }
                    }
                }
            )
            addNoteTag.show(fragmentManager, "infoBottomSheet")
        }
        // This button shares the note's description as text rather than editing it.
        holder.editBtn.setOnClickListener { view ->
            FirebaseHelper().trackEvent(context, "avc_cal_note_share", "")
            TextHelper().shareText(context, label.description)
        }
    }

    // Returns a copy of the items with the one at the given index replaced
    private fun <T> Iterable<T>.copyWithReplacement(index: Int, replacement: T): List<T> =
        mapIndexed { i, item -> if (i == index) replacement else item }
}
