/*
 * Maps a GarvoDexData XML document with Simple XML: Number and Category text, plus GarvoDexChunks
 * and Wordlist lists read as Chunk and Word items, all null when absent.
 */
package com.garvodex.base.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "GarvoDexData", strict = false)
class GarvoDexData {
    @field:Element(name = "Number", required = false)
    var Number: String? = null

    @field:Element(name = "Category", required = false)
    var Category: String? = null

    @field:ElementList(name = "GarvoDexChunks", required = false)
    var GarvoDexChunks: List<Chunk>? = null

    /**
     * Word? lets the list hold null entries.
     */
    @field:ElementList(name = "Wordlist", required = false)
    var Wordlist: List<Word?>? = null
}
