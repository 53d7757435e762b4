/*
 * Lists notifications, each row showing title, body, an optional image and an unread dot. A tap on
 * a row marks the notification read in storage and starts the Intent that buildIntent derives from
 * the notification's source, landing and type. The more button opens DeleteOptionsSheet with a
 * NotificationActions bound to that row. NotificationActions uses this adapter's context and
 * notifications list to mark the item read or remove it.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvodex.base.base.NotificationConfig;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.UiUtils;
import com.solsanor.garvodex.HomeActivity;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.database.EventDatabaseHelper;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;
import app.sheet.DeleteOptionsSheet;

import callbacks.NotificationCallback;

public class NotificationAdapter extends RecyclerView.Adapter {
    /**
     * Holds NotificationConfig items. It is package-visible because NotificationActions removes
     * deleted items from it.
     */
    final List notifications;
    Context context;
    /**
     * Fragment manager used to show the per-row options sheet.
     */
    FragmentManager fragment;

    public NotificationAdapter(Context context, FragmentManager fragment, List notificationConfigs) {
        this.notifications = notificationConfigs;
        this.context = context;
        this.fragment = fragment;
    }

    static class NotificationViewHolder extends RecyclerView.ViewHolder {
        TextView bodyText;

        RoundedImageView image;

        ImageButton moreButton;

        TextView titleText;

        View unreadDot;

        NotificationViewHolder(View view) {
            super(view);
            this.image = view.findViewById(ResourceIds.notificationImage);
            this.moreButton = (ImageButton) view.findViewById(ResourceIds.notificationMore);
            this.titleText = view.findViewById(ResourceIds.notificationTitle);
            this.bodyText = view.findViewById(ResourceIds.notificationBody);
            this.unreadDot = view.findViewById(ResourceIds.notificationUnreadDot);
        }
    }

    /**
     * For source "mautic", landing "web" gives a VIEW Intent on the click action, and otherwise a
     * non-empty type opens HomeActivity. For source "local", the type itself is checked for "web".
     * For any other source, only a non-empty type leads to HomeActivity. Any other case returns
     * null; for example, source "mautic" with landing "app" and an empty type starts nothing.
     */
    private Intent buildIntent(NotificationConfig item) {
        if (item.getSource().contentEquals("mautic")) {
            if (item.getLanding().contentEquals("web")) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(item.getClickAction()));
                intent.addFlags(268435456);
                return intent;
            } else if (!item.getType().isEmpty()) {
                Intent intent2 = new Intent(this.context, HomeActivity.class);
                // Deep-link data and type are passed through HomeActivity's static fields rather
                // than as Intent extras. They are set before the start, and the next such tap
                // overwrites them.
                HomeActivity.deepLinkData = item.getData();
                HomeActivity.deepLinkType = item.getType();
                return intent2;
            }
        } else if (item.getSource().contentEquals("local")) {
            if (item.getType().contentEquals("web")) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(item.getClickAction()));
                intent.addFlags(268435456);
                return intent;
            } else if (!item.getType().isEmpty()) {
                Intent intent2 = new Intent(this.context, HomeActivity.class);
                HomeActivity.deepLinkData = item.getData();
                HomeActivity.deepLinkType = item.getType();
                return intent2;
            }
        } else if (!item.getType().isEmpty()) {
            Intent intent2 = new Intent(this.context, HomeActivity.class);
            HomeActivity.deepLinkData = item.getData();
            HomeActivity.deepLinkType = item.getType();
            return intent2;
        }
        return null;
    }

    private void showMoreMenu(NotificationConfig notificationConfig, AtomicInteger atomicInteger, View view) {
        NotificationCallback callback = new NotificationActions(this, notificationConfig, atomicInteger);
        new DeleteOptionsSheet(callback).show(this.fragment, "NotificationCenterItemMore");
    }

    private void onItemClick(NotificationConfig notificationConfig, View view) {
        // Only the stored record is marked read here, before the Intent is built. This happens
        // even when no Intent results, and the in-memory flag and the dot stay as they are.
        new EventDatabaseHelper().markNotificationRead(this.context, String.valueOf(notificationConfig.getId()));
        try {
            Intent intent2 = buildIntent(notificationConfig);
            if (intent2 != null) {
                this.context.startActivity(intent2, (Bundle) null);
            }
        } catch (Exception e) {
            // Failures in building or starting the Intent, such as a URI with no matching
            // activity, are logged and the tap is dropped.
            new FileLogger().logError(e.getMessage(), "NotificationCenterAdapter1", e);
        }
    }

    @Override
    public int getItemCount() {
        List list = this.notifications;
        return list != null ? list.size() : 0;
    }

    public void bindNotification(NotificationViewHolder noticeVh, int i) {
        final NotificationConfig notificationConfig = (NotificationConfig) this.notifications.get(i);

        noticeVh.titleText.setText(notificationConfig.getTitle());
        noticeVh.bodyText.setText(notificationConfig.getBody());
        if (notificationConfig.isRead()) {
            // INVISIBLE keeps the dot's space, so text lines up the same in read and unread rows.
            noticeVh.unreadDot.setVisibility(View.INVISIBLE);
        } else {
            noticeVh.unreadDot.setVisibility(View.VISIBLE);
        }

        if (notificationConfig.getImage().isEmpty()) {
            // An empty image path collapses the image view entirely.
            noticeVh.image.setVisibility(View.GONE);
        } else {
            noticeVh.image.setVisibility(View.VISIBLE);
            new UiUtils().loadImageFile(this.context, noticeVh.image, notificationConfig.getImage());
        }

        // The index is fixed at bind time. Because delete repaints the whole list, every remaining
        // row gets a fresh index after a removal.
        final AtomicInteger atomicInteger = new AtomicInteger(i);
        noticeVh.moreButton.setOnClickListener(view -> showMoreMenu(notificationConfig, atomicInteger, view));

        noticeVh.itemView.setOnClickListener(view -> onItemClick(notificationConfig, view));
    }

    @Override
    public NotificationAdapter.NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View noticeView = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.notificationItem, viewGroup, false);
        return new NotificationViewHolder(noticeView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindNotification((NotificationAdapter.NotificationViewHolder) holder, position);
    }
}
