/*
 * Reads the tour-guide XML cached in app preferences (written there by TourGuideSync.sync) and
 * turns each Guide element into a Guide object. The whole string is parsed into a DOM tree first,
 * and then the text of eight child tags is copied into each object through getTagValue. Failures
 * are logged and never thrown, so the caller always gets a list, which may be empty.
 */
package app.playlists

import android.content.Context
import com.garvodex.base.model.Guide
import com.garvodex.base.utils.AppPreferences
import com.garvodex.base.utils.FileLogger
import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

class GuideXmlParser {

    // Text of the first child of the first [tag] element, or "" when missing.
    private fun getTagValue(tag: String, element: Element): String {
        // Any DOM exception is logged and falls through to the "" return, so callers can assign
        // the result straight to a field.
        try {
            var nl: NodeList
            var nValue: Node
            nl = element.getElementsByTagName(tag)
            if (nl != null && nl.length > 0) {
                // Only the first match in document order is read, and getElementsByTagName
                // searches all descendants, not just direct children. For example,
                // <Title>Intro</Title> gives "Intro", while <Title/> has no child nodes and gives
                // "".
                nl = nl.item(0).childNodes
                if (nl != null && nl.length > 0) {
                    nValue = nl.item(0)
                    if (nValue != null) {
                        return nValue.nodeValue
                    }
                }
            }
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "TourGuide1", ex)
        }
        return ""
    }

    fun loadGuides(context: Context): MutableList<Guide> {
        val servicesStr = StringBuilder(AppPreferences(context).myPodcastsTourGuide.toString())
        val items: MutableList<Guide> = mutableListOf()
        try {
            val stream = ByteArrayInputStream(servicesStr.toString().toByteArray(StandardCharsets.UTF_8))
            // An empty stored string yields zero available bytes, so parsing is skipped and an
            // empty list is returned instead of a parse error.
            if (stream.available() > 0) {
                val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream)
                // Normalizing merges adjacent text nodes, so getTagValue reading only the first
                // child still gets the full text.
                doc.documentElement.normalize()
                val list: NodeList = doc.getElementsByTagName("Guide")
                val temp = list.length
                for (i in 0 until temp) {
                    val nNode = list.item(i)
                    // This check keeps the cast below from failing on non-element nodes.
                    if (nNode.nodeType == Node.ELEMENT_NODE) {
                        val eElement = nNode as Element
                        val item = Guide()
                        item.uniqueId = getTagValue("UniqueId", eElement)
                        item.sequenceId = getTagValue("SequenceId", eElement)
                        item.type = getTagValue("Type", eElement)
                        item.displayOnPage = getTagValue("DisplayOnPage", eElement)
                        item.displabeOnPageName = getTagValue("DisplabeOnPageName", eElement)
                        item.statue = getTagValue("Statue", eElement)
                        item.title = getTagValue("Title", eElement)
                        item.description = getTagValue("Description", eElement)
                        items.add(item)
                    }
                }
            }
        } catch (ex: Exception) {
            // Parsing finishes before any item is built, so a malformed document ends here with an
            // empty list.
            FileLogger().logError(ex.message, "ViewUtil23", ex)
        }
        return items
    }
}
