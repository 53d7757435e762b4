/*
 * Handles broadcasts from the lesson notification's buttons and controls the shared audio player
 * kept in AppConfig.accessor. onReceive reads the "stat" extra. Depending on it, the receiver
 * pauses a download, clears notifications, rebuilds and starts the last saved lesson when no
 * player exists, toggles play and pause, or jumps to the previous or next timed chunk of the
 * lesson. When chunk timings are missing, prev and next queue fetchDescriptions on a single worker
 * thread; it loads the lesson data and posts showDescription to the main thread, which parses the
 * chunks into AppConfig and calls seekByChunk to finish the jump. When playback finishes,
 * advanceLesson picks another lesson and fetches its data the same way, so the context and action
 * fields must already have been set by onReceive.
 */
package com.garvodex.base.service

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.garvodex.base.utils.AppConfig
import com.garvodex.base.utils.AppPreferences
import com.garvodex.base.utils.FileLogger
import com.garvodex.base.utils.LessonDownloadHelper
import com.garvodex.base.utils.LessonManager
import com.garvodex.base.utils.LibraryHandler
import com.garvodex.base.utils.MediaNotificationHelper
import com.garvodex.base.utils.MediaPlaybackHelper
import com.garvodex.base.utils.PermissionChecker
import com.garvodex.base.utils.DialogHelper
import com.garvodex.base.utils.SuggestionRepository
import com.solsanor.utils.AppUtils
import com.garvodex.base.utils.UserManager
import com.garvodex.base.model.Lesson
import com.google.gson.Gson
import app.resources.StringIds as AppStrings
import app.esl.LessonDataLoader
import app.database.DatabaseHelper
import app.database.PlaylistDatabase
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Instance state is shared between onReceive and code that runs later on the executor, on the main
 * handler and in the player's completion listener; each instance has its own executor and handler.
 */
class NotificationReceiver : BroadcastReceiver() {
    /**
     * Kept from the last onReceive call because the completion listener, the executor task and the
     * posted handler code get no context of their own; their `context!!` calls throw if onReceive
     * never ran on this instance.
     */
    private var context: Context? = null
    /**
     * Holds the last "stat" value; seekByChunk reads it after a fetch to choose between going
     * back, going forward and toggling. It is null when the extra has no such key.
     */
    private var action: String? = null
    /**
     * Uses one worker thread, so fetches queued by scheduleFetch run one after another in the
     * order they were submitted and never overlap.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Bound to the main looper so showDescription, and the playback and notification calls it
     * reaches, run on the UI thread rather than on the executor thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    
    override fun onReceive(context: Context, intent: Intent) {
        try {
            this.context = context
            // The `!!` throws when the intent has no extras at all, and the outer catch then logs
            // it and cancels notification 1; a missing "stat" key only gives null.
            action = intent.extras!!.getString("stat")
            // Kotlin's equals on a nullable String returns false for a null action, so a missing
            // key falls through every named case below.
            if (action.equals("stopDownload")) {
                try {
                    // Pauses the download first, then cancelAll removes every notification this
                    // app has posted, not only the download one.
                    LessonDownloadHelper().pauseDownload(context)
                    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    nm.cancelAll()
                } catch (e: Exception) {
                    FileLogger().logError(e.message, "NotificationReceiver1", e)
                }
                    
            } else if (action.equals("close")) {
                // Clears all notifications but leaves the player, if any, as it is.
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.cancelAll()
            } else {
                // With no shared player, every action other than stopDownload and close (prev,
                // next, play or pause alike) ends up here and rebuilds the player from the saved
                // last lesson and starts it.
                if (AppConfig.accessor?.mediaPlayer == null) {
                    DatabaseHelper().createTables(context)
                    // The last lesson is kept as JSON text and turned back into a Lesson with
                    // Gson, then written into the shared config so later callbacks see the same
                    // lesson.
                    val LastLessonStr = AppPreferences(context).lastLesson.toString()
                    val gson = Gson()
                    val updatedLesson = gson.fromJson(LastLessonStr, Lesson::class.java)
                    AppConfig.accessor?.lesson = updatedLesson
                    val lesson: Lesson? = AppConfig.accessor?.lesson
                    // The audio path is built from the lesson number under a "files" folder inside
                    // filesDir: lesson number "12" gives <filesDir>/files/12.m4a.
                    val audioPath = context.filesDir.toString() + "/files/" + lesson!!.number + ".m4a"
                    val file = File(audioPath)
                    // If the file is missing, only a toast is shown and no player is created, so
                    // the next tap takes this same branch again.
                    if (file.exists()) {
                        // MediaPlayer.create returns null when it cannot prepare the source, which
                        // is why the listener below is attached only to a non-null player.
                        AppConfig.accessor?.mediaPlayer =
                            MediaPlayer.create(
                                context,
                                Uri.parse(audioPath)
                            )
                        val player = AppConfig.accessor?.mediaPlayer
                        if (player != null) {
                            // The listener holds this receiver instance, so advanceLesson later
                            // runs with the context and action fields set by this call.
                            player.setOnCompletionListener { mediaPlayer -> onPlaybackCompleted(mediaPlayer) }
                        }
                        // Restores the saved position before starting, then shows the notification
                        // in state 0, the same state the toggle uses right after starting.
                        MediaPlaybackHelper().seekToLastPosition(context)
                        MediaPlaybackHelper().startPlayback(context, lesson)
                        MediaNotificationHelper().showMediaNotification(context, 0)
                    } else {
                        AppUtils.showToast(context, context.getString(AppStrings.audioFileMissing))
                    }
                } else {
                    // With a player present, pause and play are handled as one toggle in the last
                    // branch, prev and next jump between chunks, and any other action does
                    // nothing.
                    if (!action.equals("pause") && !action.equals("play")) {
                        if (action.equals("prev")) {
                            if (AppConfig.accessor?.mediaPlayer != null) {
                                try {
                                    // getCurrentPosition is in milliseconds, the same unit as the
                                    // chunk times parsed below.
                                    val currentPosition =
                                        AppConfig.accessor?.mediaPlayer!!
                                            .getCurrentPosition()
                                    // Chunk timings are used only when the list exists and is not
                                    // empty; otherwise prev falls back to a fetch or a fixed step.
                                    if (AppConfig.accessor?.garvoDexData != null && AppConfig.accessor?.garvoDexData
                                            ?.GarvoDexChunks != null &&
                                        AppConfig.accessor?.garvoDexData?.GarvoDexChunks
                                            ?.size != null &&
                                        AppConfig.accessor?.garvoDexData
                                            ?.GarvoDexChunks?.size!! > 0
                                    ) {
                                        // Linear scan for the chunk whose closed range start..end
                                        // holds the position; the first match wins, and if the
                                        // position falls in a gap between chunks the loop ends
                                        // without seeking.
                                        for (i in AppConfig.accessor?.garvoDexData?.GarvoDexChunks?.indices!!) {
                                            val chunk =
                                                AppConfig.accessor?.garvoDexData?.GarvoDexChunks!![i]
                                            var startTime =
                                                chunk.StartTime
                                            // Times are read as "H:M:S,ms": the part before the
                                            // comma is split on colons into hours, minutes and
                                            // seconds, and the part after it is added as
                                            // milliseconds, so "00:01:05,250" gives 0 + 60000 +
                                            // 5000 + 250 = 65250. A time with no comma or fewer
                                            // than three fields throws, and the catch below
                                            // answers with a fetch.
                                            var splitTime = startTime?.split(",".toRegex())
                                                ?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                                            var splitTime2 =
                                                splitTime?.get(0)?.split(":".toRegex())
                                                    ?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                                            var startPos: Int =
                                                splitTime2!![0].toInt() * 3600 * 1000 + splitTime2!![1].toInt() * 60 * 1000 + splitTime2[2].toInt() * 1000
                                            startPos += splitTime!![1].toInt()
                                            var endTime =
                                                chunk.EndTime
                                            var endTimeSplit = endTime?.split(",".toRegex())
                                                ?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                                            var endTimeSplit2 =
                                                endTimeSplit?.get(0)?.split(":".toRegex())
                                                    ?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                                            // The end time is parsed the same way and counts as
                                            // part of the range, so with chunks 0–5000 and
                                            // 5000–9000 a position of 5000 matches chunk 0 first.
                                            var endPos =
                                                endTimeSplit2!![0].toInt() * 3600 * 1000 + endTimeSplit2!![1].toInt() * 60 * 1000 + endTimeSplit2!![2].toInt() * 1000
                                            endPos += endTimeSplit!![1].toInt()

                                            if (startPos <= currentPosition && currentPosition <= endPos) {
                                                // Only chunks after the first have a predecessor; in
                                                // chunk 0 the method returns without seeking.
                                                if (i > 0) {
                                                    startTime =
                                                        AppConfig.accessor?.garvoDexData
                                                            ?.GarvoDexChunks!![i - 1].StartTime
                                                    splitTime = startTime?.split(",".toRegex())
                                                        ?.dropLastWhile { it.isEmpty() }
                                                        ?.toTypedArray()
                                                    splitTime2 =
                                                        splitTime?.get(0)?.split(":".toRegex())
                                                            ?.dropLastWhile { it.isEmpty() }
                                                            ?.toTypedArray()
                                                    // Targets the start of the previous chunk, not of
                                                    // the current one: at 7000 inside a chunk starting
                                                    // at 5000 whose predecessor starts at 0, playback
                                                    // goes to 0.
                                                    startPos =
                                                        splitTime2!![0].toInt() * 3600 * 1000 + splitTime2!![1].toInt() * 60 * 1000 + splitTime2[2].toInt() * 1000
                                                    startPos += splitTime!![1].toInt()
                                                    MediaPlaybackHelper().seekTo(startPos)
                                                    // A jump also resumes playback when the player was
                                                    // paused.
                                                    if (!AppConfig.accessor?.mediaPlayer!!
                                                            .isPlaying()
                                                    ) {
                                                        MediaPlaybackHelper().startPlayback(
                                                            context,
                                                            AppConfig.accessor?.lesson!!
                                                        )
                                                    }
                                                }
                                                // Returns after the first matching chunk, so later
                                                // chunks whose ranges also contain the position are
                                                // never looked at.
                                                return
                                            }
                                        }
                                    } else if (checkConnectivity()) {
                                        // checkConnectivity returned true, so lesson data is
                                        // loaded in the background and seekByChunk can finish the
                                        // jump once showDescription has parsed the chunks.
                                        scheduleFetch()
                                    } else {
                                        // Otherwise steps back from the current position by
                                        // connectTimeout: at 30000 with a value of 5000 this seeks
                                        // to 25000.
                                        MediaPlaybackHelper().seekTo(
                                            currentPosition - AppConfig.accessor.connectTimeout
                                        )
                                        if (!AppConfig.accessor?.mediaPlayer!!.isPlaying()) {
                                            MediaPlaybackHelper().startPlayback(
                                                context,
                                                AppConfig.accessor?.lesson!!
                                            )
                                        }
                                    }
                                } catch (e: Exception) {
                                    // Any failure while parsing times or seeking is logged and
                                    // followed by a fetch, which reloads the data and can finish
                                    // the jump through seekByChunk.
                                    FileLogger().logError(e.message, "NotificationReceiver3", e)
                                    scheduleFetch()
                                }
                            }
                        } else if (action.equals("next")) {
                            if (AppConfig.accessor?.mediaPlayer != null) {
                                try {
                                    val currentPosition =
                                        AppConfig.accessor?.mediaPlayer!!
                                            .getCurrentPosition()
                                    // Same test as in prev: only a non-empty chunk list is
                                    // searched, otherwise the code fetches or steps.
                                    if (AppConfig.accessor?.garvoDexData != null && AppConfig.accessor?.garvoDexData
                                            ?.GarvoDexChunks != null &&
                                        AppConfig.accessor?.garvoDexData?.GarvoDexChunks
                                            ?.size != null &&
                                        AppConfig.accessor?.garvoDexData
                                            ?.GarvoDexChunks?.size!! > 0
                                    ) {
                                        // Same first-match scan and "H:M:S,ms" parsing as in prev.
                                        for (i in AppConfig.accessor?.garvoDexData?.GarvoDexChunks?.indices!!) {
                                            val chunk =
                                                AppConfig.accessor?.garvoDexData?.GarvoDexChunks!![i]
                                            var startTime =
                                                chunk.StartTime
                                            var splitTime = startTime?.split(",".toRegex())
                                                ?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                                            var splitTime2 =
                                                splitTime?.get(0)?.split(":".toRegex())
                                                    ?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                                            var startPos: Int =
                                                splitTime2!![0].toInt() * 3600 * 1000 + splitTime2!![1].toInt() * 60 * 1000 + splitTime2[2].toInt() * 1000
                                            startPos += splitTime!![1].toInt()
                                            var endTime =
                                                chunk.EndTime
                                            var endTimeSplit = endTime?.split(",".toRegex())
                                                ?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                                            var endTimeSplit2 =
                                                endTimeSplit?.get(0)?.split(":".toRegex())
                                                    ?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                                            var endPos =
                                                endTimeSplit2!![0].toInt() * 3600 * 1000 + endTimeSplit2!![1].toInt() * 60 * 1000 + endTimeSplit2!![2].toInt() * 1000
                                            endPos += endTimeSplit!![1].toInt()

                                            if (startPos <= currentPosition && currentPosition <= endPos) {
                                                // next only seeks when i < size - 1, so from the
                                                // last chunk the position stays as it is. With
                                                // 5 chunks, next works from chunks 0 to 3 only.
                                                if (i < AppConfig.accessor?.garvoDexData
                                                        ?.GarvoDexChunks?.size!! - 1
                                                ) {
                                                    // Targets the start of the following chunk: at 7000
                                                    // inside a chunk 5000–9000 followed by one starting
                                                    // at 9000, playback goes to 9000.
                                                    startTime =
                                                        AppConfig.accessor?.garvoDexData
                                                            ?.GarvoDexChunks!![i + 1].StartTime
                                                    splitTime = startTime?.split(",".toRegex())
                                                        ?.dropLastWhile { it.isEmpty() }
                                                        ?.toTypedArray()
                                                    splitTime2 =
                                                        splitTime?.get(0)?.split(":".toRegex())
                                                            ?.dropLastWhile { it.isEmpty() }
                                                            ?.toTypedArray()
                                                    startPos =
                                                        splitTime2!![0].toInt() * 3600 * 1000 + splitTime2!![1].toInt() * 60 * 1000 + splitTime2[2].toInt() * 1000
                                                    startPos += splitTime!![1].toInt()
                                                    MediaPlaybackHelper().seekTo(startPos)
                                                    if (!AppConfig.accessor?.mediaPlayer!!
                                                            .isPlaying()
                                                    ) {
                                                        MediaPlaybackHelper().startPlayback(
                                                            context,
                                                            AppConfig.accessor?.lesson!!
                                                        )
                                                    }
                                                }
                                                return
                                            }
                                        }
                                    } else if (checkConnectivity()) {
                                        scheduleFetch()
                                    } else {
                                        // Steps forward from the current position by
                                        // connectTimeout: at 30000 with a value of 5000 this seeks
                                        // to 35000.
                                        MediaPlaybackHelper().seekTo(
                                            currentPosition + AppConfig.accessor.connectTimeout
                                        )
                                        if (!AppConfig.accessor?.mediaPlayer!!.isPlaying()) {
                                            MediaPlaybackHelper().startPlayback(
                                                context,
                                                AppConfig.accessor?.lesson!!
                                            )
                                        }
                                    }
                                } catch (e: Exception) {
                                    // As in prev, a failure is logged and followed by a fetch that
                                    // can finish the jump through seekByChunk.
                                    FileLogger().logError(e.message, "NotificationReceiver4", e)
                                    scheduleFetch()
                                }
                            }
                        }
                    } else {
                        // Toggle: a playing player is stopped and the notification shown in state
                        // 1; otherwise playback starts and state 0 is shown, so "pause" on a
                        // paused player starts it.
                        if (AppConfig.accessor?.mediaPlayer != null) {
                            if (AppConfig.accessor?.mediaPlayer!!.isPlaying()) {
                                MediaPlaybackHelper().stopPlayback(context)
                                MediaNotificationHelper().showMediaNotification(context, 1)
                            } else {
                                MediaPlaybackHelper().startPlayback(
                                    context,
                                    AppConfig.accessor?.lesson!!
                                )
                                MediaNotificationHelper().showMediaNotification(context, 0)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure not caught above, such as missing extras or a lesson that could not be
            // restored, is logged and notification 1 is cancelled; a failure while cancelling is
            // logged on its own, so onReceive never throws.
            FileLogger().logError(e.message, "NotificationReceiver5", e)
            try {
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.cancel(1)
            } catch (e: Exception) {
                FileLogger().logError(e.message, "NotificationReceiver6", e)
            }
        }
    }
    
    /**
     * Finishes a prev or next jump once fetched chunk data has been stored, using the action saved
     * by onReceive; it repeats the chunk search of onReceive but has no fallback for missing data,
     * so a null chunk list throws at `indices!!` and is only logged. Any other stored action
     * toggles playback instead.
     */
    private fun seekByChunk(context: Context) {
        var startPos: Int
        var startTime: String?
        var splitTime2: Array<String>?
        if (action.equals("prev")) {
            if (AppConfig.accessor?.mediaPlayer != null) {
                try {
                    val currentPosition = AppConfig.accessor?.mediaPlayer!!
                        .getCurrentPosition()
                    // Same scan as in onReceive: the first chunk whose range start..end holds the
                    // current position decides the target.
                    for (i in AppConfig.accessor?.garvoDexData?.GarvoDexChunks?.indices!!) {
                        val chunk = AppConfig.accessor?.garvoDexData?.GarvoDexChunks!![i]
                        startTime =
                            chunk.StartTime
                        var splitTime = startTime?.split(",".toRegex())
                            ?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                        splitTime2 =
                            splitTime?.get(0)?.split(":".toRegex())?.dropLastWhile { it.isEmpty() }
                                ?.toTypedArray()
                        startPos = splitTime2!![0].toInt() * 3600 * 1000 + splitTime2!![1].toInt() * 60 * 1000 + splitTime2[2].toInt() * 1000
                        startPos += splitTime!![1].toInt()
                        val endTime = chunk.EndTime
                        val endTimeSplit = endTime?.split(",".toRegex())
                            ?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                        val endTimeSplit2 = endTimeSplit?.get(0)?.split(":".toRegex())
                            ?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                        var endPos = endTimeSplit2!![0].toInt() * 3600 * 1000 + endTimeSplit2!![1].toInt() * 60 * 1000 + endTimeSplit2!![2].toInt() * 1000
                        endPos += endTimeSplit!![1].toInt()

                        if (startPos <= currentPosition && currentPosition <= endPos) {
                            // In the first chunk prev returns without seeking; otherwise playback
                            // moves to the previous chunk's start and resumes if it was paused.
                            if (i > 0) {
                                startTime =
                                    AppConfig.accessor?.garvoDexData?.GarvoDexChunks!![i - 1].StartTime
                                splitTime =
                                    startTime?.split(",".toRegex())?.dropLastWhile { it.isEmpty() }
                                        ?.toTypedArray()
                                splitTime2 =
                                    splitTime?.get(0)?.split(":".toRegex())
                                        ?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                                startPos =
                                    splitTime2!![0].toInt() * 3600 * 1000 + splitTime2!![1].toInt() * 60 * 1000 + splitTime2[2].toInt() * 1000
                                startPos += splitTime!![1].toInt()
                                MediaPlaybackHelper().seekTo(startPos)
                                if (!AppConfig.accessor?.mediaPlayer!!.isPlaying()) {
                                    MediaPlaybackHelper().startPlayback(
                                        context,
                                        AppConfig.accessor?.lesson!!
                                    )
                                }
                            }
                            return
                        }
                    }
                } catch (e: Exception) {
                    // Errors are only logged here, so a failure cannot queue another fetch that
                    // would call this method again.
                    FileLogger().logError(e.message, "NotificationReceiver7", e)
                }
            }
        } else if (action.equals("next")) {
            if (AppConfig.accessor?.mediaPlayer != null) {
                try {
                    val currentPosition = AppConfig.accessor?.mediaPlayer!!
                        .getCurrentPosition()
                    for (i in AppConfig.accessor?.garvoDexData?.GarvoDexChunks?.indices!!) {
                        val chunk = AppConfig.accessor?.garvoDexData?.GarvoDexChunks!![i]
                        startTime =
                            chunk.StartTime
                        var splitTime = startTime?.split(",".toRegex())
                            ?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                        splitTime2 =
                            splitTime?.get(0)?.split(":".toRegex())?.dropLastWhile { it.isEmpty() }
                                ?.toTypedArray()
                        startPos = splitTime2!![0].toInt() * 3600 * 1000 + splitTime2!![1].toInt() * 60 * 1000 + splitTime2[2].toInt() * 1000
                        startPos += splitTime!![1].toInt()
                        val endTime = chunk.EndTime
                        val endTimeSplit = endTime?.split(",".toRegex())
                            ?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                        val endTimeSplit2 = endTimeSplit?.get(0)?.split(":".toRegex())
                            ?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                        var endPos = endTimeSplit2!![0].toInt() * 3600 * 1000 + endTimeSplit2!![1].toInt() * 60 * 1000 + endTimeSplit2!![2].toInt() * 1000
                        endPos += endTimeSplit!![1].toInt()

                        if (startPos <= currentPosition && currentPosition <= endPos) {
                            // A forward jump happens only from a chunk before the last one; from
                            // the last chunk the method returns with the position unchanged.
                            if (i < AppConfig.accessor?.garvoDexData
                                    ?.GarvoDexChunks?.size!! - 1
                            ) {
                                startTime =
                                    AppConfig.accessor?.garvoDexData?.GarvoDexChunks!![i + 1].StartTime
                                splitTime =
                                    startTime?.split(",".toRegex())?.dropLastWhile { it.isEmpty() }
                                        ?.toTypedArray()
                                splitTime2 =
                                    splitTime?.get(0)?.split(":".toRegex())
                                        ?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                                startPos =
                                    splitTime2!![0].toInt() * 3600 * 1000 + splitTime2!![1].toInt() * 60 * 1000 + splitTime2[2].toInt() * 1000
                                startPos += splitTime!![1].toInt()
                                MediaPlaybackHelper().seekTo(startPos)
                                if (!AppConfig.accessor?.mediaPlayer!!.isPlaying()) {
                                    MediaPlaybackHelper().startPlayback(
                                        context,
                                        AppConfig.accessor?.lesson!!
                                    )
                                }
                            }
                            return
                        }
                    }
                } catch (e: Exception) {
                    FileLogger().logError(e.message, "NotificationReceiver8", e)
                }
            }
        } else {
            // Reached for any stored action other than prev or next, including play, pause or
            // null; after a fetch started by advanceLesson, action still holds what onReceive
            // stored last, so playback toggles here.
            if (AppConfig.accessor?.mediaPlayer != null) {
                if (AppConfig.accessor?.mediaPlayer!!.isPlaying()) {
                    MediaPlaybackHelper().stopPlayback(context)
                    MediaNotificationHelper().showMediaNotification(context, 1)
                } else {
                    MediaPlaybackHelper().startPlayback(context, AppConfig.accessor?.lesson!!)
                    MediaNotificationHelper().showMediaNotification(context, 0)
                }
            }
        }
    }
    
    /**
     * Registered as the player's completion listener in onReceive; the player argument is not used
     * and the work is handed to advanceLesson.
     */
    private fun onPlaybackCompleted(mediaPlayer: MediaPlayer) {
        // Play next lesson when current finishes
        advanceLesson()
    }
    
    /**
     * Chooses the lesson to follow, stores it in AppConfig.accessor.lesson and queues a fetch of
     * its data; it does not create or start a player itself. Nothing happens without a current
     * lesson or when the play mode preference is null.
     */
    private fun advanceLesson() {
        val currentLesson = AppConfig.accessor?.lesson
        if (currentLesson == null) return
        
        try {
            // `context!!` relies on onReceive having run on this instance, which is the case
            // whenever its completion listener exists.
            val playMode = AppPreferences(context!!).nextPlayMode
            
            if (playMode != null) {
                // Any play mode other than "0" is passed on to LibraryHandler.nextLesson together
                // with the playlist lessons and the last history id.
                if (!playMode.contentEquals("0")) {
                    // Custom play mode: follow the default playlist
                    val didPlaylist = AppPreferences(context!!).defaultPlaylist
                    
                    // Without a default playlist nothing is changed here, and the fetch below
                    // reloads data for the current lesson.
                    if (didPlaylist != null && didPlaylist.isNotEmpty()) {
                        // Get lessons filtered by playlist
                        val lessons = PlaylistDatabase().getLessons(context!!, didPlaylist)
                        val lastId = PlaylistDatabase().getLastHistoryId(context!!, didPlaylist)
                        
                        // A null or empty last history id skips choosing a lesson, but the
                        // progress checks below still run.
                        if (lastId != null && lastId.isNotEmpty()) {
                            val nextLesson = LibraryHandler().nextLesson(lessons, lastId, playMode)
                            if (nextLesson != null) {
                                AppConfig.accessor?.lesson = nextLesson
                                // History records the lesson that just finished, currentLesson,
                                // after the shared lesson has already been switched to the next
                                // one.
                                PlaylistDatabase().saveHistory(context!!, didPlaylist, currentLesson.number)
                            }
                        }
                        
                        // Playlist progress checks
                        LibraryHandler().scheduleCheckProgress66(context!!, didPlaylist)
                        LibraryHandler().scheduleCheckFinished(context!!, didPlaylist)
                    }
                } else {
                    // Mode "0": move on to the next lesson by number
                    val currentId = currentLesson.number.replace("[^\\d]+".toRegex(), "")
                    
                    // Takes the first lesson in LessonManager.lessons order whose number is
                    // greater: after "L12", a list "L3", "L15", "L13" gives L15. If none is
                    // greater, the lesson stays the same.
                    for (lesson in LessonManager.lessons) {
                        if (lesson.number.replace("[^\\d]+".toRegex(), "").toInt() > currentId.toInt()) {
                            AppConfig.accessor?.lesson = lesson
                            break
                        }
                    }
                }
                
                // The fetch runs in both modes and loads data for whichever lesson is stored now.
                scheduleFetch()
            }
        } catch (e: Exception) {
            // Failures are only logged; the shared lesson may already have been switched when one
            // occurs.
            FileLogger().logError(e.message, "NotificationReceiver15", e)
        }
    }
    
    /**
     * Returns without doing anything when onReceive has not set the context or UserManager reports
     * an expired token; otherwise it queues fetchDescriptions on the single worker thread and
     * returns at once.
     */
    private fun scheduleFetch() {
        if (context == null) return
        val userManager = UserManager()
        if (userManager.isTokenExpired(context!!)) return
        executor.execute { fetchDescriptions() }
    }
    
    /**
     * Runs on the executor thread and loads two strings for the current lesson: the lesson data
     * and its translation data. Premium users with permission get both from LessonDataLoader by
     * lesson number; everyone else gets Base64 text from preferences that is decoded and passed to
     * decryptLesson. The results are posted to the main thread even after a failure.
     */
    private fun fetchDescriptions() {
        var garvoDexData = ""
        var garvoDexTranslateData = ""

        try {
            val lesson = AppConfig.accessor?.lesson!!
            val fileNumber = lesson.number
            // isPremium is checked first, so PermissionChecker is asked only for premium users.
            if (AppConfig.accessor.isPremium && PermissionChecker().hasPermission(context!!)) {
                garvoDexTranslateData = LessonDataLoader().loadTranslation(context!!, fileNumber).toString()
                garvoDexData = LessonDataLoader().loadLesson(context!!, fileNumber).toString()
            } else {
                // The translation is read under "fa_" plus the number and the lesson data under
                // the number itself, for lesson "12" the keys "fa_12" and "12"; each is decoded
                // only when the preference is non-null, so one can exist without the other.
                if (AppPreferences(context!!).readPref(context!!, "fa_$fileNumber", "fa_$fileNumber") != null) {
                    // Base64.decode throws IllegalArgumentException on malformed input, and the
                    // catch below logs it.
                    var data = Base64.decode(AppPreferences(context!!).readPref(context!!, "fa_$fileNumber", "fa_$fileNumber"), Base64.DEFAULT)
                    garvoDexTranslateData = LessonDataLoader().decryptLesson(context!!, data).toString()
                }
                if (AppPreferences(context!!).readPref(context!!, fileNumber, fileNumber) != null) {
                    var data = Base64.decode(AppPreferences(context!!).readPref(context!!, fileNumber, fileNumber), Base64.DEFAULT)
                    garvoDexData = LessonDataLoader().decryptLesson(context!!, data).toString()
                }
            }
        } catch (e: Exception) {
            // A failure while reading the translation stops before the lesson data is read, but
            // whatever was read so far is still posted below.
            FileLogger().logError(e.message, "NotificationReceiver9", e)
        }
        
        // Copied into read-only values for the lambda posted to the main thread.
        val finalGarvoDexData = garvoDexData
        val finalGarvoDexTranslateData = garvoDexTranslateData
        // Posting moves parsing, seeking and any playback change onto the main looper.
        handler.post { showDescription(finalGarvoDexData, finalGarvoDexTranslateData) }
    }
    
    /**
     * Runs on the main thread. If the lesson data is a JSON object with a "description" key, that
     * text is shown as a toast and the chunks are left as they are; otherwise the data is parsed
     * as chunks, stored in AppConfig, and seekByChunk completes the waiting jump. The translation
     * is parsed on its own in either case.
     */
    private fun showDescription(garvoDexData: String, garvoDexTranslateData: String) {
        DialogHelper().show()

        try {
            // JSONObject throws for text that is not a JSON object and getString throws when
            // "description" is missing; either one sends control to the chunk parser in the catch.
            val jsonObject = JSONObject(garvoDexData)
            AppUtils.showToast(context!!, jsonObject.getString("description"))
        } catch (e: Exception) {
            FileLogger().logError(e.message, "NotificationReceiver10", e)
            try {
                val data = SuggestionRepository().parseGarvoDexData(garvoDexData)
                // Stored before seekByChunk because seekByChunk, and later prev and next taps,
                // read the chunks from AppConfig.
                AppConfig.accessor?.garvoDexData = data
                seekByChunk(context!!)
            } catch (ex: Exception) {
                FileLogger().logError(ex.message, "NotificationReceiver11", ex)
            }
        }

        try {
            // A separate try, so a bad translation never blocks chunk parsing, and a chunk failure
            // never blocks the translation.
            val translateData = SuggestionRepository().parseGarvoDexTranslateData(garvoDexTranslateData)
            AppConfig.accessor?.garvoDexTranslateData = translateData
        } catch (ex: Exception) {
            FileLogger().logError(ex.message, "NotificationReceiver12", ex)
        }
    }

    /**
     * Returns UserManager.hasEslLessonPermission for the stored context; prev and next fetch
     * lesson data when it is true and step by connectTimeout when it is false. Throws if onReceive
     * never set the context.
     */
    private fun checkConnectivity(): Boolean {
        val userManager = UserManager()
        return userManager.hasEslLessonPermission(context!!)
    }
}
