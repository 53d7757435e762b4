package app.banner

import com.garvodex.base.model.HomeBanner
import com.garvodex.purchase.model.ValueProSlide

/**
 * The value screen's content: banners, buttons and slides.
 */
class SliderContent {
    var banners: List<HomeBanner> = ArrayList()
    var buttons: List<BannerButton?> = ArrayList()
    var slides: List<ValueProSlide> = ArrayList()
}
