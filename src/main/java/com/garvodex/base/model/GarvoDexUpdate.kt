/*
 * Maps a GarvoDexUpdate document; its GarvoDexList element fills lessons, which stays null when
 * absent.
 */
package com.garvodex.base.model

import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "GarvoDexUpdate", strict = false)
class GarvoDexUpdate {
    @field:ElementList(name = "GarvoDexList", required = false)
    var lessons: List<Lesson?>? = null
}
