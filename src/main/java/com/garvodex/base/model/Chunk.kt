/*
 * Maps one Chunk XML element with Simple XML; strict = false skips unknown child elements, and
 * every field is optional, so it stays null when its element is absent.
 */
package com.garvodex.base.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "Chunk", strict = false)
class Chunk {
    /**
     * The field: target puts each annotation on the backing field, which is where Simple XML reads
     * it.
     */
    @field:Element(name = "Number", required = false)
    var Number: String? = null

    @field:Element(name = "NewSentence", required = false)
    var NewSentence: String? = null

    @field:Element(name = "Transcript", required = false)
    var Transcript: String? = null

    @field:Element(name = "Translation", required = false)
    var Translation: String? = null

    @field:Element(name = "StartTime", required = false)
    var StartTime: String? = null

    @field:Element(name = "EndTime", required = false)
    var EndTime: String? = null
}
