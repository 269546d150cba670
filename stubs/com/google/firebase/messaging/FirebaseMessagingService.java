// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService
// (com.google.firebase.messaging). There is no FCM connection: a message is delivered by starting
// the service with an Intent (e.g. action com.google.firebase.MESSAGING_EVENT). onStartCommand
// turns each intent's extras into a RemoteMessage (see RemoteMessage(Bundle)), calls
// onMessageReceived with it on the main thread, then stops itself for that startId.
// onBind returns null.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
