package com.garvodex.base.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.database.DatabaseDownloadHelper
import event.TaskEvent
import kotlinx.coroutines.isActive

/**
 * Downloads the queued lessons one after another while "download all" is on (start_download_all
 * "1"), each as the lesson screen downloads one; with "0" it pauses the download it started.
 */
class DownloadQueueRunner {

    /** Safe from any thread and to call again: the queue is taken on the main thread. */
    fun start(context: Context) {
        val app = context.applicationContext
        Handler(Looper.getMainLooper()).post { next(app) }
    }

    private fun next(context: Context) {
        if (AppPreferences(context).startDownloadAll != "1") {
            if (running != null && running === LessonDownloadHelper.currentDownload) LessonDownloadHelper().pauseDownload(context)
            return
        }
        // one download at a time, the lesson screen's included; a stopped task that pauseDownload still holds runs no more
        if (LessonDownloadHelper.currentDownload?.isActive == true) return
        val lesson = DatabaseDownloadHelper().getActiveItem(context)?.lesson ?: return
        val task = DownloadTask()
        running = task
        LessonDownloadHelper.currentDownload = task
        val notification = LessonDownloadHelper().buildDownloadNotification(context, lesson)
        task.start(context, lesson, true).observeForever { event ->
            // a cancelled task's last progress must not overwrite the state its canceller wrote
            if (event is TaskEvent.Progress && task.isActive) {
                DatabaseDownloadHelper().saveItem(context, lesson.number, "DOWNLOADING", "" + event.progress, lesson)
                notification?.setContentText("${event.progress}%")?.setProgress(100, event.progress, false)
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    NotificationManagerCompat.from(context).notify(LessonDownloadHelper().notificationId, notification!!.build())
                }
            } else if (event is TaskEvent.Error) {
                // a null message is success
                NotificationManagerCompat.from(context).cancel(LessonDownloadHelper().notificationId)
                val done = event.message == null
                DatabaseDownloadHelper().saveItem(context, lesson.number, if (done) "DONE" else "PAUSE", if (done) "100" else "", lesson)
                running = null
                // the lesson screen may have started its own download meanwhile
                if (LessonDownloadHelper.currentDownload === task) LessonDownloadHelper.currentDownload = null
                next(context)
            }
        }
    }

    companion object {
        /** The download this runner started; the lesson screen may replace it as currentDownload. */
        private var running: DownloadTask? = null
    }
}
