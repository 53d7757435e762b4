/*
 * Turns an events XML feed kept in app preferences into calendar events and local reminder
 * notifications. parseEvents decodes each <Event> element into a CalendarEvent, keeps it only when
 * isEligible accepts its store and user status and its start date parses, and returns the
 * survivors in document order. loadAndSchedule feeds that list to scheduleNotifications, which
 * queues one notification per future reminder timestamp. getEventsForDate works on an already
 * parsed list and is the read side for a single calendar day.
 */
package com.garvodex.base.utils

import app.calendar.CalendarEvent
import app.calendar.CalendarLessonEvent
import android.content.Context
import com.garvodex.base.base.CalendarEventType
import com.garvodex.base.base.NotificationConfig
import app.resources.StringIds as AppStrings
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.util.Calendar
import java.util.Date
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

/**
 * Parses the cached events XML into `CalendarEvent`s decoded from the `<Event>` elements,
 * filters them by store and user status, and schedules a local notification
 * for every reminder timestamp.
 */
class EventXmlParser {

    /** Filters events by store, then by the current user's status (demo / free / premium / lifetime). */
    private fun isEligible(context: Context, event: CalendarEvent): Boolean {
        // An empty store field skips the store check. "all" is matched case-insensitively, but the
        // containment test below uses the field's original casing against the store name.
        if (event.reminderText.isNotEmpty()) {
            val store = event.reminderText.lowercase()
            if (store != "all") {
                val config = AppConfig(context).getStoreName(context) ?: ""
                if (!event.reminderText.contains(config)) return false
            }
        }
        // Exactly one status branch runs. A recognised status that fails its UserManager check, or
        // any status not listed here, falls through to false.
        if (event.note.contentEquals("Demo")) {
            if (UserManager().isLoggedOut(context)) return true
        } else if (event.note.contentEquals("Free")) {
            if (UserManager().needsEslOnboarding(context)) return true
        } else if (event.note.contentEquals("Premium")) {
            if (UserManager().hasEslLessonPermission(context)) return true
        } else if (event.note.contentEquals("Lifetime")) {
            if (UserManager().hasEslLessonAccess(context)) return true
        } else if (event.note.contentEquals("All") || event.note.isEmpty()) {
            return true
        }
        return false
    }

    /** Reads the text content of the first matching child element, or empty string on miss. */
    private fun getTagValue(s: String, element: Element): String? {
        // Any DOM exception is logged under its own tag and turned into the empty-string result,
        // so one bad tag never stops the caller.
        try {
            val nodeList: NodeList = element.getElementsByTagName(s)
            if (nodeList != null && nodeList.length > 0) {
                // Only the first matching element and its first child node are read. Searches
                // cover all descendants, not just direct children.
                val values = nodeList.item(0).childNodes
                if (values != null && values.length > 0) {
                    val item = values.item(0) ?: return ""
                    return item.nodeValue
                }
            }
        } catch (e: Exception) {
            val error = e.message
            FileLogger().logError(error, "BaseXMLS3", e)
        }
        return ""
    }

    /**
     * Builds a `NotificationConfig` per reminder timestamp of the event and schedules it
     * via `Notify().scheduleNotification`. Past timestamps are silently ignored.
     */
    private fun scheduleNotifications(context: Context, event: CalendarEvent) {
        // Each timestamp string becomes at most one notification. Timestamps that fail to parse or
        // are not after the current moment are skipped.
        for (timestamp in event.items) {
            var date = event.parseReminderDate(timestamp)
            if (date != null) {
                if (date.after(Date())) {
                    // The tag combines the event index with the Date's string form. Re-running for
                    // the same event and time yields the same tag, so the cancel below replaces
                    // the earlier scheduled work instead of stacking a duplicate.
                    val notificationId = "lumen_event_" + event.index + "_" + date
                    Notify().cancelWorkByTag(context, notificationId)
                    val starttitle = context.getString(AppStrings.eventReminderTitle)
                    val startbody = context.getString(AppStrings.eventReminderBody)
                    var config = NotificationConfig()
                    config.isSchedule = true
                    config.source = "local"
                    config.scheduleTag = notificationId
                    config.scheduleDelay = date
                    // The "[x]" placeholder in both resource strings is filled with the event
                    // subtitle.
                    config.title = starttitle.replace("[x]", event.subtitle)
                    config.body = startbody.replace("[x]", event.subtitle)
                    if (event.subcategory.length > 0) {
                        // Only the exact value "Internal" opens inside the app. Any other
                        // non-empty link type opens the link path as a web URL.
                        if (event.category.contentEquals("Internal")) {
                            try {
                                config.landing = "app"
                                val d = event.subcategory
                                var res = d.split("://\\?".toRegex())
                                val s = res.dropLastWhile { it.isEmpty() }.toTypedArray()
                                // If the separator is absent there is no second part. The index
                                // then throws, and the empty catch leaves landing as "app" with
                                // type and data unset.
                                val d2 = s[1]
                                var dest = ActivityNavigator().parseDeepLink(context, d2)
                                config.type = dest.getString("type", "")
                                config.data = dest.getString("data", "")
                            } catch (e: Exception) {
                            }
                        } else {
                            config.landing = "web"
                            config.clickAction = event.subcategory
                        }
                    }
                    // The event's color field holds the <Image> text that parseEvents stored
                    // there.
                    config.image = event.color
                    Notify().scheduleNotification(context, config)
                    FileLogger().logMessage(notificationId, "EventNotification")
                }
            }
        }
    }

    /** Decodes the cached XML and emits a `CalendarEvent` per eligible `<Event>` element. */
    fun parseEvents(context: Context): List<CalendarEvent> {
        var res = AppPreferences(context).events
        var list = mutableListOf<CalendarEvent>()

        try {
            // A null preference value makes the ByteArrayInputStream constructor throw. The catch
            // below then turns that into an empty list.
            val bytes = res?.toByteArray(StandardCharsets.UTF_8)
            val stream: InputStream = ByteArrayInputStream(bytes)
            // An empty cached string yields no bytes, so parsing is skipped and the empty list is
            // returned.
            if (stream.available() > 0) {
                val factory = DocumentBuilderFactory.newInstance()
                // Entity references stay unexpanded while the feed is parsed.
                factory.isExpandEntityReferences = false
                val builder = factory.newDocumentBuilder()
                val doc = builder.parse(stream)
                // Merges adjacent text nodes so that getTagValue, which reads only the first
                // child, sees a tag's whole text.
                doc.documentElement.normalize()
                val eventList = doc.getElementsByTagName("Event")
                for (temp in 0 until eventList.length) {
                    val node = eventList.item(temp)
                    if (node.nodeType == Node.ELEMENT_NODE) {
                        val element = node as Element
                        val event = CalendarEvent()
                        // A non-numeric ID throws here and ends the whole loop through the outer
                        // catch. Events already added are still returned.
                        event.index = getTagValue("ID", element)?.toInt() ?: 0
                        // Field names do not follow tag names. Each field receives the tag given
                        // on its line exactly as mapped here.
                        event.title = getTagValue("Name", element) ?: ""
                        event.subtitle = getTagValue("SubTitle", element) ?: ""
                        event.location = getTagValue("Description", element) ?: ""
                        event.icon = getTagValue("Discount", element) ?: ""
                        event.color = getTagValue("Image", element) ?: ""
                        event.kind = getTagValue("HEX", element) ?: ""
                        event.category = getTagValue("LinkType", element) ?: ""
                        event.subcategory = getTagValue("LinkPath", element) ?: ""
                        event.url = getTagValue("CTA", element) ?: ""
                        event.note = getTagValue("UserStatus", element) ?: ""
                        event.startDateText = getTagValue("StartDate", element) ?: ""
                        event.endDateText = getTagValue("EndDate", element) ?: ""
                        event.reminderText = getTagValue("Store", element) ?: ""
                        var strings = mutableListOf<String>()
                        val timestampList = element.getElementsByTagName("Timestamp")
                        for (timestampIndex in 0 until timestampList.length) {
                            val tempNode = timestampList.item(timestampIndex)
                            if (tempNode.nodeType == Node.ELEMENT_NODE) {
                                // An empty <Timestamp/> has no child node, so this throws and
                                // aborts the rest of the feed in the same way.
                                val childValue = tempNode.childNodes.item(0).nodeValue
                                strings.add(childValue)
                            }
                        }
                        event.items = strings
                        // Every event needs a <Track> descendant. If it is missing, the null cast
                        // throws and stops parsing of later events.
                        val elementTrack = element.getElementsByTagName("Track").item(0) as Element
                        event.summary = getTagValue("EventDisplay", elementTrack) ?: ""
                        event.detail = getTagValue("EventOpen", elementTrack) ?: ""
                        event.timezone = getTagValue("EventClick", elementTrack) ?: ""
                        // Events without a start date, or rejected by isEligible, are dropped
                        // before any date parsing.
                        if (event.startDateText.isNotEmpty() && isEligible(context, event)) {
                            var startDate = event.parseStartDate()
                            // An unparseable start date drops the event. The end date is stored
                            // even if it parses to null.
                            if (startDate != null) {
                                event.startTime = startDate
                                event.endTime = event.parseEndDate()
                                list.add(event)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "BaseXMLS2", e)
        }
        return list
    }

    /** Filters a previously parsed event list down to entries that fall on the supplied calendar day. */
    fun getEventsForDate(
        events: List<CalendarEvent>,
        date: Date
    ): List<CalendarLessonEvent> {
        val events = events.let {
            val calDate = Calendar.getInstance().apply { time = date }
            it.filter {
                // Events match when year, month and day of their start time equal the requested
                // date's, in the default time zone. Time of day is ignored, and each comparison
                // builds its own Calendar.
                calDate.get(Calendar.YEAR) == Calendar.getInstance().apply { time = it.startTime }.get(Calendar.YEAR) &&
                        calDate.get(Calendar.MONTH) == Calendar.getInstance().apply { time = it.startTime }.get(Calendar.MONTH) &&
                        calDate.get(Calendar.DAY_OF_MONTH) == Calendar.getInstance()
                    .apply { time = it.startTime }.get(Calendar.DAY_OF_MONTH)
            }.map {
                // Each match is wrapped as an EVENT-type lesson entry. The input order is kept.
                val event = CalendarLessonEvent()
                event.eventType = CalendarEventType.EVENT
                event.calendarEvent = it
                event
            }
        }
        return events
    }

    /** Convenience entry point: parse the cached feed and schedule local reminders per event. */
    fun loadAndSchedule(context: Context) {
        // Only events that passed eligibility and start-date parsing get reminders. Calling this
        // again reschedules under the same tags.
        var events = parseEvents(context)
        for (event in events) {
            scheduleNotifications(context, event)
        }
    }
}
