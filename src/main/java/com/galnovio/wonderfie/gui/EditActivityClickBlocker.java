package com.galnovio.wonderfie.gui;

import android.view.View;

/**
 * Set on the scan overlay and the dim strip while loading: it takes their clicks, so nothing under
 * them can be touched.
 */
final class EditActivityClickBlocker
    implements View.OnClickListener {

    @Override
    public final void onClick(View view) {
    }

    final EditActivity activity;

    EditActivityClickBlocker(EditActivity activity) {
        this.activity = activity;
    }
}
