/*
 * Dispatches clicks from the live-screen controls to Main by view id, testing ids in a fixed order
 * so the first match wins. Stop, publish and delete pass a callback to liveStreamer, and those
 * callbacks keep this listener as their route back to main.
 */
package com.torrodor.integration;

import android.view.View;

import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;

final class MainLiveControlClickListener implements View.OnClickListener
{
    final Main main;

    MainLiveControlClickListener(Main main)
    {
        this.main = main;
    }

    @Override
    public final void onClick(View view)
    {
        int id = view.getId();
        if (id == R.id.effect_button)
        {
            main.startLiveConnecting();
        } else if (id == R.id.live_option)
        {
            // The layout is made visible before its options are shown, and MainLivePrivacyCallback
            // hides it again only after a successful privacy change.
            main.mLivePrivacyLayout.setVisibility(View.VISIBLE);
            main.showLivePrivacyOptions();
        } else if (id == R.id.btn_device_settings)
        {
            Main.openDevicePage(main);
        } else
        {
            if (id == R.id.connecting_icon)
            {
                // endLive runs right after the stop request, without waiting for its
                // callback.
                main.liveStreamer.stopBroadcast(new MainLiveStopCallback(this));
                main.endLive();
            } else
            if (id == R.id.emoticon_one)
            {
                // Each progress shown here is dismissed by both success and failure callbacks.
                WFApp.getInstance().showProgress(main, "");
                // Publish success resets camera mode to 0 and shows the live-end dialog with state
                // 1; failure shows the publish-failed message.
                main.liveStreamer.publishStream(new MainLivePublishCallback(this));
            } else
            if (id == R.id.emoticon_two)
            {
                WFApp.getInstance().showProgress(main, "");
                // Delete follows the same path, but its success shows the live-end dialog with
                // state 0.
                main.liveStreamer.deleteBroadcast(new MainLiveDeleteCallback(this));
            } else
            {
                if (id == R.id.btn_capture)
                {
                    // The capture, tracking and camera-switch branches each return right after
                    // their action.
                    main.takeVideoPhotoHandler(10);
                    return;
                }
                if (id == R.id.btn_face_tracking)
                {
                    Main.toggleTracking(main);
                    return;
                }
                if (id == R.id.btn_reset_camera)
                {
                    main.switchCamera();
                    // syncSeekBar runs after switchCamera, so it sees the camera the switch
                    // selected.
                    main.syncSeekBar(true);
                    return;
                }
                if (id == R.id.btn_live_settings)
                {
                    // While the streamer is not ready this click does nothing.
                    if (main.liveStreamer.isReady())
                    {
                        main.openSettings();
                        main.controlContainer.setVisibility(View.VISIBLE);
                        return;
                    }
                } else
                {
                    // Reached only when no earlier id matched and the id is not live settings;
                    // unknown ids are ignored.
                    if (id == R.id.btn_mode_photo || id == R.id.btn_mode_video || id == R.id.btn_mode_live)
                    {
                        // Mode buttons reach the same Main.handleModeButton as
                        // MainModeSwitchClickListener, so both paths share one mode-change
                        // routine.
                        Main.handleModeButton(main, id);
                        return;
                    }
                }
            }
        }
    }
}
