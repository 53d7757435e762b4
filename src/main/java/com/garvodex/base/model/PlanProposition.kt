/*
 * Holds one plan proposition line, flagged for display and highlighting.
 */
package com.garvodex.base.model

class PlanProposition {
    var isDisplay = false
    var isHighlight = false
    var text: String? = null
}
