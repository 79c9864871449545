package com.torrodor.integration;

/**
 * Confirm button of the move-fast end dialog: clears the dialog field and leaves move-fast mode.
 */
final class MoveFastEndConfirmListener implements Runnable {
    final Main main;

    @Override
    public final void run() {
        main.mMoveFastEndDialog = null;
        main.exitMoveFastMode();
    }

    MoveFastEndConfirmListener(Main main) {
        this.main = main;
    }
}
