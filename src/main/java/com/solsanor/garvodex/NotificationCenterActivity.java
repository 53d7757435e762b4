/*
 * Shows the notifications stored in the event database as a list. The list is reloaded on every
 * resume and after each action from the options sheet. The showAll flag is the shared state: the
 * options sheet receives it, MoreMenuCallback changes it, and loadNotifications passes its
 * negation to the database query. Each reload replaces the adapter instead of updating the old
 * one.
 */
package com.solsanor.garvodex;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.NotificationAdapter;
import app.database.EventDatabaseHelper;
import app.home.BaseActivity;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;
import app.sheet.ItemOptionsSheet;

import com.garvodex.base.utils.UiUtils;
import com.solsanor.classes.Classes;

import java.util.ArrayList;
import java.util.List;

public class NotificationCenterActivity extends BaseActivity
{
    // Notification list
    List notifications = new ArrayList();
    /**
     * Starts true on each new activity instance; only MoreMenuCallback changes it.
     */
    boolean showAll = true;

    // Views
    RecyclerView notificationList;
    ImageButton backButton;
    ImageButton moreButton;

    /**
     * Static entry point through which MoreMenuCallback reloads the list without calling the
     * private loader directly.
     */
    static void refreshNotifications(NotificationCenterActivity activity)
    {
        activity.loadNotifications();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityNotificationCenter);

        initViews();
        setListeners();
    }

    private void initViews()
    {
        // Points the shared static context at this screen; onResume sets it again.
        Classes.appContext = this;
        notificationList = (RecyclerView) findViewById(ResourceIds.recyclerList);
        backButton = (ImageButton) findViewById(ResourceIds.backButton);
        moreButton = (ImageButton) findViewById(ResourceIds.moreButton);
    }

    private void setListeners()
    {
        backButton.setOnClickListener(v -> onBackClick(v));
        moreButton.setOnClickListener(v -> onMoreClick(v));
    }

    private void onBackClick(View view)
    {
        finish();
    }

    private void onMoreClick(View view)
    {
        // The sheet receives the current showAll value along with the callback that will change
        // it.
        ItemOptionsSheet popup = new ItemOptionsSheet(new MoreMenuCallback(this, view), showAll);
        popup.show(getSupportFragmentManager(), "NotificationCenterMore");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clears a static flag on LessoneActivity whenever this screen is destroyed.
        LessoneActivity.autoScrollEnabled = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Classes.appContext = this;
        setupServerStatusView(this, (ImageView) findViewById(ResourceIds.serverStatusIcon));
        new UiUtils().applyBottomBarInsets(this, findViewById(ResourceIds.notificationBottomNav), getLlContainer(), getBottomNavHolder());
        // Reloading here picks up changes made on other screens each time this one returns to the
        // front.
        loadNotifications();
    }

    private void loadNotifications()
    {
        // The negation means onShowUnread, which sets showAll to false, sends true to the query.
        notifications = new EventDatabaseHelper().getNotifications(NotificationCenterActivity.this, !showAll);
        notificationList.setLayoutManager(new LinearLayoutManager(this));
        // A new layout manager and adapter replace the old ones on every load.
        notificationList.setAdapter(new NotificationAdapter(this, getSupportFragmentManager(), notifications));
    }
}
