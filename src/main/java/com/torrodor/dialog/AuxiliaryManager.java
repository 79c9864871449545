package com.torrodor.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Short hints shown as a toast whose text is turned to the current screen orientation. An
 * instance keeps one hint that can be shown and cancelled again; the static calls show a
 * one-off message.
 */
public final class AuxiliaryManager {
    /** Rotation in degrees applied to every hint shown from now on. */
    private static int orientation = 0;

    private final Toast toast;
    private final TextView textView;

    private AuxiliaryManager(Activity activity, String message, int duration) {
        textView = new TextView(activity);
        textView.setText(message);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(Color.argb(160, 0, 0, 0));
        textView.setPadding(24, 16, 24, 16);
        toast = new Toast(activity);
        toast.setView(textView);
        toast.setDuration(duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
    }

    public static AuxiliaryManager create(Activity activity, String message) {
        return new AuxiliaryManager(activity, message, Toast.LENGTH_SHORT);
    }

    public static void setOrientation(int degrees) {
        orientation = degrees;
    }

    public static void show(Activity activity, String message, int duration, int degrees) {
        orientation = degrees;
        new AuxiliaryManager(activity, message, duration).show();
    }

    public static void showMessage(Activity activity, String message, int duration, int degrees) {
        show(activity, message, duration, degrees);
    }

    public final void show() {
        textView.setRotation(-orientation);
        toast.show();
    }

    public final void cancel() {
        toast.cancel();
    }
}
