package com.galnovio.graphlibray.view.brush.base;

public interface Tool {
    void setStrokeListener(StrokeListener listener);
}
