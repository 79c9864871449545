/*
 * Runnable that, when run, reports the current flashMode to GaReporter along with the dock manager
 * from videoController.
 */
package com.torrodor.integration;

import com.torrodor.analytics.GaReporter;

final class FlashReportTask implements Runnable {
    final Main main;

    @Override
    public final void run() {
        GaReporter.getInstance().reportFlash(main.videoController.getDockManager(), main.flashMode);
    }

    FlashReportTask(Main main) {
        this.main = main;
    }
}
