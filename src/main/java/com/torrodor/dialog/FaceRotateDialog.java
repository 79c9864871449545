/*
 * Builds a non-cancelable, centred, lightly dimmed Dialog from the layout id given at construction
 * and shows it with an optional title, message and image. The content block is sized to a square
 * one third of the longer screen side. show stores the dialog and the RotateLayout found in the
 * inflated view, which rotate and dismiss then act on. Each show dismisses and replaces any
 * earlier dialog. rotate does nothing until a show has found a RotateLayout, and dismiss does
 * nothing until show has created a dialog.
 */
package com.torrodor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.util.ResourceIds;

public final class FaceRotateDialog {

    private Dialog dialog;
    private RotateLayout rotateLayout;
    private View rootLayout;
    private DisplayMetrics metrics;
    private Activity activity;
    private int layoutId;

    public FaceRotateDialog(Activity activity, int layoutId) {
    	this.activity = activity;
    	this.layoutId = layoutId;
		metrics = new DisplayMetrics();
		metrics = activity.getResources().getDisplayMetrics();
    }

    public final void show(String title, String message, int imageId) {
		ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
		LayoutInflater inflater = activity.getLayoutInflater();
		// Passing the decor view as parent with attachToRoot false gives dialogView layout params
		// without attaching it, and those params are handed to setContentView below.
		View dialogView = inflater.inflate(layoutId, rootView, false);

		int rotR = ResourceIds.getViewId(activity, "face_rotate_dialog_root_layout");
		int rotL = ResourceIds.getViewId(activity, "face_rotate_dialog_layout");
		int cl = ResourceIds.getViewId(activity, "face_rotate_dialog_layout_content");
		int iv = ResourceIds.getViewId(activity, "face_rotate_dialog_img");
		int tt = ResourceIds.getViewId(activity, "face_rotate_dialog_title");
		int tm = ResourceIds.getViewId(activity, "face_rotate_dialog_message");
		
		rootLayout = dialogView.findViewById(rotR);
		rotateLayout = (RotateLayout) dialogView.findViewById(rotL); 
		TextView tvTitle = (TextView) dialogView.findViewById(tt);
		TextView tvMessage = (TextView) dialogView.findViewById(tm);
		ImageView iconImageView = (ImageView) dialogView.findViewById(iv);
		
		// The side is one third of the longer screen dimension. For example, a 1080x1920 screen
		// takes the else branch, giving 640, so the content becomes 640x640.
		int length;
		if(metrics.widthPixels > metrics.heightPixels){
			length = metrics.widthPixels / 3;
		}else{
			length = metrics.heightPixels / 3;
		}
		
		LinearLayout contentLayout =  (LinearLayout) dialogView.findViewById(cl);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(length, length);
		contentLayout.setLayoutParams(layoutParams);
		
		int style = ResourceIds.getStyleId(activity, "ProgressHUD");
		// Dismissing first means a second show never leaves an earlier dialog on screen that this
		// object can no longer reach.
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = new Dialog(activity, style);
		dialog.setTitle("");
		dialog.setContentView(dialogView, dialogView.getLayoutParams());

		if (title == null || title.length() == 0) {
			tvTitle.setVisibility(View.GONE);
		} else {
			tvTitle.setText(title);
			tvTitle.setVisibility(View.VISIBLE);
		}

		if (message == null || message.length() == 0) {
			tvMessage.setVisibility(View.GONE);
		} else {
			tvMessage.setText(message);
			tvMessage.setVisibility(View.VISIBLE);
		}
		
		// -1 means "no image": the layout's own image is kept.
		if(imageId != -1){
			iconImageView.setImageResource(imageId);
		}
		
		dialog.setCancelable(false);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		WindowManager.LayoutParams layoutParamsDialog = dialog.getWindow().getAttributes();
		layoutParamsDialog.dimAmount = 0.2f;
		dialog.getWindow().setAttributes(layoutParamsDialog);

		rootLayout.setVisibility(View.VISIBLE);

		// When the activity is finishing, the dialog is built and kept but not shown, so a later
		// dismiss still clears it.
		if (!activity.isFinishing()) {
			dialog.show();
		}
    }

    public final void rotate(int orientation) {
    	if (rotateLayout != null) {
			rotateLayout.setOrientation(orientation);
		}
    }

    public final void dismiss() {
		if (dialog != null) {
			// dialog is non-null only after show, which has already assigned rootLayout.
			rootLayout.setVisibility(View.GONE);
			dialog.dismiss();
			dialog = null;
		}
    }
}
