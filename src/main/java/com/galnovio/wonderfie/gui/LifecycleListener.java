package com.galnovio.wonderfie.gui;

/**
 * Callbacks for when content finishes loading and when it is dismissed.
 */
public interface LifecycleListener {
    void onLoadFinished();
    void onDismiss();
}
