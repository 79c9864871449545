/*
 * Lets a touch tool report its finished strokes to a StrokeListener.
 */
package com.galnovio.graphlibray.view.draw.core;

public interface Tool {
    void setListener(StrokeListener listener);
}
