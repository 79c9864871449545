package com.torrodor.viewpager.transforms;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in: the page transformer Guide names under this package. The served
 * view-pager-transforms 2.0.24 is built on the old support ViewPager, not androidx, so the plain
 * slide is written here: pages keep their place and full opacity.
 */
public class DefaultTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        page.setTranslationX(0.0F);
        page.setRotationY(0.0F);
        page.setAlpha(1.0F);
    }
}
