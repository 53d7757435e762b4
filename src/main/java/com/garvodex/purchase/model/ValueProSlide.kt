/*
 * Holds the image, title and description text of one serializable slide.
 */
package com.garvodex.purchase.model

import java.io.Serializable

class ValueProSlide : Serializable {
    lateinit var image: String
    lateinit var title: String
    lateinit var description: String
}
