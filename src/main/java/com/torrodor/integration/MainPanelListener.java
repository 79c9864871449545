package com.torrodor.integration;

import com.torrodor.control.OptionPanel;

/**
 * Showing the control panel calls onDockReady, and hiding it calls toggleDockState.
 */
final class MainPanelListener implements OptionPanel.PanelListener {
    final Main main;

    @Override
    public final void onShow() {
        main.onDockReady();
    }

    @Override
    public final void onHide() {
        main.toggleDockState();
    }

    MainPanelListener(Main main) {
        this.main = main;
    }

}
