/*
 * Redirects an incoming push broadcast to GcmIntentService in this app's package, picking the
 * start call by foreground state and API level.
 */
package com.galnovio.wonderfie.apn.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.util.DeviceInfo;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.info(getClass(), "onReceive:" + intent.getDataString());
        // Explicitly specify that GcmIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName());
        intent.setComponent(comp);

        // In the foreground, startWakefulService also holds a wake lock while the service starts.
        if (DeviceInfo.isAppInForeground()) {
            startWakefulService(context, intent);
        } else {
            // From Android O a background app may not start a plain service, so
            // startForegroundService is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
        setResultCode(Activity.RESULT_OK);
    }
}
