/*
 * Starts capture in the current cameraSubMode, which is read at click time rather than at
 * construction.
 */
package com.torrodor.integration;

import android.view.View;

final class MainStartCaptureClickListener implements View.OnClickListener
{
    final Main main;

    MainStartCaptureClickListener(Main main)
    {
        this.main = main;
    }

    @Override
    public final void onClick(View view)
    {
        main.startCapture(main.cameraSubMode);
    }
}
