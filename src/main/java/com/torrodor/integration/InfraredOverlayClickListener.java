package com.torrodor.integration;

import android.view.View;

/**
 * A tap on the infrared overlay removes it; the next showInfraredOverlay builds a new one.
 */
final class InfraredOverlayClickListener implements View.OnClickListener {
    final Main main;

    @Override
    public final void onClick(View view) {
        Main.removeOverlay(main, view);
    }

    InfraredOverlayClickListener(Main main) {
        this.main = main;
    }
}
