package com.galnovio.wonderfie.gui;

import com.galnovio.wonderfie.view.BubbleLinearLayout;
import com.galnovio.wonderfie.view.ScrollListener;

/**
 * Registered only in PicBot mode. It re-points the bubble arrow at the last tool whenever the menu
 * scrolls.
 */
final class EditActivityMenuScrollListener implements ScrollListener {
    final EditActivity activity;

    EditActivityMenuScrollListener(EditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onScrolled() {
        if(activity.lastTool != null) {
            ((BubbleLinearLayout)activity.bubbleBar).setArrowTarget(activity.lastTool);
            ((BubbleLinearLayout)activity.bubbleBar).applyArrowPadding();
        }
    }
}
