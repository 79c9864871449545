package com.torrodor.integration;

import android.content.DialogInterface;

/**
 * The OK button of Main.showAlert only closes the dialog.
 */
final class AlertOkListener implements DialogInterface.OnClickListener {
    final Main main;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    AlertOkListener(Main main) {
        this.main = main;
    }
}
