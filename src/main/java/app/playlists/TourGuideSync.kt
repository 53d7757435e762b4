/*
 * Downloads the tour-guide XML and the smart-banner XML one after another on a background thread,
 * and caches each non-empty response in AppPreferences. There GuideXmlParser.loadGuides and
 * PodcastFeedHelper.loadBanners read them. The listener is then called on the main thread once
 * both requests return. An empty response leaves the earlier cached value in place.
 */
package app.playlists

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.garvodex.base.utils.AppPreferences
import app.esl.ApiClient
import listeners.GuideListener
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TourGuideSync {

    /**
     * A single-thread executor makes repeated sync calls run one after another, never overlapping.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val tourGuidePath = "app-files/DemoPodMyPodcastTourGuideXML.xml"
    private val bannerPath = "app-files/DemoPodMyPodcastsSmartBannerXML.xml"

    private fun fetchTourGuide(context: Context): String {
        return ApiClient().executeRequest(
            context, null, null,
            ArrayList(), "GET", ApiClient().getCachedBaseUrl(context) + tourGuidePath
        )
    }

    private fun fetchBannerXml(context: Context): String {
        return ApiClient().executeRequest(
            context, null, null,
            ArrayList(), "GET", ApiClient().getCachedBaseUrl(context) + bannerPath
        )
    }

    fun sync(context: Context, listener: GuideListener) {
        // Network calls stay off the main thread. Only the listener callback is posted back to it.
        executor.execute {
            val res = fetchTourGuide(context)
            val bannerRes = fetchBannerXml(context)
            if (bannerRes.isNotEmpty()) {
                AppPreferences(context).setMyPodcastsSmartBanner(bannerRes)
            }
            if (res.isNotEmpty()) {
                AppPreferences(context).setMyPodcastsTourGuide(res)
            }
            mainHandler.post {
                // The listener gets "" whether or not either response was stored.
                listener.onComplete("")
            }
        }
    }

}
