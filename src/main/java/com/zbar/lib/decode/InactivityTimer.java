/*
 * Runs an InactivityTask for the given activity after 300 seconds unless reschedule is called
 * first, which restarts the countdown. All tasks run on one single-thread scheduled executor whose
 * thread is a daemon, so it does not keep the process alive; shutdown cancels the pending task and
 * stops the executor.
 */
package com.zbar.lib.decode;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * @文件名 : InactivityTimer
 * @功能 : 300秒后执行InactivityTask，调用reschedule可重新计时
 */
public final class InactivityTimer {
    private final Activity activity;
    private final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory((byte) 0));
    private ScheduledFuture<?> pendingTask = null;//将要执行的FUTURE对象

    public InactivityTimer(Activity activity) {
        this.activity = activity;
        reschedule();
    }

    public final void reschedule() {
        // Cancelling first keeps at most one task pending; cancel(true) may interrupt a task that
        // is already running.
        cancelPending();
        pendingTask = executor.schedule(new InactivityTask(activity), 300L, TimeUnit.SECONDS);
    }

    private void cancelPending() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
    }

    public final void shutdown() {
        cancelPending();
        executor.shutdown();
    }

    private static final class DaemonThreadFactory implements ThreadFactory {
        public final Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        }

        private DaemonThreadFactory() {

        }

        DaemonThreadFactory(byte byte0) {
            this();
        }
    }
}
