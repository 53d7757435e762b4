/*
 * Pairs a chunk id with a color string; every field defaults to null.
 */
package com.garvodex.base.model

class ChunkColor {
    var id: String? = null
    var idChunk: String? = null
    var color: String? = null

}
