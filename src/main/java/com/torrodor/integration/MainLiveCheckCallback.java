package com.torrodor.integration;

import com.torrodor.live.LiveAction;

/**
 * Answers the status check started in onRestarting. Both results clear the listener's reconnecting
 * flag, so a later restart can start another check. A reset result also calls restartLive.
 */
final class MainLiveCheckCallback implements LiveAction.StatusCallback {

    MainLiveCheckCallback(MainLiveStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onResult(boolean reset) {
        MainLiveStatusListener.clearReconnecting(this.listener);
        if(reset) {
            this.listener.restartLive();
        }
    }

    @Override
    public final void onSuccess() {
        MainLiveStatusListener.clearReconnecting(this.listener);
    }

    final MainLiveStatusListener listener;
}
