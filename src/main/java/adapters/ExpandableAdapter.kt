/*
 * Shows question items as collapsible rows: each row shows the question, and tapping it toggles
 * the answer below it. The expansion state lives in each holder's arrow view tag, "0" for
 * collapsed and "1" for expanded. bindItem resets that tag, so every newly bound row starts
 * collapsed. Tapping the link view of an expanded row opens a browser screen with the item's
 * eduLink. Question and answer texts are shown lowercased.
 */
package adapters

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvodex.base.utils.ActivitiesNameEnum
import com.garvodex.base.utils.ActivityNavigator
import com.garvodex.base.utils.FirebaseHelper
import app.resources.LayoutIds
import app.resources.ViewIds
import models.QuestionItem

class ExpandableAdapter(private var context: Context, private val items: List<QuestionItem>?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Looks up the four child views once per inflated row, so rebinding does not search the view
     * hierarchy again.
     */
    class ExpandableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(ViewIds.HelpTitle)
        private val detailView: TextView = itemView.findViewById(ViewIds.ServiceQuestionDetail)
        private val descriptionView: TextView = itemView.findViewById(ViewIds.ServiceQuestionDescription)
        private val arrowView: ImageView = itemView.findViewById(ViewIds.ArrowIcon)

        val arrowView2: ImageView
            get() = arrowView

        val detailView2: TextView
            get() = detailView

        val descriptionView2: TextView
            get() = descriptionView

        val nameView2: TextView
            get() = nameView
    }

    override fun getItemCount(): Int {
        // A null list gives zero rows, so bindItem, which dereferences items with !!, is never
        // reached for it.
        return items?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExpandableViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(LayoutIds.SupportSubItemLayout, parent, false)
        return ExpandableViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only creates ExpandableViewHolder.
        this.bindItem(holder as ExpandableViewHolder, position)
    }

    fun bindItem(holder: ExpandableViewHolder, position: Int) {
        val item = items!![position]
        // Holders are recycled, so tag, rotation and visibility are reset here; without this, a
        // reused row could show the previous item's expanded state.
        holder.descriptionView2.visibility = View.GONE
        holder.arrowView2.tag = "0"
        holder.arrowView2.rotation = 0f
        holder.detailView2.visibility = View.GONE

        holder.nameView2.text = item.question?.lowercase()

        val str: CharSequence? = item.answer?.lowercase()
        holder.detailView2.text = str
        val clickListener = View.OnClickListener { v: View ->
            this.onExpandClick(holder, item, v)
        }

        holder.itemView.setOnClickListener(clickListener)
        val onClickListener2 = View.OnClickListener { v: View ->
            this.onLinkClick(item, v)
        }
        holder.descriptionView2.setOnClickListener(onClickListener2)
    }

    private fun onExpandClick(holder: ExpandableViewHolder, question: QuestionItem, view: View) {
        holder.descriptionView2.visibility = View.GONE
        // A null or empty relatedEvent skips tracking. Otherwise the event is logged on every tap,
        // when collapsing as well as when expanding.
        if (question.relatedEvent?.isEmpty() == false) {
            FirebaseHelper().trackEvent(context, question.relatedEvent!!, "")
        }

        // Tag "0" means collapsed. Expanding flips the arrow 180 degrees and shows the answer. The
        // link view appears only when eduLink is non-empty, since it was hidden at the start of
        // this method.
        if (holder.arrowView2.tag.toString().contentEquals("0")) {
            holder.arrowView2.tag = "1"
            holder.arrowView2.rotation = 180f
            holder.detailView2.visibility = View.VISIBLE
            if (question.eduLink?.isEmpty() == false) {
                holder.descriptionView2.visibility = View.VISIBLE
                return Unit
            } else {
                return Unit
            }
        } else {
            holder.arrowView2.tag = "0"
            holder.arrowView2.rotation = 0f
            holder.detailView2.visibility = View.GONE
        }
    }

    private fun onLinkClick(question: QuestionItem, view: View) {
        val bundle: Bundle = Bundle()
        bundle.putString("url", question.eduLink)
        ActivityNavigator().openActivity(context, ActivitiesNameEnum.BrowserActivityEnum, bundle)
    }
}
