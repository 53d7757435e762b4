/*
 * Builds home banners from XML elements, decides whether each may be shown, and picks one to
 * display. parseBanner reads the child tag texts into a HomeBanner and corrects its file type from
 * the image extension. It then keeps the banner only if its status is "Enabled" and
 * isBannerVisible accepts it. Visibility depends on the store list, a user-state check chosen by
 * SubscriptionStat, and an expiry window that starts when the banner is first checked. pickBanner
 * sorts candidates and prefers one whose related event has not been flagged in preferences yet.
 */
package com.garvodex.base.utils

import android.content.Context
import android.util.Log
import com.garvodex.base.model.HomeBanner
import org.w3c.dom.Element
import java.util.Date

class BannerHandler {
    private fun sortBySequence(list: List<HomeBanner>): List<HomeBanner> {
        return list.sortedWith(BannerSequenceComparator()).toMutableList()
    }

    /**
     * Returns the text of the first child node of the first element with this tag. A missing tag,
     * an empty element or an exception gives "".
     */
    private fun getElementText(key: String, parentElement: Element): String {
        try {
            var nodeList = parentElement.getElementsByTagName(key)
            if (nodeList != null && nodeList.length > 0) {
                nodeList = nodeList.item(0).childNodes
                if (nodeList != null && nodeList.length > 0) {
                    val node = nodeList.item(0)
                    if (node != null)
                        return node.nodeValue
                }
            }
        } catch (exp: Exception) {
            val logger = FileLogger()
            logger.logError(exp.message, "BannerHandler2", exp)
        }

        return ""
    }

    private fun isExpired(
        context: Context,
        bannerPosition: String,
        bannerUniqueId: String,
        expireTime: Long
    ): Boolean {
        // One timestamp is kept per position and banner id. For example, position "top" and id "5"
        // give "expire_time_top5".
        val keyExpireTime = "expire_time_$bannerPosition$bannerUniqueId"
        val savedTimeStr = AppPreferences(context).getPrefValue(keyExpireTime)
        return if (savedTimeStr != null && savedTimeStr.isNotEmpty()) {
            // Expiry counts from the first check, and expireTime is added in milliseconds. With a
            // saved time of 1000, expireTime 500 and a current time of 1600, 1600 > 1500, so the
            // banner is expired.
            val savedDate = Date((savedTimeStr.toLong() + expireTime))
            val curDate = Date()
            val curTimeInMillis = curDate.time
            val savedTimeStrInMillis = savedDate.time
            curTimeInMillis > savedTimeStrInMillis
        } else {
            // On the first check the current time is recorded and the banner counts as not
            // expired.
            AppPreferences(context).setMainValue(keyExpireTime, Date().time.toString());
            false
        }
    }

    fun isBannerVisible(context: Context, type:String, banner: HomeBanner):Boolean
    {
        // A store value of "all" in any case matches every store. Otherwise the raw value must
        // contain the configured store name. A null store name becomes "", which every string
        // contains.
        if (banner.store.isNotEmpty()) {
            val storeLowerCase = banner.store.lowercase()
            if (!(storeLowerCase.contentEquals("all") || banner.store.contains(
                    AppConfig(
                        context
                    ).getStoreName(
                        context
                    ) ?: ""
                ))
            ) {
                return false
            }
        }

        // Because of &&, isExpired runs only when the user check passes, so the expiry clock
        // starts on the first check for a matching user. A non-numeric ExpireTime makes toLong
        // throw, and parseBanner turns that into null.
        if (banner.subscriptionStat.contentEquals("Demo")) {
            return (UserManager().isLoggedOut(context)
                    && !isExpired(
                context,
                type,
                banner.uniqueId,
                banner.expireTime.toLong()
            )
                    )
        } else if (banner.subscriptionStat.contentEquals("Free")) {
            return (UserManager().needsEslOnboarding(context)
                    && !isExpired(
                context,
                type,
                banner.uniqueId,
                banner.expireTime.toLong()
            )
                    )
        } else if (banner.subscriptionStat.contentEquals("Premium")) {
            return (UserManager().hasEslLessonPermission(context)
                    && !isExpired(
                context,
                type,
                banner.uniqueId,
                banner.expireTime.toLong()
            )
                    )
        } else if (banner.subscriptionStat.contentEquals("Lifetime")) {
            return (UserManager().hasEslLessonAccess(context)
                    && !isExpired(
                context,
                type,
                banner.uniqueId,
                banner.expireTime.toLong()
            )
                    )
        } else if ((banner.subscriptionStat.contentEquals("All") || banner.subscriptionStat.isEmpty()) &&
            !isExpired(context, type, banner.uniqueId, banner.expireTime.toLong())
        ) {
            return true
        }

        // Any other SubscriptionStat value, or an expired "All"/empty banner, hides the banner.
        return false
    }

    fun parseBanner(context: Context, node: Element, type:String): HomeBanner? {
        try {

            val bn = HomeBanner().also {
                it.uniqueId = getElementText("UniqueId", node)
                it.sequenceId = getElementText("SequenceId", node)
                it.displayOnPage = getElementText("DisplayOnPage", node)
                it.type = getElementText("Type", node)
                it.fileType = getElementText("FileType", node)
                it.statue = getElementText("Status", node)
                it.imageLink = getElementText("ImageLink", node)
                it.linkType = getElementText("LinkType", node)
                it.linkPath = getElementText("LinkPath", node)
                it.expireTime = getElementText("ExpireTime", node)
                it.relatedEvent = getElementText("RelatedEvent", node)
                it.subscriptionStat = getElementText("SubscriptionStat", node)
                it.store = getElementText("Store", node)
            }

            // The extension is taken with its dot, so "img/a.png" gives ".png" and overrides
            // FileType. An image link without a dot makes substring(-1) throw, which the catch
            // turns into null.
            if (bn.imageLink.isNotEmpty()) {
                val fileType = bn.imageLink.substring(bn.imageLink.lastIndexOf("."))
                if(!fileType.contentEquals(bn.fileType))
                    bn.fileType = bn.imageLink.substring(bn.imageLink.lastIndexOf("."))
            }

            // Banner validation logic
            if (bn.statue.contentEquals("Enabled")
                && isBannerVisible(context, type, bn)
            )
                return bn
        } catch (exp: Exception) {
            val message = exp.message
            if (message != null) {
                Log.d(AppConfig.accessor.testMarker, message)
            }
            val logger = FileLogger()
            logger.logError(exp.message, "BannerHandler3", exp)
        }
        return null
    }

    /**
     * Walks the sorted list and takes the first banner whose relatedEvent has no stored flag,
     * marking that flag so the next call moves on. When all are flagged it returns the first
     * sorted banner, and an empty list gives null.
     */
    fun pickBanner(context: Context, items: List<HomeBanner>): HomeBanner? {
        var selectedBanner:HomeBanner? = null
        if (items.isNotEmpty()) {
            val list: List<HomeBanner> = sortBySequence(items)

            for (t in list) {
                if (!AppPreferences(context).hasValue(t.relatedEvent)) {
                    AppPreferences(context).setFlagTrue(t.relatedEvent)
                    selectedBanner = t
                    break
                }
            }

            if (selectedBanner == null) {
                selectedBanner = list.firstOrNull()
            }
        }

        return selectedBanner
    }

    private class BannerSequenceComparator: Comparator<HomeBanner> {
        override fun compare(o1: HomeBanner, o2: HomeBanner): Int {
            // sequenceId is a String, so the order is lexical: "10" sorts before "2".
            return compareValues(o1.sequenceId, o2.sequenceId)
        }
    }
}
