/*
 * Hosts a PhotoSelectFragment and passes the file path the user picks either on to another screen
 * or back to the caller. initViews reads an optional TargetActivity extra, attaches or recovers
 * the fragment, then wires a pick listener and two view callbacks into it, so the fragment must
 * exist before those setters run.
 */
package com.galnovio.wonderfie.photo.gui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.util.MessageHandler;

public class PhotoSelectActivity extends BaseActivity {

	private PhotoSelectFragment fragment;
	private String targetActivity;
	
	@Override
	protected final int getLayoutId() {
		return R.d.j;
	}

	@Override
	protected final void initViews(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("TargetActivity")) {
			targetActivity = extras.getString("TargetActivity");
		}
		// Only a fresh start adds the fragment; after recreation the fragment manager has restored
		// it, so it is found again by the same tag instead of being added twice.
		if (savedInstanceState == null) {
			fragment = new PhotoSelectFragment();
			fragment.setHasVideo(false);
			getSupportFragmentManager().beginTransaction().replace(R.c.v, fragment, "photoselect").commit();
		} else {
			fragment = (PhotoSelectFragment) getSupportFragmentManager().findFragmentByTag("photoselect");
		}
		// An absent or empty target means the pick will be returned to the caller as a result.
		if (TextUtils.isEmpty(targetActivity)) {
			fragment.setFromBook();
		}
		
		fragment.setPickListener(new PhotoSelectFragment.PhotoPickListener() {

			@Override
			public void onPhotoPicked(Bitmap bitmap, String filepath) {
				Bundle extras = PhotoSelectActivity.this.getIntent().getExtras();
				if (extras == null) {
					extras = new Bundle();
				}
				// The picked path is added under the key filepath next to whatever extras started
				// this screen.
				extras.putString("filepath", filepath);
				// With a target, the extras go to it through a LaunchRequest and finish is not
				// called here; otherwise they become the RESULT_OK data and the screen finishes.
				if (!TextUtils.isEmpty(targetActivity)) {
					LaunchRequest request = new LaunchRequest();
					request.setExtras(extras);
					startWithOptionsName(request, targetActivity);
				} else {
					Intent i = new Intent();
					i.putExtras(extras);
					setResult(RESULT_OK, i);
					finish();
				}
			}
		});
		
		// fragment外面要用的视图
		fragment.setCallbacks(new MessageHandler() {
			
			// The first callback hides the view R.c.O and the second shows it again.
			@Override
			public void handle(Message msg) {
				findViewById(R.c.O).setVisibility(View.GONE);
			}
		}, new MessageHandler() {
			
			@Override
			public void handle(Message msg) {
				findViewById(R.c.O).setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// References are dropped only when the activity is really finishing, not when it is
		// destroyed for recreation.
		if (this.isFinishing()) {
			fragment = null;
			targetActivity = null;
		}
	}

	@Override
	protected final String getPageName() {
		return getString(R.string.ga_photo_select);
	}

	@Override
	public void onBackPressed() {
		// Back first closes the fragment's title bar if it is shown; only a later press leaves the
		// screen.
		if (fragment != null && fragment.isTitleBarShown()) {
			fragment.hideTitleBar();
		} else {
			super.onBackPressed();
		}
	}

}
