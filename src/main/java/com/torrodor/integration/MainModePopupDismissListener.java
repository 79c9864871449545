/*
 * When the mode popup closes, shows the menu popup unless skipMenuOnDismiss was set. The flag is
 * then cleared, so it affects a single dismissal only.
 */
package com.torrodor.integration;

import android.widget.PopupWindow;

final class MainModePopupDismissListener implements PopupWindow.OnDismissListener
{
    final Main main;

    MainModePopupDismissListener(Main main)
    {
        this.main = main;
    }

    @Override
    public final void onDismiss()
    {
        if (!main.skipMenuOnDismiss)
        {
            main.showMenuPopup();
        }
        main.skipMenuOnDismiss = false;
    }
}
