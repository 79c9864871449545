/*
 * Draws a gallery in a cover-flow style. Every child except the selected one is rotated about the
 * Y axis by an angle that grows with its distance from the horizontal centre, capped at maxAngle,
 * and is shifted in depth. centerX is computed in onSizeChanged before drawing uses it. A fling
 * steps one item by sending a key event instead of scrolling freely.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

public class FlowGallery extends Gallery {

    private Camera camera = new Camera();
    private int maxAngle = 45;
    private int centerX;
    /**
     * Negative: the first camera translate uses -depth, and smaller angles then add depth plus 1.5
     * times the angle.
     */
    private int depth=-120;

    public FlowGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (getSelectedView() != child){
            int startCount = canvas.save();
            Matrix matrix = new Matrix();
            camera.save();
            camera.translate(0.0f, 0.0f, -depth);
            // These are the rotation pivot: X is in gallery coordinates, and Y is half the child's
            // height.
            final int childCenterX = child.getLeft() + (child.getWidth()>>1);
            final int childCenterY = (child.getHeight()>>1);
            // The offset from centre, in child widths, is scaled by maxAngle. A 200-wide child
            // whose centre is 100 left of the gallery centre gives 0.5 × 45 = 22.
            int toAngle = (int)(((float)(centerX - childCenterX)/child.getMeasuredWidth())*maxAngle);
            int absToAngle = Math.abs(toAngle);
            // Limits the angle to the range -maxAngle to maxAngle.
            if (absToAngle > maxAngle) {
                toAngle = (toAngle < 0) ? (-maxAngle) : maxAngle;
            }
            absToAngle = Math.abs(toAngle);
            if (absToAngle < maxAngle) {
                // At 22 degrees this adds -120 + 33 = -87 to the earlier 120, a net shift of 33.
                // At the full 45 degrees the net shift stays 120, and a centred child gets 0.
                camera.translate(0.0f, 0.0f, (float)(((double)depth +(double)absToAngle*1.5)));//加上absToAngle * 1.5）
            }
            camera.rotateY(toAngle);
            camera.getMatrix(matrix);
            // Moving the pivot to the origin and back makes the rotation turn about the child's
            // centre.
            matrix.preTranslate(-childCenterX, -childCenterY);
            matrix.postTranslate(childCenterX, childCenterY);
            // Restoring the camera lets the next child start from an untouched camera state.
            camera.restore();
            canvas.concat(matrix);
            boolean result = super.drawChild(canvas, child, drawingTime);
            canvas.restoreToCount(startCount);
            return result;
        }
        else {
            return super.drawChild(canvas, child, drawingTime);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        centerX = (getWidth()-getPaddingLeft()-getPaddingRight())/2 + getPaddingLeft();//中线坐标
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean isLeftRight = e2.getX() > e1.getX();
        // A finger moving right sends DPAD_LEFT to select the previous item. Otherwise DPAD_RIGHT
        // selects the next one.
        int keyCode = isLeftRight ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        onKeyDown(keyCode, null);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            return super.onTouchEvent(event);
        }catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
    }
}
