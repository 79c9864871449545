/*
 * Three no-argument callbacks that an implementer receives for focus start, end and failure.
 */
package com.torrodor.camera.dock;

public interface FocusCallback {
    void onFocusStart();
    void onFocusEnd();
    void onFocusFail();
}
