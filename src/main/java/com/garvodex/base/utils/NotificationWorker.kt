/*
 * Runs as WorkManager work that turns a Java-serialized NotificationConfig from its input data
 * into a posted notification. doWork decodes the config, and showNotification then records it
 * through EventDatabaseHelper, builds the notification, optionally downloads an image for it,
 * attaches the tap action from buildContentIntent, ensures the channel exists, and posts it. The
 * tap action depends on the config's source, landing and type fields: it opens either a web link
 * or the activity named by activityClassName, with the config in its extras.
 */
package com.garvodex.base.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.garvodex.base.base.NotificationConfig
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import app.database.EventDatabaseHelper
import compat.ContextColors
import app.resources.StringIds as AppStrings
import app.resources.ColorIds
import app.resources.DrawableIds as NotificationIcons
import java.io.ByteArrayInputStream
import java.io.ObjectInputStream
import java.net.HttpURLConnection
import java.net.URL

class NotificationWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    private val activityClassName = "com.solsanor.garvodex.SplashActivity"

    /**
     * The bytes must hold a NotificationConfig written by ObjectOutputStream, as Notify.serialize
     * produces; any other object makes the cast throw ClassCastException.
     */
    private fun deserializeConfig(byteArray: ByteArray): NotificationConfig {
        val readObject = ObjectInputStream(ByteArrayInputStream(byteArray)).readObject()
        return readObject as NotificationConfig
    }

    /**
     * Fetches the image synchronously on the worker thread. Any connection or read error is logged
     * and yields null, and decodeStream also returns null for data it cannot decode. The stream is
     * closed by use, and the connection is disconnected in finally whenever it was opened.
     */
    private fun downloadImage(imageUrl: String): Bitmap? {
        var connection: HttpURLConnection? = null
        return try {
            connection = FirebasePerfUrlConnection.instrument(URL(imageUrl).openConnection()) as HttpURLConnection
            connection.setDoInput(true)
            connection.connect()
            connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            FileLogger().logError(e.message, "Notify3", e)
            e.printStackTrace()
            null
        } finally {
            connection?.disconnect()
        }
    }

    // Intent flags: FLAG_ACTIVITY_NEW_TASK; PendingIntent flags: FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE
    private fun buildContentIntent(context: Context, notificationConfig: NotificationConfig): PendingIntent? {
        // Mautic and local sources open clickAction as a web URL when landing is "web". Otherwise,
        // and for any other source, a non-empty type opens the app activity, and an empty type
        // gives no tap action (null).
        return if (notificationConfig.source.contentEquals("mautic")) {
            if (notificationConfig.landing.contentEquals("web")) {
                val intent = Intent("android.intent.action.VIEW", Uri.parse(notificationConfig.clickAction))
                intent.addFlags(268435456)
                PendingIntent.getActivity(context, 0, intent, 201326592)
            } else if (notificationConfig.type.length > 0) {
                // Class.forName resolves the activity by name, so activityClassName must match a
                // class present in the app.
                val intent = Intent(context, Class.forName(activityClassName))
                val bundle = Bundle()
                bundle.putString("id", notificationConfig.id.toString())
                bundle.putString("type", notificationConfig.type)
                bundle.putString("data", notificationConfig.data)
                // Only the mautic path passes clickAction on, under the tracker key.
                bundle.putString("tracker", notificationConfig.clickAction)
                bundle.putString("originalData", notificationConfig.originalData)
                intent.putExtras(bundle)
                PendingIntent.getActivity(context, 0, intent, 201326592)
            } else {
                null
            }
        } else if (notificationConfig.source.contentEquals("local")) {
            if (notificationConfig.landing.contentEquals("web")) {
                val intent = Intent("android.intent.action.VIEW", Uri.parse(notificationConfig.clickAction))
                intent.addFlags(268435456)
                PendingIntent.getActivity(context, 0, intent, 201326592)
            } else if (notificationConfig.type.length > 0) {
                val intent = Intent(context, Class.forName(activityClassName))
                val bundle = Bundle()
                bundle.putString("id", notificationConfig.id.toString())
                bundle.putString("type", notificationConfig.type)
                bundle.putString("data", notificationConfig.data)
                bundle.putString("originalData", notificationConfig.originalData)
                intent.putExtras(bundle)
                PendingIntent.getActivity(context, 0, intent, 201326592)
            } else {
                null
            }
        } else if (notificationConfig.type.length > 0) {
            val intent = Intent(context, Class.forName(activityClassName))
            val bundle = Bundle()
            bundle.putString("id", notificationConfig.id.toString())
            bundle.putString("type", notificationConfig.type)
            bundle.putString("data", notificationConfig.data)
            bundle.putString("originalData", notificationConfig.originalData)
            intent.putExtras(bundle)
            PendingIntent.getActivity(context, 0, intent, 201326592)
        } else {
            null
        }
    }

    private fun showNotification(context: Context, notificationConfig: NotificationConfig) {
        // The notification is recorded before anything is built, so it is stored even if building
        // or posting fails later.
        EventDatabaseHelper().insertNotification(context, notificationConfig)
        
        val notificationChannelID = context.getString(AppStrings.notificationChannelId)
        val defaultUri = RingtoneManager.getDefaultUri(2)
        val builder = NotificationCompat.Builder(context, notificationChannelID)

        builder.setContentTitle(notificationConfig.title).setContentText(notificationConfig.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notificationConfig.body)).setAutoCancel(true).setSound(defaultUri)

        // With a non-empty image URL and a decoded bitmap, BigPictureStyle replaces the
        // BigTextStyle set above, and the bitmap also becomes the large icon. If no bitmap is
        // decoded, the text style stays.
        if (notificationConfig.image.length > 0) {
            try {
                val bitmap = downloadImage(notificationConfig.image)
                if (bitmap != null) {
                    builder.setLargeIcon(bitmap)
                    builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                }
            } catch (e: Exception) {
                FileLogger().logError(e.message, "Notify1", e)
            }
        }

        builder.setContentIntent(buildContentIntent(context, notificationConfig))
        builder.setColor(ContextColors.getColor(context.resources, ColorIds.notificationColor, context.theme))
        builder.setSmallIcon(NotificationIcons.notificationIcon)

        val notificationManager = context.getSystemService("notification") as NotificationManager
        // Notification channels exist from API 26 on. Creating a channel whose ID already exists
        // does not add a second one, so repeating this on every run leaves a single channel.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(NotificationChannel(notificationChannelID, "Garvodex", 3))
        }

        // A fixed ID of 0 means each new notification replaces any earlier one from this app
        // posted with ID 0.
        notificationManager.notify(0, builder.build())
    }

    override fun doWork(): Result {
        // The key matches the one Notify.scheduleNotification writes. Missing data skips the
        // notification but still reports success, so WorkManager does not retry.
        val serializedData = inputData.getByteArray("serializable_object")
        if (serializedData != null) {
            showNotification(applicationContext, deserializeConfig(serializedData))
        }
        return Result.success()
    }
}
