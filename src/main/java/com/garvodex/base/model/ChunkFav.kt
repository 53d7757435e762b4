/*
 * Links a chunk id and its text to an optional Lesson; every field defaults to null.
 */
package com.garvodex.base.model

class ChunkFav {
    var id: String? = null
    var idChunk: String? = null
    var chunk: String? = null
    var lesson : Lesson? = null

}
