package com.galnovio.wonderfie.template.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.util.FileStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 模板下载队列。One template downloads at a time, the others wait in order. A template is keyed by
 * TemplateDownloadButton's "dltemplate_<type>_<seq>"; its files are saved under the base path by
 * FileStorage.buildHashedPath. A paused template keeps its progress in the "template_status"
 * preferences under the same key until it is started again.
 */
public final class DownloadManager {

    private static DownloadManager instance;

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    private final LinkedList<Task> queue = new LinkedList<Task>();
    private final Map<String, Task> tasks = new HashMap<String, Task>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Thread worker;

    private DownloadManager() {
    }

    private SharedPreferences status() {
        return WFApp.getInstance().getSharedPreferences("template_status", Context.MODE_PRIVATE);
    }

    /**
     * Progress saved when the template was paused, 0 when there is none.
     */
    public final int getSavedProgress(String key) {
        return status().getInt(key, 0);
    }

    /**
     * True while the template is queued or running.
     */
    public final synchronized boolean isDownloading(String key) {
        return tasks.containsKey(key);
    }

    /**
     * True while the template waits behind another one.
     */
    public final synchronized boolean isWaiting(String key) {
        Task task = tasks.get(key);
        return task != null && !task.running;
    }

    public final synchronized int getProgress(String key) {
        Task task = tasks.get(key);
        return task != null ? task.progress : getSavedProgress(key);
    }

    public final synchronized void addListener(String key, DownloadProgressListener listener) {
        Task task = tasks.get(key);
        if (task != null && listener != null) {
            task.listeners.add(listener);
        }
    }

    /**
     * Templates queued or running.
     */
    public final synchronized int getQueueSize() {
        return tasks.size();
    }

    /**
     * Called by the button when it is tapped during a download: stops the template and keeps its
     * progress, so the button shows "continue" and a later start goes on from there.
     */
    public final void pause(String key) {
        Task task;
        synchronized (this) {
            task = tasks.remove(key);
            if (task == null) {
                return;
            }
            queue.remove(task);
            task.stopped = true;
        }
        status().edit().putInt(key, task.progress).apply();
    }

    /**
     * Queues the template. The listener's DetailHolder names the files when the template's turn
     * comes. A key already queued only gains the listener.
     */
    public final void startDownload(String name, String key, DownloadProgressListener listener, String basePath, int progress) {
        status().edit().remove(key).apply();
        synchronized (this) {
            Task task = tasks.get(key);
            if (task == null) {
                task = new Task(name, key, basePath, progress);
                tasks.put(key, task);
                queue.add(task);
            }
            if (listener != null) {
                task.listeners.add(listener);
            }
            if (worker == null) {
                worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runQueue();
                    }
                }, "template-download");
                worker.start();
            }
        }
    }

    /**
     * Stops every template and keeps each one's progress.
     */
    public final void pauseAll() {
        List<String> keys;
        synchronized (this) {
            keys = new ArrayList<String>(tasks.keySet());
        }
        for (String key : keys) {
            pause(key);
        }
    }

    /**
     * Stops every template and forgets its progress; the buttons go back to "download".
     */
    public final void cancelAll() {
        List<Task> cancelled;
        synchronized (this) {
            cancelled = new ArrayList<Task>(tasks.values());
            tasks.clear();
            queue.clear();
        }
        SharedPreferences.Editor editor = status().edit();
        for (Task task : cancelled) {
            task.stopped = true;
            editor.remove(task.key);
            post(task, -1);
        }
        editor.apply();
    }

    private void runQueue() {
        while (true) {
            Task task;
            synchronized (this) {
                task = queue.peek();
                if (task == null) {
                    worker = null;
                    return;
                }
                task.running = true;
            }
            boolean ok = download(task);
            synchronized (this) {
                queue.remove(task);
                if (task.stopped) {
                    continue;
                }
                tasks.remove(task.key);
            }
            if (ok) {
                post(task, 100);
            } else {
                post(task, -1);
            }
        }
    }

    /**
     * Downloads the template's files one after the other; files already saved are skipped.
     */
    private boolean download(Task task) {
        DetailHolder holder = null;
        List<DownloadProgressListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<DownloadProgressListener>(task.listeners);
        }
        for (DownloadProgressListener l : listeners) {
            holder = l.getDetailHolder();
            if (holder != null) {
                break;
            }
        }
        if (holder == null || holder.files == null) {
            return false;
        }
        int total = holder.files.size();
        for (int i = 0; i < total; i++) {
            if (task.stopped) {
                return false;
            }
            String url = holder.files.get(i);
            String path = FileStorage.buildHashedPath(task.basePath, url);
            if (!new File(path).exists() && !FileStorage.downloadFile(url, path)) {
                AppLog.info(getClass(), "download failed:" + url);
                return false;
            }
            int progress = (i + 1) * 100 / total;
            if (progress > task.progress && progress < 100) {
                task.progress = progress;
                post(task, progress);
            }
        }
        return true;
    }

    /**
     * Tells the listeners on the UI thread: 100 finishes, -1 resets, others are progress.
     */
    private void post(final Task task, final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<DownloadProgressListener> listeners;
                synchronized (DownloadManager.this) {
                    listeners = new ArrayList<DownloadProgressListener>(task.listeners);
                }
                for (DownloadProgressListener l : listeners) {
                    if (progress == 100) {
                        l.onFinished();
                        l.onProgress(100);
                    } else if (progress < 0) {
                        l.onReset();
                    } else if (!task.stopped) {
                        l.onProgress(progress);
                    }
                }
            }
        });
    }

    static final class Task {
        final String name;
        final String key;
        final String basePath;
        final List<DownloadProgressListener> listeners = new ArrayList<DownloadProgressListener>();
        volatile int progress;
        volatile boolean running;
        volatile boolean stopped;

        Task(String name, String key, String basePath, int progress) {
            this.name = name;
            this.key = key;
            this.basePath = basePath;
            this.progress = progress;
        }
    }

    public interface DownloadProgressListener {
        void onProgress(int progress);

        void onFinished();

        void onReset();

        DetailHolder getDetailHolder();
    }

    /**
     * The files of one template and their total size.
     */
    public static final class DetailHolder {
        public long fileSize;
        public List<String> files;
    }
}
