/*
 * Maps a Lesson XML element to a serializable lesson whose text fields default to empty strings.
 * Simple XML fills the annotated fields when reading; date, isBanner and banners are set only by
 * code.
 */
package com.garvodex.base.model

import java.io.Serializable

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * strict = false makes the parser ignore child elements not declared in this class.
 */
@Root(name = "Lesson", strict = false)
class Lesson : Serializable {

    /**
     * required = false means a missing element keeps the empty default instead of failing the
     * read.
     */
    @field:Element(name = "Number", required = false)
    var number: String = ""

    @field:Element(name = "Category", required = false)
    var category: String = ""

    @field:Element(name = "Title", required = false)
    var title: String = ""

    @field:Element(name = "PodCast", required = false)
    var podCast: String = ""

    @field:Element(name = "Keywords", required = false)
    var keywords: String = ""

    @field:Element(name = "Story", required = false)
    var story: String = ""

    @field:Element(name = "Image", required = false)
    var image: String = ""

    @field:Element(name = "Type", required = false)
    var type: String = ""

    @field:Element(name = "Description", required = false)
    var description: String = ""

    @field:Element(name = "Played", required = false)
    var played: String = ""

    @field:Element(name = "Duration", required = false)
    var duration: String = ""

    @field:Element(name = "Rate", required = false)
    var rate: String = ""

    /**
     * Only Complexity is nullable, so when it is absent it stays null rather than empty.
     */
    @field:Element(name = "Complexity", required = false)
    var complexity: String? = null

    /**
     * These three fields carry no Element annotation, so the XML mapping never fills them.
     */
    var date: Long? = null
    var isBanner = false
    var banners: List<HomeBanner> = ArrayList()

}
