// Stand-in: the customised edmodo cropper's CropImageView under its obfuscated member names; a fitted image with a draggable crop window.
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {
    private static final float MIN_SIZE = 40;

    private Bitmap bitmap;
    private Bitmap handle;
    private boolean guidelines = false;
    private boolean fixedRatio = false;
    private int ratioX = 1;
    private int ratioY = 1;

    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();
    private final Paint borderPaint = new Paint();
    private final Paint shadePaint = new Paint();

    // 0 none, 1..4 corners (left-top, right-top, right-bottom, left-bottom), 5 the whole window
    private int dragging = 0;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3);
        shadePaint.setColor(0x88000000);
    }

    // setHandleDrawable
    public void a(int resId) {
        handle = BitmapFactory.decodeResource(getResources(), resId);
        invalidate();
    }

    // guidelines on
    public void b() {
        guidelines = true;
        invalidate();
    }

    // setImageBitmap
    public void a(Bitmap bitmap) {
        this.bitmap = bitmap;
        layoutImage();
        invalidate();
    }

    // setFixedAspectRatio
    public void a(boolean fixed) {
        fixedRatio = fixed;
        layoutImage();
        invalidate();
    }

    // setAspectRatio
    public void a(int x, int y) {
        ratioX = x;
        ratioY = y;
        layoutImage();
        invalidate();
    }

    // getCroppedImage: the window in bitmap pixels
    public Bitmap a() {
        if (bitmap == null || imageRect.width() <= 0) {
            return null;
        }
        float scale = bitmap.getWidth() / imageRect.width();
        int left = clamp((int) ((cropRect.left - imageRect.left) * scale), 0, bitmap.getWidth() - 1);
        int top = clamp((int) ((cropRect.top - imageRect.top) * scale), 0, bitmap.getHeight() - 1);
        int width = clamp((int) (cropRect.width() * scale), 1, bitmap.getWidth() - left);
        int height = clamp((int) (cropRect.height() * scale), 1, bitmap.getHeight() - top);
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    // Fits the image into the view and puts the largest window of the ratio in its centre
    private void layoutImage() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        if (fixedRatio) {
            float cw = w;
            float ch = cw * ratioY / ratioX;
            if (ch > h) {
                ch = h;
                cw = ch * ratioX / ratioY;
            }
            cropRect.set(imageRect.centerX() - cw / 2, imageRect.centerY() - ch / 2, imageRect.centerX() + cw / 2,
                    imageRect.centerY() + ch / 2);
        } else {
            cropRect.set(imageRect);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, null);
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, shadePaint);
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, shadePaint);
        canvas.drawRect(cropRect, borderPaint);
        if (guidelines) {
            for (int i = 1; i < 3; i++) {
                float x = cropRect.left + cropRect.width() * i / 3;
                float y = cropRect.top + cropRect.height() * i / 3;
                canvas.drawLine(x, cropRect.top, x, cropRect.bottom, borderPaint);
                canvas.drawLine(cropRect.left, y, cropRect.right, y, borderPaint);
            }
        }
        if (handle != null) {
            float[][] corners = corners();
            for (float[] c : corners) {
                canvas.drawBitmap(handle, c[0] - handle.getWidth() / 2f, c[1] - handle.getHeight() / 2f, null);
            }
        }
    }

    private float[][] corners() {
        return new float[][] {{cropRect.left, cropRect.top}, {cropRect.right, cropRect.top},
                {cropRect.right, cropRect.bottom}, {cropRect.left, cropRect.bottom}};
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = 0;
                float slop = handle != null ? Math.max(handle.getWidth(), 48) : 48;
                float[][] corners = corners();
                for (int i = 0; i < 4; i++) {
                    if (Math.abs(corners[i][0] - x) < slop && Math.abs(corners[i][1] - y) < slop) {
                        dragging = i + 1;
                    }
                }
                if (dragging == 0 && cropRect.contains(x, y)) {
                    dragging = 5;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging == 5) {
                    float dx = clamp(x - lastX, imageRect.left - cropRect.left, imageRect.right - cropRect.right);
                    float dy = clamp(y - lastY, imageRect.top - cropRect.top, imageRect.bottom - cropRect.bottom);
                    cropRect.offset(dx, dy);
                } else if (dragging > 0) {
                    moveCorner(dragging, clamp(x, imageRect.left, imageRect.right), clamp(y, imageRect.top, imageRect.bottom));
                }
                invalidate();
                break;
            default:
                dragging = 0;
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    // The opposite corner stays; a fixed ratio takes the width and adjusts the height
    private void moveCorner(int corner, float x, float y) {
        RectF r = new RectF(cropRect);
        if (corner == 1 || corner == 4) {
            r.left = Math.min(x, r.right - MIN_SIZE);
        } else {
            r.right = Math.max(x, r.left + MIN_SIZE);
        }
        if (corner == 1 || corner == 2) {
            r.top = Math.min(y, r.bottom - MIN_SIZE);
        } else {
            r.bottom = Math.max(y, r.top + MIN_SIZE);
        }
        if (fixedRatio) {
            float h = r.width() * ratioY / ratioX;
            if (corner == 1 || corner == 2) {
                r.top = r.bottom - h;
            } else {
                r.bottom = r.top + h;
            }
            if (r.top < imageRect.top || r.bottom > imageRect.bottom) {
                return;
            }
        }
        cropRect.set(r);
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}
