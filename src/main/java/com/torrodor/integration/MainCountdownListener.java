/*
 * Drives the capture countdown in Main's second status text: it is shown at the start, updated on
 * each tick, and emptied and hidden at the end.
 */
package com.torrodor.integration;

import android.view.View;

import com.torrodor.camera.CameraController;

final class MainCountdownListener implements CameraController.CountdownListener {

    MainCountdownListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onCountdownEnd() {
        this.main.statusText2.setText("");
        this.main.statusText2.setVisibility(View.GONE);
    }

    @Override
    public final void onCountdownStart() {
        this.main.statusText2.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onCountdownTick(final int second) {
        // Ticks are moved onto the UI thread before they touch the text view; start and end make
        // no such hop.
        this.main.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                Main.playCountdown(MainCountdownListener.this.main, MainCountdownListener.this.main.statusText2, second);
                // playCountdown runs on every tick, but the digit changes only while second is
                // above 0. A tick of 0 leaves the last number, for example 1, on screen until
                // onCountdownEnd clears it.
                if(second > 0) {
                    MainCountdownListener.this.main.statusText2.setText((new StringBuilder()).append(second).toString());
                }

            }
        });
    }

    final Main main;
}
