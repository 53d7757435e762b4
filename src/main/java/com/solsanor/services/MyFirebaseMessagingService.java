/*
 * Handles incoming push messages, first firing a "notification_receive" link event for each one.
 * For a logged-in user it then fetches the messaging token asynchronously and reports a "received"
 * stat carrying the message data as JSON. The message is turned into a NotificationConfig and
 * scheduled through Notify. Title, body and image come from the notification payload when one is
 * present, and otherwise from the data map. In both cases a message without a non-empty title
 * shows nothing, and any exception is written to the file log.
 */
package com.solsanor.services;

import com.google.android.gms.tasks.Task;

import android.net.Uri;

import com.garvodex.base.base.NotificationConfig;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.Notify;
import com.garvodex.base.utils.UserManager;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.solsanor.utils.LinkOpener;

import java.util.Date;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Token changes are not stored here; the stat report fetches the current token each time
     * instead.
     */
    @Override
    public void onNewToken(String token) {
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try
        {
            LinkOpener.openLink(this, "notification_receive", "");
            // The receipt time in milliseconds becomes the notification id, so messages arriving
            // in the same millisecond share an id.
            long uniqueId = new Date().getTime();

            //code for show message handle result
            if(new UserManager().isLoggedIn(this)) {
                String jsonObject = new Gson().toJson(message.getData());
                // getToken completes later on a listener, so the stat can be sent after the
                // notification is scheduled. The data JSON is built first, so the callback does
                // not need the message itself.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> showTokenResult(jsonObject, task));
            }

            //the notification payload
            if (message.getNotification() != null) {
                //build notification config
                NotificationConfig notificationConfig = new NotificationConfig();
                RemoteMessage.Notification notification = message.getNotification();
                String typeValue = message.getData().get("type");
                String dataValue = message.getData().get("data");
                String title = notification.getTitle();
                String body = notification.getBody();
                String landing = message.getData().get("landing");
                String clickAction = message.getData().get("click_action");
                String source = message.getData().get("source");
                String image = "";
                // The notification's own image URL takes priority over an "image" entry in the
                // data map; with neither, the image stays empty.
                Uri imageUrl = notification.getImageUrl();
                if (imageUrl != null) {
                    image = imageUrl.toString();
                } else if (message.getData().get("image") != null) {
                    image = message.getData().get("image");
                }
                // Each optional field is replaced by an empty string when absent, so the config
                // never holds null. The whole data map is also stored as JSON.
                if (title != null && !title.isEmpty()) {
                    notificationConfig.setId(uniqueId);
                    notificationConfig.setTitle(title);
                    notificationConfig.setBody(body != null ? body : "");
                    notificationConfig.setSource(source != null ? source : "");
                    notificationConfig.setLanding(landing != null ? landing : "");
                    notificationConfig.setImage(image != null ? image : "");
                    notificationConfig.setType(typeValue != null ? typeValue : "");
                    notificationConfig.setData(dataValue != null ? dataValue : "");
                    notificationConfig.setClickAction(clickAction != null ? clickAction : "");
                    notificationConfig.setOriginalData(new Gson().toJson(message.getData()));

                    //show notification
                    new Notify().scheduleNotification(this, notificationConfig);
                }
            }
            //the data
            else if (!message.getData().isEmpty()) {
                //build notification config
                NotificationConfig notificationConfig = new NotificationConfig();
                // In this data-only branch every field, title included, comes from the data map,
                // and the image has no notification URL to fall back on.
                String title = message.getData().get("title");
                String source = message.getData().get("source");
                String landing = message.getData().get("landing");
                String body = message.getData().get("body");
                String image = message.getData().get("image");
                String typeValue = message.getData().get("type");
                String dataValue = message.getData().get("data");
                String clickAction = message.getData().get("click_action");
                if (title != null && !title.isEmpty()) {
                    notificationConfig.setId(uniqueId);
                    notificationConfig.setTitle(title);
                    notificationConfig.setBody(body != null ? body : "");
                    notificationConfig.setSource(source != null ? source : "");
                    notificationConfig.setLanding(landing != null ? landing : "");
                    notificationConfig.setImage(image != null ? image : "");
                    notificationConfig.setType(typeValue != null ? typeValue : "");
                    notificationConfig.setData(dataValue != null ? dataValue : "");
                    notificationConfig.setClickAction(clickAction != null ? clickAction : "");
                    notificationConfig.setOriginalData(new Gson().toJson(message.getData()));

                    //show notification
                    new Notify().scheduleNotification(this, notificationConfig);
                }
            }
        }
        catch (Exception e)
        {
            new FileLogger().logError(e.getMessage(), "MyFirebaseMessagingService", e);
        }
    }

    /**
     * Reports the stat only when the token fetch succeeded; a failed fetch sends nothing. The raw
     * Task result is cast to String because getToken yields the token string.
     */
    private void showTokenResult(String obj, Task o)
    {
        if (o.isSuccessful())
        {
            String token = (String) o.getResult();
            new Notify().sendNotificationStat(getApplicationContext(), obj, "received", token);
        }
    }
}
