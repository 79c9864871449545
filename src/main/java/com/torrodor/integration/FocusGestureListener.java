/*
 * Supplies Main's answers to FocusOverlay's gesture hooks; each hook returns true when it used the
 * gesture. A press closes an open container panel. A single tap counts as used while bottomBar2 is
 * visible. A long press may open the capture control. A scroll with two or more fingers shows or
 * hides controls, with the direction depending on screenRotation.
 */
package com.torrodor.integration;

import android.view.MotionEvent;
import android.view.View;

import com.torrodor.analytics.AppConfig;
import com.torrodor.control.FocusOverlay;

final class FocusGestureListener extends FocusOverlay.FocusListener {
    final Main main;

    @Override
    public final boolean onDown2() {
        // a visible container panel is closed first
        if (main.containerLayout != null && main.containerLayout.getVisibility() == View.VISIBLE) {
            main.containerLayout.setVisibility(View.GONE);
            return true;
        }

        return false;
    }

    @Override
    public final boolean onSingleTapUp2() {
        // Nothing changes here; the tap is only reported as used while bottomBar2 is visible.
        return main.bottomBar2 != null && main.bottomBar2.getVisibility() == View.VISIBLE;
    }

    @Override
    public final boolean onLongPress2() {
        // All four conditions must hold: the custom face-tracking config is on, the camera is not
        // recording, no panorama is capturing, and bleListener is null.
        if (AppConfig.getInstance().isFiebotFaceTrackingCustom() && !main.cameraView.recording && (main.panoramaController == null || !main.panoramaController.isCapturing()) && main.bleListener == null) {
            main.captureControl.attach();
            main.disableControls();
            return true;
        }

        return false;
    }

    @Override
    public final boolean onScroll2(MotionEvent e2, float distanceX, float distanceY) {
        // Only in cameraMode 0 and with more than one pointer; a one-finger scroll returns false
        // and is left to FocusOverlay.
        if (AppConfig.getInstance().isCanHideControl() && main.cameraMode == 0 && e2.getPointerCount() > 1) {
            // Each rotation checks a different axis and sign. At 0, positive distanceY shows
            // controls; at 90, negative distanceX; at 180, negative distanceY. Any other rotation
            // value takes the last branch, where positive distanceX shows them. A distance of
            // exactly zero always hides.
            if (main.screenRotation == 0) {
                if (distanceY > 0f) {
                    main.showControls();
                } else {
                    main.hideControls();
                }
            } else if (main.screenRotation == 90) {
                if (distanceX < 0) {
                    main.showControls();
                } else {
                    main.hideControls();
                }
            } else if (main.screenRotation == 180) {
                if (distanceY < 0) {
                    main.showControls();
                } else {
                    main.hideControls();
                }
            } else {
                if (distanceX > 0) {
                    main.showControls();
                } else {
                    main.hideControls();
                }
            }

            return true;
        }

        return false;

    }

    FocusGestureListener(Main main) {
        this.main = main;
    }
}
