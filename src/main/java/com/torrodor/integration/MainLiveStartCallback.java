/*
 * Follows a broadcast start begun by the status listener's onStart. It shows step progress while
 * connecting, and once started it closes the progress and calls onLiveConnected. On failure it
 * ends the live and resets the camera mode only when the live is active and still connecting.
 */
package com.torrodor.integration;

import com.torrodor.live.LiveAction;
import com.galnovio.wonderfie.WFApp;

final class MainLiveStartCallback implements LiveAction.StartCallback {

    MainLiveStartCallback(MainLiveStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onStarted() {
        WFApp.getInstance().dismissProgress();
        Main.onLiveConnected(this.listener.main);
    }

    @Override
    public final void onProgress(int step, String message) {
        if(this.listener.main.connecting) {
            // Steps are shown as a percentage of 23.
            message = (new StringBuilder()).append(message).append((int)((double)step * 100D / 23D)).append("%").toString();
            // For example, step 7 gives 7 * 100 / 23 = 30.43, which is cast to 30, so the message
            // ends in "30%".
            WFApp.getInstance().showProgress(this.listener.main, message, this.listener.main.dialogStyle, false, true);
        }

    }

    @Override
    public final void onFailure() {
        WFApp.getInstance().dismissProgress();
        if(this.listener.main.liveActive && this.listener.main.connecting) {
            this.listener.main.endLive();
            this.listener.main.setCameraMode(0);
        }
    }

    final MainLiveStatusListener listener;
}
