/*
 * Serializable playlist record holding localized names and descriptions, a complexity label, event
 * strings, and pods, a list of lesson numbers. getRate looks up each number through LessonManager
 * and averages the rates that parse.
 */
package com.garvodex.base.base

import com.garvodex.base.model.Lesson
import com.garvodex.base.utils.LessonManager
import java.io.Serializable
import kotlin.math.roundToInt

class Playlist : Serializable {

    var id: String? = null
    var pods: MutableList<String> = ArrayList()

    var avatar: String? = null
    var nameEn: String? = null
    var nameFa: String? = null
    var descEn: String? = null
    var descFa: String? = null
    var complexity: String? = null

    var openEvent: String = ""
    var subEvent: String = ""

    // Average lesson rate rounded to one decimal, 5.0 when no lesson has a rate
    fun getRate(): Float {
        try {
            var t = 0.0f
            var c = 0
            for (item in pods) {
                try {
                    // Blank ids are skipped and do not count toward the average.
                    if (item.isEmpty()) continue
                    val lesson: Lesson? = LessonManager().findLessonByNumber(item)
                    // Lessons that are not found, and rates that do not parse as numbers, are left
                    // out of both the sum and the count.
                    val l = lesson?.rate?.toFloatOrNull()
                    if (l != null) {
                        t += l
                        c++
                    }
                } catch (ignored: Exception) {

                }
            }
            if (c > 0) {
                // For example, rates 4 and 4.75 give t = 8.75 and c = 2, so 43.75 rounds to 44 and
                // 4.4 is returned.
                return (t / c * 10).roundToInt() / 10.0f
            } else {
                return 5.0f
            }
        } catch (ignored: Exception) {

        }
        return 5.0f
    }

}
