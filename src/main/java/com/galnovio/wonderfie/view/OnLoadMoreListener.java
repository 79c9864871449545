package com.galnovio.wonderfie.view;

/**
 * Called by the refresh layouts when the list is dragged up past its last item.
 */
public interface OnLoadMoreListener {
    void onLoadMore();
}
