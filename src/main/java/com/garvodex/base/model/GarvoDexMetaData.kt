package com.garvodex.base.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * Same root name as GarvoDexData, so one document can be read with either model.
 */
@Root(name = "GarvoDexData", strict = false)
class GarvoDexMetaData {
    @field:Element(name = "Number", required = false)
    var Number: String? = null

    @field:Element(name = "Summary", required = false)
    var Summary: String? = null

    @field:Element(name = "Complexity", required = false)
    var Complexity: String? = null

    /**
     * The GarvoDexNewSentence element is read into GarvoDexChunks; the annotation, not the property
     * name, picks the element.
     */
    @field:ElementList(name = "GarvoDexNewSentence", required = false)
    var GarvoDexChunks: List<Chunk>? = null

    @field:ElementList(name = "Wordlist", required = false)
    var Wordlist: List<Word?>? = null
}
