/*
 * Stops recording with argument 408 when galleryStyle matches the checked literal or AppConfig's
 * stop-video mode is 1, and with 240 otherwise. False is passed in both cases.
 */
package com.torrodor.integration;

import android.view.View;

import com.torrodor.analytics.AppConfig;

final class MainStopRecordingClickListener implements View.OnClickListener
{
    final Main main;

    MainStopRecordingClickListener(Main main)
    {
        this.main = main;
    }

    @Override
    public final void onClick(View view)
    {
        if ((Main.galleryStyle.equals("PicBot")) || (AppConfig.getInstance().getStopVideoMode() == 1))
        {
            main.stopRecording(408, false);
        } else
        {
            main.stopRecording(240, false);
        }
    }
}
