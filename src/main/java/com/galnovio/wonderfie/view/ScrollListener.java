package com.galnovio.wonderfie.view;

/**
 * Told when a scrolling menu has moved, so views pointing into it can follow.
 */
public interface ScrollListener {
    void onScrolled();
}
