/*
 * Reads the same GarvoDexChunks and Wordlist elements that GarvoDexData maps, but into
 * ChunkTranslate and WordTranslate items; strict = false lets the unmapped elements be skipped.
 */
package com.garvodex.base.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * Same root as GarvoDexData, but only numbers and translations are read.
 */
@Root(name = "GarvoDexData", strict = false)
class GarvoDexTranslateData {
    @field:Element(name = "Number", required = false)
    var Number: String? = null

    /**
     * Each entry is read with ChunkTranslate, so only its Number and Translation are kept.
     */
    @field:ElementList(name = "GarvoDexChunks", required = false)
    var GarvoDexChunks: List<ChunkTranslate>? = null

    @field:ElementList(name = "Wordlist", required = false)
    var Wordlist: List<WordTranslate?>? = null
}
