/*
 * Parses an XML document stored in AppPreferences into two static lists, which every instance
 * shares: feature-switch entries and playlist rewards. Feature checks load the lists lazily on
 * first use, and `reloadConfig` re-parses them on demand. `isFeatureEnabled` scans the feature
 * entries for a matching ID and combines the entry's user-type text with the current user's state
 * from `UserManager`. Errors are logged through FileLogger and turned into `false`, an empty
 * string or an unchanged list, so nothing throws to callers.
 */
package com.garvodex.base.utils

import android.content.Context
import app.calendar.ConfigEntry
import app.calendar.ScheduleDetails
import org.w3c.dom.Element
import org.w3c.dom.Node
import java.nio.charset.StandardCharsets
import javax.xml.parsers.DocumentBuilderFactory

class ConfigHandler {
    /**
     * An empty or missing list triggers a reload, so when the stored XML holds no enabled entries,
     * every call parses it again. Entries are checked in order, and the first rule that matches
     * decides the result. For example, userType "Free Premium" returns true for a user with lesson
     * permission even if no onboarding is needed. When no rule matches, the scan moves on to later
     * entries with the same ID and finally returns false.
     */
    private fun isFeatureEnabled(context: Context, type: String): Boolean {
        try {
            if (configs.isNullOrEmpty()) {
                loadConfig(context)
            }

            if (configs == null || configs!!.isEmpty()) {
                return false
            }

            for (node in configs!!) {
                if (node.id == type) {
                    if (node.status == "Disabled") {
                        if (node.userType == "All") {
                            return false
                        }
                        if (node.userType!!.contains("Demo") && UserManager().isLoggedOut(context)) {
                            return false
                        }
                        if (node.userType!!.contains("Free") && UserManager().needsEslOnboarding(context)) {
                            return false
                        }
                        if (node.userType!!.contains("Premium") && UserManager().hasEslLessonPermission(context)) {
                            return false
                        }
                    } else {
                        // userType is matched by substring, so one entry can cover several user
                        // groups, such as "Demo,Free".
                        if (node.userType == "All") {
                            return true
                        }
                        if (node.userType!!.contains("Demo") && UserManager().isLoggedOut(context)) {
                            return true
                        }
                        if (node.userType!!.contains("Free") && UserManager().needsEslOnboarding(context)) {
                            return true
                        }
                        if (node.userType!!.contains("Premium") && UserManager().hasEslLessonPermission(context)) {
                            return true
                        }
                    }
                }
            }

            return false
        } catch (exception: Exception) {
            FileLogger().logError(exception.message, "ConfigHandler3", exception)
            return false
        }
    }

    /**
     * getElementsByTagName searches all descendants, not only direct children. The result is the
     * value of the first child node of the first match, or an empty string when the tag or its
     * text is missing. If that child has no value, the null fails Kotlin's String check and is
     * caught, so the method still returns "".
     */
    private fun getTagText(tag: String, element: Element): String {
        try {
            val nodeList = element.getElementsByTagName(tag)

            if (nodeList != null && nodeList.length > 0) {
                val childNodes = nodeList.item(0).childNodes

                if (childNodes != null && childNodes.length > 0) {
                    val node = childNodes.item(0)

                    if (node != null) {
                        return node.nodeValue
                    }
                }
            }
        } catch (exception: Exception) {
            FileLogger().logError(exception.message, "ConfigHandler2", exception)
            return ""
        }

        return ""
    }

    /**
     * Both lists are replaced before parsing. A null preference value throws inside the try and
     * leaves them empty, and an exception partway through leaves only the items added so far.
     */
    private fun loadConfig(context: Context) {
        try {
            configs = arrayListOf()
            rewards = arrayListOf()
            val settings = AppPreferences(context)
            val xmlText = settings.config!!
            val inputStream = xmlText.toByteArray(StandardCharsets.UTF_8).inputStream()

            // An empty stored string gives zero available bytes, so parsing is skipped and both
            // lists stay empty.
            if (inputStream.available() > 0) {
                val documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                val doc = documentBuilder.parse(inputStream)

                doc.documentElement.normalize()

                var nodeList = doc.getElementsByTagName("Config")

                for (n in 0 until nodeList.length) {
                    val node = nodeList.item(n)

                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        val configItem = node as Element
                        val item = ConfigEntry().apply {
                            id = getTagText("ID", configItem)
                            name = getTagText("Name", configItem)
                            status = getTagText("Status", configItem)
                            userType = getTagText("UserType", configItem)
                        }

                        // Only entries whose Status is exactly "Enabled" are kept, and the
                        // comparison is case-sensitive.
                        if (item.status == "Enabled") {
                            configs!!.add(item)
                        }
                    }
                }

                nodeList = doc.getElementsByTagName("PlaylistReward66")

                for (i in 0 until nodeList.length) {
                    val node = nodeList.item(i)

                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        val rewardItem = node as Element
                        // Reward fields are stored in ScheduleDetails properties by position: ID
                        // goes to title, Status to subtitle, Code to date, and so on. `remark`
                        // records which reward tag the item came from.
                        val item = ScheduleDetails().apply {
                          title = getTagText("ID", rewardItem)
                          author = getTagText("Name", rewardItem)
                          subtitle = getTagText("Status", rewardItem)
                          location = getTagText("UserType", rewardItem)
                          date = getTagText("Code", rewardItem)
                          time = getTagText("ImageLink", rewardItem)
                          teacher = getTagText("Title", rewardItem)
                          room = getTagText("P1", rewardItem)
                          duration = getTagText("P2", rewardItem)
                          remark = "66"
                        }

                        if (item.subtitle == "Enabled") {
                          rewards?.add(item)
                        }
                    }
                }

                nodeList = doc.getElementsByTagName("PlaylistReward100")

                for (i in 0 until nodeList.length) {
                    val node = nodeList.item(i)

                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        val rewardItem = node as Element
                        val item = ScheduleDetails().apply {
                          title = getTagText("ID", rewardItem)
                          author = getTagText("Name", rewardItem)
                          subtitle = getTagText("Status", rewardItem)
                          location = getTagText("UserType", rewardItem)
                          date = getTagText("Code", rewardItem)
                          time = getTagText("ImageLink", rewardItem)
                          teacher = getTagText("Title", rewardItem)
                          room = getTagText("P1", rewardItem)
                          duration = getTagText("P2", rewardItem)
                          remark = "100"
                        }

                        if (item.subtitle == "Enabled") {
                            rewards?.add(item)
                        }
                    }
                }
            }
        } catch (exception: Exception) {
            FileLogger().logError(exception.message, "ConfigHandler1", exception)
        }
    }

    /**
     * Forces a fresh parse, for example after the stored XML preference has changed.
     */
    fun reloadConfig(context: Context) {
        loadConfig(context)
    }

    fun isCheckoutDiscountEnabled(context: Context): Boolean {
        return isFeatureEnabled(context, "Checkout_Discount")
    }

    fun isPlansChatEnabled(context: Context): Boolean {
        return isFeatureEnabled(context, "Plans_Chat")
    }

    fun isSettingChatEnabled(context: Context): Boolean {
        return isFeatureEnabled(context, "Setting_Chat")
    }

    companion object {
        private var configs: ArrayList<ConfigEntry>? = null
        var rewards: ArrayList<ScheduleDetails>? = null
            private set
    }
}
