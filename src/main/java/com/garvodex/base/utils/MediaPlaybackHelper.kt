/*
 * Drives lesson playback on the shared MediaPlayer held in AppConfig and keeps the state around it
 * in step: the media browser link to BackgroundAudioService, the player notification, saved
 * positions and playlist auto-advance. startPlayback and stopPlayback set AppConfig.enabled, drive
 * the player and the session's transport controls, then redraw the notification with a pause or a
 * play button. Connecting the browser is asynchronous; when it connects while playOnConnect and
 * enabled are still set, startPlayback runs again. A ProgressSaver thread records the position
 * each second, seekToLastPosition reads it back, and updateLessonProgress picks the next playlist
 * lesson once one ends.
 */
package com.garvodex.base.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.garvodex.base.model.Lesson
import com.solsanor.services.BackgroundAudioService
import com.google.gson.Gson
import app.database.DatabaseCalendarHelper
import app.database.LessonProgressStore
import app.database.PlaylistDatabase
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

class MediaPlaybackHelper {

    // Stores the current playback position of the playing lesson once a second until stopped
    class ProgressSaver(private val context: Context) : Runnable {
        /**
         * Atomic, so a stop requested from the caller's thread is seen by the loop running on the
         * saver thread.
         */
        private val stopRequested = AtomicBoolean(false)

        fun requestStop() {
            stopRequested.set(true)
        }

        override fun run() {
            // The flag is checked once per pass, so a stopped saver may still write one more
            // position before it exits.
            while (!stopRequested.get()) {
                try {
                    val appContext = AppConfig
                    val mediaPlayer = appContext.mediaPlayer
                    val currentLesson = appContext.lesson
                    // Positions are written only while the player is playing, so a paused lesson
                    // keeps the last position recorded.
                    if (mediaPlayer != null && currentLesson != null && MediaPlaybackHelper().isPlaying()) {
                        val progress = mediaPlayer.currentPosition
                        val lessonInfo = appContext.lesson!!
                        // The position is in milliseconds and is stored as text under the lesson
                        // number.
                        LessonProgressStore().updatePosition(context, lessonInfo.number, progress.toString())
                    }
                } catch (exception: Exception) {
                    FileLogger().logError(exception.message, "ViewUtil1", exception)
                }
                try {
                    // An interrupt from startProgressSaver ends this sleep early; the exception is
                    // logged, and the loop goes on to recheck the stop flag.
                    Thread.sleep(1000)
                } catch (exception: Exception) {
                    FileLogger().logError(exception.message, "ViewUtil2", exception)
                }
            }
        }
    }

    companion object {
        /**
         * Replaced by connectMediaBrowser; startPlayback connects only while this is still null.
         */
        var mediaBrowser: MediaBrowserCompat? = null
            private set
        /**
         * Set once the browser connects; until then, the transport calls fall back to the
         * activity's own controller.
         */
        var mediaController: MediaControllerCompat? = null
        /**
         * Read in onConnected to decide whether playback is started again once the session is
         * reachable.
         */
        var playOnConnect = false
            private set
        /**
         * At most one saver is kept here; startProgressSaver stops the previous one before
         * replacing it.
         */
        private var progressSaver: ProgressSaver? = null
        private var progressSaverThread: Thread? = null
    }

    /**
     * Marks the lesson as done today whatever the playback state, then auto-advances only when
     * this lesson is the one loaded and the player has reached its listed duration. Example: a
     * duration of "00:05:30" gives 330 seconds, so a position of 330000 ms or more counts as
     * finished.
     */
    fun updateLessonProgress(context: Context, lesson: Lesson) {
        DatabaseCalendarHelper().markLessonDone(context, lesson.number, Date())
        val appContext = AppConfig
        val mediaPlayer = appContext.mediaPlayer
        if (mediaPlayer != null && appContext.lesson?.number == lesson.number) {
            val lessonDurationSeconds = parseDurationSeconds(lesson.duration)
            val lessonDurationMilliseconds = lessonDurationSeconds * 1000
            val playbackPosition = appContext.mediaPlayer!!.currentPosition
            // A logged-out user never auto-advances.
            if (playbackPosition >= lessonDurationMilliseconds && !UserManager().isLoggedOut(context)) {
                try {
                    val nextPlayMode = AppPreferences(context).nextPlayMode.toString()
                    // Only modes "1" and "2" advance; any other value, including the "0" written
                    // by resetLastLesson, stops here.
                    if (nextPlayMode != "0" && (nextPlayMode == "1" || nextPlayMode == "2")) {
                        val playlistId = AppPreferences(context).defaultPlaylist.toString()
                        val playlistLessons = PlaylistDatabase().getLessons(context, playlistId)
                        val lastHistoryId = PlaylistDatabase().getLastHistoryId(context, playlistId)
                        val nextLesson = LibraryHandler().nextLesson(playlistLessons, lastHistoryId, nextPlayMode)
                        if (nextLesson != null) {
                            val currentLesson = appContext.lesson
                            // When the playlist yields the same lesson again, nothing is reloaded,
                            // but the history entry is still written.
                            if (currentLesson?.number != nextLesson.number) {
                                appContext.lesson = nextLesson
                                LessonDownloadHelper().playOrQueueLesson(context)
                            }
                            // History records the lesson that just finished, not the one chosen
                            // next.
                            PlaylistDatabase().saveHistory(context, playlistId, lesson.number)
                        }
                        // Both checks are scheduled whenever auto-advance is on, even when no next
                        // lesson was found.
                        LibraryHandler().scheduleCheckProgress66(context, playlistId)
                        LibraryHandler().scheduleCheckFinished(context, playlistId)
                    }
                } catch (exception: Exception) {
                    FileLogger().logError(exception.message, "ViewUtil100", exception)
                }
            }
        }
    }

    // Reads hours, minutes and seconds from a duration text, dropping the part after the dot and,
    // when no hours are given, any "00:"
    fun parseDurationSeconds(durationText: String): Int {
        // Examples: "01:02:03.500" keeps "01:02:03", whose three parts give 3600 + 2*60 + 3 =
        // 3723; "12:34" gives 754; an empty text returns 0. A part that is not a number throws,
        // the exception is logged, and the sum reached so far is returned.
        var totalSeconds = 0
        try {
            if (durationText.isNotEmpty()) {
                // dropLastWhile removes trailing empty pieces, matching the way Java's split
                // behaves.
                val parts = durationText.split(".").dropLastWhile { it.isEmpty() }
                val timeOnly = if (parts[0].split(":").size > 2) parts[0] else parts[0].replaceFirst("00:", "")
                var components = timeOnly.split(":").dropLastWhile { it.isEmpty() }
                if (components.size > 2) {
                    totalSeconds = components[0].toInt() * 3600
                    components = components.drop(1)
                }
                totalSeconds += components[0].toInt() * 60
                totalSeconds += components[1].toInt()
            }
        } catch (exception: Exception) {
            FileLogger().logError(exception.message, "ViewUtil58", exception)
        }
        return totalSeconds
    }

    /**
     * Takes a position in milliseconds and does nothing when no player exists.
     */
    fun seekTo(progress: Int) {
        try {
            val mediaPlayer = AppConfig.mediaPlayer
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(progress)
            }
        } catch (exception: Exception) {
            FileLogger().logError(exception.message, "ViewUtil36", exception)
        }
    }

    /**
     * A next play mode of "0" turns off auto-advance in updateLessonProgress and makes
     * clearIfLessonMissing do nothing.
     */
    fun resetLastLesson(context: Context) {
        try {
            AppPreferences(context).setNextPlayMode("0")
        } catch (exception: Exception) {
            FileLogger().logError(exception.message, "ViewUtil6", exception)
        }
    }

    /**
     * Has the same effect as resetLastLesson, for use inside clearIfLessonMissing.
     */
    private fun clearLastLesson(context: Context) {
        try {
            AppPreferences(context).setNextPlayMode("0")
        } catch (exception: Exception) {
            FileLogger().logError(exception.message, "ViewUtil6", exception)
        }
    }

    /**
     * Acts only while auto-advance is on: when the lesson is not in the default playlist, or no
     * default playlist is set, the mode is reset to "0".
     */
    fun clearIfLessonMissing(context: Context, lesson: Lesson) {
        var shouldClear = true
        try {
            val playMode = AppPreferences(context).nextPlayMode
            if (playMode != null && playMode.length != 0 && playMode != "0") {
                val playlistId = AppPreferences(context).defaultPlaylist
                if (playlistId != null && playlistId.length != 0) {
                    val lessons = PlaylistDatabase().getLessons(context, playlistId)
                    for (existingLesson in lessons) {
                        if (lesson.number == existingLesson.number) {
                            shouldClear = false
                            break
                        }
                    }
                }
                if (shouldClear) {
                    clearLastLesson(context)
                }
            }
        } catch (exception: Exception) {
            FileLogger().logError(exception.message, "ViewUtil95", exception)
        }
    }

    /**
     * Resumes from the stored position unless less than 10 seconds would remain, in which case the
     * lesson restarts. Example: a duration of 600000 ms with 595000 saved leaves 5000, so it seeks
     * to 0; with 300000 saved, it seeks to 300000.
     */
    fun seekToLastPosition(context: Context) {
        try {
            FileLogger().logMessage("seek to last pos", "loadMediaPlayer")
            val appContext = AppConfig
            val mediaPlayer = appContext.mediaPlayer
            val currentLesson = appContext.lesson
            if (mediaPlayer != null && currentLesson != null) {
                val savedPosition = LessonProgressStore().getSavedPosition(context, currentLesson)
                val totalDuration = mediaPlayer.duration
                if (totalDuration - savedPosition > 10000) {
                    FileLogger().logMessage("seek to last pos:$savedPosition on $totalDuration", "loadMediaPlayer")
                    mediaPlayer.seekTo(savedPosition)
                } else {
                    FileLogger().logMessage("seek to last pos start over", "loadMediaPlayer")
                    mediaPlayer.seekTo(0)
                }
            }
        } catch (exception: Exception) {
            FileLogger().logError(exception.message, "ViewUtil41", exception)
        }
    }

    /**
     * Writes "0" as the stored position of the lesson and keeps the lesson as JSON as the last
     * lesson; a failure here is logged, and playback still goes ahead.
     */
    private fun saveLesson(context: Context, lesson: Lesson) {
        try {
            LessonProgressStore().savePosition(context, lesson.number, "0", lesson)
            val lessonJson = Gson().toJson(lesson)
            AppPreferences(context).setLastLesson(lessonJson)
        } catch (exception: Exception) {
            FileLogger().logError(exception.message, "ViewUtil47", exception)
        }
    }

    /**
     * Each stage has its own try, so a failing speed change, session call or notification does not
     * stop the others. When no browser exists yet, the connect call sets playOnConnect and
     * onConnected later runs this method again; by then mediaBrowser is set, so no further
     * connection is made.
     */
    fun startPlayback(context: Context, lesson: Lesson) {
        saveLesson(context, lesson)
        try {
            val appContext = AppConfig
            // onConnected checks this flag before starting playback again.
            appContext.enabled = true
            val mediaPlayer = appContext.mediaPlayer
            if (mediaPlayer != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Playback speed needs Android M; on older versions the lesson plays at
                        // normal speed.
                        mediaPlayer.playbackParams = mediaPlayer.playbackParams.setSpeed(AppPreferences(context).playbackSpeed)
                    }
                } catch (exception: Exception) {
                    FileLogger().logError(exception.message, "ViewUtil42", exception)
                }
                mediaPlayer.start()
            }
            try {
                if (mediaBrowser == null) {
                    connectMediaBrowser(context, true)
                }
            } catch (exception: Exception) {
                FileLogger().logError(exception.message, "ViewUtil43", exception)
            }
            try {
                val browserController = mediaController
                if (browserController != null) {
                    // The controller from the browser connection is preferred; before it exists,
                    // an AppCompatActivity context supplies its own controller, and any other
                    // context skips this step.
                    browserController.transportControls.play()
                } else if (context is AppCompatActivity) {
                    MediaControllerCompat.getMediaController(context as Activity).transportControls.play()
                }
            } catch (exception: Exception) {
                FileLogger().logError(exception.message, "ViewUtil44", exception)
                Log.d(appContext.testMarker, "Notification_status2:" + exception.message)
            }
            try {
                val notificationHelper = MediaNotificationHelper()
                // 0 puts a pause button in the notification, matching the running state.
                notificationHelper.showMediaNotification(context, 0)
            } catch (exception: Exception) {
                FileLogger().logError(exception.message, "ViewUtil45", exception)
                Log.d(appContext.testMarker, "Notification_status3:" + exception.message)
            }
        } catch (exception: Exception) {
            FileLogger().logError(exception.message, "ViewUtil46", exception)
            val errorMessage = exception.message
            val appContext = AppConfig
            Log.d(appContext.testMarker, "Notification_status0:$errorMessage")
        }
    }

    fun stopPlayback(context: Context) {
        try {
            val appContext = AppConfig
            // Clearing enabled first means a browser connection that finishes later will not
            // restart playback.
            appContext.enabled = false
            val mediaPlayer = appContext.mediaPlayer
            mediaPlayer?.let {
                if (it.isPlaying) {
                    it.pause()
                }
            }
            try {
                val browserController = mediaController
                if (browserController != null) {
                    browserController.transportControls.pause()
                } else if (context is AppCompatActivity) {
                    val mediaController = MediaControllerCompat.getMediaController(context as Activity)
                    mediaController.transportControls.pause()
                }
            } catch (exception: Exception) {
                FileLogger().logError(exception.message, "ViewUtil37", exception)
                Log.d(appContext.testMarker, "Notification_status4:" + exception.message)
            }
            try {
                val notificationHelper = MediaNotificationHelper()
                // 1 shows a play button for the paused state.
                notificationHelper.showMediaNotification(context, 1)
            } catch (exception: Exception) {
                FileLogger().logError(exception.message, "ViewUtil38", exception)
                Log.d(appContext.testMarker, "Notification_status5:" + exception.message)
            }
        } catch (exception: Exception) {
            FileLogger().logError(exception.message, "ViewUtil39", exception)
        }
    }

    /**
     * Redraws the notification with a play button without touching the player or the session.
     */
    fun showPlayNotification(context: Context) {
        try {
            val notificationHelper = MediaNotificationHelper()
            notificationHelper.showMediaNotification(context, 1)
        } catch (exception: Exception) {
            FileLogger().logError(exception.message, "ViewUtil40", exception)
            val appContext = AppConfig
            Log.d(appContext.testMarker, "Notification_status5:" + exception.message)
        }
    }

    /**
     * interrupt wakes the old thread from its sleep, so it sees the stop flag and exits; the new
     * saver uses the given context for its database writes.
     */
    fun startProgressSaver(context: Context) {
        val currentSaver = progressSaver
        if (currentSaver != null) {
            currentSaver.requestStop()
        }
        val currentThread = progressSaverThread
        if (currentThread != null) {
            currentThread.interrupt()
        }
        progressSaver = ProgressSaver(context)
        progressSaverThread = Thread(progressSaver)
        progressSaverThread!!.start()
    }

    /**
     * Returns false when there is no player or when the query throws.
     */
    fun isPlaying(): Boolean {
        return try {
            val appContext = AppConfig
            val mediaPlayer = appContext.mediaPlayer
            mediaPlayer != null && mediaPlayer.isPlaying
        } catch (exception: Exception) {
            FileLogger().logError(exception.message, "ViewUtil49", exception)
            false
        }
    }

    /**
     * Disconnects any earlier browser before creating a new one; connect returns at once, and
     * onConnected runs later.
     */
    fun connectMediaBrowser(context: Context, shouldPlayOnConnect: Boolean) {
        try {
            val appContext = AppConfig
            Log.d(appContext.testMarker, "audio_test_mMediaBrowserCompat:start")
            playOnConnect = shouldPlayOnConnect
            mediaBrowser?.disconnect()
            // The browser is built on the application context, though the callback still uses the
            // context passed in.
            mediaBrowser = MediaBrowserCompat(context.applicationContext, ComponentName(context, BackgroundAudioService::class.java), object : MediaBrowserCompat.ConnectionCallback() {
                override fun onConnected() {
                    super.onConnected()
                    try {
                        // The controller is made from the new session token; an AppCompatActivity
                        // also gets it as its own controller, which startPlayback and stopPlayback
                        // fall back to.
                        mediaController = MediaControllerCompat(context, mediaBrowser!!.sessionToken)
                        if (context is AppCompatActivity) {
                            MediaControllerCompat.setMediaController(context, mediaController)
                        }
                        val appContextSnapshot = AppConfig
                        val mediaPlayer = appContextSnapshot.mediaPlayer
                        mediaPlayer?.let { seekTo(it.currentPosition) }
                        // Playback is started through the full path again, including the
                        // notification, once the session is reachable, unless playback was
                        // paused meanwhile.
                        if (playOnConnect && appContextSnapshot.enabled == true && appContextSnapshot.lesson != null) {
                            startPlayback(context, appContextSnapshot.lesson!!)
                        }
                    } catch (exception: Exception) {
                        FileLogger().logError(exception.message, "ViewUtil48", exception)
                    }
                }
            }, null)
            mediaBrowser!!.connect()
            Log.d(appContext.testMarker, "audio_test_mMediaBrowserCompat:end")
        } catch (exception: Exception) {
            FileLogger().logError(exception.message, "ViewUtil50", exception)
            val appContext = AppConfig
            Log.d(appContext.testMarker, "audio_test_CreateMediaCenter:" + exception.message)
        }
    }
}
