/*
 * Records finished strokes: as a StrokeListener it stores a new Path copy on each onStrokeFinished
 * call, since BrushStroke resets its own path on the next touchDown.
 */
package com.galnovio.graphlibray.view.draw.history;

import android.graphics.Path;

import com.galnovio.graphlibray.view.draw.core.StrokeListener;
import com.galnovio.graphlibray.view.draw.core.Tool;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a copy of each path the tool finishes.
 */
public class StrokeHistory implements StrokeListener {
    private final Tool tool;
    private final List<Path> paths = new ArrayList<>();

    public StrokeHistory(Tool tool) {
        this.tool = tool;
    }

    @Override
    public void onStrokeFinished(Path path) {
        paths.add(new Path(path));
    }
}
