/*
 * Holds one category's fields with empty-string and zero defaults; being Serializable lets an
 * instance go through Java serialization.
 */
package com.garvodex.base.model

import java.io.Serializable

class Category : Serializable {
    var id: String = ""
    var name: String = ""
    var nameFa: String = ""
    var avatar: String = ""
    var icon: String = ""
    var count: Int = 0
    var pic: Int = 0
    var oldID : String = ""
    var event : String = ""

}
