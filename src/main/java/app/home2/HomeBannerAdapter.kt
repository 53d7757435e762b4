/*
 * Feeds an image slider with banners: addBanner appends to a list, and each slide's holder picks a
 * view and loader from the banner's file type and opens the banner's link on click. The banners
 * list is the only state. getCount and bindItem both read it at the position the slider supplies.
 * A click logs two analytics events and then routes the link by its link type. Any exception on
 * that click path is written to the file log instead of being thrown.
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

class HomeBannerAdapter(private val context: Context) :
    SliderViewAdapter<HomeBannerAdapter.BannerViewHolder>() {

    /**
     * Insertion order is display order, and nothing removes entries.
     */
    private val banners = mutableListOf<HomeBanner>()

    fun addBanner(sliderItem: HomeBanner) {
        banners.add(sliderItem)
        // Makes the slider re-query getCount and rebind, so a banner added after the slider is set
        // up still appears.
        notifyDataSetChanged()
    }

    override fun getCount(): Int = banners.size

    override fun onBindViewHolder(viewHolder: BannerViewHolder, position: Int) {
        viewHolder.bindItem(position)
    }

    inner class BannerViewHolder(itemView: View) : SliderViewAdapter.ViewHolder(itemView) {
        val gifView: GifImageView = itemView.findViewById(R.id.homeGifView)
        val imageView: AppCompatImageView = itemView.findViewById(R.id.homeImageView)

        /**
         * A holder can be rebound to another banner, so both visibilities and both images are
         * reset on every bind. Without this, a holder last used for an SVG would keep its GIF view
         * hidden and would show the old picture while the new one loads.
         */
        fun bindItem(position: Int) {
            // Сначала скрываем картинку, показываем GIF как основной входной источник
            imageView.visibility = View.GONE
            gifView.visibility = View.VISIBLE

            // Плейсхолдер
            val placeholder = R.drawable.home_banner
            imageView.setImageResource(placeholder)
            gifView.setImageResource(placeholder)

            val item = banners[position]
            val url = item.imageLink

            // File types are matched exactly. ".gif" goes to the GIF loader, and ".svg" swaps to
            // the plain image view. Anything else, for example ".png", is loaded as a static image
            // into the GIF view.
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
                    // Остальное — пробуем как статичную картинку
                    UiUtils().loadImageFile(context, gifView, url)
                }
            }

            // Клик
            itemView.setOnClickListener { v ->
                onBannerClick(item, this@HomeBannerAdapter, v)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): BannerViewHolder {
        val inflate: View =
            LayoutInflater.from(parent.context).inflate(R.layout.banner_home_item, null)
        return BannerViewHolder(inflate)
    }

    private fun onBannerClick(
        sliderItem: HomeBanner,
        homeBannerAdapter: HomeBannerAdapter,
        view: View
    ) {
        try {
            // With an empty link the click does nothing, and no analytics event is sent.
            if (sliderItem.linkPath.isNotEmpty()) {
                FirebaseHelper().trackEvent(view.context, "avc_nhome_banner", "")
                FirebaseHelper().trackEvent(view.context, sliderItem.relatedEvent, "")

                // Example: linkType "Web" hands linkPath to openUrl. Any value other than
                // "Internal" or "Web" sends linkPath as the "url" extra to the browser activity.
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
            // Covers the tracking and navigation calls, so a bad link only produces a log entry
            // under this tag.
            FileLogger().logError(e.message, "SliderAdapter1", e)
        }
    }
}
