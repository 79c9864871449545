/*
 * Draws a face-detection overlay on a camera preview and starts a photo capture when the largest
 * detected face holds still or sits inside a draggable sight. Each frame, Camera.Face rectangles
 * (mirrored on x for any camera other than the back one) are mapped through configureMatrix into
 * view pixels, outlined, and sorted by width so index 0 is the largest face. In the tracking state
 * onDraw compares that face's current centre with its oldest recorded centre. In the stable state
 * drawSight draws a sight bitmap and checkDistance compares the face centre with sightRect. Both
 * paths call startCapture, which posts either a short delay or a countdown that ends in
 * cameraView.takePhoto; resetState cancels whatever is pending.
 */
package com.torrodor.camera;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodor.ui.TextHelper;
import com.torrodor.capture.CaptureController;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A view which renders a series of custom graphics to be overlayed on top of an
 * image preview to illustrate face detection.
 */
public class UFOFaceView extends View {
    /**
     * onDraw acts only on STATE_TRACKING_BLOCK or STATE_STABLE; any other value, such as
     * STATE_IDLE, draws nothing.
     */
    private static final int STATE_IDLE = -1;
    private static final int STATE_TRACKING_BLOCK = 10;
    private static final int STATE_STABLE = 30;

    /**
     * Used by scaleSight; a 200 px wide sight becomes (int)(200 * 0.9) = 180 px in the copy drawn
     * while dragging.
     */
    private final double scaleFactor = 0.9;
    /**
     * Alpha out of 255 for alphaPaint, which draws the translucent sight during a drag.
     */
    private final int alphaValue = 153;
    private ObjectAnimator pulseAnimator = null;
    private ObjectAnimator fadeAnimator = null;
    /**
     * Side of the red square drawn at the sight centre while timing; drawSight sets it to the
     * width of the last face it outlines.
     */
    private int targetSize = 100;

    private int state = STATE_IDLE;
    /**
     * True from startCapture until the photo is taken or resetState runs; blocks repeated starts
     * and hides face outlines in tracking mode.
     */
    private boolean timing = false;

    /**
     * Runs hideSightTask and countdownTask; each is removed before being posted again, so at most
     * one copy of each is pending.
     */
    private Handler handler = new Handler();

    private Camera.Face[] faces; // detected faces coordinates
    /**
     * Rebuilt on every draw and ordered by descending width, so get(0) is the largest face;
     * checkDistance reads it.
     */
    private ArrayList<Camera.Face> sortedFaces;

    private DisplayMetrics displayMetrics;
    private Paint facePaint; // red paint color
    private Paint targetPaint; // red paint color
    private Paint alphaPaint; // alpha paint

    /**
     * Reused for each face so the per-face loop allocates no RectF.
     */
    private RectF tempFaceRect; // temp face RectF
    /**
     * Sight area in view pixels: a 300 px square placed by updateSightRect and moved by dragging;
     * sight bitmaps are centred on it.
     */
    private Rect sightRect; // default rectangle of UFO sight
    private RectF faceBounds, largestFaceRect;
    /**
     * Replaced with a new Matrix on each draw before configureMatrix is applied.
     */
    private Matrix transform;
    private int shortSide; // shorter side of the display

    /**
     * Tracking-mode triggers are at least 2000 ms apart, measured from this time.
     */
    private long lastTriggerTime = 0;
    /**
     * Centres of the largest face, one per tracking frame, in view pixels; cleared on large
     * movement or after a photo.
     */
    private ArrayList<PointF> history = new ArrayList<>();

    private FaceCallback callback;
    private CaptureController countListener;
    /**
     * True only when the opaque blue sight was drawn (not timing, not dragging); gates the face
     * outlines and distance check at the end of drawSight.
     */
    private boolean idleShown = false;
    private float scale = 1f;
    /**
     * Selects the sight offset in updateSightRect and the axis order in checkDistance.
     */
    private int rotation = 0;


    private TextView countText;
    private ImageView hintView;

    /**
     * 0 takes the photo 500 ms after the trigger; any other value runs a countdown of that many
     * seconds.
     */
    private int delaySeconds = 0;

    private CountDownTimer countdownTimer;
    /**
     * Non-empty while a drag that began inside sightRect is in progress; drawSight then draws the
     * translucent scaled sight.
     */
    private SparseArray<Rect> touchRects = new SparseArray<>(1);
    /**
     * Distance from the sight's top-left corner to the touch point, so the sight does not jump
     * under the finger when dragging starts.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    /**
     * False after setup; while false, both drawing paths call resetState.
     */
    private boolean detecting;
    /**
     * While false, drawSight draws no sight bitmap and only runs the distance check; resetState
     * sets it true and countdownTask sets it false.
     */
    private boolean sightHidden = false;
    private Bitmap redSight = null;
    private Bitmap blueSight = null;
    private Bitmap scaledBlueSight = null;
    /**
     * Width of blueSight in pixels, used as the distance threshold in checkDistance; 0 selects
     * density-based thresholds instead.
     */
    private int sightWidth = 0;

    /**
     * loadBitmaps and setup must both run before the first draw, because drawing needs the
     * bitmaps, paints, limits and sightRect they create.
     */
    public UFOFaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadBitmaps(context);
        setup(context);
    }

    public UFOFaceView(Context context, AttributeSet attrs,
                       int defStyle) {
        super(context, attrs, defStyle);
        loadBitmaps(context);
        setup(context);
    }

    /**
     * Face outlines whose left edge is at or before leftLimit, or whose right edge is at or past
     * rightLimit, are not drawn.
     */
    private int leftLimit, rightLimit;
    /**
     * Size given to sightRect after a drag, matching the 300 px used by updateSightRect and
     * drawSight.
     */
    private int DEFAULT_ALIGN_WIDTH = 300;

    /**
     * Orders the display sides so that longSide and shortSide do not depend on orientation;
     * updateSightRect needs both and runs last.
     */
    private void setup(Context context) {
        displayMetrics = CameraUtils.getDisplayMetrics2(context);
        if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
            shortSide = displayMetrics.widthPixels;
            longSide = displayMetrics.heightPixels;
        } else {
            shortSide = displayMetrics.heightPixels;
            longSide = displayMetrics.widthPixels;
        }

        detecting = false;
        facePaint = new Paint();
        facePaint.setColor(Color.RED);
        facePaint.setStyle(Paint.Style.STROKE); // only contour not fill
        facePaint.setStrokeWidth(displayMetrics.density * 5.0f);

        targetPaint = new Paint();
        targetPaint.setColor(Color.RED);
        targetPaint.setStrokeWidth(displayMetrics.density * 5.0f);
        targetPaint.setStyle(Paint.Style.STROKE); // only contour not fill

        alphaPaint = new Paint();
        alphaPaint.setAlpha(alphaValue);

        tempFaceRect = new RectF();
        sightRect = new Rect();

        faceBounds = new RectF();
        largestFaceRect = new RectF();

        // Example: shortSide 1080 and density 3 give 1080*16/9 = 1920 and 1080*1.33f = 1436.4;
        // (int) 483.6 = 483, /3 = 161, +3 = 164, so leftLimit = 164 and, with longSide 1920,
        // rightLimit = 1920 - 328 = 1592.
        int leftPadding = (int) (shortSide * 16 / 9 - shortSide * 1.33f) / 3 + (int) (displayMetrics.density * 1.0f);
        leftLimit = leftPadding * 1;
        rightLimit = longSide - leftPadding * 2;

        updateSightRect();
    }

    private int longSide;


    /**
     * Centres a 300 px square at (longSide/2, shortSide/2) and shifts it by a density-scaled
     * offset chosen by rotation. Example: 1920x1080 at density 3 with rotation 0 gives centre
     * (960, 540) and offset 240, so the rect is (810, 150, 1110, 450).
     */
    private void updateSightRect() {
        int sightWidth_2 = 300 / 2;

        int centerX = longSide / 2;
        int centerY = shortSide / 2;


        new StringBuilder("centerX:").append(centerX).append("centerY:").append(centerY);

        if (rotation == 0) {
            int topBarHeight = (int) (displayMetrics.density * 80.0f);
            sightRect.set(centerX - sightWidth_2, centerY - sightWidth_2 - topBarHeight, centerX + sightWidth_2, centerY + sightWidth_2 - topBarHeight);
        } else if (rotation == 180) {
            int topBarHeight = (int) (displayMetrics.density * 80.0f);
            sightRect.set(centerX - sightWidth_2, centerY - sightWidth_2 + topBarHeight, centerX + sightWidth_2, centerY + sightWidth_2 + topBarHeight);
        } else if (rotation == 270) {
            int topBarHeight = (int) (displayMetrics.density * 150.0f);
            sightRect.set(centerX - sightWidth_2 - topBarHeight, centerY - sightWidth_2, centerX + sightWidth_2 - topBarHeight, centerY + sightWidth_2);
        } else {
            sightRect.set(centerX - sightWidth_2, centerY - sightWidth_2, centerX + sightWidth_2, centerY + sightWidth_2);
        }

    }

    /**
     * Loads both sights from the asset root and, if either is null, loads both again from the
     * "sight/" folder, then records the blue width and builds its scaled copy.
     */
    private void loadBitmaps(Context context) {
        redSight = loadBitmap(context, "ufo_sight_red.png");
        blueSight = loadBitmap(context, "ufo_sight_blue.png");

        if (redSight == null || blueSight == null) {
            redSight = loadBitmap(context, "sight/ufo_sight_red.png");
            blueSight = loadBitmap(context, "sight/ufo_sight_blue.png");

            sightWidth = blueSight.getWidth();
            scaleSight(blueSight);

        } else {
            sightWidth = blueSight.getWidth();
            scaleSight(blueSight);
        }
    }

    /**
     * Filtered scaling; the result replaces scaledBlueSight.
     */
    private void scaleSight(Bitmap image) {
        Bitmap small = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * scaleFactor), (int) (image.getHeight() * scaleFactor), true);
        scaledBlueSight = small;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // Tracking mode: outlines faces, then watches how far the largest face's centre drifts
        // across frames.
        if (state == STATE_TRACKING_BLOCK) {
            // A fresh matrix is needed because configureMatrix only post-concatenates; reusing one
            // would stack the scale and translate each frame.
            transform = new Matrix();
            if (detecting) {
                if (faces != null) {
                    configureMatrix(transform, getWidth(), getHeight());
                    sortedFaces = new ArrayList<>();
                    for (int i = 0; i < faces.length; i++) {
                        Camera.Face mFace = faces[i];
                        sortedFaces.add(mFace);
                        // The back camera uses the face rect as is; otherwise x is mirrored by
                        // negating the centre. Example: centre x 300, width 200 gives 200..400 for
                        // the back camera and -400..-200 otherwise.
                        if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            float left = mFace.rect.centerX() - (mFace.rect.width() / 2);
                            float right = mFace.rect.centerX() + (mFace.rect.width() / 2);
                            float top = mFace.rect.centerY() - (mFace.rect.height() / 2);
                            float bottom = mFace.rect.centerY() + (mFace.rect.height() / 2);
                            tempFaceRect.set(left, top, right, bottom);
                        } else {
                            float left = -mFace.rect.centerX() - (mFace.rect.width() / 2);
                            float right = -mFace.rect.centerX() + (mFace.rect.width() / 2);
                            float top = mFace.rect.centerY() - (mFace.rect.height() / 2);
                            float bottom = mFace.rect.centerY() + (mFace.rect.height() / 2);
                            tempFaceRect.set(left, top, right, bottom);
                        }
                        transform.mapRect(tempFaceRect); // change frame coordinates to view coordinates

                        // only faces away from the side bars are outlined, and none while counting down
                        if (!(tempFaceRect.left <= leftLimit || tempFaceRect.right >= rightLimit || timing)) {
                            canvas.drawRect(tempFaceRect, facePaint); // draw the rectangle
                        }
                    }

                    // Sorts by descending width: for widths 200 and 350, compare returns 350 - 200
                    // = 150 > 0, so the 350-wide face comes first.
                    Collections.sort(sortedFaces, new Comparator<Camera.Face>() {
                        @Override
                        public int compare(Camera.Face lhs, Camera.Face rhs) {
                            return rhs.rect.width() - lhs.rect.width();
                        }
                    });

                    Camera.Face theFace = sortedFaces.get(0);
                    if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        float left = theFace.rect.centerX() - (theFace.rect.width() / 2);
                        float right = theFace.rect.centerX() + (theFace.rect.width() / 2);
                        float top = theFace.rect.centerY() - (theFace.rect.height() / 2);
                        float bottom = theFace.rect.centerY() + (theFace.rect.height() / 2);
                        largestFaceRect.set(left, top, right, bottom);
                    } else {
                        float left = -theFace.rect.centerX() - (theFace.rect.width() / 2);
                        float right = -theFace.rect.centerX() + (theFace.rect.width() / 2);
                        float top = theFace.rect.centerY() - (theFace.rect.height() / 2);
                        float bottom = theFace.rect.centerY() + (theFace.rect.height() / 2);
                        largestFaceRect.set(left, top, right, bottom);
                    }
                    transform.mapRect(largestFaceRect); // change frame coordinates to view coordinates

                    PointF newPoint = new PointF();
                    newPoint.x = largestFaceRect.centerX();
                    newPoint.y = largestFaceRect.centerY();

                    // History grows by one point per frame until it is cleared.
                    history.add(newPoint);

                    // After more than ten samples, compares the newest centre with the oldest.
                    // Under 30 dp (90 px at density 3) it triggers, at most once per 2000 ms. Over
                    // 50 dp (150 px) it resets and clears. Between the two, the history keeps
                    // growing.
                    if (history.size() > 10) {
                        int len = history.size();
                        PointF p1 = history.get(len - 1);
                        PointF p2 = history.get(0);
                        float r = (float) Math.sqrt(Math.abs(p1.x - p2.x) * Math.abs(p1.x - p2.x) + Math.abs(p1.y - p2.y) * Math.abs(p1.y - p2.y));
                        if (r < displayMetrics.density * 30.0f) {
                            if (System.currentTimeMillis() - lastTriggerTime >= 2000) {
                                lastTriggerTime = System.currentTimeMillis();
                                startCapture();
                            }
                        } else if (r > displayMetrics.density * 50.0f) {
                            resetState();
                            history.clear();
                        }
                    }
                }
            } else {
                // With detection off, any pending capture is cancelled.
                resetState();
                canvas.drawColor(Color.TRANSPARENT);
            }
        } else if (state == STATE_STABLE) {
            drawSight(canvas);
        }
    }

    /**
     * The timing guard makes calls during a pending capture do nothing; hideSightTask, resetState
     * and countdownTask's onFinish end it.
     */
    private void startCapture() {
        if (timing) return;
        timing = true;
        scheduleNext();
    }

    /**
     * Delay 0 takes the photo after 500 ms. Otherwise the count text is shown and the countdown
     * starts after 300 ms.
     */
    private void scheduleNext() {
        if (delaySeconds == 0) {
            handler.removeCallbacks(hideSightTask);
            handler.postDelayed(hideSightTask, 500);
        } else {
            countText.setVisibility(View.VISIBLE);

            handler.removeCallbacks(countdownTask);
            handler.postDelayed(countdownTask, 300);
        }
    }

    /**
     * Takes the photo and ends timing; in tracking mode the history is cleared, so the next
     * trigger needs eleven fresh samples.
     */
    private Runnable hideSightTask = new Runnable() {
        @Override
        public void run() {
            cameraView.takePhoto();
            timing = false;
            invalidate();
            if (state == STATE_TRACKING_BLOCK) history.clear();
        }
    };

    private Runnable countdownTask = new Runnable() {
        private int lastSecond;

        @Override
        public void run() {
            setSightHidden(false);
            // lastSecond starts at the full delay, so the first change of the rounded remaining
            // seconds updates the display.
            lastSecond = delaySeconds;
            // Adds 50 ms per second; 3 seconds gives 3150 ms, ticking every 100 ms.
            int delay = delaySeconds * 1000 + delaySeconds * 50;
            countdownTimer = new CountDownTimer(delay, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                    float seconds = millisUntilFinished / 1000f;
                    // Example with delaySeconds 3: round(3.15) = 3 matches, so nothing changes.
                    // Below 2.5 s it rounds to 2 and shows 3, below 1.5 s it shows 2, and below
                    // 0.5 s it shows 1.
                    if (Math.round(seconds) != lastSecond) {
                        lastSecond = Math.round(seconds);
                        TextHelper.animate(countText);
                        CaptureController listener = countListener;
                        if (listener != null) {
                            listener.onCountdown(lastSecond + 1);
                        }

                        countText.setText("" + (lastSecond + 1));
                    }
                }

                @Override
                public void onFinish() {
                    // The photo is taken 250 ms after the countdown ends; resetState still sees
                    // timing true, so it clears the count text and timer.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cameraView.takePhoto();

                            resetState();
                            if (state == STATE_TRACKING_BLOCK)
                                history.clear();
                        }
                    }, 250);
                }
            }.start();
        }
    };

    /**
     * Acts only while timing, undoing what startCapture and the countdown set up; called on every
     * frame when nothing is pending, it has no effect.
     */
    public final void resetState() {
        if (timing) {
            countText.setText("");
            countText.setVisibility(View.GONE);
            hintView.setVisibility(View.GONE);
            timing = false;
            handler.removeCallbacks(hideSightTask);
            handler.removeCallbacks(countdownTask);
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }
            setSightHidden(true);
            invalidate();
        }
    }

    /**
     * Invalidates so drawSight runs again with the new flag.
     */
    private void setSightHidden(boolean sightHidden) {
        this.sightHidden = sightHidden;
        invalidate();
    }

    /**
     * Face coordinates run from -1000 to 1000; for a 1920x1080 view, x = -1000 maps to -1000*0.96
     * + 960 = 0 and x = 1000 maps to 1920. postRotate(0) leaves the matrix unchanged.
     */
    private static void configureMatrix(Matrix matrix, int viewWidth, int viewHeight) {
        matrix.postRotate(0);
        // Map face coordinates (-1000 to 1000) onto the view's width and height
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    }

    public interface FaceCallback {
    }

    private CameraView cameraView;

    private boolean paused = false;

    /**
     * Expects a non-empty sortedFaces and a configured transform from its caller. It measures the
     * distance in pixels between the largest face's centre and the sight's centre.
     */
    private void checkDistance() {
        Camera.Face theFace = sortedFaces.get(0);
        if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) {
            float left = theFace.rect.centerX() - (theFace.rect.width() / 2);
            float right = theFace.rect.centerX() + (theFace.rect.width() / 2);
            float top = theFace.rect.centerY() - (theFace.rect.height() / 2);
            float bottom = theFace.rect.centerY() + (theFace.rect.height() / 2);
            faceBounds.set(left, top, right, bottom);
        } else {
            float left = -theFace.rect.centerX() - (theFace.rect.width() / 2);
            float right = -theFace.rect.centerX() + (theFace.rect.width() / 2);
            float top = theFace.rect.centerY() - (theFace.rect.height() / 2);
            float bottom = theFace.rect.centerY() + (theFace.rect.height() / 2);
            faceBounds.set(left, top, right, bottom);
        }
        transform.mapRect(faceBounds); // change frame coordinates to view coordinates

        float xDiff = 0f;
        float yDiff = 0f;
        if (rotation == 0) {
            xDiff = Math.abs(faceBounds.centerX() - sightRect.centerX());
            yDiff = Math.abs(faceBounds.centerY() - sightRect.centerY());
        } else if (rotation == 270) {
            xDiff = Math.abs(faceBounds.centerY() - sightRect.centerY());
            yDiff = Math.abs(faceBounds.centerX() - sightRect.centerX());
        }
        float r = (float) Math.sqrt(xDiff * xDiff + yDiff * yDiff);

        // With sightWidth 200, it starts a capture below 200/4*3 = 150 px and resets above 200 px;
        // between the two, the current state is kept. With width 0 the limits are 20 dp and 30 dp.
        if (sightWidth == 0) {
            if (r < displayMetrics.density * 20.0f) {
                startCapture();
            } else if (r > displayMetrics.density * 30.0) {
                resetState();
            }
        } else {
            if (r < sightWidth / 4 * 3) {
                startCapture();
            } else if (r > sightWidth) {
                resetState();
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchRects.clear();
                if (sightRect.contains(x, y)) {
                    touchRects.put(event.getPointerId(0), sightRect);
                    touchOffsetX = x - sightRect.left;
                    touchOffsetY = y - sightRect.top;
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                // A copy of the old bounds is kept, so the union covers both the old and new
                // positions when invalidating.
                Rect previous = new Rect(sightRect);
                sightRect.left = x - touchOffsetX;
                sightRect.top = y - touchOffsetY;
                // The size is forced to DEFAULT_ALIGN_WIDTH, so the sight stays a 300 px square
                // wherever it is dropped.
                sightRect.right = sightRect.left + DEFAULT_ALIGN_WIDTH;
                sightRect.bottom = sightRect.top + DEFAULT_ALIGN_WIDTH;

                previous.union(sightRect);
                invalidate(previous);
                invalidate(); // Redraw the touch area immediately
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Clearing touchRects makes drawSight go back to the opaque blue sight.
                touchRects.clear();
                invalidate(); // Clear it
                break;
            }
        }
        return true;
    }

    /**
     * Returns null if the asset cannot be opened; the stream is closed in finally either way.
     */
    private Bitmap loadBitmap(Context context, String imagePath) {
        AssetManager assets = context.getAssets();
        Bitmap bitmap = null;
        InputStream stream = null;
        try {
            stream = assets.open(imagePath);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            TypedValue value = new TypedValue();
            new StringBuilder("TypedValue density:").append(value.density);
            // Since value.density is 240, neither the DENSITY_DEFAULT nor the DENSITY_NONE branch
            // applies, so inDensity becomes 240. The decoder then scales by densityDpi / 240; at
            // 480 dpi the bitmap doubles.
            value.density = 240;
            if (opts.inDensity == 0) {
                int density = value.density;
                if (density == TypedValue.DENSITY_DEFAULT) {
                    opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;
                } else if (density != TypedValue.DENSITY_NONE) {
                    opts.inDensity = density;
                }
            }

            if (opts.inTargetDensity == 0) {
                opts.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
            }
            bitmap = BitmapFactory.decodeStream(stream, null, opts);
        } catch (IOException e) {
            // Ignore
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        return bitmap;
    }


    /**
     * While sightHidden is false, it only runs the distance check and returns. Otherwise it draws
     * a sight bitmap: red with the target square while timing, translucent scaled blue while
     * dragging, and opaque blue otherwise. Only after the opaque blue one, and when not paused, it
     * outlines faces and checks the distance.
     */
    private void drawSight(Canvas canvas) {
        if (!sightHidden) {
            canvas.drawColor(Color.TRANSPARENT);
            transform = new Matrix();
            if (detecting) {
                if (faces != null) {
                    configureMatrix(transform, getWidth(), getHeight());
                    sortedFaces = new ArrayList<>();
                    for (int i = 0; i < faces.length; i++) {
                        Camera.Face theFace = faces[i];
                        sortedFaces.add(theFace);
                    }

                    Collections.sort(sortedFaces, new Comparator<Camera.Face>() {
                        @Override
                        public int compare(Camera.Face lhs, Camera.Face rhs) {
                            return rhs.rect.width() - lhs.rect.width();
                        }
                    });
                    checkDistance();
                }
            } else {
                resetState();
            }

            return;
        }

        if (timing) { // Now timing
            // The offset centres the bitmap on the 300 px square: a 400 px red sight is drawn at
            // sightRect.left - (200 - 150), which is 50 px left of the rect.
            int halfSightMarkSize = redSight.getWidth() / 2;
            int halfSightMarkHeight = redSight.getHeight() / 2;
            int halfSise = 300 / 2;
            // Draw red sight
            canvas.drawBitmap(redSight, (sightRect.left - (halfSightMarkSize - halfSise)), (sightRect.top - (halfSightMarkHeight - halfSise)), null);

            // The red square has side targetSize and is centred on the sight.
            canvas.drawRect((sightRect.centerX() - targetSize / 2), (sightRect.centerY() - targetSize / 2),
                    (sightRect.centerX() + targetSize / 2), (sightRect.centerY() + targetSize / 2), targetPaint);

            idleShown = false;
        } else {
            if (touchRects.size() > 0) {
                int halfSightMarkSize = scaledBlueSight.getWidth() / 2;
                int halfSightMarkHeight = scaledBlueSight.getHeight() / 2;
                int halfSise = 300 / 2;
                // draw blue transparent sight
                canvas.drawBitmap(scaledBlueSight, (sightRect.left - (halfSightMarkSize - halfSise)), (sightRect.top - (halfSightMarkHeight - halfSise)), alphaPaint);

                idleShown = false;
            } else {
                int halfSightMarkSize = blueSight.getWidth() / 2;
                int halfSightMarkHeight = blueSight.getHeight() / 2;
                int halfSise = 300 / 2;
                // draw blue opaque sight
                canvas.drawBitmap(blueSight, (sightRect.left - (halfSightMarkSize - halfSise)), (sightRect.top - (halfSightMarkHeight - halfSise)), null);

                idleShown = true;
            }
        }

        // Now paused, return
        if (paused) return;

        if (idleShown) {
            transform = new Matrix();
            if (detecting) {
                if (faces != null) {
                    configureMatrix(transform, getWidth(), getHeight());
                    sortedFaces = new ArrayList<>();
                    for (int i = 0; i < faces.length; i++) {
                        Camera.Face mFace = faces[i];
                        sortedFaces.add(mFace);
                        if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            float left = mFace.rect.centerX() - (mFace.rect.width() / 2);
                            float right = mFace.rect.centerX() + (mFace.rect.width() / 2);
                            float top = mFace.rect.centerY() - (mFace.rect.height() / 2);
                            float bottom = mFace.rect.centerY() + (mFace.rect.height() / 2);
                            tempFaceRect.set(left, top, right, bottom);
                        } else {
                            float left = -mFace.rect.centerX() - (mFace.rect.width() / 2);
                            float right = -mFace.rect.centerX() + (mFace.rect.width() / 2);
                            float top = mFace.rect.centerY() - (mFace.rect.height() / 2);
                            float bottom = mFace.rect.centerY() + (mFace.rect.height() / 2);
                            tempFaceRect.set(left, top, right, bottom);
                        }
                        transform.mapRect(tempFaceRect); // change frame coordinates to view coordinates

                        // only faces away from the side bars are outlined
                        if (!(tempFaceRect.left <= leftLimit || tempFaceRect.right >= rightLimit)) {
                            canvas.drawRect(tempFaceRect, facePaint); // draw the rectangle
                            // Set from the last face outlined in array order, not necessarily the
                            // largest, so the red square shown while timing matches that face.
                            targetSize = (int) tempFaceRect.width();
                        }
                    }

                    Collections.sort(sortedFaces, new Comparator<Camera.Face>() {
                        @Override
                        public int compare(Camera.Face lhs, Camera.Face rhs) {
                            return rhs.rect.width() - lhs.rect.width();
                        }
                    });
                    checkDistance();
                }
            } else {
                resetState();
                canvas.drawColor(Color.TRANSPARENT);
            }
        }
    }
}
