/*
 * Reads the same word root as Word but only the w and translation children; because strict is
 * false, a definition element is skipped.
 */
package com.garvodex.base.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "word", strict = false)
class WordTranslate {
    @field:Element(name = "w", required = false)
    var w: String? = null
    @field:Element(name = "definition_translation", required = false)
    var definition_translation: String? = null
    @field:Element(name = "word_translate", required = false)
    var word_translate: String? = null
}
