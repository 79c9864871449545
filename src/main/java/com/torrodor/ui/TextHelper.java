/*
 * Scales a view from 1.5 times down to its own size about its center while its alpha goes from 1
 * to 0. Both animations sit in one AnimationSet that shares its interpolator and the 900 ms
 * duration.
 */
package com.torrodor.ui;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

/**
 * Countdown animation: each call shows the view and lets it shrink and fade out within a second.
 */
public final class TextHelper {

    public static void animate(View view) {
        // A null view is ignored.
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f));
        set.addAnimation(new AlphaAnimation(1.0f, 0.0f));
        set.setDuration(900L);
        // Fill-after holds the view at alpha 0 after the animation ends, though its visibility
        // stays VISIBLE; the next call starts again from full opacity.
        set.setFillAfter(true);
        view.startAnimation(set);
    }

    public static void animateText(TextView view) {
        animate(view);
    }
}
