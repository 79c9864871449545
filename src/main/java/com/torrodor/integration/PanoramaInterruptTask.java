/*
 * Runnable posted by PanoramaDoneCallback. It shows Main's dialog with the Stop title and the
 * Interrupt_Panorama message, passing -1 where other calls pass a drawable.
 */
package com.torrodor.integration;

import com.torrodor.ui.R;

final class PanoramaInterruptTask implements Runnable {
    final PanoramaDoneCallback callback;

    PanoramaInterruptTask(PanoramaDoneCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.main.showDialog(callback.main.getString(R.string.Stop), callback.main.getString(R.string.Interrupt_Panorama), -1);
    }
}
