package com.torrodor.integration;

final class Main$33 implements Runnable {

    Main$33(Main main) {
        this.main = main;
    }

    @Override
    public final void run() {
        // Only clears the dialog field. Main$32 clears it too before enabling tracking.
        this.main.faceRecDialog = null;
    }

    final Main main;
}
