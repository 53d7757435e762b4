/*
 * Posts local reminder notifications that lead logged-out users into SplashActivity to register.
 * Each public trigger queues its check on one single-thread executor, so checks run off the
 * calling thread, one at a time and in call order. The registration check compares a stored
 * timestamp against reminderIntervalMs, which the constructor shortens when an AppConfig flag is
 * on, while the support check reads a stored count. Both build an intent and hand it to
 * showReminderNotification, which creates the channel and posts only when notification permission
 * is granted.
 */
package com.solsanor.utils;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.garvodex.base.utils.AppConfig;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.UserManager;
import com.solsanor.garvodex.SplashActivity;
import com.solsanor.classes.Classes;

import app.resources.ColorIds;
import compat.ContextHelper;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.resources.DrawableIds;
import app.resources.StringIds;

public class ReminderScheduler {
    private final Context context;
    /**
     * Three days is 259,200,000 ms, which still fits in an int.
     */
    private int reminderIntervalMs = 3 * 24 * 60 * 60 * 1000; // Minimum age of the stored timestamp before the registration reminder is shown

   ExecutorService executor = Executors.newSingleThreadExecutor();

    public ReminderScheduler(Context context) {
        this.context = context;
        AppConfig appConfig = new AppConfig(context);
        if (appConfig.isFlagEnabled(context)){
            reminderIntervalMs = 5 * 60 * 1000; // 5 minutes
        }
    }

    /**
     * The builder is fully set up before the permission check, so a missing permission drops the
     * reminder silently.
     */
    private void showReminderNotification(Context context, PendingIntent resultIntent, String title, String text, int id) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        NotificationCompat.Builder mBuilder = createNotificationBuilder("events_channel", context);
        mBuilder.setContentIntent(resultIntent);
        mBuilder.setOngoing(false);
        mBuilder.setAutoCancel(true);
        mBuilder.setColor(context.getResources().getColor(ColorIds.notificationColor));
        mBuilder.setSmallIcon(DrawableIds.notificationIcon);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(text);

        int notifId = id;
        if (ContextHelper.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        notificationManager.notify(notifId, mBuilder.build());
    }

    /**
     * Creates the channel on Android 8.0 and later, where notifications on a missing channel are
     * not shown. Calling it again with the same id is allowed, so it runs before every
     * notification.
     */
    private static NotificationCompat.Builder createNotificationBuilder(String CHANNEL_ID, Context context) {

        try {

            // Always create or ensure the channel exists
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Podlane", NotificationManager.IMPORTANCE_LOW);

                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);


                NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                if (notifManager != null) {
                    notifManager.createNotificationChannel(notificationChannel);
                }
            }
        } catch (Exception e) {
            FileLogger fileLogger = new FileLogger();
            fileLogger.logError(e.getMessage(), "InternalReminderHelper1", e);
        }

        return new NotificationCompat.Builder(context, CHANNEL_ID);
    }


    // Shows the registration reminder once enough time has passed since the stored timestamp
    private void checkRegistrationReminder() {
        UserManager userManager = new UserManager();
        if(userManager.isLoggedOut(context)) {
            // Check if enough time has passed since the stored timestamp
            String tmp = Classes.preferences.getRegistrationTimestamp();
            // On the first call no timestamp exists, so the current time is stored and no reminder
            // is shown; later calls measure from it.
            if (tmp != null) {
                long timestamp = Long.parseLong(tmp);
                long currentTime = (new Date()).getTime();
                // The comparison is strictly greater: with the three-day interval, a timestamp of
                // 1,000,000 triggers once the clock passes 260,200,000.
                if (currentTime - timestamp > reminderIntervalMs) {

                    Intent resultIntent;
                    resultIntent = new Intent(context, SplashActivity.class);
                    resultIntent.putExtra("type", "register");
                    resultIntent.putExtra("data", "");
                    resultIntent.putExtra("from", "local");
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // Request code 0 keeps this PendingIntent apart from the support one, whose
                    // intent differs only in extras, and FLAG_ONE_SHOT lets it fire only once.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT
                    );
                    // Id 1000 differs from the support reminder's 1001, so the two notifications
                    // can be shown side by side, and repeating one replaces it.
                    showReminderNotification(context, pendingIntent, context.getString(StringIds.reminderTitle), context.getString(StringIds.registerReminderText), 1000);
                }
            } else {
                Date date = new Date();
                // The timestamp is stored as a decimal string, which Long.parseLong above reads
                // back.
                Classes.preferences.setRegistrationTimestamp(String.valueOf(date.getTime()));
            }
        }
    }

    private void checkSupportReminder() {
        UserManager userManager = new UserManager();
        if(userManager.isLoggedOut(context)) {
            String tmp = Classes.preferences.getSupportCount();
            // initDefaults seeds the count with "0". Two or more triggers the reminder.
            Objects.requireNonNull(tmp);
            // A non-numeric count makes Long.parseLong throw, ending this task without a
            // notification.
            if (Long.parseLong(tmp) >= 2) {
                Intent resultIntent;
                resultIntent = new Intent(context, SplashActivity.class);
                resultIntent.putExtra("type", "register_support");
                resultIntent.putExtra("data", "");
                resultIntent.putExtra("from", "local");
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, resultIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT
                );
                showReminderNotification(context, pendingIntent, context.getString(StringIds.reminderTitle), context.getString(StringIds.supportReminderText), 1001);
            }
        }
    }

    // Trigger the reminder for registration page
    public void triggerRegistrationReminder() {
        // Returns immediately; the check and any notification happen later on the executor thread.
        executor.execute(this::checkRegistrationReminder);
    }

    // Trigger the reminder for support page
    public void triggerSupportReminder() {
        executor.execute(this::checkSupportReminder);
    }
}
