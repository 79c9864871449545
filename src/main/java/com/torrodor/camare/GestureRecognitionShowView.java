/*
 * Concrete box overlay that supplies a red, anti-aliased, 9-pixel stroke paint; box storage,
 * scaling and drawing are left entirely to GestureRecognitionView.
 */
package com.torrodor.camare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

public class GestureRecognitionShowView extends GestureRecognitionView {

    public Paint paint;

    public GestureRecognitionShowView(Context context) {
        super(context);
    }

    public GestureRecognitionShowView(Context context, @Nullable AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public final void setBoxes(org.opencv.core.c[] boxes) {
        super.setBoxes(boxes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public final Paint createPaint() {
        // This runs from the superclass constructor before this class's constructor body. Because
        // paint has no initializer, the assignment survives, and the returned object becomes the
        // base class's box paint, so later changes to paint affect drawn boxes.
        this.paint = new Paint();
        this.paint.setColor(Color.RED);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(9.0f);
        this.paint.setAntiAlias(true);
        return this.paint;
    }

}
