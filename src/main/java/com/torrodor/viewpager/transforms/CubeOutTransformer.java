package com.torrodor.viewpager.transforms;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in: the page transformer Guide names under this package (see DefaultTransformer). Pages
 * turn about their shared edge like the outside faces of a cube; pages off screen are hidden.
 */
public class CubeOutTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        page.setPivotX(position < 0.0F ? page.getWidth() : 0.0F);
        page.setPivotY(page.getHeight() * 0.5F);
        page.setRotationY(90.0F * position);
        page.setAlpha(position <= -1.0F || position >= 1.0F ? 0.0F : 1.0F);
    }
}
