/*
 * Holds one plan description line and whether it is displayed.
 */
package com.garvodex.base.model

class PlanDescription {
    var isDisplay = false
    var text: String? = null
}
