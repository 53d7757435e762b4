/*
 * Feeds an auto-scrolling image slider from a growing list of HomeBanner records. Callers append
 * banners with addBanner, which makes the slider rebind. Each bind picks a GIF, SVG or plain image
 * loader from the banner's file type and shows either the GIF view or the static image view. A tap
 * on a bound banner logs two analytics events, then opens its link path in-app, through a web
 * handler or in the browser activity, depending on the link type.
 */
package app.adapters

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
import app.resources.LayoutIds
import app.resources.ViewIds
import pl.droidsonroids.gif.GifImageView

class BannerSliderAdapter(private val context: Context) :
    SliderViewAdapter<BannerSliderAdapter.BannerViewHolder>() {

    /**
     * Backing list read by getCount and bindBanner; only addBanner changes it, and it accepts
     * duplicates, so a banner added twice is shown twice.
     */
    private val banners = mutableListOf<HomeBanner>()

    fun addBanner(sliderItem: HomeBanner) {
        banners += sliderItem
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup): BannerViewHolder {
        val banner = LayoutIds.item_banner
        val view = LayoutInflater.from(parent.context)
            .inflate(banner, parent, false)
        return BannerViewHolder(view)
    }

    override fun getCount(): Int = banners.size

    override fun onBindViewHolder(viewHolder: BannerViewHolder, position: Int) {
        bindBanner(viewHolder, position)
    }

    inner class BannerViewHolder(itemView: View) :
        SliderViewAdapter.ViewHolder(itemView) {
        val gifView: GifImageView = itemView.findViewById(ViewIds.banner_gif)
        val imageView: AppCompatImageView = itemView.findViewById(ViewIds.banner_image)
    }

    private fun handleBannerClick(sliderItem: HomeBanner, adapter: BannerSliderAdapter, it: View) {
        try {
            // Banners with an empty link path do nothing on tap: no event is tracked and nothing
            // opens.
            if (sliderItem.linkPath.isNotEmpty()) {
                //Track the banner click
                FirebaseHelper().trackEvent(
                    it.context,
                    "avc_library_banner_click",
                    ""
                )
                FirebaseHelper().trackEvent(it.context, sliderItem.relatedEvent, "")

                // contentEquals is an exact, case-sensitive match, so a type such as "internal" or
                // "web" falls through to the browser-activity branch below.
                if (sliderItem.linkType.contentEquals("Internal")) {
                    //Open internal link
                    ActivityNavigator().navigateToUrl(
                        adapter.context,
                        sliderItem.linkPath
                    )
                } else if (sliderItem.linkType.contentEquals("Web")) {
                    //Open web link
                    UiUtils().openUrl(
                        adapter.context,
                        sliderItem.linkPath
                    )
                } else {
                    // Any other link type, including an empty one, hands the path to the browser
                    // activity under the "url" key.
                    val b = Bundle().apply {
                        putString("url", sliderItem.linkPath)
                    }
                    ActivityNavigator().openActivity(
                        it.context,
                        ActivitiesNameEnum.BrowserActivityEnum,
                        b
                    )
                }
            }
        } catch (ex: Exception) {
            // Failures while tracking or navigating are logged here rather than rethrown, so a bad
            // link does not escape the tap handler.
            FileLogger().logError(
                ex.message,
                "MyPodcastSliderAdapter",
                ex
            )
        }
    }

    fun bindBanner(viewHolder: BannerViewHolder, position: Int) {
        // Mặc định ẩn ảnh tĩnh, hiện view GIF
        viewHolder.imageView.visibility = View.GONE
        // Visibility is reset on every bind so that a reused holder last bound to an .svg banner
        // does not keep its static image view showing.
        viewHolder.gifView.visibility = View.VISIBLE

        viewHolder.imageView.setImageResource(DrawableIds.banner_placeholder)
        // Both views show the placeholder until the loader below replaces it.
        viewHolder.gifView.setImageResource(DrawableIds.banner_placeholder)

        val sliderItem = banners[position]

        val imageLink = sliderItem.imageLink
        if (sliderItem.fileType.contentEquals(".gif")) {
            UiUtils().loadGif(
                context,
                viewHolder.gifView,
                imageLink
            )
        } else {
            // Only .svg files use the static image view and the viewer loader; any other non-GIF
            // type, for example .png, is loaded into the GIF view.
            if (sliderItem.fileType.contentEquals(".svg")) {
                viewHolder.imageView.visibility = View.VISIBLE
                viewHolder.gifView.visibility = View.GONE
                UiUtils().loadImageForViewer(
                    context,
                    viewHolder.imageView,
                    imageLink
                )
            } else {
                UiUtils().loadImageFile(
                    context,
                    viewHolder.gifView,
                    imageLink
                )
            }
        }
        // The listener captures the banner bound now, so each rebind replaces the click target
        // with the banner currently at this position.
        viewHolder.itemView.setOnClickListener { handleBannerClick(sliderItem, this, it) }
    }
}
