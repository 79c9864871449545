/*
 * Toggles object tracking on click, then reports the button's selected state through
 * reportVideoFaceTracking, the same report the face-tracking button sends.
 */
package com.torrodor.integration;

import android.view.View;

import com.torrodor.analytics.GaReporter;

final class MainObjectTrackingClickListener
    implements View.OnClickListener
{
    final Main main;

    MainObjectTrackingClickListener(Main main)
    {
        this.main = main;
    }

    @Override
    public final void onClick(View view)
    {
        main.toggleObjectTracking();
        GaReporter.getInstance().reportVideoFaceTracking(main.videoController.getDockManager(), view.isSelected());
    }
}
