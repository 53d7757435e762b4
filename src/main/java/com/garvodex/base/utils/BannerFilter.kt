package com.garvodex.base.utils

import android.content.Context
import com.garvodex.base.model.HomeBanner

/**
 * Keeps the home banners that BannerHandler still shows for this store and user state.
 */
class BannerFilter {
    fun filter(context: Context, items: List<HomeBanner>): List<HomeBanner> =
        items.filter { BannerHandler().isBannerVisible(context, "home_banner", it) }
}
