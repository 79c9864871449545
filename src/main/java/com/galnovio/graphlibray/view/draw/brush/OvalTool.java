package com.galnovio.graphlibray.view.draw.brush;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * The eraser: a round brush that clears the pixels it passes.
 */
public class OvalTool extends BrushStroke {
    public OvalTool(int width) {
        super(width, 0, Paint.Style.STROKE);
        getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }
}
