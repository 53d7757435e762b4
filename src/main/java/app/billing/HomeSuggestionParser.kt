/*
 * Turns the uncompleted-purchase feedback XML kept in AppPreferences into one HomeSuggestion. Its
 * Type, Question and QuestionSub texts come from the root element, and each Answer element becomes
 * one HomeSuggestionAnswer; all of them are read through SuggestionRepository.getElementText. Any
 * exception is logged and ends the parse. The caller still gets the object, with whatever answers
 * were read before the failure.
 */
package app.billing

import android.content.Context
import com.garvodex.base.model.HomeSuggestion
import com.garvodex.base.model.HomeSuggestionAnswer
import com.garvodex.base.utils.AppPreferences
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.SuggestionRepository
import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Reads the abandoned-purchase survey from the stored uncompleted-purchase feedback XML: its
 * Question, QuestionSub and Answer elements (ID, Text, Event), as the numbered suggestion lists
 * hold them.
 */
class HomeSuggestionParser {

    /**
     * The survey; with no stored XML, or one that does not parse, the answers are an empty list.
     */
    fun fetchSuggestion(context: Context): HomeSuggestion {
        val suggestion = HomeSuggestion()
        val answers = ArrayList<HomeSuggestionAnswer>()
        // The list is attached before the try, so every return, early or after an exception,
        // carries a non-null list.
        suggestion.answers = answers
        try {
            val xml = AppPreferences(context).uncompletedPurchaseFeedback
            // An empty stored string returns at once, leaving type and the question texts at the
            // HomeSuggestion defaults.
            if (xml.isEmpty()) {
                return suggestion
            }
            val factory = DocumentBuilderFactory.newInstance()
            try {
                // With this parser feature set, a document that declares a DOCTYPE fails in parse
                // and ends in the catch below. A parser without the feature throws here instead;
                // that is ignored and parsing goes on.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            } catch (_: Exception) {
            }
            factory.isExpandEntityReferences = false
            // The string is turned into bytes as UTF-8, Kotlin's default for toByteArray.
            val root = factory.newDocumentBuilder().parse(ByteArrayInputStream(xml.toByteArray())).documentElement
            // Normalizing merges adjacent text nodes, so an element's text is read as one piece.
            root.normalize()
            val repository = SuggestionRepository()
            suggestion.type = repository.getElementText("Type", root)
            suggestion.question = repository.getElementText("Question", root)
            suggestion.questionSub = repository.getElementText("QuestionSub", root)
            // This matches Answer elements at any depth below the root, in document order.
            val nodes = root.getElementsByTagName("Answer")
            for (i in 0 until nodes.length) {
                val node = nodes.item(i)
                if (node.nodeType == Node.ELEMENT_NODE) {
                    val element = node as Element
                    val answer = HomeSuggestionAnswer()
                    // An ID that is missing or not an integer becomes 0: "12" gives 12, while "x"
                    // or no ID element gives 0.
                    answer.id = repository.getElementText("ID", element)?.toIntOrNull() ?: 0
                    answer.text = repository.getElementText("Text", element)
                    answer.event = repository.getElementText("Event", element)
                    answers.add(answer)
                }
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "HomeSuggestionParser", e)
        }
        return suggestion
    }
}
