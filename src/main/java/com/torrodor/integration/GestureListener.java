/*
 * Refreshes Main's lock state through updateLockState whenever GestureCaptureHelper reports a
 * reset.
 */
package com.torrodor.integration;

import com.torrodor.control.GestureCaptureHelper;

final class GestureListener implements GestureCaptureHelper.OnResetListener {
    final Main main;

    @Override
    public final void onReset() {
        main.updateLockState();
    }

    GestureListener(Main main) {
        this.main = main;
    }
}
