package app.banner

import com.garvodex.base.model.HomeBanner
import com.garvodex.purchase.model.ValueProSlide

/**
 * What the value page shows from its feed: the banners, the buttons and the slides.
 */
class SliderContent {
    var banners: List<HomeBanner> = ArrayList()
    var buttons: List<BannerButton?> = ArrayList()
    var slides: List<ValueProSlide> = ArrayList()
}
