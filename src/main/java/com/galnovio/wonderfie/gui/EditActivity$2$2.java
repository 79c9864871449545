package com.galnovio.wonderfie.gui;

/**
 * Runs on the UI thread once the source bitmap is decoded, so it shows while the first beauty
 * pass is rendered.
 */
final class EditActivity$2$2
    implements Runnable {

    @Override
    public final void run() {
        activity.activity.refreshPreview();
    }

    final EditActivity$2 activity;

    EditActivity$2$2(EditActivity$2 editactivity$2) {
        activity = editactivity$2;
    }
}
