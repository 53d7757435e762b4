package com.garvodex.base.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * strict = false lets unknown elements be skipped; every field is optional, so an absent one stays
 * null.
 */
@Root(name = "GarvoDexData", strict = false)
class GarvoDexData {
    @Element(name = "Number", required = false)
    var Number: String? = null

    @Element(name = "Category", required = false)
    var Category: String? = null

    @ElementList(name = "GarvoDexChunks", required = false)
    var GarvoDexChunks: List<Chunk>? = null

    @ElementList(name = "Wordlist", required = false)
    var Wordlist: List<Word?>? = null
}
