/*
 * Overlay view that lets the user drag out a target rectangle on the camera preview and then draws
 * it. Touch events stretch dragRect from the press point to the finger, and lifting the finger
 * copies it into targetRect. onDraw draws corner brackets while dragging. When phase is 1 it draws
 * brackets around targetRect; otherwise it draws the lose-target nine-patch with a shadowed hint
 * string next to the box, laid out for rotation 0 or 270. The native tracking libraries load when
 * the class is first initialised.
 */
package com.torrodor.camare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;

import com.torrodor.ui.R;
import com.galnovio.common.util.NativeLibLoader;

public class ObjectTrackView2 extends BaseObjectTrackView {

    static {
        NativeLibLoader.loadLibrary("HvSob");
        NativeLibLoader.loadLibrary("HvTracker");
        NativeLibLoader.loadLibrary("opencv_java3");
    }

    private Context context;

    /**
     * Degrees; onDraw places the hint text only for 0 and 270, and other values draw the patch
     * without text.
     */
    private int rotation;

    private PointF startPoint = new PointF();

    private boolean dragging = false;

    /**
     * Reused for every drag; targetRect receives a copy, so a new press does not move a stored
     * target.
     */
    private RectF dragRect = new RectF();

    private int counter = 0;

    private boolean armed = false;

    private com.galnovio.tracker.RectF trackedRect = null;

    private Paint strokePaint = new Paint();
    private Paint boxPaint = new Paint();
    private Paint textPaint = new Paint();

    /**
     * Arm length in pixels of each corner bracket; on a box under 50 px wide or high, the arms of
     * neighbouring corners overlap.
     */
    private float cornerLength = 25.0f;

    private int phase = 0; // 0: lose target, 1: find target

    private Bitmap normalBitmap, loseBitmap;
    private NinePatch normalPatch, losePatch;

    /**
     * Null until the first finger lift; while it is null, onDraw shows only the live drag
     * brackets.
     */
    private RectF targetRect = null;

    public ObjectTrackView2(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(44f);
        textPaint.setTextAlign(Paint.Align.CENTER);

        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(6.0f);
        boxPaint.setAntiAlias(true);
        boxPaint.setColor(Color.GREEN);

        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(4.0f);
        strokePaint.setColor(Color.rgb(255, 165, 0));

        // losePatch is assigned last, so any exception here leaves it null, and onDraw then skips
        // the patch and hint.
        try {
            normalBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.object_target_normal);
            loseBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.object_target_lose);
            normalPatch = loadNinePatch(normalBitmap);
            losePatch = loadNinePatch(loseBitmap);
        } catch (Exception e) {
            e.printStackTrace();
            normalBitmap = loseBitmap = null;
        }

    }

    /**
     * This constructor skips the paint setup and bitmap loading, so the paints keep their default
     * settings, context stays null and no nine-patch is drawn.
     */
    public ObjectTrackView2(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float touchX = event.getX();
        float touchY = event.getY();

        // Other actions, such as cancel, change nothing but still trigger a redraw and are
        // consumed.
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN: // 按下
            {


                // The rect collapses to the press point, so the first brackets appear where the
                // finger lands.
                dragging = true;
                startPoint.x = touchX;
                startPoint.y = touchY;

                dragRect.left = touchX;
                dragRect.top  = touchY;
                dragRect.right = touchX;
                dragRect.bottom = touchY;
            }break;

            case MotionEvent.ACTION_MOVE:  // 移动
            {
                dragging = true;
                // E.g. a press at (100, 200) moved to (40, 260) gives left 40, top 200, right 100
                // and bottom 260.
                updateDragRect(touchX, touchY);

            }break;

            case MotionEvent.ACTION_UP: // 抬起
            {
                // The final rect is copied into targetRect, which is drawn once dragging is
                // false.
                dragging = false;
                updateDragRect(touchX, touchY);
                targetRect = new RectF(dragRect);

            }break;
        }

        invalidate();

        return true;
    }


    @Override
    protected void onDraw(Canvas canvas)
    {

            // Drawing continues after the drag brackets, so an earlier target and its hint stay
            // visible during a new drag.
            if (dragging)
            {
                // draw corners
                drawCorners(canvas, dragRect);
            }

            if(phase == 1 && targetRect != null) {
                drawCorners(canvas, targetRect);
                return;
            }

            if (targetRect != null && losePatch != null) {
                losePatch.draw(canvas, targetRect);
                // The canvas is rotated about the view centre, so the text coordinates are offsets
                // from the centre in the rotated frame, which puts the hint beside the box's right
                // edge.
                if(rotation == 270) {
                    canvas.save();
                    canvas.translate(getWidth()/2, getHeight()/2);
                    canvas.rotate(rotation);
                    textPaint.setColor(Color.DKGRAY);
                    canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip), getHeight() / 2 - targetRect.centerY() - 4, targetRect.right + 48 - getWidth()/2, textPaint);
                    textPaint.setColor(Color.WHITE);
                    canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip), getHeight() / 2 - targetRect.centerY(), targetRect.right + 44 - getWidth()/2, textPaint);
                    canvas.restore();
                }
                else if(rotation == 0) {
                    // A dark copy 4 px right and 4 px lower is drawn under the white text as a
                    // shadow; e.g. centerX 300 and bottom 500 put the shadow at (304, 548) and the
                    // text at (300, 544).
                    textPaint.setColor(Color.DKGRAY);
                    canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip), targetRect.centerX() + 4, targetRect.bottom + 48, textPaint);
                    textPaint.setColor(Color.WHITE);
                    canvas.drawText(getResources().getString(R.string.gw_objecttacking_custom_setting_tip), targetRect.centerX(), targetRect.bottom + 44, textPaint);
                }
            }
    }

    private void updateDragRect(float touchX, float touchY)
    {
        // Taking the minimum and adding the absolute distance normalises the rect, so dragging up
        // or left still gives left ≤ right and top ≤ bottom.
        dragRect.left = Math.min(touchX, startPoint.x);
        dragRect.top = Math.min(touchY, startPoint.y);
        dragRect.right = dragRect.left + Math.abs(touchX-startPoint.x);
        dragRect.bottom = dragRect.top + Math.abs(touchY-startPoint.y);
    }

    private void drawCorners(Canvas canvas, RectF rect)
    {
        // Each corner is a separate open L-shaped subpath started by moveTo; the last moveTo adds
        // no segment.
        Path path = new Path();

        // upper left
        path.moveTo(rect.left, rect.top + cornerLength);
        path.lineTo(rect.left, rect.top);
        path.lineTo(rect.left + cornerLength, rect.top);

        // upper right
        path.moveTo(rect.right - cornerLength, rect.top);
        path.lineTo(rect.right, rect.top);
        path.lineTo(rect.right, rect.top + cornerLength);

        // bottom right
        path.moveTo(rect.right, rect.bottom - cornerLength);
        path.lineTo(rect.right, rect.bottom);
        path.lineTo(rect.right-cornerLength, rect.bottom);

        // bottom left
        path.moveTo(rect.left + cornerLength, rect.bottom);
        path.lineTo(rect.left, rect.bottom);
        path.lineTo(rect.left, rect.bottom - cornerLength);

        // close
        path.moveTo(rect.left, rect.top + cornerLength);

        // draw!
        canvas.drawPath(path, boxPaint);
    }

    /**
     * Returns null when the bitmap carries no nine-patch chunk, which is why onDraw checks
     * losePatch before drawing.
     */
    private static NinePatch loadNinePatch(Bitmap btm) {
        byte chunk[] = btm.getNinePatchChunk();

        // check if the chunk is a 9-path or just a regular bitmap
        if (NinePatch.isNinePatchChunk(chunk)) {
            NinePatch np = new NinePatch(btm, chunk, null);
            return np;
        }

        return null;
    }
}
