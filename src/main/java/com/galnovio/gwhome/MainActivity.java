/*
 * Starts the app's home flow. initViews asks for storage and coarse location permissions, and the
 * granted callback calls showLoadingScreen. That method applies the app config, starts two
 * background startup threads, and decodes a background bitmap on another thread. A Handler bound
 * to this activity then shows the bitmap (message 2), and 500 ms later message 1 opens the dock
 * list and finishes the activity. If storage is refused under request code 1000, a dialog lets the
 * user retry, go to app settings (onResume retries on return) or quit.
 */
package com.galnovio.gwhome;

import android.Manifest;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.torrodor.analytics.AppConfig;
import com.galnovio.common.util.PermissionUtils;
import com.galnovio.common.util.ResourceUtils;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.NetworkMonitor;
import com.galnovio.wonderfie.account.Preferences;
import com.galnovio.wonderfie.book.cache.MyBookCache;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.social.UserCache;
import com.galnovio.wonderfie.photo.loader.ThumbnailPreloader;
import com.galnovio.wonderfie.photo.object.AlbumLoader;
import com.galnovio.wonderfie.util.AssetReader;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.util.TableDictStore;
import com.galnovio.wonderfiedock.model.DockManager;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends BaseActivity implements Handler.Callback {

    private Handler handler;

    @Override
    protected final int getLayoutId() {
        return R.b.a;
    }

    @Override
    protected final String getPageName() {
        return null;
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // Both permissions are requested together, and the loading flow starts only from the
        // granted callback.
        PermissionUtils.requestPermissions(this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
        }, new PermissionUtils.GrantedCallback() {
            @Override
            public final void onGranted() {
                showLoadingScreen();
            }
        });
    }

    /**
     * Set just before the user is sent to the app settings screen. onResume clears it and checks
     * storage again when the user comes back.
     */
    boolean storagePermissionPending = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (storagePermissionPending) {
            // The flag is cleared before re-checking so that later resumes do not repeat the
            // check.
            storagePermissionPending = false;
            requestStoragePermission();
        }
    }

    final void requestStoragePermission() {
        // 1000 is the request code that onRequestPermissionsResult matches to handle a refusal.
        PermissionUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1000, new PermissionUtils.GrantedCallback() {
            @Override
            public final void onGranted() {
                showLoadingScreen();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1000) {
            // The permission's current state is read instead of grantResults, so a grant made by
            // any route lets loading continue.
            if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showLoadingScreen();
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.wf_perm_storage_title);
            builder.setMessage(R.string.wf_perm_storage_message);
            builder.setPositiveButton(R.string.wf_setting, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // When shouldShowRationale is false, the user is sent to app settings and the
                    // pending flag makes onResume ask again. Otherwise the request is simply
                    // repeated.
                    if (!PermissionUtils.shouldShowRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        storagePermissionPending = true;
                        PermissionUtils.openAppSettings(MainActivity.this);
                    } else {
                        requestStoragePermission();
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.wf_basic_cancel, new StorageCancelListener(this));
            // A non-cancelable dialog can only be left through one of its two buttons, so every
            // path either retries or finishes.
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Handles the cancel button. It holds the activity through a WeakReference so the dialog
     * listener does not keep the activity reachable, and it finishes the activity only if storage
     * is still not granted.
     */
    private static class StorageCancelListener implements DialogInterface.OnClickListener {
        private final WeakReference<MainActivity> activityRef;

        StorageCancelListener(MainActivity activity) {
            this.activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            MainActivity activity = this.activityRef.get();
            if (activity != null && !PermissionUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                activity.finish();
            }
            dialog.dismiss();
        }
    }

    protected final void showLoadingScreen() {
        // getInstance is called before the static applySettings, and its result is not kept.
        AppConfig.getInstance();
        AppConfig.applySettings(this);
        runStartupTasks();
        // The handler is assigned before the decoding thread starts because that thread posts to
        // it.
        this.handler = new Handler(this);
        // A result of 0 or less means the drawable was not found, so the background is skipped and
        // message 1 is sent at once.
        final int resourceId = ResourceUtils.getResourceId(this, "drawable", "home_loading_bg");
        if (resourceId > 0) {
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    Bitmap background = new ImageLoaderWrapper().loadBitmap(Integer.valueOf(resourceId));
                    Message message = Message.obtain();
                    // Message 2 carries the decoded bitmap, which may be null. handleMessage shows
                    // it and then schedules message 1.
                    message.what = 2;
                    message.obj = background;
                    MainActivity.this.handler.sendMessage(message);
                }
            }).start();
        } else {
            this.handler.sendEmptyMessage(1);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // An activity that is already finishing opens nothing.
                if (!isFinishing()) {
                    DockManager.getInstance().showDockList(this);
                    finish();
                    break;
                }
                break;
            case 2:
                // The bitmap is applied only to a live activity and only when obj is a Bitmap.
                // Message 1 is scheduled in every case, so a failed decode still moves on to the
                // dock list.
                if (!(isFinishing() || msg.obj == null || !(msg.obj instanceof Bitmap))) {
                    ((ImageView) findViewById(R.a.a)).setImageBitmap((Bitmap) msg.obj);
                }
                this.handler.sendEmptyMessageDelayed(1, 500);
                break;
        }
        // Returning false lets Handler fall back to its own handleMessage, which does nothing
        // here.
        return false;
    }

    private void runStartupTasks() {
        // Runs on the calling thread. The two threads below run with no order between them or with
        // the handler flow, so the activity may finish before they complete.
        Preferences.resetLateBeauty();
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // The new UserCache is not stored. Only the effects of constructing it matter.
                new UserCache();
                FileStorage.migrateFiedoraFolder();
                AlbumLoader.refreshCache();
                ThumbnailPreloader.preloadThumbnails(MainActivity.this);
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public final void run() {
                WFApp app = WFApp.getInstance();
                String dbJson = AssetReader.readAsset("db.json");
                // The asset text is synced into the tables before reset is called on the same
                // store.
                TableDictStore.getInstance().syncTables(dbJson);
                TableDictStore.getInstance().reset();
                NetworkMonitor.getInstance().registerReceiver();
                // The push service, by the name it restarts itself under.
                app.startService(new Intent().setClassName(app, app.getPackageName() + ".RabbitmqService"));
                app.clearCache();
                FileStorage.clearExpiredCache();
                // Selects rows whose becache_time is older than now minus 604800000 ms (7 days),
                // or whose nonzero becache_expire is already past. For example, if now is
                // 1000000000000, rows with a time below 999395200000 qualify. An expire value of 0
                // never triggers the second test.
                Cursor cursor = new MyBookCache().query("becache_mstr", "*", "becache_time<" + (System.currentTimeMillis() - 604800000L) + " or ( becache_expire!=0 and becache_expire<" + System.currentTimeMillis() + ")", null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            // becache_images holds a JSON array of strings. Each string's bytes
                            // are hashed with md5Hex, and the file named by that hash in the
                            // book-explore directory is deleted. The database rows themselves are
                            // left in place.
                            String imagesJson = cursor.getString(cursor.getColumnIndex("becache_images"));
                            if (!TextUtils.isEmpty(imagesJson)) {
                                try {
                                    JSONArray images = new JSONArray(imagesJson);
                                    int length = images.length();
                                    for (int i = 0; i < length; i++) {
                                        String bookExploreDirPath = FileStorage.getBookExploreDirPath();
                                        // The hash is appended directly to the directory path, so
                                        // that path must already end with a separator.
                                        File file = new File(bookExploreDirPath + CommonUtils.md5Hex(images.getString(i).getBytes()));
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Replacing the content view with an empty View detaches the inflated layout, and the
        // bitmap it shows, before teardown.
        setContentView(new View(this));
        super.onDestroy();
    }
}
