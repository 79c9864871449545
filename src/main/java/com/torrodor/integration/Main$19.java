package com.torrodor.integration;

import android.content.DialogInterface;

final class Main$19 implements android.content.DialogInterface.OnClickListener {

    Main$19(Main main) {
        this.main = main;
        // Same as Main$17, but proceed is always false.
        this.proceed = false;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if(which == -1) {
            Main.startIspUpdate(this.main, this.proceed);
        }

    }

    final Main main;
    final boolean proceed;

}
