package com.galnovio.wonderfie.apn.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.apn.ApnDelegate;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfieapn.R;

/**
 * Started by GcmBroadcastReceiver for each push; hands the extras to ApnDelegate, which fetches
 * the message list.
 */
public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppLog.info(getClass(), "onHandleIntent:" + intent.getExtras());
        // From API 26 the receiver may have used startForegroundService, so the service goes
        // foreground at once while it works.
        boolean foreground = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        if (foreground) {
            NotificationManager notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notiManager.createNotificationChannel(new NotificationChannel("channel_main", "Main",
                    NotificationManager.IMPORTANCE_DEFAULT));
            Notification notification = new Notification.Builder(this, "channel_main")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(WFApp.getInstance().getString(R.string.wf_apn_center))
                    .build();
            startForeground(R.string.wf_apn_center, notification);
        }
        ApnDelegate.getInstance().onPushMessage(intent.getExtras());
        if (foreground) {
            stopForeground(true);
        }
        // Releases the wake lock taken by startWakefulService.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
