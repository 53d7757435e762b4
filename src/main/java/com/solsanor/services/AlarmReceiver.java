/*
 * Runs on each alarm broadcast: it rebuilds the shared preferences holder, then asks
 * ReminderScheduler to fire the registration reminder and after it the support reminder. Any
 * exception is written to the file log and to logcat instead of leaving onReceive.
 */
package com.solsanor.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garvodex.base.utils.AppPreferences;
import com.garvodex.base.utils.FileLogger;
import com.solsanor.classes.Classes;
import com.solsanor.utils.ReminderScheduler;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try
        {
            // In a new process no screen has set up the shared preferences that the reminders read.
            Classes.preferences = new AppPreferences(context);
            Classes.preferences.initDefaults();
            ReminderScheduler reminderScheduler = new ReminderScheduler(context);
            // Both reminders share one try block, so if the registration reminder throws, the
            // support reminder is skipped for this alarm.
            reminderScheduler.triggerRegistrationReminder();
            reminderScheduler.triggerSupportReminder();
        }
        catch (Exception ex)
        {
            new FileLogger().logError(ex.getMessage(), "AlarmReceiver", ex);
            Log.d(Classes.testValue, "alarm:" + ex.getMessage());
        }
    }
}
