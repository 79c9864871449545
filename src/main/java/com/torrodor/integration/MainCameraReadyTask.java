/*
 * Runs on Main's delay handler after the camera reports ready, and brings the screen's controls in
 * line with the camera that is now open.
 */
package com.torrodor.integration;

import android.view.View;

final class MainCameraReadyTask implements Runnable {

    MainCameraReadyTask(MainCaptureListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        // The settings list is refreshed only once its panel has been built.
        if(this.listener.main.mSettingsPanel != null) {
            Main.refreshItemList(this.listener.main);
        }

        // Camera id 1 disables the flash button and dims it to half alpha. It also clears and
        // hides the container if it is showing the panel tagged "FlashLight". Any other id enables
        // the button at full alpha.
        if(this.listener.main.cameraView.getCameraId() == 1) {
            this.listener.main.flashButton.setEnabled(false);
            if(this.listener.main.containerLayout.getTag() != null && this.listener.main.containerLayout.getTag().equals("FlashLight") && this.listener.main.containerLayout.getVisibility() == View.VISIBLE) {
                this.listener.main.containerLayout.removeAllViews();
                this.listener.main.containerLayout.setVisibility(View.GONE);
            }

            this.listener.main.flashButton.setAlpha(0.5F);
        } else {
            this.listener.main.flashButton.setEnabled(true);
            this.listener.main.flashButton.setAlpha(1.0F);
        }

        // Dock state and focus are refreshed last, after the flash controls have been set.
        this.listener.main.toggleDockState();
        this.listener.main.captureControl.refocus();
    }

    final MainCaptureListener listener;
}
