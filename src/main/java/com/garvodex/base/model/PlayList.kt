/*
 * Groups a named, identified list of lessons and can pick one at random.
 */
package com.garvodex.base.model

import java.util.Random

class PlayList {
    var name: String? = null
    var id: String? = null
    var lessons: List<Lesson>? = null
    val randomLesson: Lesson
        get() {
            val random = Random()
            // Throws when lessons is null or empty, because nextInt needs a positive bound.
            return lessons!![random.nextInt(lessons!!.size)]
        }
}
