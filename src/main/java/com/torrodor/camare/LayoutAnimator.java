/*
 * Animates four mask views around the camera preview so the uncovered area matches a chosen aspect
 * ratio. applyRatio gets from PreviewSizeCalculator the margins that centre a frame of that ratio
 * on the display and passes the ratio to the CameraView. It then animates the top and bottom
 * heights and the left and right widths from their current size to those margins over 300 ms.
 * setCameraView must be called before applyRatio, which uses the CameraView without a null check;
 * a missing pair of views just skips that pair's animation.
 */
package com.torrodor.camare;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torrodor.camera.CameraView;

/**
 * 构图选择布局动画.
 */
public final class LayoutAnimator {

    private Context context;
    private PreviewSizeCalculator sizeCalculator;

    private View topView;
    private View bottomView;
    private View leftView;
    private View rightView;

    private CameraView cameraView;
    private ValueAnimator widthAnimator;
    private ValueAnimator heightAnimator;

    public LayoutAnimator(Context context) {
        this.context = context;
        // An empty ratio makes the calculator fall back to the full display, so the offsets start
        // at zero.
        sizeCalculator = new PreviewSizeCalculator(context, "");
    }

    public void setViews(View top, View bottom, View left, View right) {
        topView = top;
        bottomView = bottom;
        leftView = left;
        rightView = right;
    }

    public void setCameraView(CameraView view) {
        cameraView = view;
    }

    public void applyRatio(String ratio) {
        // setRatio ignores an empty string, so applyRatio("") keeps the margins of the previous
        // ratio while still passing the empty string to the CameraView.
        sizeCalculator.setRatio(ratio);
        int widthOffset = sizeCalculator.getLeftOffset();
        int heightOffset = sizeCalculator.getTopOffset();
        cameraView.setFilterMode(ratio);
        // Cancelling first stops an earlier animation from writing the same layout params while
        // the new one runs; the new one starts from the views' current size.
        if (heightAnimator != null) heightAnimator.cancel();
        if (widthAnimator != null) widthAnimator.cancel();

        if (topView != null && bottomView != null) {
            final ViewGroup.LayoutParams topParams = topView.getLayoutParams();
            final ViewGroup.LayoutParams bottomParams = bottomView.getLayoutParams();
            heightAnimator = ValueAnimator.ofInt(topView.getHeight(), heightOffset);
            heightAnimator.setDuration(300);
            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    topParams.height = (int) valueAnimator.getAnimatedValue();
                    bottomParams.height = (int) valueAnimator.getAnimatedValue();
                    topView.setLayoutParams(topParams);
                    bottomView.setLayoutParams(bottomParams);
                }
            });
        }

        if (leftView != null && rightView != null) {
            final ViewGroup.LayoutParams leftParams = paramsOf(leftView);
            final ViewGroup.LayoutParams rightParams = paramsOf(rightView);
            // Left and right always get the same width, so the gap stays centred; e.g. 1:1 on a
            // 2340×1080 display animates both to (2340 − 1080) / 2 = 630.
            widthAnimator = ValueAnimator.ofInt(leftView.getWidth(), widthOffset);
            widthAnimator.setDuration(300);
            widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    leftParams.width = (int) valueAnimator.getAnimatedValue();
                    rightParams.width = (int) valueAnimator.getAnimatedValue();
                    leftView.setLayoutParams(leftParams);
                    rightView.setLayoutParams(rightParams);
                }
            });
        }

        if (widthAnimator != null) widthAnimator.start();
        if (heightAnimator != null) heightAnimator.start();
    }

    private static ViewGroup.LayoutParams paramsOf(View view) {
        return view != null ? view.getLayoutParams() : null;
    }
}
