/*
 * Carries out the actions of the notification screen's options sheet. Clear-all and mark-all-read
 * change rows in the event database, while show-all and show-unread set the activity's showAll
 * flag. Each action then reloads the list through refreshNotifications. The view is used only for
 * its context.
 */
package com.solsanor.garvodex;

import android.view.View;

import app.database.EventDatabaseHelper;

import listeners.MoreMenuListener;

class MoreMenuCallback implements MoreMenuListener
{
    /**
     * Package-private fields of the activity are written directly.
     */
    final NotificationCenterActivity activity;
    final View view;

    MoreMenuCallback(NotificationCenterActivity activity, View view)
    {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClearAll()
    {
        new EventDatabaseHelper().deleteAllNotifications(view.getContext());
        NotificationCenterActivity.refreshNotifications(activity);
    }

    @Override
    public void onShowAll()
    {
        // The flag must be set before the refresh, since loadNotifications reads it.
        activity.showAll = true;
        NotificationCenterActivity.refreshNotifications(activity);
    }

    @Override
    public void onMarkAllRead()
    {
        new EventDatabaseHelper().markAllNotificationsRead(view.getContext());
        NotificationCenterActivity.refreshNotifications(activity);
    }

    @Override
    public void onShowUnread()
    {
        // false makes loadNotifications pass true to getNotifications.
        activity.showAll = false;
        NotificationCenterActivity.refreshNotifications(activity);
    }
}
