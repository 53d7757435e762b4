/*
 * Keeps banners in an append-only list and binds each one into a slider page. The file type
 * decides whether the GIF view or the plain image view is shown. A click logs the banner's event,
 * then routes by link type to in-app navigation, an external URL, or a browser activity that
 * receives the link as "url".
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import com.garvodex.base.model.HomeBanner
import com.garvodex.base.utils.ActivitiesNameEnum
import com.garvodex.base.utils.ActivityNavigator
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.UiUtils
import com.smarteist.autoimageslider.SliderViewAdapter
import app.resources.DrawableIds
import pl.droidsonroids.gif.GifImageView
import app.resources.LayoutIds
import app.resources.ViewIds

class SliderAdapter(private val context: Context) : SliderViewAdapter<SliderAdapter.SliderViewHolder>() {
	inner class SliderViewHolder(itemView: View) : SliderViewAdapter.ViewHolder(itemView) {
		val gifImage: GifImageView = itemView.findViewById(ViewIds.sliderGifImage)
		val imageView: AppCompatImageView = itemView.findViewById(ViewIds.sliderImage)
	}

	/**
	 * Filled only through addBanner; getCount and bindBanner both read this list, so positions
	 * match insertion order.
	 */
	private val banners = ArrayList<HomeBanner>()

	override fun getCount(): Int = banners.size

	override fun onBindViewHolder(viewHolder: SliderViewHolder, position: Int) = bindBanner(viewHolder, position)

	override fun onCreateViewHolder(parent: ViewGroup): SliderViewHolder = SliderViewHolder(
		LayoutInflater.from(parent.context)
			.inflate(LayoutIds.sliderItem, null)
	)

	fun addBanner(sliderItem: HomeBanner) {
		banners.add(sliderItem)
		// Called after appending, so getCount() already counts the new banner.
		notifyDataSetChanged()
	}
	/**
	 * Both views are reset to the placeholder with the GIF view showing, because recycled pages
	 * may still show the previous banner.
	 */
	fun bindBanner(viewHolder: SliderViewHolder, itemPosition: Int): Unit = with(viewHolder) {
		// Reset visibility
		imageView.visibility = View.GONE
		gifImage.visibility = View.VISIBLE
		imageView.setImageResource(DrawableIds.bannerPlaceholder)
		gifImage.setImageResource(DrawableIds.bannerPlaceholder)

		val item = banners[itemPosition]
		val imgLink = item.imageLink

		// Handle image loading based on file type
		when {
			// Both ".gif" and the fallback branch load into the GIF view; only ".svg" swaps to the
			// image view.
			item.fileType.contentEquals(".gif") ->  {
				UiUtils().loadGif(context, gifImage, imgLink)
			}
			item.fileType.contentEquals(".svg") -> {
				imageView.visibility = View.VISIBLE
				gifImage.visibility = View.GONE
				UiUtils().loadImageForViewer(context, imageView, imgLink)
			}
			else -> UiUtils().loadImageFile(context, gifImage, imgLink)
		}

		// Handle click
		itemView.setOnClickListener {
			try {
				// A banner with an empty linkPath ignores clicks entirely, so no event is logged.
				if (item.linkPath.length <= 0)
					return@setOnClickListener
				FirebaseHelper().trackEvent(it.context, item.relatedEvent, "")
				when {
					item.linkType.contentEquals("Internal") ->
					    ActivityNavigator().navigateToUrl(context, item.linkPath)

					item.linkType.contentEquals("Web") ->
					    UiUtils().openUrl(
						context,
						item.linkPath
					)

					else -> {
						// Any link type other than "Internal" or "Web" opens the browser activity
						// with the link passed under the "url" key.
						val i = Bundle()
						i.putString("url", item.linkPath)
						ActivityNavigator().openActivity(
							it.context, ActivitiesNameEnum.BrowserActivityEnum, i
						)

					}
				}
			} catch (e: java.lang.Exception) {
				FileLogger().logError(e.message, "SliderAdapter1", e)
			}
		}
	}
}
