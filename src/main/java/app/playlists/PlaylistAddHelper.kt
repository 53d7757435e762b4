/*
 * Adds a lesson to a playlist and reports success or failure through an AddResultCallback.
 * addToPlaylist turns away logged-out users, then shows a picker of existing playlists; choosing
 * to create a new one leads to addLessonChecked, which checks the quota, asks for a name, creates
 * the playlist, stores the lesson and may queue its download. showLimitDialog and showNamesDialog
 * are the failure screens for quota and naming, and both log any exception instead of throwing it.
 */
package app.playlists

import android.content.Context
import androidx.fragment.app.FragmentManager
import app.database.DatabaseDownloadHelper
import app.database.PlaylistDatabase
import app.resources.StringIds
import app.sheets.AddToCollectionDialog
import app.sheets.PlaylistCreateSheet
import callbacks.AddResultCallback
import callbacks.CollectionActionListener
import callbacks.CollectionCallback
import callbacks.PlaylistCreateCallback
import com.garvodex.base.model.Lesson
import com.garvodex.base.utils.ActivitiesNameEnum
import com.garvodex.base.utils.ActivityNavigator
import com.garvodex.base.utils.DialogHelper
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.FirebaseHelper
import com.garvodex.base.utils.LessonDownloadHelper
import com.garvodex.base.utils.LibraryHandler
import com.garvodex.base.utils.UiUtils
import com.garvodex.base.utils.UserManager
import callbacks.ConfirmCallback
import app.resources.StringIds as AppStrings

class PlaylistAddHelper{
    fun addToPlaylist(context: Context, lesson: Lesson,
        callback: AddResultCallback,
        manager: FragmentManager
    ) {
        // if on guest mode
        if (UserManager().isLoggedOut(context)) {
            callback.onResult(false)
            DialogHelper().showLoginRequiredDialog(context)
            return
        }

        FirebaseHelper().trackEvent(context, "avc_podcastlist_add2playlist", "")

        // Playlists are read once here, and the picker gets this list as loaded at this moment.
        val playlistDatabase = PlaylistDatabase ()
        val playlists = playlistDatabase.getPlaylists(context)

        // Each picker outcome maps to a result: submit gives true, cancel gives false, and create
        // hands the same callback on to addLessonChecked, which reports the result itself.
        AddToCollectionDialog(playlists, lesson, object : CollectionActionListener {
            override fun onCreateClicked() {
                addLessonChecked(context, lesson, callback, manager)
            }
        }, object : CollectionCallback {
            override fun onSubmitted() {
                callback.onResult(true)
            }

            override fun onCancelled() {
                callback.onResult(false)
            }
        }).show(manager, "AddCollection")
    }

    fun showLimitDialog(context: Context) {
        try {
            // The upgrade choice logs an event and opens the plans screen; the cancel choice has
            // an empty handler.
            DialogHelper().showConfirmDialog(context, true, "", context.getString(
                StringIds.playlistLimitMessage), context.getString(
                StringIds.playlistLimitUpgrade),context.getString(
                StringIds.playlistLimitCancel),true, true, object :
                ConfirmCallback {
                override fun onConfirm() {
                    FirebaseHelper().trackEvent(context, "avc_playlistlimit_plans", "")
                    ActivityNavigator().openActivity(context, ActivitiesNameEnum.PlansActivityEnum, null)
                }

                override fun onCancel() {}
            })
        } catch (e: Exception) {
            FileLogger().logError(e.message, "library.utils.DialogHandler1", e)
        }
    }

    fun showNamesDialog(context: Context, names: String) {
        try {
            // The message's [x] placeholder is replaced by names, e.g. a names of Road trip puts
            // Road trip where [x] stood.
            DialogHelper().showMessageDialog(context, context.getString(
                StringIds.playlistAddFailed).replace("[x]", names))
        } catch (e: Exception) {
            FileLogger().logError(e.message, "library.utils.DialogHandler2", e)
        }
    }

    private fun addLessonChecked(context: Context, lesson: Lesson,
        callback: AddResultCallback,
        manager: FragmentManager) {
        // Without quota the create sheet is never shown; the caller gets false and the limit
        // dialog is shown.
        if (LibraryHandler().hasPlaylistQuota(context)) {
            PlaylistCreateSheet(object : PlaylistCreateCallback {
                override fun onCreate(playlistName: String) {
                    FirebaseHelper().trackEvent(context, "avc_podcastlist_add2playlist_submit", "")

                    // A positive id marks a created playlist; zero or below counts as failure, and
                    // the entered name is shown back in the failure dialog.
                    val id = PlaylistDatabase().addPlaylist(context, playlistName)
                    if (id > 0) {
                        // The lesson is stored under its number in the new playlist, whose numeric
                        // id is passed as text.
                        PlaylistDatabase().saveLesson(context, lesson.number, id.toString(), lesson)

                        // For a lesson titled Greetings added to a playlist named Morning, [x]
                        // becomes Greetings and [y] becomes Morning.
                        val msg = context.getString(
                            AppStrings.lessonAddedToPlaylist).replace("[x]", lesson.title).replace("[y]", playlistName)
                        UiUtils().showToast(context, msg)

                        // A download is queued only when the lesson is neither completed in the
                        // download table nor already downloaded, and only for free lessons or
                        // logged-in users.
                        if (!DatabaseDownloadHelper().isCompleted(context, lesson) &&
                            !LessonDownloadHelper().isLessonDownloaded(context, lesson)) {
                            if (lesson.type.contentEquals("free") || UserManager().isLoggedIn(context)) {
                                DatabaseDownloadHelper().saveItem(context, lesson.number, "QUEUE", "0", lesson)
                                UiUtils().showToast(context, "Lesson ${lesson.title} has been added to download queue")
                            }
                        }

                        callback.onResult(true)
                    } else {
                        callback.onResult(false)
                        showNamesDialog(context, playlistName)
                    }
                }

                override fun onCancel() {
                    callback.onResult(false)
                }
            }).show(manager, "AddCollection")
        } else {
            callback.onResult(false)
            showLimitDialog(context)
        }
    }
}
