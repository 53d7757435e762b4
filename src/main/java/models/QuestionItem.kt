package models

/**
 * One support question (Question element of the support config).
 */
class QuestionItem {
    var id: String? = null
    var question: String? = null
    var answer: String? = null
    var answerEn: String? = null
    var relatedEvent: String? = null
    var eduLink: String? = null
}
