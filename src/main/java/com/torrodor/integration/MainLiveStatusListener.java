/*
 * Reacts to live-stream status events from the camera. onStart begins the broadcast with a
 * MainLiveStartCallback, and the restart events update the status text. The first onRestarting
 * also starts a status check, whose MainLiveCheckCallback later clears the reconnecting flag.
 * Network outages and a reset result from that check both go through restartLive, which ends the
 * live and shows a network error.
 */
package com.torrodor.integration;

import com.torrodor.camera.VideoStatusListener;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.AppLog;

final class MainLiveStatusListener implements VideoStatusListener {

    MainLiveStatusListener(Main main) {
        this.main = main;
        this.reconnecting = false;
    }

    /**
     * Static so that the check callback can reset the flag; it always returns false.
     */
    static boolean clearReconnecting(MainLiveStatusListener listener) {
        listener.reconnecting = false;
        return false;
    }

    @Override
    public final void onStart() {
        AppLog.info(this.getClass(), "live:OnStart");
        this.main.liveStreamer.startBroadcast(new MainLiveStartCallback(this));
    }

    @Override
    public final void onRestarting() {
        AppLog.info(this.getClass(), "live:OnReStarting");
        // Once a connection has been made the text says reconnecting, and before that it says
        // connecting.
        this.main.liveStatusText.setText(this.main.liveConnected? R.string.gw_live_reconnecting: R.string.gw_live_connecting);
        // The flag lets only one status check run at a time. Repeated restarts just update the
        // text until the callback clears the flag.
        if(!this.reconnecting) {
            this.reconnecting = true;
            this.main.liveStreamer.checkStatus(new MainLiveCheckCallback(this));
        }

    }

    @Override
    public final void onRestarted() {
        AppLog.info(this.getClass(), "live:OnReStart");
        this.main.liveStatusText.setText(this.main.liveConnected? R.string.gw_live_connected: R.string.gw_live_connecting);
    }

    @Override
    public final void onNetworkOutage(String reason) {
        this.restartLive();
        AppLog.info(this.getClass(), (new StringBuilder()).append("live:OnNetworkOutage:").append(reason).toString());
    }

    final void restartLive() {
        // The stream restarts only while a live is active and a connection is in progress.
        // Otherwise the call does nothing.
        if(this.main.liveActive && this.main.connecting) {
            WFApp.getInstance().dismissProgress();
            Main.onLiveEnded(this.main);
            Main.showNetworkError(this.main);
        }

    }

    @Override
    public final void onNetworkInstability(String message) {
        AppLog.info(this.getClass(), (new StringBuilder()).append("live:OnNetworkInstability:").append(message).toString());
        message = this.main.getString(R.string.gw_live_networkAbnormal);
        this.main.showDialogTimed("", message, -1, 2000);
    }

    final Main main;
    boolean reconnecting;
}
