/*
 * Maps an XML word element to a word with its definition and translations, skipping unknown child
 * elements.
 */
package com.garvodex.base.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "word", strict = false)
class Word {
    /**
     * Missing elements leave these fields null.
     */
    @field:Element(name = "w", required = false)
    var w: String? = null
    @field:Element(name = "definition", required = false)
    var definition: String? = null
    @field:Element(name = "definition_translation", required = false)
    var definition_translation: String? = null
    @field:Element(name = "word_translate", required = false)
    var word_translate: String? = null
    /**
     * Not mapped from XML; starts false on every instance.
     */
    var isOPen = false
}
