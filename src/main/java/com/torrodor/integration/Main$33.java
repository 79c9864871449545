package com.torrodor.integration;

final class Main$33 implements Runnable {

    Main$33(Main main) {
        this.main = main;
    }

    @Override
    public final void run() {
        // Runs only access$11300. Main$32 runs it too before enabling tracking.
        Main.access$11300(this.main);
    }

    final Main main;
}
