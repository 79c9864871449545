/*
 * An indeterminate, non-cancelable ProgressDialog whose content is replaced by a custom layout.
 * create records the context, title, message and rotation and sets the window's centre gravity and
 * 0.2 dim. The layout is built only in onCreate, which Dialog runs on the first show. onCreate
 * inflates the layout, fills the two text views, makes the container a square half the screen
 * width, and rotates it by the stored angle. metrics is static, so every instance's onCreate sizes
 * itself from the metrics of the most recent create call.
 */
package com.torrodor.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrodor.util.ResourceIds;

public final class LoadingDialog extends ProgressDialog {

	/**
	 * onCreate looks up resource ids with the context that was passed to create() for this
	 * instance.
	 */
	private Context context;
	
	private String title;
	private String message;
	private int rotation = 0;
	private static DisplayMetrics metrics;
	
	/**
	 * Private, so instances come only from create, which fills the fields onCreate depends on.
	 */
	private LoadingDialog(Context context) {
		super(context);
	}
	
	public static ProgressDialog create(Context context, String title, String message, int rotation) {
		metrics = new DisplayMetrics();
		metrics = context.getResources().getDisplayMetrics();
		LoadingDialog dialog = new LoadingDialog(context);
		dialog.context = context;
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        WindowManager.LayoutParams loadingLayoutParams = dialog.getWindow().getAttributes();
        loadingLayoutParams.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(loadingLayoutParams);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
		dialog.title = title;
		dialog.message = message;
		dialog.rotation = rotation;
		return dialog;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    // These ids are looked up with the names given, and onCreate relies on the custom layout
	    // containing a LinearLayout, a title TextView and a message TextView under those ids.
	    int layoutId = ResourceIds.getLayoutId(context, "custom_progress_dialog");
	    int ld = ResourceIds.getViewId(context, "customProgressDialog");
	    int titleId = ResourceIds.getViewId(context, "title");
	    int messageId = ResourceIds.getViewId(context, "message");

	    setContentView(layoutId);

		LinearLayout customProgressDialog = (LinearLayout) findViewById(ld);
        TextView titleTextView = (TextView) findViewById(titleId);
        TextView messageTextView = (TextView) findViewById(messageId);
	    
	    titleTextView.setText(title);
	    messageTextView.setText(message);

	    // Both sides use widthPixels. For example, a 1080-pixel-wide screen gives a 540x540
	    // container centred in its FrameLayout parent.
	    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(metrics.widthPixels/2, metrics.widthPixels/2);
	    layoutParams.gravity = Gravity.CENTER;
	    customProgressDialog.setLayoutParams(layoutParams);
		// The rotation is applied as degrees to the container view, not to the window.
		customProgressDialog.setRotation(rotation);
	}
   
	@Override
	public final void show() {
		super.show();
	}

	@Override
	public final void dismiss() {
		super.dismiss();
	}
}
