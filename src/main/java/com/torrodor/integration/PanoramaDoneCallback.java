/*
 * When panorama capture reports done, posts a PanoramaInterruptTask to main.delayHandler, unless
 * the activity is finishing or the handler is null.
 */
package com.torrodor.integration;

import com.torrodor.panorama.PanoramaCapture;

final class PanoramaDoneCallback implements PanoramaCapture.DoneListener {
    final Main main;

    PanoramaDoneCallback(Main main) {
        this.main = main;
    }

    @Override
    public final void onDone() {
        if (!main.isFinishing() && main.delayHandler != null) {
            main.delayHandler.post(new PanoramaInterruptTask(this));
        }
    }
}
