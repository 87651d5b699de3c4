// Stand-in for Firebase Cloud Messaging (Google's servers are not reachable here): the service
// that Android starts for the MESSAGING_EVENT action and that receives data messages.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
        System.out.println("FirebaseMessaging onMessageReceived " + message.getData());
    }
}
