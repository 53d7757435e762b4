/*
 * One answer option with its text, suggestion strings, category id and event.
 */
package com.garvodex.base.model

class HomeSuggestionAnswer {
    var id = 0
    var text: String? = null
    var suggestions: List<String>? = null
    var catID: String? = null
    var event: String? = null
}
