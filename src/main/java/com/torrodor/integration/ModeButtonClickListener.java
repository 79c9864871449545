/*
 * Handles the three video option buttons. Each stores its choice in pendingRequest, then selects a
 * camera mode, opens a chooser, or passes the click on. When galleryStyle is "PicBot", every
 * click, including one matching none of the three ids, also updates the mode icons with 665,
 * resets tracking, pauses views and hides controls.
 */
package com.torrodor.integration;

import android.view.View;

import com.torrodor.analytics.AppConfig;
import com.torrodor.analytics.GaReporter;
import com.torrodor.ui.R;

final class ModeButtonClickListener implements View.OnClickListener {
    final Main main;

    @Override
    public final void onClick(View view) {
        int clickedId = view.getId();
        if (clickedId == R.id.video_option_one) {
            main.pendingRequest = 1;
            GaReporter.getInstance().reportVideo(main.videoController.getDockManager(), main.cameraView.getCameraId() == 1);
            // Option one reports and selects camera mode 1. Option two without the speed popup
            // reports and selects mode 3.
            main.selectCameraMode(1);
        } else if (clickedId == R.id.video_option_two) {
            main.pendingRequest = 2;
            if (AppConfig.getInstance().isPopChooseVideoSpeed()) {
                main.showFastVideoSpeedDialog();
            } else {
                GaReporter.getInstance().reportVideoFast(main.videoController.getDockManager(), 3);
                main.selectCameraMode(3);
            }
        } else if (clickedId == R.id.video_option_three) {
            main.pendingRequest = 3;
            if (main.isSpecialModeAvailable()) {
                main.showMoveFastPopup();
            } else if (main.picItemSecond != null) {
                main.picItemSecond.performClick();
            }
        }

        if (Main.galleryStyle.equals("PicBot")) {
            main.updateModeIcons(665);
            main.cameraController.resetTracking();
            main.pauseViews();
            main.hideControls();
        }

    }

    ModeButtonClickListener(Main main) {
        this.main = main;
    }
}
