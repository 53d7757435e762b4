/*
 * Carries out the options-sheet actions for one notification row. Marking read and deleting each
 * update the stored record through EventDatabaseHelper first, then change the adapter's in-memory
 * data and refresh the list.
 */
package app.adapter;

import com.garvodex.base.base.NotificationConfig;

import java.util.concurrent.atomic.AtomicInteger;

import app.database.EventDatabaseHelper;

import callbacks.NotificationCallback;

class NotificationActions implements NotificationCallback {
    final NotificationAdapter adapter;
    final NotificationConfig notification;
    /**
     * Row index captured when the row was bound. onMarkRead uses it to refresh just that row.
     */
    final AtomicInteger position;

    NotificationActions(NotificationAdapter adapter, NotificationConfig notification, AtomicInteger position) {
        this.adapter = adapter;
        this.notification = notification;
        this.position = position;
    }

    @Override
    public void onMarkRead() {
        EventDatabaseHelper eventDatabaseHelper = new EventDatabaseHelper();
        eventDatabaseHelper.markNotificationRead(this.adapter.context, String.valueOf(this.notification.getId()));
        // Setting the in-memory flag lets the rebind hide the unread dot without reloading
        // notifications from storage.
        this.notification.setRead(true);
        this.adapter.notifyItemChanged(this.position.get());
    }

    @Override
    public void delete() {
        EventDatabaseHelper eventDatabaseHelper = new EventDatabaseHelper();
        eventDatabaseHelper.deleteNotification(this.adapter.context, String.valueOf(this.notification.getId()));
        this.adapter.notifications.remove(this.notification);
        // Rebind everything so the removed row disappears and stored positions stay valid
        this.adapter.notifyDataSetChanged();
    }
}
