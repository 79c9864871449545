/*
 * Lays a touch layer over a camera preview: it inflates a focus ring and an exposure bar, turns
 * taps into focusing or into showing and hiding the ring, and turns drags into exposure
 * compensation steps. attach() builds the views and the gesture handling. show, hide,
 * updateRingPosition and setOrientation use those views, so attach() must run before any of them.
 * The last tap point (touchX, touchY) is shared between tap handling and ring placement. The drag
 * accumulator is shared between onScroll and the touch listener, which clears it on ACTION_UP.
 */
package com.torrodor.control;

import android.content.Context;
import android.hardware.Camera;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.torrodor.analytics.AppConfig;
import com.torrodor.camera.CameraView;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.ui.R;

public final class FocusOverlay {

    private Context context;

    private CameraView cameraView;
    /**
     * Last tap position in overlay pixels. It centres the ring and is the point passed to focusAt.
     */
    private float touchX;
    private float touchY;
    private View overlayView;

    private View focusRing;
    private LinearLayout exposureBar;
    private View exposureFill;
    private View exposureEnd;
    private boolean ringVisible;
    /**
     * Degrees; the ring's flip checks handle only 0, 90, 180 and 270.
     */
    private int orientation;
    /**
     * Fractional exposure steps gathered during the current drag; 0 means the next scroll event
     * starts a new drag.
     */
    private float scrollAccum = 0;
    private int baseExposure = 0;


    // Callbacks that may consume gestures before the overlay handles them
    public static abstract class FocusListener {
        /**
         * Each hook returns true to claim the gesture. The defaults return false, so the overlay's
         * own handling runs.
         */
        public boolean onDown2() {
            return false;
        }

        public boolean onScroll2(MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        public boolean onSingleTapUp2() {
            return false;
        }

        public boolean onLongPress2() {
            return false;
        }
    }


    private FocusListener listener;




    public FocusOverlay(Context context, CameraView cameraView) {
        this.context = context;
        this.cameraView = cameraView;
    }

    public void setListener(FocusListener listener) {
        this.listener = listener;
    }

    /**
     * Only the first call builds anything. The camera view must already sit inside a ViewGroup,
     * since the overlay is added to that parent.
     */
    public void attach() {
        if (overlayView == null) {
            ViewGroup parent = (ViewGroup) cameraView.getParent();

            overlayView = LayoutInflater.from(context).inflate(
                    R.layout.focus_overlay, parent, false);

            focusRing = overlayView.findViewById(R.id.focus_ring);

            exposureBar = (LinearLayout) overlayView
                    .findViewById(R.id.exposure_bar);
            exposureFill = exposureBar.findViewById(R.id.exposure_fill);
            exposureEnd = exposureBar.findViewById(R.id.exposure_end);

            // Reusing the camera view's layout params makes the overlay cover the same area as the
            // preview.
            parent.addView(overlayView, cameraView.getLayoutParams());

            final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                public boolean onSingleTapUp(MotionEvent e) {
                    if (listener != null && listener.onSingleTapUp2()) {
                        return true;
                    }

                    touchX = e.getX();
                    touchY = e.getY();

                    // In manual camera mode each tap toggles the ring; a second tap goes through
                    // show() into hide().
                    if (AppConfig.getInstance().isManualCamera()) {
                        ringVisible = !ringVisible;
                        show();
                    } else {
                        if (AppConfig.getInstance().isManualFocus())
                            cameraView.focusAt(touchX, touchY);
                    }
                    return true;
                }

                public boolean onDown(MotionEvent e) {
                    if (listener != null && listener.onDown2()) {
                    }
                    return true;
                }

                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                    if (listener != null && listener.onScroll2(e2, distanceX, distanceY)) {
                        return true;
                    }

                    // Drags change exposure only while the ring is shown.
                    if (focusRing.getVisibility() != View.VISIBLE) return false;

                    int overlayHeight = overlayView.getHeight();
                    // Height is 0 before layout; this guard also keeps the divisor below from
                    // being zero.
                    if (overlayHeight <= 0) return false;

                    Camera camera = cameraView.camera;
                    if (camera == null) return true;

                    Camera.Parameters params = camera.getParameters();
                    int maxE = params.getMaxExposureCompensation();
                    // At 0 or 180 degrees the vertical drag distance is used; otherwise the
                    // horizontal one.
                    float dist = orientation % 180 == 0 ? distanceY : distanceX;

                    int minExp = params.getMinExposureCompensation();
                    int maxExp = params.getMaxExposureCompensation();
                    int exp = params.getExposureCompensation();

                    // A drag over half the overlay height spans the whole range. With range
                    // -12..12 and height 1000, 10 px gives 10*24/500 = 0.48 steps.
                    float dirtyExpDelta = dist * (maxExp - minExp) / (overlayHeight * .5f);

                    // track scroll gesture as one entity
                    if (scrollAccum == 0) {
                        // The starting value is read once per drag, so rounding is applied to the
                        // total rather than to each event.
                        baseExposure = exp;
                    }

                    scrollAccum += dirtyExpDelta;

                    // With base 2: accumulated 0.48 rounds to 2, and 1.6 rounds to 4; the result
                    // is then clamped to the camera's min..max.
                    int cleanExposure = (int) Math.round(baseExposure + scrollAccum);
                    if (cleanExposure > maxExp) {
                        cleanExposure = maxExp;
                    } else if (cleanExposure < minExp) {
                        cleanExposure = minExp;
                    }

                    params.setExposureCompensation(cleanExposure);
                    camera.setParameters(params);
                    // Redraws the exposure bar to match the new value.
                    updateRingPosition();
                    return true;
                }

                public void onLongPress(MotionEvent e) {
                    if (listener != null) {
                        listener.onLongPress2();
                    }
                }

            });
            overlayView.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Clearing on release makes the next drag start from the camera's current
                        // compensation.
                        scrollAccum = 0;
                    }
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }

    }

    private void show() {
        if (!ringVisible) {
            hide();
            return;
        }

        ringVisible = true;
        focusRing.setVisibility(View.VISIBLE);
        updateRingPosition();

        // Focuses on the tapped point each time the ring is shown.
        cameraView.focusAt(touchX, touchY);
    }

    /**
     * The manual ring keeps focus on its point; otherwise focusing goes back to the camera view's
     * default.
     */
    public void refocus() {
        if (ringVisible && AppConfig.getInstance().isManualCamera()) {
            show();
        } else {
            cameraView.refocus();
        }
    }

    public void updateRingPosition() {
        if (focusRing.getVisibility() != View.VISIBLE) {
            return;
        }

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) focusRing
                .getLayoutParams();
        // Centres the ring on the tap: a 100 px ring at (300, 400) gets margins 250, 350.
        lp.setMargins((int) (touchX - lp.width / 2),
                (int) (touchY - lp.height / 2), 0, 0);
        focusRing.setLayoutParams(lp);

        FrameLayout.LayoutParams barlp = (FrameLayout.LayoutParams) exposureBar
                .getLayoutParams();
        LinearLayout.LayoutParams filllp = (LinearLayout.LayoutParams) exposureFill
                .getLayoutParams();
        LinearLayout.LayoutParams endlp = (LinearLayout.LayoutParams) exposureEnd
                .getLayoutParams();

        Camera camera = cameraView.camera;
        if (camera != null) {
            Camera.Parameters cameraParams = camera.getParameters();
            // The fill may use the bar's height minus the end cap.
            int maxFillLen = barlp.height - endlp.height;
            int maxE = cameraParams.getMaxExposureCompensation();
            int minE = cameraParams.getMinExposureCompensation();
            int curE = cameraParams.getExposureCompensation();
            // cameras without exposure compensation report an empty range
            if (maxE != minE) {
                // The fill shrinks as exposure rises. With a 200 px fill length and range -4..4,
                // exposure 2 gives 200*2/8 = 50 px, max gives 0 and min gives 200.
                filllp.height = (maxFillLen) * (maxE - curE) / (maxE - minE);
                exposureFill.setLayoutParams(filllp);
            }

        }

        final int w = overlayView.getWidth();
        // Flips are cleared before the edge checks below apply them again for the current
        // position.
        focusRing.setRotationX(0f);
        focusRing.setRotationY(0f);
        focusRing.setRotation(orientation);
        if (w > 0) {
            // check the edges
            if (orientation == 0) {
                // When the ring would extend past the edge it faces, it is mirrored on the axis
                // matching the orientation.
                if ((touchX + lp.width / 2) > w) {
                    //rotate horizontally
                    focusRing.setRotationY(180f);
                }
            } else if (orientation == 180) {
                //rotate horizontally
                if ((touchX - lp.width / 2) < 0) {
                    focusRing.setRotationY(180f);
                }
            } else if (orientation == 270) {
                ///vertical
                if ((touchY - lp.height / 2) < 0) {
                    focusRing.setRotationX(180f);
                }
            } else if (orientation == 90) {
                //vertical
                final int h = overlayView.getHeight();
                if ((touchY + lp.height / 2) > h) {
                    focusRing.setRotationX(180f);
                }
            }
        }
    }

    /**
     * Hiding drops any exposure set by dragging, restores the stored preference value and
     * refocuses.
     */
    public void hide() {
        ringVisible = false;
        focusRing.setVisibility(View.GONE);
        cameraView.setExposure(PreferenceStore.getExposureValue(context));
        cameraView.refocus();
    }

    /**
     * Redraws the ring at once so its rotation and flips follow the new orientation.
     */
    public void setOrientation(int degrees) {
        orientation = degrees;
        updateRingPosition();
    }

}
