/*
 * Contract for a panel row: build a fresh view, release resources.
 */
package com.torrodor.control;

import android.view.View;
import android.view.ViewGroup;

public interface PanelItem {
    View createView(ViewGroup viewGroup);

    void release();
}
