/*
 * Holds a suggestion question with its sub-text and answer options; its numeric fields default to
 * zero.
 */
package com.garvodex.base.model

class HomeSuggestion {
    var sequenceId = 0
    var type: String? = null
    var displayOnPage = 0
    var question: String? = null
    var questionSub: String? = null
    var answers: List<HomeSuggestionAnswer>? = null
}
