package com.galnovio.wonderfie.gui;

import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Runs on the UI thread once loading ends. It enables Back, removes the scan and dim overlays,
 * opens the auto tab and applies the stored level.
 */
final class EditActivityLoadDoneTask
    implements Runnable {

    @Override
    public final void run() {
        activity.activity.readyToExit = true;
        // android.R.id.content
        FrameLayout framelayout = (FrameLayout)activity.activity.findViewById(0x1020002);
        activity.activity.scanView.stopAnimation();
        framelayout.removeView(activity.activity.scanView);
        activity.activity.scanView = null;
        ViewGroup viewgroup = (ViewGroup)framelayout.getParent();
        ViewGroup viewgroup1 = (ViewGroup)viewgroup.getChildAt(1);
        // Removes the dim strip, which initViews appended last to this group.
        viewgroup1.removeViewAt(viewgroup1.getChildCount() - 1);
        if(EditActivity.galleryUi.equals("PicBot")) {
            activity.activity.compareButton.setVisibility(8);
        } else {
            activity.activity.compareButton.setVisibility(0);
        }
        activity.activity.selectTool(activity.activity.autoTab);
        // Reapplies the same preset and syncs the rings. The beauty output was already computed at
        // this level, so nothing is rendered again.
        activity.activity.setAutoLevel(level);
        activity.activity.refreshPreview();
    }

    final int level;
    final EditActivityLoadTask activity;

    EditActivityLoadDoneTask(EditActivityLoadTask loader, int i) {
        activity = loader;
        level = i;
    }
}
