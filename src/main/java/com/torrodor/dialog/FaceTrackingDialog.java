package com.torrodor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.widget.TextView;

/**
 * Notice shown while face tracking reports an error. The text is turned by the rotation given
 * at construction; the dialog stays until dismiss() is called.
 */
public final class FaceTrackingDialog {
    private final Activity activity;
    private final Dialog dialog;

    public FaceTrackingDialog(Activity activity, String message, int rotation) {
        this.activity = activity;
        TextView textView = new TextView(activity);
        textView.setText(message);
        textView.setTextColor(Color.WHITE);
        textView.setPadding(32, 24, 32, 24);
        textView.setRotation(-rotation);
        dialog = new Dialog(activity);
        dialog.setCancelable(false);
        dialog.setContentView(textView);
    }

    public final void show() {
        if (!activity.isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }
    }

    public final void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
