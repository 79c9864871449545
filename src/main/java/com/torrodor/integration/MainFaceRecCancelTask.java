package com.torrodor.integration;

final class MainFaceRecCancelTask implements Runnable {

    MainFaceRecCancelTask(Main main) {
        this.main = main;
    }

    @Override
    public final void run() {
        // Only clears the dialog field. MainFaceRecChangeTask clears it too before enabling tracking.
        this.main.faceRecDialog = null;
    }

    final Main main;
}
