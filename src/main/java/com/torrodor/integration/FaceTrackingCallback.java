/*
 * Updates Main's tracking UI and shows an explanatory dialog when the camera mode changes.
 * Stopping any mode except 700 pauses the views and clears that mode's status button. A tracking
 * change hides the capture control; for non-600 modes it also opens the tracking container, marks
 * the status button and saves the mode in lastMode. It then either asks the user to connect or
 * shows a dialog for the mode. A resumeState of -1 gives the plain title; any other value puts the
 * Resume label in parentheses before it.
 */
package com.torrodor.integration;

import android.view.View;
import com.torrodor.camare.TrackingManager;
import com.torrodor.camera.CameraController;
import com.torrodor.ui.R;

final class FaceTrackingCallback implements CameraController.ModeListener {
    final Main main;

    @Override
    public final void onModeStop(int stoppedModeId) {
        // A stop of mode 700 leaves the views and status buttons untouched.
        if (stoppedModeId == 700) {
            return;
        }
        main.pauseViews();
        Main.updateStatusButton(main, stoppedModeId, false);
    }

    // modeId 600 is the IR remote mode, 501-504 are the face tracking modes
    @Override
    public final void onTrackingChanged(int modeId, int resumeState) {
        main.captureControl.hide();
        if (modeId != 600) {
            // The container is filled only while it is GONE. If it is already visible, its
            // buttons, selection and tag are left as they are.
            if (main.containerLayout.getVisibility() == View.GONE) {
                main.containerLayout.setVisibility(View.VISIBLE);
                main.addCameraButtons();
                main.faceTrackingButton.setSelected(true);
                main.containerLayout.setTag("FaceTracking");
            }

            Main.updateStatusButton(main, modeId, true);
            // Mode 600 never reaches lastMode, so a later resume from the menu always uses the
            // last non-600 mode.
            main.lastMode = modeId;
        }
        // Mode 600 skips the connection check, so its IR dialog shows even with no device
        // connected. Other modes show the connect dialog instead of any mode dialog.
        if (!main.isDeviceConnected() && modeId != 600) {
            main.showConnectDialog();
        } else if (resumeState == -1) {
            if (modeId == 600) {
                main.showDialog(main.getString(R.string.IR_Mode), main.getString(R.string.Auto_tracking_remotes_IR), R.drawable.gw_face_tracking_ir);
            } else {
                switch (modeId) {
                    case 501:
                        main.showDialog(main.getString(R.string.Single_Mode), main.getString(R.string.Auto_tracking_single_face), R.drawable.gw_face_tracking_single);
                        break;
                    case 502:
                        main.showDialog(main.getString(R.string.Couple_Mode), main.getString(R.string.Auto_tracking_couple_face), R.drawable.gw_face_tracking_double);
                        break;
                    case 503:
                        main.showDialog(main.getString(R.string.Auto_Mode), main.getString(R.string.Auto_tracking_multiple_face), R.drawable.gw_face_tracking_multi);
                        break;
                    case 504:
                        // Here the 504 dialog is skipped while TrackingManager is running; the
                        // resume branch below shows it either way.
                        if (!TrackingManager.getInstance().isRunning()) {
                            main.showDialog(main.getString(R.string.Tracking_Mode), main.getString(R.string.Tracking_single_face_only), R.drawable.gw_face_tracking_no_take);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Example: modeId 502 with resumeState 0 builds the title "(" + Resume + ")" +
            // Couple_Mode, with the same message and icon as the plain case.
            if (modeId == 600) {
                main.showDialog("(" + main.getString(R.string.Resume) + ")" + main.getString(R.string.IR_Mode), main.getString(R.string.Auto_tracking_remotes_IR), R.drawable.gw_face_tracking_ir);
            } else {
                switch (modeId) {
                    case 501:
                        main.showDialog("(" + main.getString(R.string.Resume) + ")" + main.getString(R.string.Single_Mode), main.getString(R.string.Auto_tracking_single_face), R.drawable.gw_face_tracking_single);
                        break;
                    case 502:
                        main.showDialog("(" + main.getString(R.string.Resume) + ")" + main.getString(R.string.Couple_Mode), main.getString(R.string.Auto_tracking_couple_face), R.drawable.gw_face_tracking_double);
                        break;
                    case 503:
                        main.showDialog("(" + main.getString(R.string.Resume) + ")" + main.getString(R.string.Auto_Mode), main.getString(R.string.Auto_tracking_multiple_face), R.drawable.gw_face_tracking_multi);
                        break;
                    case 504:
                        main.showDialog("(" + main.getString(R.string.Resume) + ")" + main.getString(R.string.Tracking_Mode), main.getString(R.string.Tracking_single_face_only), R.drawable.gw_face_tracking_no_take);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onManualMode() {
        // Shown on every manual-mode event, whatever the connection state.
        main.showDialog(main.getString(R.string.Manual_Mode), main.getString(R.string.Exit_manual_mode_by_taking_picture), R.drawable.allproj_menu_03_hover_selfie);
    }

    FaceTrackingCallback(Main main) {
        this.main = main;
    }
}
