/*
 * Lets the user stretch a chosen area of the bitmap held by FilterManager through a HeightenView
 * driven by a seek bar. The view clamps each bar value to what the selected area allows and
 * applies it at once. When the bar overshoots, it is snapped back and a one-time toast is shown.
 * Reset, and any change the view reports, return the bar to 0. Saving, from the menu or, in PicBot
 * style, from the confirm icon, commits the view, stores its result in FilterManager and finishes
 * with RESULT_OK.
 */
package com.galnovio.wonderfie.gui.beauty;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.graphlibray.FilterManager;
import com.galnovio.graphlibray.view.HeightenView;
import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfiegraph.R;

public class HeightenActivity extends BaseActivity implements View.OnClickListener{
	
	private static final String uiStyle = ConfigManager.getInstance().getString("GalleryUi", "ui");

	private HeightenView heightenView;
	private SeekBar seekBar;
	private TextView resetButton;
	private TextView compareButton;
	private MyImageView resetIcon;
	
	/**
	 * Set once an overshoot toast has been shown, so dragging further past the limit shows no more
	 * toasts. It is cleared when the bar is back within the limit or the drag ends.
	 */
	private boolean maxReached = false;
	
	@Override
	protected final String getTitleText() {
		if (uiStyle.equals("PicBot")) {
			return "";
		}else {
			return getString(R.string.wf_graph_edit_shoes);
		}
	}
	
	@Override
	protected final int getLayoutId() {
		return R.layout.graph_heighten;
	}
	
	@Override
	protected final String getPageName() {
		return getString(R.string.ga_graph_edit_heighten);
	}
	
	@Override
	protected final void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);

		Bitmap sourceBitmap = FilterManager.getInstance().getBitmap();

		heightenView = (HeightenView) findViewById(R.id.heighten_view);
		heightenView.setSourceBitmap(sourceBitmap);
		
		heightenView.setText(getString(R.string.wf_graph_heighten_rect_tip));

        ImageLoaderWrapper iiw = new ImageLoaderWrapper();
		Bitmap bitmap = iiw.loadBitmap(R.drawable.graph_icon_dbarrow);
		heightenView.setHandleBitmap(bitmap);

		heightenView.setListener(new HeightenView.HeightenListener() {
			@Override
			public void onHeightenChanged() {
				// This setProgress does not come from the user, so the seek bar listener returns
				// early and nothing is applied again.
				seekBar.setProgress(0);
			}
		});
		
		if(uiStyle.equals("PicBot")){
			//set Reset icon
			heightenView.setGrayLineColor();
			resetIcon = (MyImageView) findViewById(R.id.iv_reset);
			resetIcon.setOnClickListener(this);
		}	

		seekBar = (SeekBar) findViewById(R.id.sb_heighten);

		Drawable seekbarDrawable = getResources().getDrawable(R.drawable.graph_seekbar_progress_style);
		Drawable seekbarThumb = getResources().getDrawable(R.drawable.graph_seekbar_thumb);
		seekBar.setProgressDrawable(seekbarDrawable);
		seekBar.setThumb(seekbarThumb);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int offset,
					boolean fromUser) {
				// Changes made in code are skipped here, such as reset, the view's listener and
				// the snap-back below.
				if(!fromUser){
					return;
				}

				// limit the offset to what the selected area allows
				offset = heightenView.clampOffset(offset);

				heightenView.applyHeighten(offset);
				
				// Example: a drag to 80 with a clamp of 50 applies 50, moves the bar back to 50
				// and shows the toast once. A further drag to 90 clamps to 50 again, with no
				// toast.
				if(seekBar.getProgress() > offset){
					seekBar.setProgress(offset);
					if(!maxReached){
						Toast.makeText(HeightenActivity.this, R.string.wf_graph_heighten_max, Toast.LENGTH_SHORT).show();
						maxReached = true;
					}
				}else{
					maxReached = false;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				heightenView.setHideLines(true);
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				heightenView.setHideLines(false);
				maxReached = false;
			}
		});
		

		resetButton = (TextView) findViewById(R.id.tv_reset);
		resetButton.setOnClickListener(this);

		compareButton = (TextView) findViewById(R.id.tv_compare);
		compareButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					heightenView.setShowOriginal(true);			
				}else if(event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL){
					heightenView.setShowOriginal(false);
				}
				
				// Returning true claims the gesture, so the release restores the edited view.
				return true;
			}
		});	
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tv_reset
				|| id == R.id.iv_reset) {
			heightenView.resetBitmap();
			seekBar.setProgress(0);
		}
		
		//picbot setviews
		if (id == R.id.iv_confirm) {
			saveAndFinish();
		}
		if (id == R.id.iv_cancel) {
			onBackPressed();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// PicBot style uses the confirm icon instead of the save menu item.
		if(uiStyle.equals("PicBot")){
			return super.onCreateOptionsMenu(menu);
		}		
		getMenuInflater().inflate(R.menu.graph_save, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
    protected final void setupTitleBar() {
		if (uiStyle.equals("PicBot")) {
			LayoutInflater mInflater = LayoutInflater.from(this);  
			View mCustomView = mInflater.inflate(R.layout.graph_picbot_confirm_actionbar, null);
			getActionBar().setCustomView(mCustomView);
			
	    	View view = getActionBar().getCustomView();
	    	// The width is set on the view read back from the action bar, after setCustomView has
	    	// attached it.
	    	view.getLayoutParams().width = DeviceInfo.getActivityScreenWidth(this);
	    	
	    	View yesIV = view.findViewById(R.id.iv_confirm);
	    	yesIV.setOnClickListener(this);
	    	View noIV = view.findViewById(R.id.iv_cancel);
	    	noIV.setOnClickListener(this);
		}else {
			super.setupTitleBar();
		}
    	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_save){
			saveAndFinish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void saveAndFinish() {
		// The heighten is committed before the result bitmap is read and stored.
		heightenView.commitHeighten();
		reportResourceEvent(R.string.ga_save);
		FilterManager.getInstance().setBitmap(heightenView.getResultBitmap());
		setResult(RESULT_OK, new Intent());
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// heightenView is still null if initViews never ran.
		if(null != heightenView){
			heightenView.releaseHeighten();
		}
	}

}
