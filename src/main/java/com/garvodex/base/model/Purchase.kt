/*
 * Plain record of one purchase, keeping its date both as epoch number and as text.
 */
package com.garvodex.base.model

class Purchase {
    var authority: String = ""
    var data: String = ""
    var dateEpoch: Long = 0
    var date: String = ""
    var state: String = ""
    var amount: String = ""
    var link: String = ""
}
