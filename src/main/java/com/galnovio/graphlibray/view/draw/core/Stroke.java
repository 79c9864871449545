package com.galnovio.graphlibray.view.draw.core;

import android.graphics.Canvas;

/**
 * A line drawn by touch, in the coordinates it is given.
 */
public interface Stroke {
    void touchDown(float x, float y);

    void touchMove(float x, float y);

    void touchUp(float x, float y);

    // False until the touch has moved
    boolean hasPath();

    void draw(Canvas canvas);
}
