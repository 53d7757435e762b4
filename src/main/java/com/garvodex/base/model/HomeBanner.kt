/*
 * Holds one banner's identifiers, image link, link target, expiry and targeting fields as strings
 * that default to empty; being Serializable lets an instance go through Java serialization.
 */
package com.garvodex.base.model

import java.io.Serializable

class HomeBanner : Serializable {
    var uniqueId: String = ""
    var sequenceId: String = ""
    var displayOnPage: String = ""
    var type: String = ""
    var statue: String = ""
    var fileType: String = ""
    var imageLink: String = ""
    var linkType: String = ""
    var linkPath: String = ""
    var expireTime: String = ""
    var relatedEvent: String = ""
    var subscriptionStat: String = ""
    var store: String = ""
}
