/*
 * A Runnable that finishes the activity it was built with each time it runs.
 */
package com.zbar.lib.decode;

import android.app.Activity;

/**
 * @文件名 : InactivityTask
 * @功能 : 长时间无操作时关闭扫描界面
 */
final class InactivityTask implements Runnable {
    private final Activity activity;

    InactivityTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
