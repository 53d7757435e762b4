/*
 * Shows the same collapsible question list as ExpandableAdapter, but colours the question and
 * answer texts wherever they contain the search string. Binding lowercases each text, turns it
 * into a spannable through highlightMatches, and resets the row to collapsed. Taps toggle the
 * answer and the link view through the arrow view's tag, and the link view opens a browser screen
 * with the item's eduLink.
 */
package adapters

import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garvodex.base.utils.ActivitiesNameEnum
import com.garvodex.base.utils.ActivityNavigator
import com.garvodex.base.utils.FirebaseHelper
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.ViewIds
import models.QuestionItem

class HighlightAdapter(private var context: Context, private val items: List<QuestionItem>?, private val search: String) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Colours every case-insensitive occurrence of [search] inside [value]. */
    private fun highlightMatches(value: String): SpannableString {
        val valueBuilder: StringBuilder = StringBuilder(value)
        val str: String = search.lowercase()
        val searchBuilder: StringBuilder = StringBuilder(str)
        val spannable: SpannableString = SpannableString(value)
        // An empty search leaves the text uncoloured. This check also keeps searchBuilder[0] from
        // being read on an empty builder.
        if (search.isNotEmpty()) {
            var start = 0
            // start runs only up to the value length minus the search length. So a full match
            // always fits, and index3 in the inner loop stays in range. A value shorter than
            // search gives no iterations.
            while (start <= valueBuilder.length - search.length) {
                if (Character.toLowerCase(valueBuilder[start]) == Character.toLowerCase(searchBuilder[0])) {
                    var count2 = 1
                    var length2 = 1
                    var index3 = start + 1
                    // Compares the following characters one by one; count2 reaches search.length
                    // only if all of them match. Example: for value "a help b" and search "help",
                    // the 'h' matches at start 2, then e, l and p match, so count2 is 4 and
                    // characters 2 to 6 (end exclusive) are coloured.
                    while (length2 < search.length && Character.toLowerCase(valueBuilder[index3]) == Character.toLowerCase(
                            searchBuilder[count2]
                        )
                    ) {
                        count2++
                        length2++
                        index3++
                    }
                    if (count2 == search.length) {
                        spannable.setSpan(
                            ForegroundColorSpan(ContextCompat.getColor(context, ColorIds.highlightColor)),
                            start,
                            search.length + start,
                            33
                        )
                    }
                }
                // start moves on by one even after a match, so overlapping hits are all coloured:
                // "aaa" with search "aa" gets spans starting at 0 and at 1.
                start++
            }
        }
        return spannable
    }

    override fun getItemCount(): Int = items?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HighlightViewHolder =
        HighlightViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.SupportSubItemLayout, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        this.bindItem(holder as HighlightViewHolder, position)
    }

    fun bindItem(holder: HighlightViewHolder, position: Int) {
        val question = items!![position]
        // Resets the recycled holder to collapsed, so a reused row does not keep another item's
        // expanded state.
        holder.getDescriptionView().visibility = View.GONE
        holder.getArrowView().tag = "0"
        holder.getArrowView().rotation = 0f
        holder.getDetailView().visibility = View.GONE

        // A null question or answer leaves the view text null instead of calling highlightMatches.
        holder.getNameView().text = question.question?.lowercase()?.let { highlightMatches(it) }
        holder.getDetailView().text = question.answer?.lowercase()?.let { highlightMatches(it) }
        val clickListener = View.OnClickListener { it: View ->
            this.onExpandClick(holder, question, it)
        }

        holder.itemView.setOnClickListener(clickListener)

        val onClickListener2 = View.OnClickListener {
            onLinkClick(question, it)
        }
        holder.getDescriptionView().setOnClickListener(onClickListener2)
    }

    private fun onExpandClick(holder: HighlightViewHolder, question: QuestionItem, view: View) {
        holder.getDescriptionView().visibility = View.GONE
        // Tracking happens on every tap, collapse included, whenever relatedEvent is non-empty.
        if (question.relatedEvent?.isNullOrEmpty() == false) {
            FirebaseHelper().trackEvent(context, question.relatedEvent!!, "")
        }

        // Tag "0" means collapsed. Expanding rotates the arrow and shows the answer. The link view
        // is shown only when eduLink is non-empty, since it was hidden at the start of this
        // method.
        if (holder.getArrowView().tag.toString().contentEquals("0")) {
            holder.getArrowView().tag = "1"
            holder.getArrowView().rotation = 180f
            holder.getDetailView().visibility = View.VISIBLE
            if (question.eduLink.isNullOrEmpty() == false) {
                holder.getDescriptionView().visibility = View.VISIBLE
            }
        } else {
            holder.getArrowView().tag = "0"
            holder.getArrowView().rotation = 0f
            holder.getDetailView().visibility = View.GONE
        }
    }

    private fun onLinkClick(question: QuestionItem, view: View) {
        val bundle = Bundle()
        // The link reaches the browser screen under the "url" key; a null eduLink is put as null.
        bundle.putString("url", question.eduLink)
        ActivityNavigator().openActivity(context, ActivitiesNameEnum.BrowserActivityEnum, bundle)
    }

    class HighlightViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(ViewIds.HelpTitle)
        private val detailView: TextView = itemView.findViewById(ViewIds.ServiceQuestionDetail)
        private val descriptionView: TextView = itemView.findViewById(ViewIds.ServiceQuestionDescription)
        private val arrowView: ImageView = itemView.findViewById(ViewIds.ArrowIcon)

        fun getArrowView(): ImageView = arrowView

        fun getDescriptionView(): TextView = descriptionView

        fun getDetailView(): TextView = detailView

        fun getNameView(): TextView = nameView
    }
}
