/*
 * Groups four separate jobs: parsing playlist XML into CheckableItem objects, parsing cached
 * banner XML into a shuffled HomeBanner list, opening AfterPlayActivity once a lesson finishes,
 * and scheduling a local lesson or review notification. The class holds no state, and each method
 * creates its own helper objects per call. Both XML parsers read tag text through getTagValue, and
 * both log failures instead of throwing them.
 */
package app.playlists

import android.content.Context
import android.content.Intent
import com.garvodex.base.base.NotificationConfig
import com.garvodex.base.db.AfterPlayTaskEnum
import com.garvodex.base.model.HomeBanner
import com.garvodex.base.model.Lesson
import com.garvodex.base.utils.AppConfig
import com.garvodex.base.utils.AppPreferences
import com.garvodex.base.utils.BannerHandler
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.LessonManager
import com.garvodex.base.utils.MediaPlaybackHelper
import com.garvodex.base.utils.Notify
import com.garvodex.base.utils.TextHelper
import com.garvodex.library.activities.AfterPlayActivity
import app.database.LessonProgressStore
import app.resources.StringIds
import s1.CheckableItem
import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import java.util.Calendar
import java.util.Date
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

class PodcastFeedHelper {

    // Text of the first child of the first [tag] element, or "" when missing.
    private fun getTagValue(tag: String, element: Element): String {
        // Errors are logged and "" is returned, so a missing tag never aborts the playlist being
        // built.
        try {
            var nl: NodeList
            var nValue: Node
            nl = element.getElementsByTagName(tag)
            if (nl != null && nl.length > 0) {
                nl = nl.item(0).childNodes
                if (nl != null && nl.length > 0) {
                    nValue = nl.item(0)
                    if (nValue != null) {
                        return nValue.nodeValue
                    }
                }
            }
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "Library_Util2", ex)
        }
        return ""
    }

    /**
     * The screen opens only when playback has stopped, the lesson is not yet complete, and
     * LessonProgressStore.markFinished returns true. markFinished runs only once the first two
     * checks pass.
     */
    fun showAfterPlay(context: Context, lesson: Lesson) {
        try {
            val player = MediaPlaybackHelper()
            if (!player.isPlaying()) {
                val appPrefs = AppPreferences(context)
                if (!appPrefs.isLessonComplete(lesson.number, true)) {
                    val store = LessonProgressStore()
                    val shouldShow = store.markFinished(context, lesson)
                    if (shouldShow) {
                        val intent = Intent(context, AfterPlayActivity::class.java)
                        intent.putExtra("lessonId", lesson.number)
                        intent.putExtra("isNotComplete", false)
                        context.startActivity(intent)
                    }
                }
            }
        } catch (error: Exception) {
            // Failures from the player, the preferences, the store or startActivity are logged
            // here, so the caller is never interrupted.
            FileLogger().logError(error.message, "Library_Util3", error)
        }
    }

    fun parsePlaylists(res: String): List<CheckableItem> {
        val servicesStr = StringBuilder(res)
        val items: MutableList<CheckableItem> = mutableListOf()
        try {
            val stream = ByteArrayInputStream(servicesStr.toString().toByteArray(StandardCharsets.UTF_8))
            // An empty res gives zero available bytes, so the method returns an empty list without
            // parsing.
            if (stream.available() > 0) {
                val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream)
                doc.documentElement.normalize()
                val list: NodeList = doc.getElementsByTagName("Playlist")
                val temp = list.length
                for (i in 0 until temp) {
                    val nNode = list.item(i)
                    if (nNode.nodeType == Node.ELEMENT_NODE) {
                        val item = CheckableItem()
                        val eElement = nNode as Element
                        item.setId(getTagValue("ID", eElement))
                        item.setFaName(getTagValue("FA_Name", eElement))
                        item.setEnName(getTagValue("EN_Name", eElement))
                        item.setFaDesc(getTagValue("FA_Desc", eElement))
                        item.setEnDesc(getTagValue("EN_Desc", eElement))
                        item.setAvatar(getTagValue("Avatar", eElement))
                        // Every PodID descendant is collected, not only the first, unlike the
                        // single-value tags above. A PodID with no child nodes adds nothing. For
                        // example, <PodID>12</PodID><PodID/> gives ["12"].
                        val ids: MutableList<String> = mutableListOf()
                        val s: NodeList = eElement.getElementsByTagName("PodID")
                        val ll = s.length
                        for (j in 0 until ll) {
                            val n: NodeList = s.item(j).childNodes
                            if (n != null && n.length > 0) {
                                val nn: Node = n.item(0)
                                if (nn != null) {
                                    ids.add(nn.nodeValue)
                                }
                            }
                        }
                        item.setPodcastIds(ids)
                        // Every parsed playlist starts unselected.
                        item.setChecked(false)
                        // Playlists that end up with no podcast ids are dropped. An input whose
                        // every playlist lacks PodID text therefore returns an empty list.
                        if (item.getPodcastIds().isNotEmpty()) {
                            items.add(item)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "Library_Util1", ex)
        }
        return items
    }

    fun loadBanners(context: Context): MutableList<HomeBanner> {
        var bannerContent: String? = AppPreferences(context).myPodcastsSmartBanner
        val banners = mutableListOf<HomeBanner>()
        try {
            // A null preference skips straight to the shuffle and returns an empty list.
            if (bannerContent != null) {
                val stream = ByteArrayInputStream(bannerContent.toByteArray(StandardCharsets.UTF_8))
                if (stream.available() > 0) {
                    val xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream)
                    xml.documentElement.normalize()
                    val list = xml.getElementsByTagName("Banner")
                    val temp = list.length
                    for (i in 0 until temp) {
                        val node = list.item(i)
                        if (node.nodeType == Node.ELEMENT_NODE) {
                            val e = node as Element
                            // BannerHandler decides whether an element becomes a banner. The
                            // preference key name is passed along, and a null result is simply
                            // skipped.
                            val banner = BannerHandler().parseBanner(context, e, "myPodcastsSmartBanner")
                            if (banner != null) {
                                banners.add(banner)
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // Banners added before a failure in parseBanner are kept and still returned.
            FileLogger().logError(ex.message, "ViewUtil19", ex)
        }
        // The order is randomized on every call, so two loads of the same XML can list banners
        // differently.
        banners.shuffle()
        return banners
    }

    fun scheduleLessonNotification(
        context: Context,
        tag: String,
        lessonId: String,
        date: Date,
        time: String,
        type: AfterPlayTaskEnum
    ) {
        val now = Calendar.getInstance()
        // time must be "H:mm" with integer parts. For example, "18:30" schedules the day of date
        // at 18:30:00, keeping the milliseconds of date. Input without a colon or with non-numbers
        // throws out of this method, which has no catch.
        val times = time.split(":")
        // The calendar starts at the current time, but only the day of date survives. The hour,
        // minute and second are overwritten next.
        now.time = date
        now.set(Calendar.SECOND, 0)
        now.set(Calendar.HOUR_OF_DAY, times[0].toInt())
        now.set(Calendar.MINUTE, times[1].toInt())
        var title: String = context.getString(StringIds.lessonNotificationTitle)
        var body: String = context.getString(StringIds.lessonNotificationBody)
        val lesson = LessonManager().findLessonByNumber(lessonId)
        // Review tasks swap both strings. Every other type keeps the lesson wording.
        if (type == AfterPlayTaskEnum.Review) {
            title = context.getString(StringIds.reviewNotificationTitle)
            body = context.getString(StringIds.reviewNotificationBody)
        }
        val config = NotificationConfig()
        config.isSchedule = true
        config.source = "local"
        config.landing = "app"
        config.scheduleTag = tag
        config.scheduleDelay = now.time
        config.title = title
        // The "[x]" placeholder in the body is replaced with the lesson title stripped of HTML.
        config.body = body.replace("[x]", TextHelper().stripHtml(lesson?.title))
        config.type = "lesson"
        // If the lesson lookup finds nothing, the raw lessonId is sent as the notification data.
        config.data = lesson?.number ?: lessonId
        config.image = AppConfig(context).buildImagePath(context, lessonId)
        Notify().scheduleNotification(context, config)
        // The tag, lessonId and date are logged after scheduling.
        FileLogger().logMessage("$tag,$lessonId,$date", "Lesson2DayNotification")
    }

}
