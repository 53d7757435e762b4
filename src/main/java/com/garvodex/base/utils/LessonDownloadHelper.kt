/*
 * Plays a lesson's downloaded audio, or queues the lesson for download when it cannot be played.
 * It also builds the download notification and pauses the current download. playOrQueueLesson
 * reads the current lesson from the shared AppConfig.accessor and stops any running playback. It
 * then creates a MediaPlayer from filesDir/files/<number>.m4a, whose completion listener records
 * progress. If no player results, the lesson is saved in the download database as "QUEUE" unless
 * it is already queued. pauseDownload cancels the task held in the companion field
 * currentDownload, marks its lesson "PAUSE" and clears that field after two seconds.
 */
package com.garvodex.base.utils

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.res.ResourcesCompat
import app.database.DatabaseDownloadHelper
import com.garvodex.base.R
import com.garvodex.base.activities.LocalNotifReceiver
import com.garvodex.base.model.DownloadItem
import com.garvodex.base.model.Lesson
import com.garvodex.base.service.NotificationReceiver
import java.io.File
import java.util.Timer
import java.util.TimerTask

class LessonDownloadHelper {
    /**
     * Serves both as the notification id and as the request code of the notification's content
     * intent, so each new call replaces the same notification.
     */
    val notificationId = 10


    fun playOrQueueLesson(context: Context) {
        val appAccessor = AppConfig.accessor
        // With no current lesson, the method does nothing.
        if (appAccessor.lesson != null) {


            // Running playback is stopped and the stored player cleared before a new player is
            // created, so two players never run at once.
            if (MediaPlaybackHelper().isPlaying()) {

                MediaPlaybackHelper().stopPlayback(context)
                appAccessor.mediaPlayer = null
            }

            try {
                // Lesson number 12 gives "<filesDir>/files/12.m4a". isLessonDownloaded builds the
                // same path, so the two must change together.
                val path = context.filesDir.toString() + "/files/" + appAccessor.lesson?.number + ".m4a"
                run {

                    // MediaPlayer.create returns null when the file cannot be prepared, which
                    // leads into the queue branch below.
                    appAccessor.mediaPlayer = if (File(path).exists()) MediaPlayer.create(context, Uri.parse(path)) else null
                    appAccessor.mediaPlayer?.let { mp ->
                        mp?.setOnCompletionListener { onPlaybackComplete(context, it) }
                        MediaPlaybackHelper().startPlayback(context, appAccessor.lesson!!)
                    } ?: run {
                        // The file is missing or the player could not be created from it, so fall back to the download queue
                        if (DatabaseDownloadHelper().isQueued(context, appAccessor.lesson!!)) {

                            // An already queued lesson only gets a toast and is not saved again.
                            UiUtils().showToast(
                                context,
                                "Lesson ${TextHelper().stripHtml(appAccessor!!.lesson?.title)} is downloading"
                            )
                        } else {

                            // Stores the lesson under its number with status "QUEUE", to be picked
                            // up from the download queue.
                            DatabaseDownloadHelper().saveItem(
                                context,
                                appAccessor!!.lesson!!.number,
                                "QUEUE",
                                "0",
                                appAccessor!!.lesson!!
                            )

                            UiUtils().showToast(
                                context,
                                "Lesson ${TextHelper().stripHtml(appAccessor!!.lesson?.title)} has been added to download queue"
                            )
                        }
                    }
                }
            } catch (ex: Exception) {
                // Any exception while setting up the path or player takes the same queue-or-toast
                // route as a missing file, so the user still gets a message.
                FileLogger().logError(ex.message,"ViewUtil98",ex)
                if (DatabaseDownloadHelper().isQueued(context, appAccessor.lesson!!)) {
                    UiUtils().showToast(
                        context,
                        "Lesson ${TextHelper().stripHtml(appAccessor.lesson!!.title)} is downloading"
                    )
                } else {

                    DatabaseDownloadHelper().saveItem(
                        context,
                        appAccessor.lesson!!.number,
                        "QUEUE", "0", appAccessor.lesson
                    )
                    UiUtils().showToast(
                        context,
                        "Lesson ${TextHelper().stripHtml(appAccessor.lesson!!.title)} has been added to download queue"
                    )
                }

            }
        }
    }
    /**
     * Progress is recorded against whichever lesson the shared accessor holds when playback ends.
     */
    private fun onPlaybackComplete(context: Context, mp: MediaPlayer) {

        MediaPlaybackHelper().updateLessonProgress(
            context,
            AppConfig.accessor.lesson!!
        )
    }
    /**
     * Channels exist only from Android O onward, so older versions skip straight to the builder.
     * Creating a channel id that already exists does not add a second channel. Errors here are
     * logged, and a builder is still returned.
     */
    private fun createNotificationBuilder(channelID: String, context: Context): NotificationCompat.Builder {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val c = NotificationChannel(
                    channelID, "Garvodex",
                    NotificationManager.IMPORTANCE_LOW
                )
                c.lightColor = Color.BLUE
                c.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                val service = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                service.createNotificationChannel(c)
            }
        }  catch (ex: Exception) {
            FileLogger().logError(ex.message,"ViewUtil3",ex)

        }
        return NotificationCompat.Builder(context, channelID)
    }

    fun buildDownloadNotification(context: Context, lesson: Lesson?): NotificationCompat.Builder? {
        try {
            val notificationManager = NotificationManagerCompat.from(context)

            // The title is "Downloading " plus the lesson title with HTML stripped, or a generic
            // text when lesson is null.
            val bigText = lesson?.let {
                "Downloading ${
                    TextHelper().stripHtml(lesson.title)
                }"
            } ?: "Garvodex downloading"

            val resultIntent = Intent(context, LocalNotifReceiver::class.java)
            // Only set when a lesson is given.
            lesson?.let { resultIntent.putExtra("isDownloading", true) }
            resultIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            val resultPendingIntent = PendingIntent.getActivity(
                context, notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val mBuilder = createNotificationBuilder("downloader_channel", context)
            val stopIntent = Intent(context, NotificationReceiver::class.java).apply {
                putExtra("stat", "stopDownload")
            }
            // The stop action has its own request code, 130, so it does not replace the content
            // intent.
            val stopPendingIntent = PendingIntent.getBroadcast(
                context, 130, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            mBuilder.addAction(
                NotificationCompat.Action(
                    android.R.drawable.ic_menu_close_clear_cancel, "stop", stopPendingIntent
                )
            )
            mBuilder.setContentIntent(resultPendingIntent)
            mBuilder.setTicker("Start downloading from the server")
                .setOngoing(false)
                .setAutoCancel(true)
                .setColor(ResourcesCompat.getColor(context.resources, R.color.colorAccent, context.theme))
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(bigText)
                .setContentText("0%")
                .setProgress(100, 0, false)


            // Without the POST_NOTIFICATIONS permission, nothing is posted and a fresh builder is
            // returned without the stop action or progress bar. The method never returns null on
            // any path shown.
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return createNotificationBuilder("downloader_channel", context)

            }
            // Posted at 0 of 100 progress. Callers can update the returned builder and notify
            // again with the same notificationId.
            notificationManager.notify(notificationId, mBuilder.build())


            return mBuilder
        } catch (ex: Exception) {
            FileLogger().logError(ex.message,"ViewUtil4",ex)
            return createNotificationBuilder("downloader_channel", context)
        }
    }

    fun isLessonDownloaded(context: Context, lesson: Lesson): Boolean {
        val path = context.filesDir.toString() + "/files/" + lesson.number + ".m4a"
        return File(path).exists()
    }

    fun pauseDownload(context: Context) {
        val appAccessor = AppConfig.accessor
        appAccessor.ready = false
        val stopped = currentDownload
        // With no tracked download, the method does nothing, and ready is left false.
        if (stopped != null) {
            currentDownload?.setCanceled(true)

            currentDownload?.getLesson()?.let {
                // The paused lesson is saved with status "PAUSE" and an empty second value.
                DatabaseDownloadHelper().saveItem(
                    context,
                    it.number,
                    "PAUSE", "", it
                )
            }

            val mNotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // cancelAll removes every notification this app has shown, not only the download one.
            mNotificationManager.cancelAll()
            appAccessor.ready = false
            // The field is cleared on the Timer's background thread after 2000 ms, and only if it
            // still holds the same task (an identity check).
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // a download started since the stop stays tracked
                    if (currentDownload === stopped) currentDownload = null
                }
            }, 2000)
        }
    }

    /**
     * Returns true when no item's lesson number equals lessonNumber, and true for an empty list.
     * An item whose lesson is null throws.
     */
    fun isNotQueued(lessons: MutableList<DownloadItem>, lessonNumber: String?): Boolean {
        return !lessons.any { item ->
            item.lesson!!.number.equals(lessonNumber)

        }


    }

    companion object {

        /**
         * Shared by all instances. pauseDownload reads it and clears it once the stopped task is
         * done.
         */
        var currentDownload: DownloadTask? = null
    }
}
