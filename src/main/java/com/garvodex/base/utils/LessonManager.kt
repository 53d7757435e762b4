/*
 * Selects, filters, labels, opens and shares lessons held in the shared companion list lessons,
 * which has to be filled elsewhere before any lookup returns results. The selection methods copy
 * matching items into a new list and shuffle it, and some cap its size. Suggestion and level
 * selection read the user's home-screen answers from AppPreferences and turn them into category
 * names or complexity values. The duration helpers turn "hh:mm:ss.fff" style strings into seconds,
 * and the label helpers map numeric strings to localized text, while openLesson limits logged-out
 * users to a single demo lesson recorded in preferences.
 */
package com.garvodex.base.utils

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.garvodex.base.model.HomeSuggestionAnswer
import com.garvodex.base.model.Lesson
import app.resources.StringIds as AppStrings
import java.util.Locale

class LessonManager {
    /**
     * The first lesson checked while no demo lesson is stored becomes the only allowed one. A
     * first call with "12" stores it and returns true; after that "12" stays allowed and "7" is
     * refused.
     */
    private fun isLessonAllowed(context: Context, lessonId: String): Boolean {
        val appPreferences = AppPreferences(context)
        return if (appPreferences.demoAllowLesson.isNullOrEmpty()) {
            appPreferences.setDemoAllowLesson(lessonId)
            true
        } else appPreferences.demoAllowLesson == lessonId
    }

    /**
     * Keeps lessons whose category contains the given lesson's category as a substring, so the
     * lesson itself is included. A maxLessons of 0 means no cap; with 8 matches and maxLessons 3,
     * three random matches are returned.
     */
    fun getRelatedLessons(lesson: Lesson, maxLessons: Int): List<Lesson> {
        val temp: MutableList<Lesson> = ArrayList()
        for (item in lessons) {
            if (item.category.contains(lesson.category)) temp.add(item)
        }
        return if (maxLessons != 0 && maxLessons < temp.size) {
            temp.shuffled().subList(0, maxLessons)
        } else {
            temp.shuffled()
        }
    }

    /**
     * Matches on equal complexity and skips lessons whose complexity is null or empty; the cap
     * works as in getRelatedLessons.
     */
    fun getSimilarComplexityLessons(lesson: Lesson, maxLessons: Int): List<Lesson> {
        val temp: MutableList<Lesson> = ArrayList()
        for (item in lessons) {
            if (item.complexity != null && item.complexity!!.isNotEmpty() && item.complexity.equals(lesson.complexity)) temp.add(
                item
            )
        }
        return if (maxLessons != 0 && maxLessons < temp.size) {
            temp.shuffled().subList(0, maxLessons)
        } else {
            temp.shuffled()
        }
    }

    /**
     * Sorts a copy, highest played count first, so the shared list keeps its loaded order. Because
     * of the !!, every lesson needs a non-null played value or sorting throws
     * NullPointerException.
     */
    fun getSortedLessons(): MutableList<Lesson>? {
        val lessons = ArrayList(lessons)
        lessons.sortWith(Comparator { o1: Lesson?, o2: Lesson? ->
            o2?.played!!.toInt().compareTo(o1?.played!!.toInt())
        })
        return lessons
    }

    /**
     * Scans the list in order and returns the first lesson with an equal number, or null when none
     * matches.
     */
    fun findLessonByNumber(number: String?): Lesson? {
        for (item in lessons) if (item.number == number) return item
        return null
    }

    /**
     * Chains stored answer ids to category ids, category ids to category names, and names to
     * lessons. With no stored answers it returns an empty list; with answers that match no lesson
     * it falls back to random lessons.
     */
    fun getSuggestedLessons(context: Context): List<Lesson?> {
        val appPreferences = AppPreferences(context)
        val temp: MutableList<Lesson?> = ArrayList()
        val answers = appPreferences.homeInterestsAnswerId
        if (answers != null && answers.isNotEmpty()) {
            val tempCatIDs: MutableList<String> = ArrayList()
            val answersList = answers.split(",")
            // Suggestion set "3" supplies the answers whose ids are compared with the stored ones;
            // the break makes each suggestion answer contribute its catID at most once.
            val suggestions = SuggestionRepository().parseHomeSuggestion(context, "3")
            for (item in suggestions.answers ?: ArrayList<HomeSuggestionAnswer>()) {
                for (answer in answersList) {
                    if (answer.contentEquals(item.id.toString())) {
                        val catId = item.catID
                        if (catId != null && !catId.isEmpty()) {
                            tempCatIDs.add(item.catID!!)
                            break
                        }
                    }
                }
            }
            val catNames: MutableList<String> = arrayListOf<String>()
            // Each catID is looked up among the getCategories ids; for example catID "5" gives
            // oldID "Health + Medicine", which is cut to "Health".
            for (catId in tempCatIDs) for (category in DeviceInfoUtils().getCategories()) {
                if (catId.contentEquals(category.id)) {
                    var oldId = category.oldID
                    if (oldId.contains("+")) {
                        // Only the first part of a combined category name is matched
                        val arrOldIDs: Array<String> = oldId.split("\\+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        oldId = arrOldIDs[0]
                        oldId = oldId.trim { it <= ' ' }
                    }
                    catNames.add(oldId)
                    break
                }
            }
            // The comparison is a case-insensitive substring match, so "Health" matches a category
            // such as "health tips". The break keeps a lesson from being added twice when several
            // names match it.
            for (item in lessons) {
                for (itemCatName in catNames) {
                    if (item.category.lowercase(Locale.getDefault()).contains(itemCatName.lowercase(Locale.getDefault()))) {
                        temp.add(item)
                        break
                    }
                }
            }

            if (temp.isEmpty()) {
                /* No category matched: fall back to at most 50 lessons */
                val tempList: MutableList<Lesson?> = ArrayList(lessons)
                return if (tempList.size <= 50) tempList.shuffled()
                else tempList.shuffled().subList(
                    0,
                    50
                )
            }
        }
        return temp.shuffled()
    }

    /**
     * Maps answer "4", "5" or "6" to complexity "1", "2" or "3" and uses any other value as it is;
     * a stored "5" returns lessons whose complexity equals "2". With no stored answer the list is
     * empty.
     */
    fun getLessonsByLevel(context: Context): List<Lesson?> {
        val appPreferences = AppPreferences(context)
        val temp: MutableList<Lesson?> = ArrayList()
        var level = appPreferences.homeLevelAnswerId
        if (level != null && level.isNotEmpty()) {
            if (level.contentEquals("4")) level =
                "1"
            else if (level.contentEquals("5")) level = "2"
            else if (level.contentEquals("6")) level = "3"
            for (item in lessons) {
                if (item.complexity == level) temp.add(item)
            }
        }
        return temp.shuffled()
    }


    fun hasLessons(): Boolean {
        return lessons.isNotEmpty()
    }

    /**
     * For "00:03:25.120", trimDuration gives "03:25", then 0*60+3 = 3 and 3*60+25 = 205 seconds;
     * "01:02:03" gives 3723. A non-numeric part ends the loop and is logged, and the seconds
     * summed before it are returned.
     */
    fun parseDurationSeconds(duration: String): Int {
        var seconds = 0
        try {
            if (duration.isNotEmpty()) {
                val stringDuration: String = trimDuration(duration)
                val arrDuration =
                    stringDuration.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                for (part in arrDuration) seconds = seconds * 60 + part.toInt()
            }
        } catch (exception: java.lang.Exception) {
            FileLogger().logError(exception.message, "LessonHandler2", exception)
        }
        return seconds
    }

    /**
     * Drops everything from the first period onward, then one leading "00:", so "00:03:25.120"
     * becomes "03:25"; empty input returns "".
     */
    fun trimDuration(duration: String): String {
        var trimmedDuration = ""
        try {
            if (duration.isNotEmpty()) {
                val arrTempDuration =
                    duration.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                trimmedDuration = arrTempDuration[0]
                // Only a single leading "00:" is removed.
                trimmedDuration = trimmedDuration.removePrefix("00:")
            }
        } catch (exception: java.lang.Exception) {
            FileLogger().logError(exception.message, "LessonHandler1", exception)
        }
        return trimmedDuration
    }

    /**
     * Every result starts with a space so it can be appended directly to other text. "1" to "3"
     * give their level labels, other numbers give a single space, and null or empty gives the
     * missing label. Non-numeric text such as "abc" throws NumberFormatException inside the try
     * and also gives the missing label.
     */
    fun getLevelLabel(context: Context, level: String?): String? {
        var label = ""
        try {
            label = if (level != null && level.isNotEmpty()) {
                if (level.toInt() > 0) {
                    if (level.toInt() == 1) {
                        " " + context.getString(AppStrings.levelOneLabel)
                    } else if (level.toInt() == 2) {
                        " " + context.getString(AppStrings.levelTwoLabel)
                    } else if (level.toInt() == 3) {
                        " " + context.getString(AppStrings.levelThreeLabel)
                    } else {
                        " "
                    }
                } else {
                    " "
                }
            } else {
                " " + context.getString(AppStrings.levelMissingLabel)
            }
        } catch (exception: java.lang.Exception) {
            label = " " + context.getString(AppStrings.levelMissingLabel)
        }

        return label
    }

    /**
     * Maps complexity strings exactly as getLevelLabel maps levels, using the complexity labels.
     */
    fun getComplexityLabel(context: Context, complexity: String?): String? {
        var label = ""
        try {
            label = if (complexity != null && complexity.isNotEmpty()) {
                if (complexity.toInt() > 0) {
                    if (complexity.toInt() == 1) {
                        " " + context.getString(AppStrings.complexityOneLabel)
                    } else if (complexity.toInt() == 2) {
                        " " + context.getString(AppStrings.complexityTwoLabel)
                    } else if (complexity.toInt() == 3) {
                        " " + context.getString(AppStrings.complexityThreeLabel)
                    } else {
                        " "
                    }
                } else {
                    " "
                }
            } else {
                " " + context.getString(AppStrings.complexityMissingLabel)
            }
        } catch (exception: java.lang.Exception) {
            label = " " + context.getString(AppStrings.complexityMissingLabel)
        }

        return label
    }

    /**
     * clearIfLessonMissing runs first for every user. Logged-out users reach the lesson screen
     * only for the demo lesson and otherwise get DialogHelper's dialog, while logged-in users
     * always reach it. The lesson travels as a Serializable under the "lesson" key, so whatever
     * reads it needs that key.
     */
    fun openLesson(context: Context, lesson: Lesson) {

        MediaPlaybackHelper().clearIfLessonMissing(context, lesson)

        if (UserManager().isLoggedOut(context)) {
            if (isLessonAllowed(context, lesson.number)) {
                val bundle = Bundle()
                bundle.putSerializable("lesson", lesson)
                ActivityNavigator().openActivity(
                    context,
                    ActivitiesNameEnum.LessonActivityEnum,
                    bundle
                )
            } else {
                DialogHelper().show(context)
            }
        } else {
            val bundle = Bundle()
            bundle.putSerializable("lesson", lesson)
            ActivityNavigator().openActivity(
                context,
                ActivitiesNameEnum.LessonActivityEnum,
                bundle
            )
        }
    }

    /**
     * Fills the [podcast_category] and [podcast_name] placeholders of the share text with the
     * lesson's category and title, then opens a system chooser for a plain-text send intent.
     */
    fun shareLesson(context: Context, lesson: Lesson) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        var message = context.resources.getString(AppStrings.shareLessonText)
        message = message.replace("[podcast_category]", lesson.category)
        message = message.replace("[podcast_name]", lesson.title)
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.resources.getString(AppStrings.shareLessonSubject))
        shareIntent.putExtra(Intent.EXTRA_TEXT, message)
        context.startActivity(Intent.createChooser(shareIntent, context.getString(AppStrings.shareChooserTitle)))
    }

    companion object {
        /**
         * Shared by every LessonManager instance, so replacing or clearing it changes the results
         * of all later lookups.
         */
        var lessons: MutableList<Lesson> = ArrayList()
    }
}
