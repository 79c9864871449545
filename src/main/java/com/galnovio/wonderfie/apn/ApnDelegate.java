/*
 * Fetches queued messages from the server and turns them into system notifications and trigger
 * calls. onPushMessage starts a background thread that runs CallBack_getMsg under a shared lock.
 * That method asks for the message list since the stored per-user tick, saves each "Main" message,
 * and hands every message to the IApnTrigger classes mapped to its type. It then shows
 * notifications, sends a refresh broadcast and stores the new tick. register separately retries
 * device registration and records success in the same "apn" preferences.
 */
package com.galnovio.wonderfie.apn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.Preferences;
import com.galnovio.wonderfie.apn.data.ApnMessage;
import com.galnovio.wonderfie.apn.data.MessageStore;
import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DeviceRegistrar;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.WorkerThread;
import com.galnovio.wonderfieapn.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApnDelegate {

    /**
     * Lazily created by getInstance on its first call; every caller then shares this one instance.
     */
    private static ApnDelegate instance;
    /**
     * Created once on Android O and later, and reused for all notifications this instance posts.
     */
    private NotificationChannel channel;

    // Message type to comma separated trigger class names
    private Map<String, String> triggerClasses = new HashMap<String, String>();

    public static ApnDelegate getInstance() {
        if (instance == null) {
            instance = new ApnDelegate();
        }
        return instance;
    }

    private ApnDelegate() {
        // The values are comma separated class names, which are loaded by reflection and cast to
        // IApnTrigger.
        this.triggerClasses.put("Main", "com.galnovio.wonderfiemsg.MsgTrigger");
        this.triggerClasses.put("wfAlbum", "com.galnovio.wonderfie.book.BookTrigger");
    }

    /**
     * Both arguments are ignored; onPushMessage passes null for each. All failures, including JSON
     * parse errors, are caught and only printed, so the tick is left unchanged and the same range
     * is requested again next time.
     */
    public final void CallBack_getMsg(Map<String, Object> params, Map<String, Object> extras) {
        try {
            SharedPreferences apnPreferences = WFApp.getInstance().getSharedPreferences("apn", Context.MODE_PRIVATE);
            ApiRequest request = new ApiRequest("msg", "msglist", true, true);
            // The tick is empty on the first fetch for a user, and afterwards it is the value the
            // server returned last time.
            request.addParam("tick", apnPreferences.getString(ApnDelegate.getTickKey(), ""));
            if (!ApiClient.send(request).isSuccess()) {
                String msgList = request.getResponseString();
                AppLog.info(getClass(), "msgList:" + msgList);
                JSONObject jsonObject = new JSONObject(msgList);
                int retCode = CommonUtils.optInt(jsonObject, "RetCode", 0);
                // Only RetCode 1 leads to processing and a tick update; a missing RetCode counts
                // as 0 and is ignored.
                if (retCode == 1) {
                    JSONArray jsonArray = jsonObject.getJSONArray("Content");
                    int length = jsonArray.length();

                    // Prepare persistence
                    MessageStore msgStore = new MessageStore();
                    // Records whether any "Main" message arrived, so that notifications and the
                    // refresh broadcast happen only in that case.
                    boolean hasMainType = false;
                    ArrayList<ApnMessage> apnMsgs = new ArrayList<ApnMessage>();
                    ApnMessage prevMsg = null;

                    // Process messages
                    for (int i = 0; i < length; i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        // Trigger handling
                        String type = CommonUtils.optString(json, "T", "");
                        if (type.equals("Main")) {
                            hasMainType = true;
                            // UI Notifications
                            JSONObject msgJson = jsonArray.getJSONObject(i);
                            // Persist
                            msgStore.save(msgJson);
                            // Add to notification generation list
                            ApnMessage apnMsg = msgStore.loadMainMessage();
                            // Drops a message whose seq equals the one just kept, so only adjacent
                            // repeats collapse: seqs 7, 7, 9 give 7, 9, while 7, 9, 7 keeps all
                            // three.
                            if (prevMsg == null || apnMsg.getSeq() != prevMsg.getSeq()) {
                                apnMsgs.add(apnMsg);
                                prevMsg = apnMsg;
                            }
                        }
                        // Triggers
                        try {
                            // Looked up for every type, "Main" included; a type with no entry
                            // calls no triggers.
                            String apnClasses = triggerClasses.get(type);
                            if (!TextUtils.isEmpty(apnClasses)) {
                                String[] classes = apnClasses.split(",");
                                for (String clazz : classes) {
                                    Class<?> c = Class.forName(clazz);
                                    // Each listed class is loaded and built with its no-argument
                                    // constructor on every message. An exception leaves this loop,
                                    // so the later classes for that message are skipped, but the
                                    // next message is still processed.
                                    IApnTrigger receiver = (IApnTrigger) c.newInstance();
                                    receiver.receiveMessage(json);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (hasMainType) {
                        showNotifications(apnMsgs);
                        WFApp.getInstance().sendAppBroadcast("com.galnovio.wonderfie.action.apn.notifymsg.refresh", null);
                    }
                    // Stored only after all messages have been handled, so a failure before this
                    // line keeps the old tick.
                    String tick = CommonUtils.optString(jsonObject, "tick", "");
                    apnPreferences.edit().putString(ApnDelegate.getTickKey(), tick).apply();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The key includes the member's user number, so each user has their own fetch position.
     */
    private static String getTickKey() {
        return "apn_tick_" + MemberSession.getInstance().getUserNbr();
    }

    private void showNotifications(ArrayList<ApnMessage> apnMsgs) {
        // No notifications appear while the app is in the foreground and ApnState is enabled.
        if (DeviceInfo.isAppInForeground() && ApnState.isEnabled()) {
            return;
        }
        if (!Preferences.isNewsAlertEnabled()) {
            return;
        }
        // A result of 0 means no "ic_push" drawable was found, so the launcher icon is used
        // instead.
        int drawableId = WFApp.getInstance().getResourceId("drawable", "ic_push");
        if (drawableId == 0) {
            drawableId = R.drawable.ic_launcher;
        }
        String brief = WFApp.getInstance().getString(R.string.wf_apn_center);

        // Build intent for notification content
        Intent viewIntent = new Intent();
        viewIntent.setClassName(WFApp.getInstance(), "com.galnovio.wonderfie.apn.gui.ApnListActivity");
        // CLEAR_TOP brings back an existing ApnListActivity rather than stacking another one.
        // NEW_TASK is needed because this starts from the application context.
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int counter = 0;
        for (ApnMessage apnMsg : apnMsgs) {
            // A null message ends the method, so no message after it gets a notification either.
            if (apnMsg == null) {
                return;
            }

            // Build the notification
            boolean isSound = false;
            boolean isShake = false;
            // Only the first notification in a batch may sound or vibrate; the later ones are
            // posted silently.
            if (counter == 0) {
                isSound = Preferences.isSystemBeepEnabled();
                isShake = Preferences.isSystemBeepEnabled();
            }

            Bitmap largeIconBitmap = BitmapFactory.decodeResource(WFApp.getInstance().getResources(),
                    R.drawable.ic_launcher);
            CharSequence contentText = Html.fromHtml(apnMsg.getAlert());
            // The seq is the notification id, so a new message with an existing seq replaces that
            // notification.
            int notificationId = apnMsg.getSeq();
            if (TextUtils.isEmpty(contentText)) {
                contentText = brief;
            }

            NotificationManager notiManager = (NotificationManager) WFApp.getInstance().getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // The request code and the intent are the same for every message, so with
            // FLAG_UPDATE_CURRENT all the notifications share one PendingIntent that opens
            // ApnListActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(WFApp.getInstance(), R.string.app_name, viewIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            AudioManager audioManager = (AudioManager) WFApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
            int mode = audioManager.getRingerMode();
            int defaults = 0;
            // In normal ringer mode, sound gives DEFAULT_ALL and vibrate alone gives
            // DEFAULT_VIBRATE. In vibrate mode only vibration is allowed, and silent mode leaves
            // defaults at 0.
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                if (isSound) {
                    defaults = Notification.DEFAULT_ALL;
                } else if (isShake) {
                    defaults = Notification.DEFAULT_VIBRATE;
                } else {
                    defaults = 0;
                }
            } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                if (isShake) {
                    defaults = Notification.DEFAULT_VIBRATE;
                }
            }

            Notification notification = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (channel == null) {
                    channel = new NotificationChannel("channel_main", "Main",
                            NotificationManager.IMPORTANCE_DEFAULT);
                    notiManager.createNotificationChannel(channel);
                }
                Notification.Builder builder = new Notification.Builder(WFApp.getInstance(), "channel_main")
                        .setSmallIcon(drawableId)
                        .setLargeIcon(largeIconBitmap)
                        .setContentTitle(brief)
                        .setContentText(contentText)
                        .setTicker(brief)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setDefaults(defaults)
                        .setContentIntent(pendingIntent);
                notification = builder.build();
            } else {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(WFApp.getInstance())
                        .setSmallIcon(drawableId)
                        .setLargeIcon(largeIconBitmap)
                        .setContentTitle(brief)
                        .setContentText(contentText)
                        .setTicker(brief)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setDefaults(defaults)
                        .setContentIntent(pendingIntent);
                notification = mBuilder.build();
            }
            // This posts through the system NotificationManager under the id taken from the
            // message seq.
            notiManager.notify(notificationId, notification);

            counter++;
        }
    }

    /**
     * Makes background fetches run one at a time: each thread started by onPushMessage holds this
     * lock for its whole CallBack_getMsg call.
     */
    private Object lock = new Object();
    private WorkerThread pushClient;

    /**
     * The bundle's contents are only logged; a non-null bundle is all that is needed to start a
     * fetch.
     */
    public final void onPushMessage(Bundle extras) {
        AppLog.warn(getClass(), "ApnDelegate message");
        AppLog.warn(getClass(), "extras:" + extras);
        if (extras != null) {
            if (pushClient == null) {
                synchronized (lock) {
                    // While pushClient is null, each push starts a new thread, and pushes that
                    // arrive close together queue up on the lock.
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            synchronized (lock) {
                                CallBack_getMsg(null, null);
                            }
                        }
                    });
                    thread.start();
                }
            } else {
                pushClient.notifyWorker();
            }
        }
    }

    public final void register(final Context context, final String registrationId) {
        AppLog.warn(getClass(), "ApnDelegate Register");
        AppLog.warn(getClass(), "RegistrationId:" + registrationId);
        SharedPreferences sp = context.getSharedPreferences("apn", Context.MODE_PRIVATE);
        // The registration id itself is the preference key, set to true after a successful
        // registration so that later calls return at once.
        if (sp.getBoolean(registrationId, false)) {//已註冊成功的
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String salt = "";
                int counter = 0;
                // Calls registerDevice until it returns a non-empty salt or five attempts have
                // been made, with no delay between tries.
                while (TextUtils.isEmpty(salt)) {
                    salt = DeviceRegistrar.getInstance().registerDevice(registrationId);
                    counter++;
                    if (counter >= 5) {
                        break;
                    }
                }
                AppLog.info(getClass(), "onRegistered salt received:" + !TextUtils.isEmpty(salt));
                // When no salt came back, nothing is stored, so the next register call with this
                // id tries again.
                if (!TextUtils.isEmpty(salt)) {
                    SharedPreferences sp = context.getSharedPreferences("apn", Context.MODE_PRIVATE);
                    sp.edit().putBoolean(registrationId, true).apply();
                }
            }
        });
        thread.start();
    }

}
