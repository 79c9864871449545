/*
 * Relays ThumbController show and hide events to Main, its only state; both paths end in
 * updateControlLayout, and showing first refreshes whichever face and tracking overlays exist.
 */
package com.torrodor.integration;

import com.torrodor.control.ThumbController;

final class MainThumbControlListener implements ThumbController.ControlListener {

    MainThumbControlListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onHide() {
        this.main.updateControlLayout();
    }

    /**
     * Each optional overlay recalculates its geometry before the control layout updates. onHide
     * updates only the layout.
     */
    @Override
    public final void onShow() {
        if(this.main.faceView != null) {
            this.main.faceView.updateGeometry();
        }

        if(this.main.faceSurfaceView != null) {
            this.main.faceSurfaceView.updateFrameRect();
            this.main.faceSurfaceView.postInvalidate();
        }

        if(this.main.objectTrackView != null) {
            this.main.objectTrackView.updateTracker();
        }

        // This runs last so the layout sees overlays already refreshed, and it still runs when
        // every overlay is null.
        this.main.updateControlLayout();
    }

    final Main main;
}
