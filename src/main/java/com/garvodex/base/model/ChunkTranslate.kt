/*
 * Reads only Number and Translation from a Chunk element; strict = false lets its other child
 * elements be skipped.
 */
package com.garvodex.base.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "Chunk", strict = false)
class ChunkTranslate {
    @field:Element(name = "Number", required = false)
    var Number: String? = null

    @field:Element(name = "Translation", required = false)
    var Translation: String? = null

}
