/*
 * Builds one lesson list by starting from the completed lessons and appending each resumable
 * lesson whose number is not already present. Completed lessons keep their order ahead of the
 * resumable ones. Any failure is logged and yields an empty list.
 */
package com.garvodex.base.utils

import android.content.Context
import app.database.DatabaseDownloadHelper
import app.database.LessonProgressStore
import com.garvodex.base.model.Lesson

class LessonLoader {
  fun loadLessons(context: Context): MutableList<Lesson> {
    try {
      val lessons = ArrayList(DatabaseDownloadHelper().getCompletedLessons(context))
      val resumableLessons = LessonProgressStore().getResumableLessons(context)

      for (lesson in resumableLessons) {
        // The check runs against the growing list, so repeats within the resumable set are dropped
        // too. For example, completed 1,2 plus resumable 2,3,3 gives 1,2,3.
        if (isNumberAbsent(lessons, lesson.number)) lessons.add(lesson)
      }

      return lessons
    } catch (exception: Exception) {
      FileLogger().logError(exception.message, "DataLoaderHelper2", exception)
      return mutableListOf()
    }
  }

  /**
   * Uses a linear scan for each call, and a null number matches a lesson whose number is null.
   */
  private fun isNumberAbsent(lessons: List<Lesson>, number: String?): Boolean {
    for (item in lessons) {
      if (item.number == number) {
        return false
      }
    }

    return true
  }
}
