package com.torrodor.integration;

import com.torrodor.analytics.AppConfig;

final class MainLiveConnectTask implements Runnable {

    MainLiveConnectTask(Main main) {
        this.main = main;
    }

    @Override
    public final void run() {
        // Any pending task is cancelled before the live stream opens.
        if(this.main.mRunnable != null) {
            this.main.uiHandler.removeCallbacks(this.main.mRunnable);
            this.main.mRunnable = null;
        }

        // The stream is opened off the UI thread.
        (new Thread(new Runnable() {
            @Override
            public final void run() {
                MainLiveConnectTask.this.main.cameraView.startLiveStream(MainLiveConnectTask.this.main.liveStreamer.getIngestUrl());
            }
        })).start();
        this.main.updateModeViews();
        // The front-camera state is captured once at stream start and later sent with the save report.
        this.main.startedOnFrontCamera = this.main.isFrontCamera();
        // A recordSpeed of 1 makes onVideoSaved report a regular save, not a fast save.
        this.main.recordSpeed = 1;
        if(Main.isVideoMode(this.main)) {
            this.main.videoController.requestDockData();
            this.main.stopRecordButton.setTag(Integer.valueOf(1));
        } else {
            this.main.stopRecordButton.setTag(Integer.valueOf(2));
            this.main.videoController.requestRemoteReset();
        }

        if(this.main.cameraView.isVideoMode()) {
            AppConfig.getInstance();
            // Auto tracking starts 500 ms later, only in video mode, only when the tracker isn't
            // already running, and only if a handler exists.
            if(AppConfig.isVideoFaceTrackingAuto() && !this.main.objectTrackView.isActive() && this.main.uiHandler != null) {
                this.main.uiHandler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        MainLiveConnectTask.this.main.startTracking();
                    }
                }, 500L);
            }
        }

    }

    final Main main;

}
