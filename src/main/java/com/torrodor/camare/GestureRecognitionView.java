/*
 * Abstract overlay that draws an array of boxes on top of an image shown in this view, scaling
 * each box by the image-to-view ratios computed in setImageSize. Subclasses supply the stroke
 * through createPaint, which the constructor calls once. setBoxes redraws through postInvalidate.
 */
package com.torrodor.camare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public abstract class GestureRecognitionView extends View {

    /**
     * Both ratios start at 1.0, so boxes are drawn unscaled until setImageSize is called.
     */
    private float scaleY = 1.0f;

    private float scaleX = 1.0f;

    private int imageWidth;

    private int imageHeight;

    private int overlayAlpha = 0;

    private org.opencv.core.c[] boxes;

    private Paint boxPaint;

    public GestureRecognitionView(Context context, @Nullable AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        // Runs during construction, before any subclass constructor body, so createPaint
        // implementations cannot depend on values their own constructors set.
        this.boxPaint = createPaint();
    }

    public GestureRecognitionView(Context context) {
        this(context, null);
    }

    public GestureRecognitionView(Context context, @Nullable AttributeSet attr) {
        this(context, attr, 0);
    }

    public void setBoxes(org.opencv.core.c[] boxes) {
        this.boxes = boxes;
        postInvalidate();
    }

    public final void setOverlayAlpha(int alpha) {
        this.overlayAlpha = alpha;
    }

    // Ratio between the detection image size and this view's size.
    public final void setImageSize(int w, int h) {
        this.imageWidth = w;
        this.imageHeight = h;
        // Float division: if the view has no size yet, the ratio becomes Infinity and every box
        // collapses to 0, so this belongs after layout. Example: a 640-wide image on a 1280-wide
        // view gives 0.5, and an x of 100 is drawn at 200.
        scaleX = (float) ((double) ((float) this.imageWidth / ((float) getWidth())));
        scaleY = (float) ((double) ((float) this.imageHeight / ((float) getHeight())));
    }

    public abstract Paint createPaint();

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.boxes != null) {
            for (int i = 0; i < this.boxes.length; i++) {
                // Each box becomes left a/scaleX, top b/scaleY, right (a+c)/scaleX and bottom
                // (b+d)/scaleY, all in view pixels.
                canvas.drawRect((float) (this.boxes[i].a / this.scaleX), (float) (this.boxes[i].b / this.scaleY), (float) ((this.boxes[i].a + this.boxes[i].c) / this.scaleX), (float) ((this.boxes[i].b + this.boxes[i].d) / this.scaleY), this.boxPaint);
            }
        }
    }
}
