/*
 * Feeds HomeBanner items into an auto-image slider: callers append banners through addBanner,
 * which triggers a full rebind, and each bound page shows a placeholder and then loads the image
 * according to its file type. GIF and unrecognised types load into the GifImageView, while ".svg"
 * switches visibility to the AppCompatImageView. Tapping a page that has a link sends two
 * analytics events. It then routes the link to internal navigation, to UiUtils().openUrl, or to a
 * browser activity that receives the link as a "url" extra. Exceptions in the click path are
 * logged rather than rethrown.
 */
package adapters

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

class BannerSliderAdapter(private val context: Context) : SliderViewAdapter<BannerSliderAdapter.BannerViewHolder>() {

    /**
     * Kept in insertion order with no removal or clearing, so the count only grows and duplicate
     * banners are shown twice.
     */
    private val banners = mutableListOf<HomeBanner>()

    fun addBanner(sliderItem: HomeBanner) {
        banners.add(sliderItem)
        // Without this notification the slider would keep its old page count.
        notifyDataSetChanged()
    }

    override fun getCount(): Int = banners.size

    override fun onCreateViewHolder(parent: ViewGroup): BannerViewHolder {
        val inflate = LayoutInflater.from(parent.context).inflate(LayoutIds.bannerItem, parent, false)
        return BannerViewHolder(inflate)
    }

    override fun onBindViewHolder(viewHolder: BannerViewHolder, position: Int) {
        // Views are recycled, so both visibility and image are reset on every bind; otherwise an
        // SVG page's visible imageView would carry over into a later GIF page.
        viewHolder.imageView.visibility = View.GONE
        viewHolder.gifImageView.visibility = View.VISIBLE

        viewHolder.imageView.setImageResource(DrawableIds.placeholder)
        viewHolder.gifImageView.setImageResource(DrawableIds.placeholder)

        val sliderItem = banners[position]
        val imageLink = sliderItem.imageLink

        // The match is exact and case-sensitive, including the dot: "gif" or ".GIF" falls to the
        // else branch and loads as a static file into gifImageView.
        if (sliderItem.fileType.contentEquals(".gif")) {
            UiUtils().loadGif(context, viewHolder.gifImageView, imageLink)
        } else if (sliderItem.fileType.contentEquals(".svg")) {
            viewHolder.imageView.visibility = View.VISIBLE
            viewHolder.gifImageView.visibility = View.GONE
            UiUtils().loadImageForViewer(context, viewHolder.imageView, imageLink)
        } else {
            UiUtils().loadImageFile(context, viewHolder.gifImageView, imageLink)
        }

        // The listener is set again on each bind, so a recycled view always targets the banner
        // currently shown.
        viewHolder.itemView.setOnClickListener {
            onBannerClick(sliderItem, this@BannerSliderAdapter, it)
        }
    }

    private fun onBannerClick(sliderItem: HomeBanner, adapter: BannerSliderAdapter, view: View) {
        try {
            // An empty linkPath makes the tap do nothing, not even analytics.
            if (sliderItem.linkPath.isNotEmpty()) {
                FirebaseHelper().trackEvent(view.context, "avc_nhome_banner", "")
                FirebaseHelper().trackEvent(view.context, sliderItem.relatedEvent, "")
                // Matching is case-sensitive; any other linkType, including an empty one, opens
                // the browser activity.
                if (sliderItem.linkType.contentEquals("Internal")) {
                    ActivityNavigator().navigateToUrl(adapter.context, sliderItem.linkPath)
                } else if (sliderItem.linkType.contentEquals("Web")) {
                    UiUtils().openUrl(adapter.context, sliderItem.linkPath)
                } else {
                    val bundle = Bundle()
                    bundle.putString("url", sliderItem.linkPath)
                    ActivityNavigator().openActivity(
                        view.context,
                        ActivitiesNameEnum.BrowserActivityEnum, bundle
                    )
                }
            }
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "SupportBannerSliderAdapter1", ex)
        }
    }

    /**
     * Both image views are looked up once per inflated layout, so binds do not repeat
     * findViewById.
     */
    inner class BannerViewHolder(itemView: View) : SliderViewAdapter.ViewHolder(itemView) {
        val gifImageView: GifImageView = itemView.findViewById(ViewIds.gifImageView)
        val imageView: AppCompatImageView = itemView.findViewById(ViewIds.imageView)
    }
}
