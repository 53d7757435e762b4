// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (its service can't be
// reached here): the base of the app's push service; nothing delivers messages, a test may
// call onMessageReceived itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
