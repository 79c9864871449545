package com.galnovio.wonderfie.apn.fcm;

import android.os.Bundle;

import com.galnovio.wonderfie.apn.ApnDelegate;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Hands each FCM message's data to ApnDelegate, as GcmIntentService does with a GCM push.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Bundle extras = new Bundle();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            extras.putString(entry.getKey(), entry.getValue());
        }
        ApnDelegate.getInstance().onPushMessage(extras);
    }
}
