/*
 * Click handler that toggles tracking, then reports the button's selected state and the dock
 * manager to GaReporter.
 */
package com.torrodor.integration;

import android.view.View;

import com.torrodor.analytics.GaReporter;

final class MainFaceTrackingClickListener implements View.OnClickListener
{
    final Main main;

    MainFaceTrackingClickListener(Main main)
    {
        this.main = main;
    }

    @Override
    public final void onClick(View view)
    {
        // The report reads view.isSelected only after the toggle has run.
        Main.toggleTracking(main);
        GaReporter.getInstance().reportVideoFaceTracking(main.videoController.getDockManager(), view.isSelected());
    }
}
