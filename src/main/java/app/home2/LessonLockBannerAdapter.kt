/*
 * Drives the lesson-lock banner slider: addBanner appends to a list that getCount and bindItem
 * read by position. Each holder chooses a GIF or image view from the file type. A click routes the
 * banner link by its link type. Compared with the home banner adapter, it uses its own layout,
 * view ids and placeholder, and on click it logs only the banner's related event. Click failures
 * go to the file log under this adapter's tag.
 */
package app.home2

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
import resources.R
import pl.droidsonroids.gif.GifImageView

class LessonLockBannerAdapter(private val context: Context) :
    SliderViewAdapter<LessonLockBannerAdapter.BannerViewHolder>() {

    /**
     * Only ever grows, and its order is the slide order.
     */
    private val banners = mutableListOf<HomeBanner>()

    fun addBanner(sliderItem: HomeBanner) {
        banners.add(sliderItem)
        // Forces a full rebind so the slider sees the new count.
        notifyDataSetChanged()
    }

    override fun getCount(): Int = banners.size
    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        holder.bindItem(position)
    }

    inner class BannerViewHolder(itemView: View) : SliderViewAdapter.ViewHolder(itemView) {
        val gifView: GifImageView = itemView.findViewById(R.id.gifView)
        val imageView: AppCompatImageView = itemView.findViewById(R.id.imageView)

        /**
         * Visibility and images are reset first because holders are reused. A holder that last
         * showed an SVG would otherwise keep the GIF view hidden and show a stale picture until
         * loading finishes.
         */
        fun bindItem(position: Int) {
            imageView.visibility = View.GONE
            gifView.visibility = View.VISIBLE

            val placeholder = R.drawable.banner
            imageView.setImageResource(placeholder)
            gifView.setImageResource(placeholder)

            val item = banners[position]
            val url = item.imageLink

            // Exact match on the type string: ".gif" and ".svg" get dedicated loaders. Any other
            // value, including an unexpected one such as ".jpg", is treated as a static image in
            // the GIF view.
            when {
                item.fileType.contentEquals(".gif") -> {
                    // GIF
                    UiUtils().loadGif(context, gifView, url)
                }
                item.fileType.contentEquals(".svg") -> {
                    // SVG — покажем в imageView
                    imageView.visibility = View.VISIBLE
                    gifView.visibility = View.GONE
                    UiUtils().loadImageForViewer(context, imageView, url)
                }
                else -> {
                    UiUtils().loadImageFile(context, gifView, url)
                }
            }

            // The item is captured at bind time, so the click acts on the banner shown at that
            // moment.
            itemView.setOnClickListener { v ->
                onBannerClick(item, this@LessonLockBannerAdapter, v)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): BannerViewHolder {
        val inflate: View =
            LayoutInflater.from(parent.context).inflate(R.layout.banner_dashboard_item, null)
        return BannerViewHolder(inflate)
    }

    private fun onBannerClick(
        sliderItem: HomeBanner,
        homeBannerAdapter: LessonLockBannerAdapter,
        view: View,
    ) {
        try {
            // An empty link path skips both tracking and navigation.
            if (sliderItem.linkPath.isNotEmpty()) {
                FirebaseHelper().trackEvent(view.context, sliderItem.relatedEvent, "")
                // "Internal" and "Web" use the adapter's context. The fallback uses the clicked
                // view's context to open the browser activity with linkPath under the "url" key.
                when {
                    sliderItem.linkType.contentEquals("Internal") -> {
                        ActivityNavigator().navigateToUrl(homeBannerAdapter.context, sliderItem.linkPath)
                    }
                    sliderItem.linkType.contentEquals("Web") -> {
                        UiUtils().openUrl(homeBannerAdapter.context, sliderItem.linkPath)
                    }
                    else -> {
                        val bundle = Bundle().apply { putString("url", sliderItem.linkPath) }
                        ActivityNavigator().openActivity(
                            view.context,
                            ActivitiesNameEnum.BrowserActivityEnum,
                            bundle
                        )
                    }
                }
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "LessonLockSliderAdapter", e)
        }
    }
}
