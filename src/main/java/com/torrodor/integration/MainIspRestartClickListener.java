/*
 * Starts the ISP update through Main.startIspUpdate when the positive button is pressed; negative
 * and neutral presses do nothing.
 */
package com.torrodor.integration;

import android.content.DialogInterface;

final class MainIspRestartClickListener implements android.content.DialogInterface.OnClickListener {

    MainIspRestartClickListener(Main main) {
        this.main = main;
        // Same as MainIspUpdateClickListener, but proceed is always false.
        this.proceed = false;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE) {
            Main.startIspUpdate(this.main, this.proceed);
        }

    }

    final Main main;
    /**
     * Final and set once in the constructor, so every click passes the same value.
     */
    final boolean proceed;

}
