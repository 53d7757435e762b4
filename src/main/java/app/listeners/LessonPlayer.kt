package app.listeners

import com.garvodex.base.model.Lesson

/**
 * Tap on a lesson row of LessonAdapter.
 */
fun interface LessonPlayer {
    fun onLessonClick(lesson: Lesson, position: Int)
}
