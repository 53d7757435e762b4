/*
 * Runs as a background work job that posts one notification which, when tapped, opens
 * HomeActivity. doWork reads an integer id from the job's input data and hands it to
 * showNotification, which builds the notification and posts it under that id. The channel id comes
 * from a string resource. On Android O and later the channel is created before posting. Any
 * exception while building or posting is logged through FileLogger and swallowed, so the job
 * reports success whether or not the notification appeared.
 */
package com.solsanor.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.garvodex.base.utils.FileLogger;
import com.solsanor.garvodex.HomeActivity;

import app.resources.DrawableIds;
import app.resources.StringIds;
import app.resources.ColorIds;

public class NotifyWork extends Worker {
    /**
     * Kept from the constructor because showNotification needs it for the intent, the resources
     * and the notification system service.
     */
    private Context context;

    public NotifyWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context=context;
    }

    private void showNotification(int id) {
        try {
            Intent notificationIntent = new Intent(context, HomeActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // FLAG_ONE_SHOT lets this pending intent be sent only once, and FLAG_IMMUTABLE stops
            // other apps from altering the intent. Recent Android versions require an explicit
            // mutability flag.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            String channelId = context.getString(StringIds.channelId);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle("Garvodex")
                    .setContentText("Time to play playlist")
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(contentIntent);
            notification.setColor(context.getResources().getColor(ColorIds.accent));
            notification.setSmallIcon(DrawableIds.notificationIcon);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels only exist from API 26. On those versions a notification
            // posted to a channel that was never created is not shown, so the channel must be
            // created before notify.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(
                        new NotificationChannel(channelId,
                                "Channel human readable title",
                                NotificationManager.IMPORTANCE_DEFAULT));
            }

            // Priority only affects devices below Android O. On newer devices the channel
            // importance set above decides how the notification is shown.
            notification.setPriority(Notification.PRIORITY_HIGH);
            Notification notificationx = notification.build();
            // Posting under an id that is already showing replaces that notification rather than
            // adding a second one.
            notificationManager.notify(id, notificationx);
        } catch (Exception ignored) {
            new FileLogger().logError(ignored.getMessage(),"NotifyWork1",ignored);
        }


    }

    @NonNull
    @Override
    public Result doWork() {

        // When the key is missing the id falls back to 0, so jobs started without it all share id
        // 0 and replace one another.
        int notificationId = getInputData().getInt("notification_id", 0);

        showNotification(notificationId);

        // Success is returned even when showNotification failed, because it catches its own
        // exceptions.
        return Result.success();
    }
}
