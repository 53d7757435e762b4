/*
 * Turns an XML configuration string into a ConfigResult holding categories with their questions,
 * config items, banners, and joined popup and regulation texts. parse builds a DOM from the
 * string's UTF-8 bytes and walks each tag family in turn. It reads leaf text through getChildText
 * and hands banner elements to BannerHandler. Everything collects in local lists that are copied
 * onto the result only after all sections have parsed. Exceptions are logged rather than thrown,
 * so callers always receive a ConfigResult, possibly left at its defaults.
 */
package app.xml

import models.CategoryItem
import models.ConfigItem
import models.ConfigResult
import models.QuestionItem
import android.content.Context
import android.util.Log
import com.garvodex.base.model.HomeBanner
import com.garvodex.base.utils.AppConfig
import com.garvodex.base.utils.BannerHandler
import com.garvodex.base.utils.FileLogger
import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

class ConfigXmlParser {

    /**
     * Returns the value of the first child of the first descendant named tagName, searching at any
     * depth in document order. It yields an empty string when the tag or its content is absent,
     * and also when an error is caught and logged.
     */
    private fun getChildText(tagName: String, itemElement: Element): String {
        var result = ""
        try {
            val nodeList = itemElement.getElementsByTagName(tagName)
            if (nodeList != null && nodeList.length > 0) {
                val itemsChildren = nodeList.item(0).childNodes
                if (itemsChildren != null && itemsChildren.length > 0) {
                    val firstChild = itemsChildren.item(0)
                    if (firstChild != null) {
                        result = firstChild.nodeValue
                    }
                }
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "XmlHandler1", e)
        }
        return result
    }

    fun parse(xmlToParse: String, context: Context): ConfigResult {

        val result: ConfigResult = ConfigResult()
        try {
            val byteArrayInputStream = ByteArrayInputStream(xmlToParse.toByteArray(StandardCharsets.UTF_8))
            // available() is zero only for an empty string, which returns the default ConfigResult
            // without building a parser; malformed XML throws inside the try and is logged below.
            if (byteArrayInputStream.available() > 0) {
                val factory = DocumentBuilderFactory.newInstance()
                try {
                    // refuse DOCTYPE declarations so external entities are never resolved
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
                } catch (e: ParserConfigurationException) {
                    // the platform parser does not support this feature
                }
                val xmlDoc: Document = factory.newDocumentBuilder().parse(byteArrayInputStream)
                // Merges adjacent text nodes, so reading only the first child, as getChildText and
                // the popup and regulation loops do, captures an element's whole text.
                xmlDoc.documentElement.normalize()

                // Category
                val category: NodeList = xmlDoc.getElementsByTagName("Category")
                val categories: MutableList<CategoryItem> = ArrayList<CategoryItem>()
                var n = 0
                while (n < category.length) {
                    val nNode: Node = category.item(n)
                    // Node type 1 is ELEMENT_NODE, and the check guards the cast to Element.
                    if (nNode.getNodeType() == 1.toShort()) {
                        val element = nNode as Element
                        val categoryItem = CategoryItem()
                        categoryItem.status = this.getChildText("Status", element)
                        // getChildText searches all descendants, so the Category's own ID must
                        // come before any nested question ID to be the one read here.
                        categoryItem.id = this.getChildText("ID", element)
                        categoryItem.categoryName = this.getChildText("CategoryName", element)
                        categoryItem.relatedEvent = this.getChildText("RelatedEvent", element)

                        // question
                        val question: NodeList = element.getElementsByTagName("Questions")
                        val questions: MutableList<QuestionItem> = ArrayList<QuestionItem>()
                        var j = 0
                        // Every Questions element anywhere inside this Category becomes one
                        // QuestionItem.
                        while (j < question.length) {
                            val node: Node = question.item(j)
                            if (node.getNodeType() == 1.toShort()) {
                                val questionEl = node as Element
                                val questionItem = QuestionItem()
                                questionItem.id = this.getChildText("ID", questionEl)
                                questionItem.question = this.getChildText("Question", questionEl)
                                questionItem.answer = this.getChildText("Answer", questionEl)
                                questionItem.answerEn = this.getChildText("Answer_EN", questionEl)
                                questionItem.relatedEvent = this.getChildText("Related_Event", questionEl)
                                questionItem.eduLink = this.getChildText("EduLink", questionEl)
                                questions.add(questionItem)
                            }
                            ++j
                        }
                        categoryItem.questions = questions
                        categories.add(categoryItem)
                    }
                    ++n
                }

                //config
                val config = xmlDoc.getElementsByTagName("ConfigItem")
                val configs: MutableList<ConfigItem> = ArrayList<ConfigItem>()
                var i = 0
                // ConfigItem elements are gathered from the whole document, regardless of which
                // Category encloses them.
                while (i < config.length) {
                    val nNode: Node = config.item(i)
                    if (nNode.getNodeType() == 1.toShort()) {
                        val element = nNode as Element
                        val configItem = ConfigItem()
                        configItem.status = this.getChildText("Status", element)
                        configItem.id = this.getChildText("ID", element)
                        configItem.en = this.getChildText("EN", element)
                        configItem.fa = this.getChildText("FA", element)
                        configItem.email = this.getChildText("EMAIL", element)
                        configs.add(configItem)
                    }
                    ++i
                }

                //banner
                val bannerElements: NodeList = xmlDoc.getElementsByTagName("Banner")
                val banners: MutableList<HomeBanner> = ArrayList<HomeBanner>()
                var b = 0
                while (b < bannerElements.length) {
                    val node: Node = bannerElements.item(b)
                    if (node.getNodeType() == 1.toShort()) {
                        val element3: Element = node as Element
                        // Each Banner element is passed to BannerHandler with the "support"
                        // argument, and a null result is dropped.
                        val banner = BannerHandler().parseBanner(context, element3, "support")
                        banner?.let { banners.add(it) }
                    }
                    ++b
                }

                // popup item
                val popupElements: NodeList = xmlDoc.getElementsByTagName("Popup")
                var popup = ""
                // The first text of every Item under each Popup element is joined with a blank
                // line, so items A and B give A, two newlines, then B.
                for (p in 0 until popupElements.length) {
                    val node: Node = popupElements.item(p)
                    if (node.getNodeType() == 1.toShort()) {
                        val itemsList = (node as Element).getElementsByTagName("Item")
                        for (it in 0 until itemsList.length) {
                            val node2: Node = itemsList.item(it)
                            if (node2.getNodeType() == 1.toShort()) {
                                val firstChild: Node = node2 as Element
                                // The separator is added before the item's text is read, so an
                                // empty Item after earlier text still appends a blank line.
                                if (popup.length > 0) {
                                    popup += "\n\n"
                                }
                                val itemsChildren = firstChild.getChildNodes()
                                if (itemsChildren != null && itemsChildren.length > 0) {
                                    val childNode = itemsChildren.item(0)
                                    if (childNode != null) {
                                        popup += childNode.getNodeValue()
                                    }
                                }
                            }
                        }
                    }
                }

                // regulation item
                val regulationElements: NodeList = xmlDoc.getElementsByTagName("Regulation")
                var regulation = ""
                // Built the same way as popup, from the Item descendants of Regulation elements.
                for (r in 0 until regulationElements.length) {
                    val node: Node = regulationElements.item(r)
                    if (node.getNodeType() == 1.toShort()) {
                        val itemsList = (node as Element).getElementsByTagName("Item")
                        for (it in 0 until itemsList.length) {
                            val node2: Node = itemsList.item(it)
                            if (node2.getNodeType() == 1.toShort()) {
                                val firstChild: Node = node2 as Element
                                if (regulation.length > 0) {
                                    regulation += "\n\n"
                                }
                                val itemsChildren = firstChild.getChildNodes()
                                if (itemsChildren != null && itemsChildren.length > 0) {
                                    val childNode = itemsChildren.item(0)
                                    if (childNode != null) {
                                        regulation += childNode.getNodeValue()
                                    }
                                }
                            }
                        }
                    }
                }

                // Fields are set only here, after every section has parsed, so a failure part way
                // leaves all of them at ConfigResult's defaults rather than half-filled.
                result?.let {
                    it.regulation = regulation
                    it.popup = popup
                    it.banners = banners
                    it.categories = categories
                    it.configItems = configs
                }

            }
        } catch (e: Exception) {
            // The message goes to Logcat under AppConfig.testMarker and, along with the exception,
            // to FileLogger; the result is still returned.
            e.message?.let { Log.d(AppConfig.testMarker, it) }
            FileLogger().logError(e.message, "XmlHandler2", e)
        }
        return result
    }

}
