/*
 * Binds a nullable list of plans into RecyclerView rows showing price, discount, countdown,
 * descriptions and propositions. Tapping a row or its details button stores the plan and the offer
 * code in the purchase activities, logs analytics events and starts checkout. A start time shared
 * by every instance anchors each row's countdown, so deadlines are measured from when the first
 * adapter was built, not from each bind. Countdowns start when a row is bound and again when it is
 * attached, and stop when it is detached.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.text.SpannableString
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.billing.LineSpan
import compat.ContextHelper
import cn.iwgang.countdownview.CountdownView
import com.garvodex.base.model.Plan
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.UiUtils
import com.garvodex.purchase.activities.CheckoutActivity
import com.garvodex.purchase.activities.PlansActivity
import app.resources.ColorIds
import java.util.Calendar
import java.util.Date
import java.util.Locale
import app.resources.StringIds as CurrencyStrings
import app.resources.LayoutIds
import app.resources.ColorIds as SpanColorIds
import app.resources.ViewIds

/**
 * offCode is handed to CheckoutActivity as the discount code on every checkout; a null plans list
 * yields zero rows.
 */
class PlansAdapter(
	private var context: Context, private val plans: List<Plan>?, private val offCode: String,
) :
	RecyclerView.Adapter<PlansAdapter.PlanViewHolder>() {
	/**
	 * Looks up every child view once per inflated row, so binding only writes to these cached
	 * references.
	 */
	class PlanViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val priceText: TextView = itemView.findViewById(ViewIds.priceText)
		val periodText: TextView = itemView.findViewById(ViewIds.periodText)
		val detailText: TextView = itemView.findViewById(ViewIds.detailText)
		val discountLayout: RelativeLayout = itemView.findViewById(ViewIds.discountLayout)
		var bestDealLayout: RelativeLayout = itemView.findViewById(ViewIds.bestDealLayout)
		val discountText: TextView = itemView.findViewById(ViewIds.discountText)
		val originalPriceText: TextView = itemView.findViewById(ViewIds.originalPriceText)
		val countdown: CountdownView = itemView.findViewById(ViewIds.countdown)
		val propositionsLayout: LinearLayout = itemView.findViewById(ViewIds.propositionsLayout)
		val expandIcon: ImageView = itemView.findViewById(ViewIds.expandIcon)
		val detailsButton: LinearLayout = itemView.findViewById(ViewIds.detailsButton)
		val detailsLayout: LinearLayout = itemView.findViewById(ViewIds.detailsLayout)
		val titleText: TextView = itemView.findViewById(ViewIds.titleText)
	}

	companion object {
		/**
		 * Lives in the companion, so it is shared by all adapters and set only while null; this
		 * class never clears it, so a later adapter counts from the same earlier moment.
		 */
		private var startTime: Date? = null
	}

	/**
	 * The plan is stored in PlansActivity first and read back from there, so the !! calls depend
	 * on that setter having just stored a non-null plan; both event names embed the plan name.
	 */
	private fun openCheckout(it: Plan, i: View) {
		PlansActivity.setSelectedPlan(it)
		FirebaseHelper().trackEvent(i.context, "avc_purchase_order", "")
		CheckoutActivity.setSelectedPlan(PlansActivity.getSelectedPlan())
		CheckoutActivity.setDiscountCode(offCode)
		FirebaseHelper().trackEvent(i.context, "avc_" + PlansActivity.getSelectedPlan()!!.name + "_click", "")
		FirebaseHelper().trackEvent(
			i.context,
			"avc_plans_" + PlansActivity.getSelectedPlan()!!.name + "_submit",
			""
		)
		context.startActivity(Intent(i.context, CheckoutActivity::class.java))
	}

	/**
	 * Parses discount_percentage as Int, treating null or non-numeric text as 0; maxByOrNull keeps
	 * the first of equal maxima. For example, with "10", "25" and "abc" only the "25" plan counts
	 * as the best deal.
	 */
	private fun isBestDeal(plan: Plan): Boolean {
		if (plans.isNullOrEmpty()) {
			return false
		}

		// Find the plan with highest discount
		val bestDealPlan = plans.maxByOrNull { it.discount_percentage?.toIntOrNull() ?: 0 }

		return bestDealPlan == plan
	}

	/**
	 * Runs for each new adapter but only fills startTime the first time, keeping countdown
	 * deadlines fixed across recreated adapters.
	 */
	init {
		if (startTime == null)
			startTime = Date()
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlanViewHolder {
		val layoutId = LayoutIds.planItem
		val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
		return PlanViewHolder((view))
	}

	fun bindPlan(holder: PlanViewHolder, position: Int) {
		
		// Safe to index because getItemCount returns 0 when plans is null. The price below is
		// formatted with the default locale's grouping, e.g. 120000 becomes "120,000", then the
		// currency unit is appended and the digits converted.
		val plan = plans!![position]
		// Set the data to UI elements
		holder.priceText.text =
			UiUtils().toPersianDigits(String.format(Locale.getDefault(), "%,d", (plan.price?.toInt())) + context.getString(
				CurrencyStrings.currencyUnit
			))

		// Rows are recycled, so text and visibility from a previously bound plan are cleared
		// before anything is shown.
		holder.detailText.text = ""
		var finalDetail = ""
		holder.originalPriceText.text = ""

		// Hide discount layout by default
		holder.discountLayout.visibility = View.GONE
		holder.bestDealLayout.visibility = View.GONE
		// The discount section needs all three: isDiscount set, a percentage that parses above
		// zero, and a non-empty original_price.
		if (plan.isDiscount && (plan.discount_percentage?.toDoubleOrNull() ?: 0.0) > 0 && plan.original_price!!.length > 0) {
			// Show discount layout
			holder.discountLayout.visibility = View.VISIBLE;
			if (isBestDeal(plan))
				holder.bestDealLayout.visibility = View.VISIBLE
			// Produces the discount label, a space, the converted percentage and " %".
			holder.discountText.text = "${
				context.getString(CurrencyStrings.discountLabel)
			} ${plan.discount_percentage?.let { UiUtils().toPersianDigits(it) }} %"

			val originalPrice = plan.original_price?.toInt()
			val price = plan.price?.toInt()

			// Only show original price if it's higher than current price
			if ((originalPrice!! - price!!) > 0) {
				// Runs only when the original price is higher, e.g. 150000 against 120000; the
				// whole string gets a LineSpan drawn with two colors from resources. Otherwise the
				// text stays empty from the earlier reset.
				val originalPriceText =
					UiUtils().toPersianDigits(String.format(Locale.getDefault(), "%,d", originalPrice) + context.getString(
						CurrencyStrings.currencyUnit
					))
				val spannableString = SpannableString(originalPriceText)
				spannableString.setSpan(
					LineSpan(
						ContextHelper.getColor(
							context,
							ColorIds.originalPriceLine
						),
						ContextHelper.getColor(
							context,
							SpanColorIds.originalPriceSpan
						)
					), 0, originalPriceText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
				)
				holder.originalPriceText.text = spannableString
			}
		}

		// Joins the displayed descriptions with newlines, e.g. "A" and "B" with a hidden "C"
		// between them give "A\nB".
		var planDescriptions = plan.planDescriptions
		if (finalDetail.isEmpty() && planDescriptions != null) {
			if (!planDescriptions.isEmpty()) {
				for (itemDesc in planDescriptions) {
					if (itemDesc.isDisplay) {
						if (finalDetail.isNotEmpty())
							finalDetail += "\n"
						finalDetail += itemDesc.text
					}
				}
			}
		}
		holder.detailText.text = finalDetail
		// Stays hidden unless a positive duration parses; null or non-numeric values throw, and
		// the exception is caught and logged.
		holder.countdown.visibility = View.INVISIBLE
		try {
			if (plan.discount_valid_second!!.isNotEmpty()) {
				val countdownSeconds = plan.discount_valid_second!!.toInt()
				if (countdownSeconds > 0) {
					// Deadline equals startTime plus the offer's seconds, and the remaining time
					// is that deadline minus now. For example, a 10:00:00 start with 3600 seconds,
					// bound at 10:20:00, runs 2,400,000 ms.
					val calendar = Calendar.getInstance()
					calendar.time = startTime!!
					calendar.add(Calendar.SECOND, countdownSeconds)

					holder.countdown.start(calendar.timeInMillis - System.currentTimeMillis())
					holder.countdown.visibility = View.VISIBLE
				}
			}
		} catch (e: java.lang.Exception) {
			FileLogger().logError(e.message, "PlansAdapter3", e)
		}


		holder.detailText.text = UiUtils().toPersianDigits(plan.detailedPriceValue)
		holder.periodText.text = plan.name_per


		// Handle item click
		holder.itemView.setOnClickListener {
			// Clicking the whole row opens checkout for the plan captured by this bind.
			openCheckout(plan, it!!)
		}
		holder.titleText.text =
			context.getString(CurrencyStrings.planTitlePrefix) + " " + plan.name_per// Handle expand/collapse detail layout
		// The tag holds the state: "0" means collapsed. Any other tag, including none, is treated
		// as expanded, so the tap sets "0", rotates the icon back and hides the details.
		holder.expandIcon.setOnClickListener {
			if (holder.expandIcon.getTag() == "0") {
				holder.expandIcon.tag = "1"
				holder.expandIcon.setRotation(180f)
				holder.detailsLayout.visibility = View.VISIBLE
			} else {
				holder.expandIcon.tag = "0"
				holder.expandIcon.setRotation(0f)
				holder.detailsLayout.visibility = View.GONE
			}
		}

		// Populate proposition items
		holder.propositionsLayout.removeAllViews()
		// Old proposition views were removed just before, so recycled rows do not pile them up.
		// Each displayed proposition gets a freshly inflated view, so only the highlighted ones
		// need a color change.
		try {
			if (plan.planPropositions != null && plan.planPropositions!!.isNotEmpty()) {
				for (propositionItem in plan.planPropositions!!) {
					if (propositionItem.isDisplay) {
						val bulletPoint = LayoutInflater.from(context)
							.inflate(
								LayoutIds.propositionItem,
								holder.propositionsLayout,
								false
							)
						val bulletText = bulletPoint.findViewById<TextView>(ViewIds.propositionText)
						bulletText.text = propositionItem.text
						if (propositionItem.isHighlight)
							bulletText.setTextColor(ContextHelper.getColor(context, ColorIds.highlightedProposition))
						holder.propositionsLayout.addView(bulletPoint)
					}
				}
			}
		} catch (e: Exception) {
			FileLogger().logError(e.message, "PlansAdapter3", e)
		}

		// Handle button click
		try {
			// The details button leads to the same checkout as the row click.
			holder.detailsButton.setOnClickListener {
				openCheckout(plan, it!!)
			}
		} catch (e: Exception) {
			FileLogger().logError(e.message, "PlansAdapter3", e)
		}
	}

	override fun getItemCount(): Int = plans?.size ?: 0

	override fun onBindViewHolder(holder: PlanViewHolder, position: Int) {
		bindPlan(holder, position)
	}
	/**
	 * Recomputes the remaining time from the shared startTime whenever a row reattaches. An
	 * unbound holder reports NO_POSITION (-1), so the lookup throws and the exception is caught
	 * and logged.
	 */
	fun startCountdown(holder: PlanViewHolder) {
		 try {
			val item = plans!![holder.bindingAdapterPosition]
			if (item.discount_valid_second!!.isNotEmpty()) {
				val countdownSeconds = item.discount_valid_second!!.toInt()
				if (countdownSeconds > 0) {
					val calendar = Calendar.getInstance()
					calendar.time = startTime!!
					calendar.add(Calendar.SECOND, countdownSeconds)

					holder.countdown.start(calendar.timeInMillis - System.currentTimeMillis())
				}
			}
		} catch (e: java.lang.Exception) {
			FileLogger().logError(e.message, "PlansAdapter1", e)
		}
	}
	/**
	 * Paired with startCountdown through the attach and detach callbacks, so only visible rows
	 * keep ticking.
	 */
	fun stopCountdown(holder: PlanViewHolder) {
		holder.countdown.stop()
	}

	override fun onViewAttachedToWindow(holder: PlanViewHolder) {
		super.onViewAttachedToWindow(holder)
		startCountdown(holder)
	}

	override fun onViewDetachedFromWindow(holder: PlanViewHolder) {
		super.onViewDetachedFromWindow(holder)
		stopCountdown(holder)
	}
}
