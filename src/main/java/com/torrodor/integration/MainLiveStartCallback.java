package com.torrodor.integration;

import com.torrodor.live.LiveAction;
import com.galnovio.wonderfie.WFApp;

final class MainLiveStartCallback implements LiveAction.StartCallback {

    MainLiveStartCallback(MainLiveStatusListener listener) {
        this.this$1 = listener;
    }

    @Override
    public final void onStarted() {
        WFApp.getInstance().dismissProgress();
        Main.onLiveConnected(this.this$1.main);
    }

    @Override
    public final void onProgress(int step, String message) {
        // Progress is shown only while connecting. Later steps after a disconnect are dropped.
        if(this.this$1.main.connecting) {
            // Steps are shown as a percentage of 23.
            message = (new StringBuilder()).append(message).append((int)((double)step * 100D / 23D)).append("%").toString();
            WFApp.getInstance().showProgress(this.this$1.main, message, this.this$1.main.dialogStyle, false, true);
        }

    }

    @Override
    public final void onFailure() {
        WFApp.getInstance().dismissProgress();
        // Camera mode is reset only if a connection attempt was still in progress.
        if(this.this$1.main.cameraBusy && this.this$1.main.connecting) {
            this.this$1.main.stopTracking();
            this.this$1.main.setCameraMode(0);
        }
    }

    final MainLiveStatusListener this$1;
}
