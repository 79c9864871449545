/*
 * A process-wide singleton HUD built on a HudDialog. getInstance creates it, inflating a
 * RotateLayout sized to the full display into a cancelable, centred dialog dimmed by 0.2. The
 * static show, rotate and dismiss methods all act on that one instance and return quietly when
 * none exists, so getInstance must come first. dismiss closes the dialog, drops the view
 * references and clears the instance, so the next getInstance builds a fresh one. isShowing
 * reports only whether an instance exists, not whether the dialog is on screen.
 */
package com.torrodor.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.util.ResourceIds;

@SuppressLint("InflateParams")
public final class RotationHud {

	private static RotationHud instance = null;

	private HudDialog dialog;
	private RotateLayout rotateLayout;
	private TextView titleText;
	private TextView messageText;
	private ImageView spinnerImage;
	private Activity ownerActivity;
	
	/**
	 * The context must be an Activity, because it is cast to Activity both for ownerActivity and
	 * for reading the display metrics.
	 */
	private RotationHud(Context context) {
		
		int layoutId = ResourceIds.getLayoutId(context, "custom_rotation_hud");
		int styleId = ResourceIds.getStyleId(context, "RotationHUD");
		int tt = ResourceIds.getViewId(context, "title");
	    int tp = ResourceIds.getViewId(context, "message");
	    int civ = ResourceIds.getViewId(context, "spinnerImageView");
	    
		ownerActivity = (Activity) context;
		dialog = new HudDialog(context, styleId);
		dialog.setTitle("");
		rotateLayout = (RotateLayout) LayoutInflater.from(context).inflate(layoutId, null);
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels; 
		int height = metrics.heightPixels;
		// The content takes the display's full pixel size. For example, on a 1080x1920 display the
		// RotateLayout is given 1080x1920.
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
		dialog.setContentView(rotateLayout, layoutParams);
		// These lookups work only because setContentView has already installed the inflated layout
		// in the dialog.
		titleText = (TextView) dialog.findViewById(tt);
		messageText = (TextView) dialog.findViewById(tp);
		spinnerImage = (ImageView) dialog.findViewById(civ);
		dialog.setCancelable(true);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        WindowManager.LayoutParams loadingLayoutParams = dialog.getWindow().getAttributes();
        loadingLayoutParams.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(loadingLayoutParams);
	}
	
	/**
	 * The context is used only when no instance exists yet or the activity that owns the existing
	 * HUD is finishing or destroyed. Otherwise calls return the existing HUD whatever context they pass.
	 */
	public static RotationHud getInstance(Context context) {
		if (instance == null || instance.ownerActivity.isFinishing() || instance.ownerActivity.isDestroyed()) {
			instance = new RotationHud(context);
		}
		return instance;
	}

	public static boolean isShowing() {
		return instance != null;
	}

	public static HudDialog getDialog() {
		return (instance != null) ? instance.dialog : null;
	}

	/**
	 * A res value of 0 or below hides the spinner image, and any positive value is loaded as an
	 * image resource. An empty or null title or message hides that text view.
	 */
	public static void show(String title, String message, int res) {

		if (instance == null) {
			return;
		}

		if (title == null || title.length() == 0) {
			instance.titleText.setVisibility(View.GONE);
		} else {
			instance.titleText.setText(title);
			instance.titleText.setVisibility(View.VISIBLE);
		}

		if (message == null || message.length() == 0) {
			instance.messageText.setVisibility(View.GONE);
		} else {
			instance.messageText.setText(message);
			instance.messageText.setVisibility(View.VISIBLE);
		}
		WindowManager.LayoutParams layoutParamsDialog = instance.dialog.getWindow().getAttributes();
		
		if (res > 0) {
			instance.spinnerImage.setImageResource(res);
			instance.spinnerImage.setVisibility(View.VISIBLE);
			layoutParamsDialog.dimAmount = 0.2f;
			instance.dialog.getWindow().setAttributes(layoutParamsDialog);
		} else {
			instance.messageText.getVisibility();
			layoutParamsDialog.dimAmount = 0.2f;
			instance.dialog.getWindow().setAttributes(layoutParamsDialog);
			instance.spinnerImage.setVisibility(View.GONE);
		}

		// Repeated calls while the dialog is already up only update the text and image in place.
		if (!instance.dialog.isShowing()) {
			instance.dialog.show();
		}
	}

	public static void dismiss() {
		if (instance != null) {
			if (instance.dialog != null) {
				instance.dialog.dismiss();
				// After this the instance is discarded as well, so getDialog returns null until
				// getInstance is called again.
				instance.dialog = null;
				instance.titleText = null;
				instance.messageText = null;
				instance.spinnerImage = null;
			}
			instance = null;
		}
	}

	/**
	 * Unlike the other dialogs, this applies a view rotation in degrees to the RotateLayout rather
	 * than calling setOrientation.
	 */
	public static void rotate(int rotation) {
		if (instance != null && instance.rotateLayout != null) {
			instance.rotateLayout.setRotation(rotation);
		}
	}
}
