/*
 * Turns XML text into model objects: a hand-walked DOM parse for the home suggestion screen, which
 * reads its XML from AppPreferences, and Simple XML Persister reads for four GarvoDex data types,
 * which take the XML string from the caller. parseHomeSuggestion finds each value through
 * getElementText, which returns the text of the first matching descendant. The DOM path catches
 * and logs every failure and returns whatever it had filled in so far. The Persister methods let
 * their exceptions reach the caller.
 */
package com.garvodex.base.utils

import android.content.Context
import com.garvodex.base.model.GarvoDexData
import com.garvodex.base.model.GarvoDexMetaData
import com.garvodex.base.model.GarvoDexTranslateData
import com.garvodex.base.model.GarvoDexUpdate
import com.garvodex.base.model.HomeSuggestion
import com.garvodex.base.model.HomeSuggestionAnswer
import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.simpleframework.xml.Serializer
import org.simpleframework.xml.core.Persister
import org.w3c.dom.Element
import org.w3c.dom.Node

class SuggestionRepository {

    /**
     * type picks the element to read: "" reads SuggestionList and "2" reads SuggestionList2. Any
     * type other than "", "2", "3" or "4" returns an empty HomeSuggestion. If an exception is
     * thrown partway, the result keeps only the fields set before it.
     */
    fun parseHomeSuggestion(context: Context, type: String): HomeSuggestion {
        val xmlToParse = AppPreferences(context).homeSuggestion
        val homeSuggestion = HomeSuggestion()
        try {
            // A null stored value makes !! throw, and the catch below returns an empty
            // HomeSuggestion. An empty string has no available bytes, so parsing is skipped.
            val `is` = ByteArrayInputStream(xmlToParse!!.toByteArray())
            if (`is`.available() > 0) {
                val documentBuilderFactory =
                    DocumentBuilderFactory.newInstance()
                // Reject DTDs so external entities are never resolved
                try {
                    // If the parser does not support this feature, the exception is swallowed and
                    // parsing goes on without it.
                    documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
                } catch (ignored: ParserConfigurationException) {
                }
                documentBuilderFactory.isExpandEntityReferences = false
                val documentBuilder =
                    documentBuilderFactory.newDocumentBuilder()
                val document = documentBuilder.parse(`is`)
                // Merges adjacent text nodes, so the first child that getElementText and the
                // Suggestion loop read holds the element's whole text.
                document.documentElement.normalize()
                // The default list also carries sequence/page info and nested suggestions per answer
                if (type == "") {
                    // With type empty, the tag is plain SuggestionList. If it is missing, item(0)
                    // is null and the cast throws into the catch.
                    val element = document.getElementsByTagName("SuggestionList$type").item(0) as Element
                    var sequenceId = getElementText("SequenceId", element)
                    // A missing tag comes back as "", and "".toInt() throws NumberFormatException,
                    // as does any non-numeric text. Either ends the parse. Only a null value falls
                    // back to 0.
                    homeSuggestion.sequenceId = sequenceId?.toInt() ?: 0
                    sequenceId = getElementText("DisplayOnPage", element)
                    homeSuggestion.displayOnPage = sequenceId?.toInt() ?: 0
                    homeSuggestion.type = getElementText("Type", element)
                    homeSuggestion.question = getElementText("Question", element)
                    homeSuggestion.questionSub = getElementText("QuestionSub", element)
                    // getElementsByTagName matches descendants at any depth, in document order, so
                    // Answer elements nested deeper are collected too.
                    val answerChild = element.getElementsByTagName("Answer")
                    val answerList: MutableList<HomeSuggestionAnswer> =
                        ArrayList<HomeSuggestionAnswer>()
                    for (j in 0 until answerChild.length) {
                        val node = answerChild.item(j)
                        if (node.nodeType == Node.ELEMENT_NODE) {
                            val element1 = node as Element
                            val answer = HomeSuggestionAnswer()
                            // This format uses lowercase id and text tags, unlike the ID and Text
                            // read in the numbered branch. XML tag matching is case-sensitive.
                            sequenceId = getElementText("id", element1)
                            answer.id = sequenceId?.toInt() ?: 0
                            answer.text = getElementText("text", element1)
                            answer.event = getElementText("Event", element1)
                            answer.catID = getElementText("CatID", element1)
                            val suggestions: MutableList<String> =
                                ArrayList<String>()
                            val suggestionChild =
                                element1.getElementsByTagName("Suggestion")
                            for (k in 0 until suggestionChild.length) {
                                val node2 = suggestionChild.item(k)
                                if (node2.nodeType == Node.ELEMENT_NODE) {
                                    // An empty Suggestion element has no child, so item(0) is null
                                    // and the call throws. A first child that is not text has a
                                    // null value, which !! rejects. Either case aborts the whole
                                    // parse.
                                    val sugg =
                                        node2.childNodes.item(0).nodeValue
                                    suggestions.add(sugg!!)
                                }
                            }
                            answer.suggestions = suggestions
                            answerList.add(answer)
                        }
                    }
                    homeSuggestion.answers = answerList
                } else if (type == "2" || type == "3" || type == "4") {
                    // Numbered lists read no SequenceId, DisplayOnPage or Suggestion data, so
                    // those fields keep their defaults.
                    val element = document.getElementsByTagName("SuggestionList$type").item(0) as Element
                    homeSuggestion.type = getElementText("Type", element)
                    homeSuggestion.question = getElementText("Question", element)
                    homeSuggestion.questionSub = getElementText("QuestionSub", element)
                    val answerChild = element.getElementsByTagName("Answer")
                    val answerList: MutableList<HomeSuggestionAnswer> =
                        ArrayList<HomeSuggestionAnswer>()
                    for (j in 0 until answerChild.length) {
                        val node = answerChild.item(j)
                        if (node.nodeType == Node.ELEMENT_NODE) {
                            val element1 = node as Element
                            val answer = HomeSuggestionAnswer()
                            val sequenceId = getElementText("ID", element1)
                            answer.id = sequenceId?.toInt() ?: 0
                            answer.text = getElementText("Text", element1)
                            answer.event = getElementText("Event", element1)
                            answer.catID = getElementText("CatID", element1)
                            answerList.add(answer)
                        }
                    }
                    homeSuggestion.answers = answerList
                }
            }
        } catch (e: Exception) {
            // Every failure in the home suggestion parse ends up here. The tag tells it apart from
            // getElementText's own catch.
            FileLogger().logError(e.message, "BaseXMLS1", e)
        }
        return homeSuggestion
    }

    /**
     * Returns the value of the first child node of the first descendant named tag. For
     * <Question>Hi</Question> that is "Hi". Because the search goes to any depth, a tag inside a
     * nested Answer can match when the element has none of its own. An element child has a null
     * value, so null is returned. A missing tag, an empty element or an exception all give "".
     */
    fun getElementText(tag: String?, element: Element): String? {
        try {
            val nodeList = element.getElementsByTagName(tag)
            if (nodeList != null && nodeList.length > 0) {
                val subList = nodeList.item(0).childNodes
                if (subList != null && subList.length > 0) {
                    val subItem = subList.item(0)
                    if (subItem != null) {
                        return subItem.nodeValue
                    }
                }
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "BaseXMLS3", e)
        }
        return ""
    }

    @Throws(Exception::class)
    fun parseGarvoDexData(xmlToParse: String): GarvoDexData {
        // Persister maps the XML onto GarvoDexData through that class's annotations. Malformed or
        // mismatched input throws straight to the caller. A fresh Persister is made on every call.
        val serializer: Serializer = Persister()
        return serializer.read(GarvoDexData::class.java, xmlToParse)
    }

    @Throws(Exception::class)
    fun parseGarvoDexMetaData(xmlToParse: String): GarvoDexMetaData {
        // The same annotation-driven read, targeting GarvoDexMetaData.
        val serializer: Serializer = Persister()
        return serializer.read(GarvoDexMetaData::class.java, xmlToParse)
    }

    @Throws(Exception::class)
    fun parseGarvoDexTranslateData(xmlToParse: String): GarvoDexTranslateData {
        // The same read, targeting GarvoDexTranslateData. Exceptions propagate to the caller.
        var serializer: Serializer = Persister()
        return serializer.read(GarvoDexTranslateData::class.java, xmlToParse)
    }

    @Throws(Exception::class)
    fun parseGarvoDexUpdate(xmlToParse: String): GarvoDexUpdate {
        // The same read, targeting GarvoDexUpdate.
        var serializer: Serializer = Persister()
        return serializer.read(GarvoDexUpdate::class.java, xmlToParse)
    }


}
