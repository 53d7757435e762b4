package models

/**
 * One support category (Category element of the support config) with its questions.
 */
class CategoryItem {
    var id: String? = null
    var status: String? = null
    var categoryName: String? = null
    var relatedEvent: String? = null
    var questions: List<QuestionItem>? = null
}
