/*
 * Click handler that sets camera mode 0. It then hides object tracking if flipButton is selected
 * and pauses tracking if captureButton2 is selected; a null button is skipped.
 */
package com.torrodor.integration;

import android.view.View;

final class MainModeResetClickListener implements View.OnClickListener
{
    final Main main;

    MainModeResetClickListener(Main main)
    {
        this.main = main;
    }

    @Override
    public final void onClick(View view)
    {
        main.setCameraMode(0);
        if ((main.flipButton != null) && (main.flipButton.isSelected()))
        {
            main.hideObjectTrack();
        }
        if ((main.captureButton2 != null) && (main.captureButton2.isSelected()))
        {
            main.pauseTracking();
        }
    }
}
