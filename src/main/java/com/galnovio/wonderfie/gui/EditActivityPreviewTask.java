package com.galnovio.wonderfie.gui;

/**
 * Runs on the UI thread once the source bitmap is decoded, so it shows while the first beauty
 * pass is rendered.
 */
final class EditActivityPreviewTask
    implements Runnable {

    @Override
    public final void run() {
        loadTask.activity.refreshPreview();
    }

    final EditActivityLoadTask loadTask;

    EditActivityPreviewTask(EditActivityLoadTask loadTask) {
        this.loadTask = loadTask;
    }
}
