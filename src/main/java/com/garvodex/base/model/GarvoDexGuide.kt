/*
 * Maps a GarvoDexIntroTourGuideXML root, reading optional Version and Category strings that
 * default to empty.
 */
package com.garvodex.base.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "GarvoDexIntroTourGuideXML", strict = false)
class GarvoDexGuide {
    @Element(name = "Version", required = false)
    var Version: String = ""

    @Element(name = "Category", required = false)
    var Category: String = ""
}
