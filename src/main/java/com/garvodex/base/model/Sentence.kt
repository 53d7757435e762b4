/*
 * Serializable record of one numbered sentence with its text, time and weight, all held as
 * strings.
 */
package com.garvodex.base.model

import java.io.Serializable

class Sentence : Serializable {

    var number: String = ""
    var text: String = ""
    var time: String = ""
    var weight: String = ""
}
