package com.galnovio.wonderfie.gui;

/**
 * Callbacks for when the user leaves a screen in the stack and when its memory trim is scheduled.
 */
public interface LifecycleListener {
    void onUserLeave();
    void scheduleTrim();
}
