/*
 * Hosts a single PhotoCutFragment, attaching it on first creation and finding it again by tag
 * after recreation. It warms up an animation drawable off the UI thread and lets the fragment
 * decide whether back closes the screen.
 */
package com.galnovio.wonderfie.gui;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfiegraph.R;

public class PhotoCutActivity extends BaseActivity {
    private PhotoCutFragment fragment;
    
	@Override
	protected final int getLayoutId() {
        return R.d.a;
    }
    
	@Override
	protected final String getPageName() {
		return getString(R.string.ga_portrit);
	}
	
	@Override
	protected final void initViews(Bundle savedInstanceState) {
		// After recreation the fragment manager restores the fragment itself, so adding a new one
		// here would duplicate it.
		if (savedInstanceState == null) {
			fragment = new PhotoCutFragment();
			getSupportFragmentManager().beginTransaction().replace(R.c.an, 
					fragment, "photocut").commit();
		}
		else {
			fragment = (PhotoCutFragment)getSupportFragmentManager().findFragmentByTag("photocut");
		}
		// preload the animation resource
		new Thread(new Runnable() {
			@Override
			public final void run() {
				int r = PhotoCutActivity.this.getResources().getIdentifier("graph_portrait_go", "drawable", PhotoCutActivity.this.getPackageName());
				Drawable d = WFApp.getInstance().getResources().getDrawable(r);
				if(d instanceof AnimationDrawable){
					AnimationDrawable animation =(AnimationDrawable)d;
					animation.start();
					animation.stop();
				}
			}
		}).start();
	}

	@Override
	public void onBackPressed() {
		// The activity closes only when the fragment returns true; otherwise the fragment has
		// consumed the press.
		if (fragment.handleBackPress()) {
			super.onBackPressed();
		}
	}
}
