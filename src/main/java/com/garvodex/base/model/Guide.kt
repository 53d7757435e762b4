/*
 * Plain holder of a guide entry's identifiers, display page, status and texts, all defaulting to
 * empty strings.
 */
package com.garvodex.base.model

class Guide {
    var uniqueId: String = ""
    var sequenceId: String = ""
    var type: String = ""
    var displayOnPage: String = ""
    var displabeOnPageName: String = ""
    var statue: String = ""
    var title: String = ""
    var description: String = ""
    var info: String = ""
}
