package com.galnovio.wonderfie.view;

import android.view.MotionEvent;

/**
 * Told of a tap on a book page that did not turn the page.
 */
public interface PageTurnListener {
    void onTap(MotionEvent e);
}
