package com.garvodex.base.utils

import android.content.Context
import android.net.ConnectivityManager
import app.esl.ApiClient
import java.util.function.Consumer

/**
 * Network state for the splash and purchase screens: whether a network is up, and how fast the
 * active one is (its downstream bandwidth).
 */
class Connection {

    enum class ConnectionQuality { POOR, MODERATE, GOOD, EXCELLENT, UNKNOWN }

    fun isNetworkConnected(context: Context): Boolean = ApiClient().isNetworkAvailable(context)

    /**
     * Reports the quality of the active network once: under 150 kbps is POOR, under 550 MODERATE,
     * under 2000 GOOD, else EXCELLENT; no network or no capabilities is UNKNOWN.
     */
    fun reportConnectionQuality(context: Context, listener: Consumer<ConnectionQuality>) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        val kbps = capabilities?.linkDownstreamBandwidthKbps ?: -1
        val quality = when {
            kbps < 0 -> ConnectionQuality.UNKNOWN
            kbps < 150 -> ConnectionQuality.POOR
            kbps < 550 -> ConnectionQuality.MODERATE
            kbps < 2000 -> ConnectionQuality.GOOD
            else -> ConnectionQuality.EXCELLENT
        }
        listener.accept(quality)
    }
}
