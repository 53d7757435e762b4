/*
 * Builds and posts the single ongoing media-style player notification for the lesson held in
 * AppConfig. Artwork, title and subtitle are first gathered into a MediaMetadataCompat, and its
 * description then fills the notification fields. Artwork comes from a locally saved image, from a
 * cached remote bitmap, or from an asynchronous Picasso load that calls showMediaNotification
 * again once the bitmap arrives. The companion fields are shared by every instance, so the cache
 * and the load target outlive the short-lived helper objects that callers create. Transport
 * buttons are broadcasts to NotificationReceiver, told apart by a "stat" extra, and the caller
 * picks whether the middle button pauses or plays.
 */
package com.garvodex.base.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.res.ResourcesCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import com.garvodex.base.activities.LocalNotifReceiver
import com.garvodex.base.service.NotificationReceiver
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import resources.R
import java.io.File

/**
 * Holds no instance state of its own: every call reads AppConfig afresh, so creating a new helper
 * for each call behaves the same as reusing one.
 */
class MediaNotificationHelper {

    // Kept across the short-lived instances, so Picasso's weakly held target lives until it loads.
    companion object {
        /**
         * Last remote artwork that finished loading; it is reused only while remoteArtworkAddress
         * equals the current lesson's image address.
         */
        private var remoteArtwork: Bitmap? = null
        /**
         * Address that remoteArtwork was loaded from; it acts as the cache key, so a lesson with a
         * different image address starts a fresh load.
         */
        private var remoteArtworkAddress: String? = null
        /**
         * Replaced on each new load, so only the most recent request is held strongly.
         */
        private var remoteArtworkTarget: Target? = null
    }

    // playerAction 0 adds a pause action, 1 adds a play action
    fun showMediaNotification(context: Context, playerAction: Int) {
        // Any failure while building or posting is logged and swallowed, so callers never see an
        // exception; since notify is the last step, a failure leaves any earlier notification as
        // it was.
        try {
            val runtime = AppConfig
            Log.d(runtime.testMarker, "Notification_status1:$playerAction")
            // Tapping the notification body opens LocalNotifReceiver with isLocalNotifPlayer set
            // to true; CLEAR_TOP together with SINGLE_TOP reuses an instance already on top of the
            // task instead of stacking a new one.
            val openPlayerIntent = Intent(context, LocalNotifReceiver::class.java)
            openPlayerIntent.putExtra("isLocalNotifPlayer", true)
            openPlayerIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            val openPlayerPendingIntent = PendingIntent.getActivity(
                context,
                0,
                openPlayerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val metadataBuilder = MediaMetadataCompat.Builder()
            val currentLesson = runtime.lesson
            // With no lesson, the default artwork and the app title are filled in, but nothing is
            // posted in the end, because notify only runs when a lesson is set.
            if (currentLesson == null) {
                metadataBuilder.putBitmap(
                    MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON,
                    BitmapFactory.decodeResource(context.resources, R.drawable.default_artwork)
                )
                metadataBuilder.putBitmap(
                    MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                    BitmapFactory.decodeResource(context.resources, R.drawable.default_artwork)
                )
                metadataBuilder.putBitmap(
                    MediaMetadataCompat.METADATA_KEY_ART,
                    BitmapFactory.decodeResource(context.resources, R.drawable.default_artwork)
                )
                metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "GarvoDex")
                metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "")
                metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 1)
                metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 1)
            } else {
                // getDir prefixes the name with "app_", so for lesson number 42 this looks for
                // app_images/42.jpg in the app's private storage.
                val directoryWrapper = ContextWrapper(context)
                val imageDirectory = directoryWrapper.getDir("images", Context.MODE_PRIVATE)
                val imageFile = File(imageDirectory, runtime.lesson?.number.toString() + ".jpg")
                // A locally saved image wins over the remote address; each of the three keys gets
                // its own decoded bitmap.
                if (imageFile.exists()) {
                    metadataBuilder.putBitmap(
                        MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON,
                        BitmapFactory.decodeFile(imageFile.path)
                    )
                    metadataBuilder.putBitmap(
                        MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                        BitmapFactory.decodeFile(imageFile.path)
                    )
                    metadataBuilder.putBitmap(
                        MediaMetadataCompat.METADATA_KEY_ART,
                        BitmapFactory.decodeFile(imageFile.path)
                    )
                } else {
                    // A missing or empty image address leaves the notification without artwork,
                    // while the title and subtitle are still set below.
                    if (runtime.lesson?.image == null || runtime.lesson?.image?.isEmpty() == true) {
                    } else if (remoteArtwork != null && remoteArtworkAddress == runtime.lesson?.image) {
                        // Cache hit: the bitmap stored by an earlier load for this same address is
                        // reused without another request.
                        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, remoteArtwork)
                        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, remoteArtwork)
                        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, remoteArtwork)
                    } else {
                        // Cache miss: this call goes on and posts the notification without artwork
                        // while Picasso loads the image in the background.
                        val imageAddress = runtime.lesson?.image
                        remoteArtworkTarget = object : Target {
                            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                                metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap)
                                metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
                                metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap)
                                // The redraw happens only when a real bitmap arrived and the
                                // lesson still has the same image address, so a load that finishes
                                // after the lesson changed is not cached under the wrong lesson.
                                // The second call takes the cache-hit branch, so it starts no
                                // further load.
                                if (bitmap != null && runtime.lesson?.image == imageAddress) {
                                    remoteArtwork = bitmap
                                    remoteArtworkAddress = imageAddress
                                    showMediaNotification(context, playerAction)
                                }
                            }

                            // A failed load leaves the cache unchanged, so the next call for this
                            // address tries to load it again.
                            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}

                            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                        }
                        Picasso.get().load(imageAddress).into(remoteArtworkTarget!!)
                    }
                }
                metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, runtime.lesson?.title)
                metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, runtime.lesson?.description)
                metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 1)
                metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 1)
            }
            // Building the metadata first lets the notification read the title, subtitle and icon
            // from its description, whichever branch filled them.
            val metadata = metadataBuilder.build()
            val description = metadata.description
            val notificationBuilder = NotificationCompat.Builder(context, "garvodex")
            // setOnlyAlertOnce keeps the frequent re-posts from alerting again, and the delete
            // intent sends an ACTION_STOP media button event when the notification is cleared. The
            // compact-view indexes follow the order of the addAction calls below: prev is 0, pause
            // or play is 1 and next is 2, so close shows only in the expanded view.
            notificationBuilder
                .setContentTitle(TextHelper().stripHtml(description.title.toString()))
                .setContentText(TextHelper().stripHtml(description.subtitle.toString()))
                .setLargeIcon(description.iconBitmap)
                .setSubText(description.description)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setStyle(
                    MediaStyle()
                        .setShowActionsInCompactView(0, 1, 2)
                )
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            notificationBuilder.setSmallIcon(R.drawable.notification_icon)
            notificationBuilder.color = ResourcesCompat.getColor(context.resources, R.color.notification_color, context.theme)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Channels exist only from Android O. Creating the same "garvodex" id again on every
            // call does not reset the user's settings for it, and low importance with no sound
            // keeps the updates quiet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel = NotificationChannel("garvodex", "garvodex player", NotificationManager.IMPORTANCE_LOW)
                notificationChannel.setSound(null, null)
                notificationChannel.setShowBadge(false)
                notificationManager.createNotificationChannel(notificationChannel)
                notificationBuilder.setChannelId("garvodex")
            }
            // Every button targets the same receiver and differs only in its "stat" extra.
            // PendingIntent matching ignores extras, so the distinct request codes 9, 10, 12 and
            // 13 keep the buttons from collapsing into one intent. Pause and play share 10 because
            // only one of them appears in a given notification, and FLAG_UPDATE_CURRENT swaps in
            // the new extra.
            val previousActionIntent = Intent(context, NotificationReceiver::class.java)
            previousActionIntent.putExtra("stat", "prev")
            val previousActionPendingIntent = PendingIntent.getBroadcast(
                context,
                9,
                previousActionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            notificationBuilder.addAction(
                NotificationCompat.Action(
                    android.R.drawable.ic_media_previous,
                    "prev",
                    previousActionPendingIntent
                )
            )
            // Any playerAction other than 0 or 1 adds no middle button; the compact slots then
            // show prev, next and close.
            when (playerAction) {
                0 -> {
                    Log.d(runtime.testMarker, "Notification_status:$playerAction")
                    val pauseActionIntent = Intent(context, NotificationReceiver::class.java)
                    pauseActionIntent.putExtra("stat", "pause")
                    val pauseActionPendingIntent = PendingIntent.getBroadcast(
                        context,
                        10,
                        pauseActionIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    notificationBuilder.addAction(
                        NotificationCompat.Action(
                            android.R.drawable.ic_media_pause,
                            "Pause",
                            pauseActionPendingIntent
                        )
                    )
                }

                1 -> {
                    Log.d(runtime.testMarker, "Notification_status:$playerAction")
                    val playActionIntent = Intent(context, NotificationReceiver::class.java)
                    playActionIntent.putExtra("stat", "play")
                    val playActionPendingIntent = PendingIntent.getBroadcast(
                        context,
                        10,
                        playActionIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    notificationBuilder.addAction(
                        NotificationCompat.Action(
                            android.R.drawable.ic_media_play,
                            "play",
                            playActionPendingIntent
                        )
                    )
                }
            }
            val nextActionIntent = Intent(context, NotificationReceiver::class.java)
            nextActionIntent.putExtra("stat", "next")
            val nextActionPendingIntent = PendingIntent.getBroadcast(
                context,
                12,
                nextActionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            notificationBuilder.addAction(
                NotificationCompat.Action(
                    android.R.drawable.ic_media_next,
                    "next",
                    nextActionPendingIntent
                )
            )
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX)
            val closeActionIntent = Intent(context, NotificationReceiver::class.java)
            closeActionIntent.putExtra("stat", "close")
            val closeActionPendingIntent = PendingIntent.getBroadcast(
                context,
                13,
                closeActionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            notificationBuilder.addAction(
                NotificationCompat.Action(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    "close",
                    closeActionPendingIntent
                )
            )
            notificationBuilder.setContentIntent(openPlayerPendingIntent)
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX)
            // The id is fixed at 1, so every call replaces the previous player notification rather
            // than adding another.
            if (runtime.lesson != null) {
                notificationManager.notify(1, notificationBuilder.build())
            }
        } catch (exception: Exception) {
            FileLogger().logError(exception.message, "MediaStyleHelper1", exception)
            val runtime = AppConfig
            Log.d(runtime.testMarker, "Notification_status:" + exception.message)
        }
    }
}
