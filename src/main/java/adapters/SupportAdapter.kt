/*
 * Lists support categories by name. Tapping one logs its related event, if it has one, and opens
 * SupportSubActivity for that category. The category is handed over by assigning
 * SupportSubActivity's category field before starting the activity, not through the Intent.
 */
package adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.support.activities.SupportSubActivity
import app.resources.LayoutIds
import app.resources.ViewIds
import models.CategoryItem

class SupportAdapter(private var context: Context, private val items: List<CategoryItem>?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    class SupportViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val titleView: TextView = itemView.findViewById(ViewIds.HelpTitle)

        val titleView2: TextView
            get() = titleView
    }

    override fun getItemCount(): Int {
        // A null list gives zero rows, so the !! in bindItem is never hit for it.
        return items?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SupportViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(LayoutIds.SupportItemsLayout, parent, false)
        return SupportViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as SupportViewHolder, position)
    }

    fun bindItem(holder: SupportViewHolder, position: Int) {
        val item = items!![position]
        holder.titleView2.text = item.categoryName

        val clickListener = View.OnClickListener { onSupportClick(category = item, view = it) }

        holder.itemView.setOnClickListener(clickListener)
    }

    private fun onSupportClick(category: CategoryItem, view: View) {
        if (category.relatedEvent?.isEmpty() == false) {
            FirebaseHelper().trackEvent(context, category.relatedEvent!!, "")
        }
        // This is set before startActivity, so the field already holds this category when the new
        // screen is created. The Intent carries no extras.
        SupportSubActivity.category = category
        context.startActivity(Intent(context, SupportSubActivity::class.java))
    }
}
