package com.torrodor.integration;

import android.widget.PopupWindow;

final class Main$87 implements PopupWindow.OnDismissListener
{
    final Main main;

    Main$87(Main main)
    {
        this.main = main;
    }

    @Override
    public final void onDismiss()
    {
        // Menu reopens unless the flag is set; it is cleared every dismissal.
        if (!main.isCameraReady)
        {
            main.showMenuPopup();
        }
        main.isCameraReady = false;
    }
}
