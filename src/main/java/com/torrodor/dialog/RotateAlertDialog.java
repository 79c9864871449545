/*
 * An in-window alert overlay rather than a Dialog. On first need, ensureInflated inflates the
 * layout directly into the activity's decor view and caches the views, two 150 ms fade animations
 * and the content size in fields for all later calls. show resets the optional parts to hidden,
 * then reveals the title and each button only when its text is non-null. Each button runs its
 * action and then hides the overlay, and show finishes by fading the root in. rotate and reset
 * inflate on demand, while hide does nothing until something has inflated the views.
 */
package com.torrodor.dialog;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.util.ResourceIds;

public final class RotateAlertDialog {

	private View rootView;
    private RotateLayout rotateLayout;
    private View titleLayout;
    private View buttonLayout;
    private TextView titleText;
    private TextView messageText;
    private ProgressBar spinner;
    private Button button1;
    private Button button2;

    private DisplayMetrics metrics;
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;

	private Activity activity;
	private int layoutId;
    
	public RotateAlertDialog(Activity activity, int layoutId) {
		this.activity = activity;
		this.layoutId = layoutId;
		metrics = new DisplayMetrics();
		metrics = activity.getResources().getDisplayMetrics();
	}

	/**
	 * The null check keeps inflation to one time. Each inflate call attaches another copy of the
	 * layout to the decor view.
	 */
	private void ensureInflated() {
		if (rootView == null) {
			ViewGroup rv = (ViewGroup) activity.getWindow().getDecorView();
			LayoutInflater inflater = activity.getLayoutInflater();
			// With a non-null root and the default attachToRoot, inflate adds the layout to the
			// decor view and returns that root. So dv is the decor view, and the lookups below
			// search the whole window.
			View dv = inflater.inflate(layoutId, rv);

			int rotR = ResourceIds.getViewId(activity, "rotate_dialog_root_layout");
			int rotL = ResourceIds.getViewId(activity, "rotate_dialog_layout");
			int tl = ResourceIds.getViewId(activity, "rotate_dialog_title_layout");
			int bl = ResourceIds.getViewId(activity, "rotate_dialog_button_layout");
			int tt = ResourceIds.getViewId(activity, "rotate_dialog_title");
			int pb = ResourceIds.getViewId(activity, "rotate_dialog_spinner");
			int tm = ResourceIds.getViewId(activity, "rotate_dialog_text");
			int b1 = ResourceIds.getViewId(activity, "rotate_dialog_button1");
			int b2 = ResourceIds.getViewId(activity, "rotate_dialog_button2");
			int cl = ResourceIds.getViewId(activity, "dialog_layout");
        
			rootView = dv.findViewById(rotR);
			rotateLayout = (RotateLayout) dv.findViewById(rotL);
			titleLayout = dv.findViewById(tl);
			buttonLayout = dv.findViewById(bl);
			titleText = (TextView) dv.findViewById(tt);
			spinner = (ProgressBar) dv.findViewById(pb);
			messageText = (TextView) dv.findViewById(tm);
			button1 = (Button) dv.findViewById(b1);
			button2 = (Button) dv.findViewById(b2);

			fadeInAnimation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
			fadeOutAnimation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
			fadeInAnimation.setDuration(150);
			fadeOutAnimation.setDuration(150);
			
			// The width is half the longer screen side, and the height is a quarter of that width.
			// For example, 1080x1920 gives 960 wide and 240 high.
			int length;
			if(metrics.widthPixels > metrics.heightPixels){
				length = metrics.widthPixels / 2;
			}else{
				length = metrics.heightPixels / 2;
			}
			
			LinearLayout contentLayout =  (LinearLayout) dv.findViewById(cl);
			LinearLayout.LayoutParams layoutParamsDialog = new LinearLayout.LayoutParams(length, (int) (length *0.25f));
			contentLayout.setLayoutParams(layoutParamsDialog);

		}
	}

	public final void rotate(int orientation) {
		ensureInflated();
		rotateLayout.setOrientation(orientation);
	}

    /**
     * The message text is not cleared here because show always sets it.
     */
    public final void reset() {
    	ensureInflated();
    	titleLayout.setVisibility(View.GONE);
    	spinner.setVisibility(View.GONE);
    	button1.setVisibility(View.GONE);
    	button2.setVisibility(View.GONE);
    	buttonLayout.setVisibility(View.GONE);
    }
	
    public final void hide() {
		// The non-null check also ensures the fade-out animation was loaded, since both are set in
		// the same inflation branch. Skipping an already-hidden root avoids replaying the fade.
		if (rootView != null && rootView.getVisibility() != View.GONE) {
			rootView.startAnimation(fadeOutAnimation);
			rootView.setVisibility(View.GONE);
		}
    }
	
    /**
     * A null title or null button text leaves that part hidden. The message is always set, even
     * when null.
     */
    public final void show(String title, String message, String button1Text, final Runnable button1Action, String button2Text, 
			final Runnable button2Action) {

		reset();

		if (title != null) {
			titleText.setText(title);;
			titleLayout.setVisibility(View.VISIBLE);
		}

		messageText.setText(message);

		if (button1Text != null) {
			button1.setText(button1Text);
			button1.setVisibility(View.VISIBLE);
			// A new listener replaces the one from any earlier show, so each click runs only the
			// action passed most recently.
			button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View d) {
					if (button1Action != null) {
						button1Action.run();
					}
					hide();
				}
			});
			buttonLayout.setVisibility(View.VISIBLE);
		}
		
		if (button2Text != null) {
			button2.setText(button2Text);
			button2.setVisibility(View.VISIBLE);
			button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View d) {
					if (button2Action != null) {
						button2Action.run();
					}
					hide();
				}
			});
			buttonLayout.setVisibility(View.VISIBLE);
		}

		rootView.startAnimation(fadeInAnimation);
		rootView.setVisibility(View.VISIBLE);
	}
}
