/*
 * Forwards clicks from the photo, video and live mode buttons to handleModeButton along with the
 * view id. Clicks from any other view are ignored.
 */
package com.torrodor.integration;

import android.view.View;

import com.torrodor.ui.R;

final class MainModeSwitchClickListener implements View.OnClickListener
{
    final Main main;

    MainModeSwitchClickListener(Main main)
    {
        this.main = main;
    }

    @Override
    public final void onClick(View view)
    {
        int id = view.getId();
        if ((id == R.id.btn_mode_photo) || (id == R.id.btn_mode_video) || (id == R.id.btn_mode_live))
        {
            Main.handleModeButton(main, id);
        }
    }
}
