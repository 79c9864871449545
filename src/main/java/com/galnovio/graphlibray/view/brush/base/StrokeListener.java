package com.galnovio.graphlibray.view.brush.base;

import android.graphics.Path;

public interface StrokeListener {
    // Called on touchUp with the finished path
    void onStrokeFinished(Path path);
}
