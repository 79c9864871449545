package com.galnovio.wonderfie.gui;

import android.widget.Toast;

import com.galnovio.wonderfiegraph.R;

/**
 * Runs on the UI thread when the "filepath" extra is empty or names no file: tells the user and
 * closes the editor.
 */
final class EditActivityMissingFileTask
    implements Runnable {

    @Override
    public final void run() {
        Toast.makeText(loadTask.activity, R.string.wf_basic_file_not_exist, Toast.LENGTH_LONG).show();
        loadTask.activity.readyToExit = true;
        loadTask.activity.finish();
    }

    final EditActivityLoadTask loadTask;

    EditActivityMissingFileTask(EditActivityLoadTask loadTask) {
        this.loadTask = loadTask;
    }
}
