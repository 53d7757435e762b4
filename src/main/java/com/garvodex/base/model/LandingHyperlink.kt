/*
 * One landing link's type, path, colors, category and event, all defaulting to empty.
 */
package com.garvodex.base.model

class LandingHyperlink {
    var linkType: String = ""
    var linkPath: String = ""
    var txtHex: String = ""
    var hex: String = ""
    var cat: String = ""
    var event: String = ""
}
