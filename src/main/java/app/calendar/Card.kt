package app.calendar

import java.util.Date

/**
 * One Leitner card: a row of the Cards table.
 */
class Card {
    var id: String? = null
    var question: String? = null
    var answer: String? = null
    var day: Int = 1
    var isDone: Boolean = false
    var createDate: Date? = null
    var reviewDate: Date? = null
    var tags: String? = null
    var category: String? = null
    var reference: String? = ""
    var slug: String = ""
}
