package listeners

import com.garvodex.base.model.Lesson

/**
 * The two buttons of a calendar lesson row in LessonAdapter: the first opens the delete sheet
 * for the event, the second opens the event for editing.
 */
interface LessonPlaybackController {
    fun onLessonInfo(lesson: Lesson, position: Int)

    fun onLessonEdit(lesson: Lesson, position: Int)
}
