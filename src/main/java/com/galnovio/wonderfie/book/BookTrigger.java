/*
 * Reacts to member, payment and push events for the book features. On login it resets local state
 * and starts syncing books, likes and tags on a background thread. On logout it ends statistics
 * and cancels uploads, and on payment it starts all uploads. A pushed message raises a system
 * notification when alerts are enabled, and is saved and announced by an in-app broadcast either
 * way.
 */
package com.galnovio.wonderfie.book;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.Preferences;
import com.galnovio.wonderfie.apn.IApnTrigger;
import com.galnovio.wonderfie.apn.data.MessageStore;
import com.galnovio.wonderfie.book.cache.BookDao;
import com.galnovio.wonderfie.book.cache.BookTagCache;
import com.galnovio.wonderfie.book.gui.BookMsgListActivity;
import com.galnovio.wonderfie.book.store.BookStatistics;
import com.galnovio.wonderfie.book.store.BookSync;
import com.galnovio.wonderfie.book.store.BookTagSync;
import com.galnovio.wonderfie.book.store.BookUploadManager;
import com.galnovio.wonderfie.book.store.LikeSyncManager;
import com.galnovio.wonderfie.member.IMemberTrigger;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.payment.IPaymentTrigger;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfiebook.R;

import org.json.JSONObject;

/**
 * 书本插件触发事件管理
 */
public class BookTrigger implements IApnTrigger, IMemberTrigger, IPaymentTrigger {

    @Override
    public void loginSuccess() {
        // Runs on a new thread so the database writes and sync starts stay off the caller's
        // thread. Each login spawns its own thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                new BookDao();

                // 登录时重置公开作品的属性
                int allowed = MemberSession.getInstance().isPublicProfile() ? 1 : 0;
                ContentValues values = new ContentValues();
                values.put("book_share_public_allowed", allowed);
                // Touches only rows with an empty book_mem_seq and book_nbr. Their public-share
                // flag takes the member's current public-profile setting, 1 or 0.
                BookDao.update2("book_mstr", values, "book_mem_seq='' and book_nbr=''", null);

                new BookTagCache().claimUnownedTags();
                // commit writes synchronously, so the tag-sync flag is already 0 before any of the
                // syncs below begin.
                SharedPreferences.Editor editor = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).edit();
                editor.putInt("booktag_syncFinished", 0);
                editor.commit();
                // The finished flags are cleared before sync and syncLikes run, so those runs
                // start over instead of treating themselves as done.
                BookSync.resetSyncFinished();
                LikeSyncManager.resetSyncFlag();
                BookSync.getInstance().sync();
                LikeSyncManager.getInstance().syncLikes();
                BookStatistics.onLogin();
                // the member's tags (the flag reset above), once its books are here
                BookTagSync.getInstance().syncTags();
                BookTagSync.getInstance().start();
            }
        }).start();
    }

    @Override
    public void logoutSuccess() {
        BookStatistics.onLogout();
        BookUploadManager.getInstance().cancelAllUploads();
    }

    @Override
    public void paymentSuccess() {
        BookUploadManager.getInstance().startUploadAll();
    }

    @Override
    public void receiveMessage(JSONObject data) {
        // The notification and the storing of the message are in separate try blocks. A failure
        // while building the notification therefore does not stop the message from being saved and
        // broadcast.
        try {
            if (Preferences.isNewsAlertEnabled()) {
                String msg = CommonUtils.optString(data, "alert", "");
                NotificationManager notificationManager = (NotificationManager) WFApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                CharSequence notificationDetails = msg;
                CharSequence notificationTitle = WFApp.getInstance().getString(R.string.wf_apn_center);
                Intent intent = new Intent(WFApp.getInstance(), BookMsgListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(WFApp.getInstance(), 0, intent, 0);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(WFApp.getInstance());
                int resId = WFApp.getInstance().getResourceId("drawable", "ic_push");
                // Falls back to the launcher icon when getResourceId returns 0 for ic_push.
                builder.setSmallIcon(resId == 0 ? R.drawable.ic_launcher : resId);
                Bitmap bitmap = BitmapFactory.decodeResource(WFApp.getInstance().getResources(), R.drawable.ic_launcher);
                builder.setLargeIcon(bitmap);
                builder.setTicker(notificationTitle);
                builder.setContentTitle(notificationTitle);
                builder.setContentText(notificationDetails);
                builder.setWhen(System.currentTimeMillis());
                builder.setAutoCancel(true);
                builder.setContentIntent(pendingIntent);
                // Sound is added only when the beep preference is on; otherwise no defaults are
                // set.
                if (Preferences.isSystemBeepEnabled())
                    builder.setDefaults(Notification.DEFAULT_SOUND);

                Notification notification = builder.build();
                // The notification id is fixed, so each new message replaces the previous
                // notification instead of stacking.
                notificationManager.notify(R.drawable.ic_launcher, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Runs whether or not alerts are enabled. The broadcast is sent only if saveOrUpdate
            // returns without throwing.
            MessageStore messageStore = new MessageStore();
            messageStore.saveOrUpdate(data);
            WFApp.getInstance().sendAppBroadcast("com.galnovio.wonderfie.action.book.msg", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
