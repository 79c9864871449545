package com.torrodor.integration;

import android.content.DialogInterface;

/**
 * Dialog handler that starts the ISP update only when the positive button is pressed. It passes
 * along the proceed flag fixed at construction, and other buttons do nothing.
 */
final class MainIspUpdateClickListener implements android.content.DialogInterface.OnClickListener {

    MainIspUpdateClickListener(Main main, boolean proceed) {
        this.main = main;
        this.proceed = proceed;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE) {
            Main.startIspUpdate(this.main, this.proceed);
        }

    }

    final Main main;
    final boolean proceed;

}
