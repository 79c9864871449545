package com.galnovio.graphlibray.view.draw.core;

import android.graphics.Path;

public interface StrokeListener {
    // Called on touchUp with the finished path
    void onStrokeFinished(Path path);
}
