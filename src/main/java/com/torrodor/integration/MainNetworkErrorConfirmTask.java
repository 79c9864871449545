/*
 * Runs when a network error is confirmed. It clears the dialog field, stops the broadcast with an
 * empty callback and ends the live.
 */
package com.torrodor.integration;

import com.torrodor.live.LiveAction;

final class MainNetworkErrorConfirmTask implements Runnable {

    MainNetworkErrorConfirmTask(Main main) {
        this.main = main;
    }

    @Override
    public final void run() {
        this.main.networkErrorDialog = null;
        this.main.liveStreamer.stopBroadcast(new LiveAction.StopCallback() {});
        this.main.endLive();
        // Camera mode is reset to 0 only for lives shorter than 180000 ms, which is three minutes.
        if(this.main.elapsedMillis < 180000L) {
            this.main.setCameraMode(0);
        }
    }

    final Main main;

}
