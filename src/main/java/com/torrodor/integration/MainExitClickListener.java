/*
 * Handles a dialog's buttons and acts on the positive button only. It leaves through exitApp when
 * HomeKeyPolicy.shouldExitToHome allows it, and otherwise just finishes the activity. Any other
 * button does nothing.
 */
package com.torrodor.integration;

import android.content.DialogInterface;

import com.torrodor.lib.HomeKeyPolicy;

final class MainExitClickListener implements android.content.DialogInterface.OnClickListener {

    MainExitClickListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE) {
            if(HomeKeyPolicy.shouldExitToHome(this.main)) {
                this.main.exitApp();
            } else {
                this.main.finish();
            }
        }

    }

    final Main main;
}
