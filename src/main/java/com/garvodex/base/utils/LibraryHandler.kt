/*
 * Gates lesson and playlist creation on UserManager.hasEslLessonPermission and sizes from
 * AppConfig.accessor, shows a plans dialog when a limit is hit, picks the next lesson to play, and
 * records playlist milestones. The two milestone checks read PlaylistDatabase and
 * LessonProgressStore on the instance's single background thread, so they run one at a time in the
 * order they were scheduled. Errors in the dialog, the lesson choice and the checks are logged
 * through FileLogger instead of thrown.
 */
package com.garvodex.base.utils

import android.content.Context
import callbacks.ConfirmCallback
import com.garvodex.base.model.Lesson
import com.garvodex.base.model.PlayList
import app.database.LessonProgressStore
import app.database.PlaylistDatabase
import app.resources.StringIds as AppStrings
import java.util.Random
import java.util.concurrent.Executors

class LibraryHandler {
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Permitted users pass below pageSize lessons, and everyone passes below batchSize. With
     * pageSize 100 and batchSize 20, a permitted user at 50 lessons passes, while others stop at
     * 20. playList.lessons must be non-null.
     */
    fun hasRoomForLessons(context: Context, playList: PlayList): Boolean {
        return (UserManager().hasEslLessonPermission(context)
                && playList.lessons!!.size < AppConfig.accessor.pageSize) || (playList.lessons!!.size < AppConfig.accessor.batchSize)
    }

    fun hasPlaylistQuota(context: Context): Boolean {
        // Permitted users skip the database read entirely; others pass while their playlist count
        // is below retryLimit.
        return UserManager().hasEslLessonPermission(context) || (PlaylistDatabase().getPlaylists(context).size < AppConfig.accessor.retryLimit)
    }

    fun hasPlaylistData(context: Context, id: String): Boolean {
        val to = AppPreferences(context).getPlaylistValue(id)
        return !to.isNullOrEmpty()
    }

    fun showPlansDialog(context: Context) {
        try {
            var message = context.getString(AppStrings.lessonLimitMessage)
            var confirmText = context.getString(
                AppStrings.viewPlans
            )
            var cancelText = context.getString(AppStrings.close)

            // Permitted users get a cap notice instead of a plans offer, so confirm is relabelled
            // close and the cancel label is blanked.
            if (UserManager().hasEslLessonPermission(context)) {
                message = context.getString(AppStrings.premiumLessonLimitMessage)
                    .replace("x", "" + AppConfig.accessor.pageSize)
                confirmText = context.getString(AppStrings.close)
                cancelText = ""
            }

            val subscriptionPrompt = DialogHelper()
            subscriptionPrompt.show(
                context,
                true,
                "",
                message,
                confirmText,
                cancelText,
                true,
                true,
                PlansRedirectCallback(context)
            )
        } catch (e: Exception) {
            FileLogger().logError(e.message, "LibraryHandler1", e)
        }

    }

    /**
     * Navigates to the plans screen on confirm only for users still lacking the permission; cancel
     * does nothing.
     */
    private class PlansRedirectCallback(private val context: Context) : ConfirmCallback {
        override fun onCancel() {}

        override fun onConfirm() {
            if(!UserManager().hasEslLessonPermission(context)){
                ActivityNavigator().openActivity(context, ActivitiesNameEnum.PlansActivityEnum, null)
            }
        }
    }

    /**
     * Stat "1" returns the lesson after the one whose number matches, stat "2" returns a random
     * other lesson, and any other stat returns the first lesson; an empty list gives null.
     */
    fun nextLesson(myLessons: List<Lesson>, number: String?, stat: String): Lesson? {
        val lessons = ArrayList<Lesson>()
        lessons.addAll(myLessons)
        if (lessons.isNotEmpty()) {
            try {
                if (stat.contentEquals("1")) {
                    val size = lessons.size
                    for (index in 0 until size) {
                        if (lessons[index].number.contentEquals(number)) {
                            // Wraps around: with lessons numbered "1", "2", "3" and number "3",
                            // index 2 has no successor, so lessons[0] is returned. An unmatched
                            // number falls through to the fallback.
                            return if (lessons.size > index + 1) lessons[index + 1] else lessons[0]
                        }
                    }
                } else if (stat.contentEquals("2")) {
                    val size2 = lessons.size
                    for (index2 in 0 until size2) {
                        if (lessons[index2].number.contentEquals(number)) {
                            lessons.removeAt(index2)
                            break
                        }
                    }
                    // Removing the only lesson leaves nextInt(0), which throws; the catch logs it
                    // and the fallback runs.
                    return lessons[Random().nextInt(lessons.size)]
                }
            } catch (e: Exception) {
                FileLogger().logError(e.message, "LibraryHandler2", e)
            }
            // The current lesson may have been the only one left after removal
            return if (lessons.isNotEmpty()) lessons[0] else myLessons[0]
        }
        return null
    }

    /**
     * A missing playlist or a null or empty name skips everything; with no lessons the flag stays
     * false, so nothing is recorded.
     */
    private fun checkFinished(context: Context, playlistId: String) {
        try {
            val playlist = PlaylistDatabase().getPlaylist(context, playlistId)
            if (playlist != null) {
                val name = playlist.name
                // A playlist named "Daily Words" is tracked as avc_playlist_fin_Daily_Words.
                val name2 = if (name != null) name.replace(" ", "_") else ""
                if (name2.isNotEmpty()) {
                    val lessons = PlaylistDatabase().getLessons(context, playlistId)
                    var allFinished = false
                    for (lesson in lessons) {
                        allFinished = LessonProgressStore().markFinished(context, lesson)
                        // The first unfinished lesson ends the scan with the flag false.
                        if (!allFinished) {
                            break
                        }
                    }
                    if (allFinished) {
                        PlaylistDatabase().addEvent(context, playlistId, "play_100")
                        FirebaseHelper().trackEvent(context, "avc_playlist_fin_$name2", "")
                        FirebaseHelper().trackEvent(context, "avc_playlist_fin", "")
                    }
                }
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "LibraryHandler3", e)
        }
    }

    private fun checkProgress66(context: Context, playlistId: String) {
        try {
            val playlist = PlaylistDatabase().getPlaylist(context, playlistId)
            if (playlist != null) {
                val name = playlist.name
                val name2 = if (name != null) name.replace(" ", "_") else ""
                if (name2.isNotEmpty()) {
                    val lessons = PlaylistDatabase().getLessons(context, playlistId)
                    // Integer division truncates each lesson's share. With 3 lessons each counts
                    // 33, so 2 finished reach 66 and fire; with 7 lessons each counts 14, so 5
                    // finished give 70 but 4 give 56.
                    val percent = 100 / lessons.size
                    var progress66 = 0
                    for (lesson in lessons) {
                        val finished = LessonProgressStore().markFinished(context, lesson)
                        if (finished) {
                            progress66 += percent
                        }
                    }
                    if (progress66 >= 66) {
                        PlaylistDatabase().addEvent(context, playlistId, "play_66")
                        FirebaseHelper().trackEvent(context, "avc_playlist_66", "")
                        FirebaseHelper().trackEvent(context, "avc_playlist_66_$name2", "")
                    }
                }
            }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "LibraryHandler4", e)
        }
    }

    fun scheduleCheckFinished(context: Context, playlistId: String) {
        executor.execute { checkFinished(context, playlistId) }
    }

    fun scheduleCheckProgress66(context: Context, playlistId: String) {
        executor.execute { checkProgress66(context, playlistId) }
    }
}
