/*
 * Holds banner placement settings (start, step, skip, sequential) and the banners to place.
 */
package com.garvodex.base.model

import java.util.Random

class PodcastListBanner {
    var start = 0
    var step = 0
    var isSequential = false
    var skip = 0
    var banners: List<HomeBanner> = ArrayList()
    val randomBanner: List<HomeBanner>
        get() {
            val random = Random()
            // Wraps one random banner in a new single-element list; an empty banners list makes
            // nextInt throw.
            return arrayListOf(banners[random.nextInt(banners.size)])
        }
}
