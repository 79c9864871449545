/*
 * Shows two drawable resources over the current activity by adding a dimmed full-screen
 * RelativeLayout to the window's decor view, with the first image centred and the second below it.
 * The context must be an Activity, because the constructor, show and dismiss all cast it. Tapping
 * the second image removes the overlay and clears both images.
 */
package com.galnovio.wonderfie.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfiegraph.R;

/**
 * 2张图片的popup
 * 
 */
public final class ImagePopup {

	public ImagePopup(Context context) {
		this.context = context;
		container = new RelativeLayout(this.context);
		container.setGravity(Gravity.CENTER);
		// Black with alpha 0xcc, which is 204 of 255, about 80% opaque.
		container.setBackgroundColor(Color.parseColor("#cc000000"));
		// The empty listener makes the backdrop clickable, so taps on it are consumed instead of
		// reaching the views underneath, and they do not dismiss the popup.
		container.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
		// For example, an activity 1080 px wide lets the first image grow to 972 px and the second
		// to 432 px; adjustViewBounds keeps each aspect ratio within those limits.
		int maxWidth = DeviceInfo.getActivityScreenWidth((Activity) this.context);
		firstImage = new ImageView(this.context);
		firstImage.setMaxWidth((int) (maxWidth * 0.9));
		firstImage.setAdjustViewBounds(true);
		firstImage.setId(R.id.popup_first_image);
		container.addView(firstImage, lp1);

		LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
		lp2.addRule(RelativeLayout.BELOW, firstImage.getId());
		secondImage = new MyImageView(this.context);
		secondImage.setMaxWidth((int) (maxWidth * 0.4));
		secondImage.setAdjustViewBounds(true);
		secondImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		container.addView(secondImage, lp2);
	}

	/**
	 * The same container is reused, so calling show again before dismiss would add a view that
	 * already has a parent, which addView rejects with IllegalStateException.
	 */
	public void show(int firstImageId, int secondImageId) {
		firstImage.setImageResource(firstImageId);
		secondImage.setImageResource(secondImageId);
		Activity activity = (Activity) this.context;
		FrameLayout layout = (FrameLayout) activity.getWindow().getDecorView();
		// The backdrop covers the whole decor view.
		layout.addView(container, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Clearing the bitmaps drops both drawables while hidden; show sets them again.
	 */
	public void dismiss() {
		Activity activity = (Activity) this.context;
		FrameLayout layout = (FrameLayout) activity.getWindow().getDecorView();
		layout.removeView(container);
		if (firstImage != null) {
			firstImage.setImageBitmap(null);
		}
		if (secondImage != null) {
			secondImage.setImageBitmap(null);
		}
	}

	private Context context;
	private RelativeLayout container;
	private ImageView firstImage;
	private MyImageView secondImage;
}
