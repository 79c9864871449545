/*
 * Turns a chosen option string into a camera mode: it parses the string as an integer, reports it,
 * selects that mode and hides the bottom panel.
 */
package com.torrodor.integration;

import com.torrodor.analytics.GaReporter;
import com.torrodor.gui.OptionPanel;

final class OptionSelectListener implements OptionPanel.OptionListener {
    final Main main;

    @Override
    public final void onSelected(String selected) {
        // The text must be an integer: "3" gives mode 3, and non-numeric text throws
        // NumberFormatException before anything is reported.
        int mode = Integer.valueOf(selected);
        GaReporter.getInstance().reportVideoFast(main.videoController.getDockManager(), mode);
        main.selectCameraMode(mode);
        main.bottomPanelController.hide();
    }

    OptionSelectListener(Main main) {
        this.main = main;
    }
}
