/*
 * Handles main-menu clicks by view id, after first dismissing popups. Five ids act without
 * touching the current screen. Every other id first clears containerLayout, hides the toolbar,
 * pauses views and stops TrackingManager, then runs its own action. Several actions also report to
 * GaReporter, passing the dock manager from videoController.
 */
package com.torrodor.integration;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.torrodor.analytics.AppConfig;
import com.torrodor.analytics.GaReporter;
import com.torrodor.camare.TrackingManager;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceInfo;

final class MainMenuClickListener implements View.OnClickListener {
    final Main main;

    @Override
    public final void onClick(View view) {
        Main.dismissPopups(main);
        int clickedId = view.getId();
        if (clickedId == R.c.aZ) {
            main.switchCamera();
            // The flash icon is refreshed after switchCamera. The report's flag is whether
            // getCameraId is 1 after the switch.
            main.updateFlashIcon();
            GaReporter.getInstance().reportSwitchCamera(main.videoController.getDockManager(), main.cameraView.getCameraId() == 1);
        } else if (clickedId == R.c.ax) {
            Main.toggleFunMenu(main);
        } else if (clickedId == R.c.aM) {
            Main.toggleFlash(main);
        } else if (clickedId == R.c.dM) {
            Main.toggleFlash(main);
        } else if (clickedId == R.c.an) {
            main.takeVideoPhotoHandler(10);
            GaReporter.getInstance().reportTakePic(main.videoController.getDockManager(), main.cameraView.getCameraId() == 1);
        } else {
            // Every id not handled above passes through this reset, even one that matches none of
            // the branches below, so such a click still clears the container and stops tracking.
            main.containerLayout.removeAllViews();
            main.hideToolbar();
            main.pauseViews();
            TrackingManager.getInstance().stop();
            if (clickedId == R.c.am) {
                Main.toggleFaceTrackingMenu(main);
                // The menu toggle runs first, so the selected state read here and reported below is
                // the new one. Tracking resumes with lastMode only when the button ended up
                // selected.
                if (main.faceTrackingButton.isSelected()) {
                    main.handleCameraCommand(main.lastMode);
                }

                GaReporter.getInstance().reportFaceTracking(main.videoController.getDockManager(), main.faceTrackingButton.isSelected());
            } else if (clickedId == R.c.aB) {
                Main.toggleVideoMenu(main);
            } else if (clickedId == R.c.bc) {
                Main.openDevicePanel(main);
            } else if (clickedId == R.c.aq) {
                main.openSettings();
            } else if (clickedId == R.c.aP) {
                Main.openDevicePage(main);
            } else if (clickedId == R.c.dK) {
                Main.openDevicePanel(main);
                main.cameraStatus.hideOptions();
            } else if (clickedId == R.c.ai) {
                // If the package value is empty, nothing is launched. If the package is installed,
                // a non-empty scheme opens its URI with ACTION_VIEW; otherwise the package and
                // activity are launched as an explicit component. If it is not installed,
                // ACTION_VIEW opens appUrl instead.
                String appPackage = ConfigManager.getInstance().getString(
                        "OtherApp", "AppPackage");
                String appUrl = ConfigManager.getInstance().getString(
                        "OtherApp", "AppUrl");
                String scheme = ConfigManager.getInstance().getString(
                        "OtherApp", "AppScheme");
                String activity = ConfigManager.getInstance().getString(
                        "OtherApp", "Activity");
                if (!TextUtils.isEmpty(appPackage)) {
                    Intent launcherIntent = new Intent();
                    if (DeviceInfo.isPackageInstalled(main, appPackage)) {
                        if (!TextUtils.isEmpty(scheme)) {
                            Uri uri = Uri.parse(scheme);
                            launcherIntent.setAction(Intent.ACTION_VIEW);
                            launcherIntent.setData(uri);
                        } else {
                            launcherIntent.setPackage(appPackage);
                            launcherIntent.setClassName(appPackage, activity);
                        }
                    } else {
                        launcherIntent.setAction(Intent.ACTION_VIEW);
                        launcherIntent.setData(Uri.parse(appUrl));
                    }

                    // Exceptions from startActivity, such as no activity matching the intent, are
                    // caught and printed here rather than thrown out of onClick.
                    try {
                        main.startActivity(launcherIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (clickedId == R.c.aL) {
                // Runs only when photo scaling is enabled. It flips the view's selected state,
                // toggles the cameraStatus options, then calls onDockReady and refreshes the
                // preview, in that order.
                if (AppConfig.getInstance().isEnablePhotoScale()) {
                    view.setSelected(!view.isSelected());
                    main.cameraStatus.toggleOptions();
                    main.onDockReady();
                    Main.refreshPreview(main.cameraView);
                }
            } else if (clickedId == R.c.T) {
                main.toggleBetaPanel();
                GaReporter.getInstance().reportBetaOption(main.videoController.getDockManager());
            } else if (clickedId == R.c.U) {
                Main.openDevicePanel(main);
            } else if (clickedId == R.id.live_icon) {
                main.onLiveClicked();
            }
        }
    }

    MainMenuClickListener(Main main) {
        this.main = main;
    }
}
