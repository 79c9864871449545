/*
 * Runs on the UI thread after loading. It enables back, stops and removes the scan overlay and the
 * dim strip added in initViews, and shows the compare button outside PicBot mode. It then opens
 * the auto panel, applies the saved level and shows the result.
 */
package com.galnovio.wonderfie.gui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

final class EditActivityLoadDoneTask
    implements Runnable {

    @Override
    public final void run() {
        loadTask.activity.readyToExit = true;
        FrameLayout contentLayout = (FrameLayout)loadTask.activity.findViewById(android.R.id.content);
        loadTask.activity.scanView.stopAnimation();
        contentLayout.removeView(loadTask.activity.scanView);
        loadTask.activity.scanView = null;
        ViewGroup mainView = (ViewGroup)contentLayout.getParent();
        ViewGroup realView = (ViewGroup)mainView.getChildAt(1);
        // The last child is the dim strip that initViews appended.
        realView.removeViewAt(realView.getChildCount() - 1);
        if(EditActivity.galleryUi.equals("PicBot")) {
            loadTask.activity.compareButton.setVisibility(View.GONE);
        } else {
            loadTask.activity.compareButton.setVisibility(View.VISIBLE);
        }
        // The auto panel is built first, so setAutoLevel can find and highlight the level's
        // button.
        loadTask.activity.selectTool(loadTask.activity.autoTab);
        loadTask.activity.setAutoLevel(level);
        loadTask.activity.refreshPreview();
    }

    final int level;
    final EditActivityLoadTask loadTask;

    EditActivityLoadDoneTask(EditActivityLoadTask loadTask, int level) {
        this.loadTask = loadTask;
        this.level = level;
    }
}
