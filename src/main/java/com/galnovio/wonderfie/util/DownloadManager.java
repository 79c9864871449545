/*
 * Downloads URLs into files under a base directory, one task per key, so repeated requests for the
 * same URL share one transfer. downloadToFile reports an existing target file straight to the
 * success handler; otherwise it records a DownloadTask in the shared tasks map and passes the key,
 * a ".det" side path and a listener to the xutils class a_2. The listener bodies remove the map
 * entry, call the stored handler with the key as Message.obj and send a throughput value to
 * Analytics. Every read or change of the map's contents happens inside synchronized(tasks).
 */
package com.galnovio.wonderfie.util;

import android.os.Message;
import android.webkit.URLUtil;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.Analytics;
import com.galnovio.wonderfiebasic.R;
import com.lidroid.xutils.a_2;
import com.lidroid.xutils.c.a.d;
import com.lidroid.xutils.c.b_2;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

final class DownloadManager {
    private String baseDir;
    /**
     * Maps each key (the URL string given to downloadToFile) to its task; the listener in start
     * removes the entry in b() or c(), so a key present here means a transfer was begun and has
     * not reached either of them.
     */
    private Map<Object, DownloadTask> tasks = new HashMap<Object, DownloadTask>();

    public DownloadManager(String baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * Calls a() on each task's request while holding the map lock, then drops the map reference
     * itself.
     */
    public final void cancelAll() {
        if (null != tasks) {
            synchronized (tasks) {
                for (Map.Entry<Object, DownloadTask> entry : tasks.entrySet()) {
                    DownloadTask task = entry.getValue();
                    if (null != task.request) {
                        task.request.a();
                    }
                }
            }
        }
        tasks = null;
    }

    /**
     * The URL's bytes go through CommonUtils.md5Hex and the result is appended to baseDir with no
     * separator, so baseDir must end with its own separator.
     */
    public final String buildCachePath(String url) {
        return baseDir + CommonUtils.md5Hex(url.getBytes());
    }

    public final void downloadUrl(String url) {
        // A URL rejected by URLUtil.isValidUrl is dropped without calling either handler.
        if (URLUtil.isValidUrl(url)) {
            downloadToFile(url, buildCachePath(url), null, null);
        }
    }

    public final void downloadUrlWithCallbacks(String url, MessageHandler successCallback, MessageHandler failureCallback) {
        if (URLUtil.isValidUrl(url)) {
            String cachePath = buildCachePath(url);
            downloadToFile(url, cachePath, successCallback, failureCallback);
        }
    }

    /**
     * The key is the URL, and it is also what handlers receive in Message.obj. When a task for the
     * key already exists, only its handlers are replaced: if two callers ask for the same URL,
     * only the second caller's handlers are called.
     */
    public final void downloadToFile(final String key, final String p_filePath, final MessageHandler p_successCallback, final MessageHandler p_failureCallback) {
        File f = new File(p_filePath);
        // An existing target file counts as done: no request is made, and the success handler, if
        // given, receives the key at once on the calling thread.
        if (!f.exists()) {
            if (isTaskRunning(key)) {
                getTask(key).setCallbacks(p_successCallback, p_failureCallback);
            } else {
                DownloadTask task = new DownloadTask();
                synchronized (tasks) {
                    tasks.put(key, task);
                }
                task.setCallbacks(p_successCallback, p_failureCallback);
                task.start(key, p_filePath);
            }
        } else if (null != p_successCallback) {
            Message msg = new Message();
            msg.obj = key;
            p_successCallback.handle(msg);
        }
    }

    private boolean isTaskRunning(Object key) {
        synchronized (tasks) {
            if (tasks.containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    private DownloadTask getTask(Object key) {
        synchronized (tasks) {
            return tasks.get(key);
        }
    }

    /**
     * Holds the request and the handlers for one key; the listener reads the handler fields only
     * when its bodies run, so a setCallbacks call made after start still takes effect.
     */
    final class DownloadTask {
        b_2 request;
        MessageHandler successCallback;
        MessageHandler failureCallback;

        public final void setCallbacks(MessageHandler p_successCallback, MessageHandler p_failureCallback) {
            successCallback = p_successCallback;
            failureCallback = p_failureCallback;
        }

        public final void start(final Object key, final String p_filePath) {
            // Bytes go to p_filePath plus ".det" rather than to the target, so the target path
            // appears only after the rename in b(), and the exists check in downloadToFile does
            // not mistake a partial file for a finished one.
            request = new a_2().a(key.toString(), p_filePath + ".det", new d<File>() {
                private int speed;
                private long startTime;
                private long downloadedBytes;
                String networkLabel = WFApp.getInstance().getString(R.string.ga_network);
                String downloadLabel = WFApp.getInstance().getString(R.string.ga_download);

                @Override
                public void a() {
                    // Start time for the throughput figure that b() computes.
                    startTime = System.currentTimeMillis();
                }

                @Override
                public void a(long p_downloadedBytes) {
                    // Keeps the latest count passed in; b() uses it as the total byte count.
                    this.downloadedBytes = p_downloadedBytes;
                }

                @Override
                public void b() {
                    // The entry is removed before the handler runs, so a handler that asks for the
                    // same URL again goes down the exists path instead of joining this task.
                    synchronized (tasks) {
                        tasks.remove(key);
                    }

                    new File(p_filePath + ".det").renameTo(new File(p_filePath));
                    if (null != successCallback) {
                        Message msg = new Message();
                        msg.obj = key;
                        successCallback.handle(msg);
                    }
                    long endTime = System.currentTimeMillis();
                    // Bytes become KiB, divided by elapsed seconds and cut to int: for example,
                    // 2,048,000 bytes in 4,000 ms gives 2000 / 4 = 500, logged as "500k/s".
                    speed = (int) (downloadedBytes / 1024F / ((endTime - startTime) / 1000F));
                    Analytics.getInstance().trackEvent(networkLabel, downloadLabel, speed + "k/s");
                }

                @Override
                public void c() {
                    synchronized (tasks) {
                        tasks.remove(key);
                    }

                    if (null != failureCallback) {
                        Message msg = new Message();
                        msg.obj = key;
                        failureCallback.handle(msg);
                    }
                    // A failure is logged under the same labels with the fixed value "-1k/s".
                    Analytics.getInstance().trackEvent(networkLabel, downloadLabel, "-1k/s");
                }
            });
        }
    }
}
