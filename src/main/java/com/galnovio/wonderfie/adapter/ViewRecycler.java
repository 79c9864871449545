package com.galnovio.wonderfie.adapter;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;

/**
 * Handles tracking Views and providing them to the {@link RecyclingPagerAdapter} to reuse.
 */
public final class ViewRecycler {

    /**
     * Scrap views used while there is a single view type.
     */
    private SparseArray<View> scrapViews;

    /**
     * Scrap views per view type.
     */
    private SparseArray<View>[] typedScrapViews;

    /**
     * Number of ViewTypes
     */
    private int viewTypeCount;

    /**
     * Active views and their positions.
     */
    private View[] activeViews = new View[0];
    /**
     * Nothing here fills these arrays, so they stay empty unless assigned elsewhere.
     */
    private int[] activeViewPositions = new int[0];

    /**
     * Sets up the scrap buffers.
     */
    @SuppressWarnings("unchecked")
    public final void initScrapViews() {
        // There is only one view type, so only one buffer is ever created.
        final int typeCount = 1;
        SparseArray<View>[] buffers = new SparseArray[typeCount];
        for (int i = 0; i < typeCount; i++) {
            buffers[i] = new SparseArray<View>();
        }
        this.viewTypeCount = typeCount;
        // scrapViews and typedScrapViews[0] are the same SparseArray, so both branches read and
        // write one buffer.
        this.scrapViews = buffers[0];
        this.typedScrapViews = buffers;
    }

    /**
     * Gets the scrap View for the position.
     *
     * @param position the position to look up
     * @return the scrap View stored for the position, else the last scrap View, or null if there is none
     */
    final View getScrapView(final int position) {
        // viewTypeCount is set to 1 in initScrapViews, so this path is taken after initialisation.
        if (this.viewTypeCount == 1) {
            return ViewRecycler.findScrapView(this.scrapViews, position);
        }

        // We have different types of views to jump through.
        SparseArray<View>[] views = this.typedScrapViews;
        if (views.length > 0) {
            return ViewRecycler.findScrapView(views[0], position);
        }
        return null;
    }

    /**
     * @param view     ScrapView to try and reuse
     * @param position position of the ScrapView
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    final void addScrapView(final View view, final int position) {
        // put replaces any view already stored for this position, so each position holds at most
        // one scrap view.
        if (this.viewTypeCount == 1) {
            this.scrapViews.put(position, view);
        } else {
            this.typedScrapViews[0].put(position, view);
        }

        // setAccessibilityDelegate exists from API 14. Clearing it drops a delegate left by the
        // view's previous page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            view.setAccessibilityDelegate(null);
        }
    }

    /**
     * Gets called in {@link RecyclingPagerAdapter#notifyDataSetChanged()} to clear out scrap related stuff.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    final void reclaimViews() {
        // The loop below runs only over entries in activeViews.
        final View[] activeViews = this.activeViews;
        final int[] activePositions = this.activeViewPositions;
        final boolean multipleScraps = this.viewTypeCount > 1;
        final SparseArray<View> defaultScraps = this.scrapViews;
        for (int i = activeViews.length - 1; i >= 0; i--) {
            View view = activeViews[i];
            if (view != null) {
                int position = activePositions[i];
                activeViews[i] = null;
                activePositions[i] = -1;
                // A negative position marks an empty slot and is skipped after being cleared.
                if (position < 0) {
                    continue;
                }

                SparseArray<View> scrap;
                if (multipleScraps) {
                    scrap = this.typedScrapViews[position];
                } else {
                    scrap = defaultScraps;
                }
                scrap.put(i, view);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    view.setAccessibilityDelegate(null);
                }
            }
        }

        // Put a limit on the max size of the ScrapHeap
        int maxScrap = this.activeViews.length;
        for (int i = 0, scrapCount = this.viewTypeCount; i < scrapCount; i++) {
            SparseArray<View> scrapData = this.typedScrapViews[i];
            int scrapSize = scrapData.size();
            int excess = scrapSize - maxScrap;
            // The buffer is trimmed from the highest key downward. For example, 3 entries with
            // maxScrap 0 removes indexes 2, 1, then 0.
            scrapSize--;
            for (int j = 0; j < excess; j++) {
                scrapData.remove(scrapData.keyAt(scrapSize--));
            }
        }
    }

    /**
     * @param data     data to iterate
     * @param position position to search for
     * @return the View stored for the position, else the last View in the ScrapData. Otherwise null if it is empty.
     */
    private static View findScrapView(final SparseArray<View> data, final int position) {
        // Try and find a match by position...
        final int idx = data.size();
        // An empty buffer returns null, and the caller then builds a new view.
        if (idx > 0) {
            for (int i = 0; i < idx; i++) {
                int check = data.keyAt(i);
                View scrapView = data.get(check);
                if (check == position) {
                    // A match is removed before returning, so the same view is not reused twice.
                    data.remove(check);
                    return scrapView;
                }
            }
            // No match found, so just return last..
            final int last = idx - 1;
            // SparseArray keeps its keys sorted, so the fallback is the view with the highest
            // position.
            View result = data.valueAt(last);
            data.remove(data.keyAt(last));
            return result;
        }
        return null;
    }
}
