/*
 * One numbered question and answer, with a mutable isOPen flag that starts false.
 */
package com.garvodex.base.model

class FAQ {
    var number: String? = null
    var q: String? = null
    var a: String? = null
    var isOPen: Boolean = false
}
