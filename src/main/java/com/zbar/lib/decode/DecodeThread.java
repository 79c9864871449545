/*
 * Runs a dedicated looper thread whose ImageDecodeHandler receives decode work. getHandler blocks
 * other threads until run has created that handler, and the latch makes the handler write visible
 * to the waiting thread.
 */
package com.zbar.lib.decode;

import android.os.Handler;
import android.os.Looper;

import com.zbar.lib.CaptureActivity;

import java.util.concurrent.CountDownLatch;

/**
 * @文件名 : DecodeThread
 * @功能 : 解码线程，在自己的 Looper 上运行 ImageDecodeHandler
 */
final class DecodeThread extends Thread {

    private final CaptureActivity activity;
    private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    private Handler handler;

    DecodeThread(CaptureActivity activity) {
        this.activity = activity;
    }

    /**
     * 等到线程的 Handler 建好后返回
     */
    final Handler getHandler() {
        try {
            // An interrupt ends the wait early, and the returned handler may still be null.
            handlerInitLatch.await();
        } catch (InterruptedException ie) {
            // continue?
        }
        return handler;
    }

    @Override
    public void run() {
        // The handler is created after Looper.prepare so it binds to this thread's looper.
        Looper.prepare();
        handler = new ImageDecodeHandler(activity);
        handlerInitLatch.countDown();
        Looper.loop();
    }
}
