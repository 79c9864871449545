/*
 * Runs one of four touch-driven beauty edits on the bitmap held by FilterManager, chosen by the
 * "type" extra. initViews wires the buttons and gives BeautyView the bitmap and a file-backed
 * GrabCutSession history. It then sets the seek bar range, start value, brush size and view mode
 * for the chosen type, and shows that type's tip dialog the first time. The seek bar sets the
 * brush size while dragging and applies the breast effect when released; undo, redo and the
 * session's save callback all refresh the undo and redo buttons from the history. Save commits the
 * view's work and writes its result back to FilterManager.
 */
package com.galnovio.wonderfie.gui.beauty;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnovio.graphlibray.FilterManager;
import com.galnovio.graphlibray.view.GrabCutSession;
import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.graphlibray.view.beauty.BeautyView;
import com.galnovio.wonderfie.dialog.GuideDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfiegraph.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeautyCommonActivity extends BaseActivity implements 
			View.OnClickListener,
			View.OnTouchListener,
			SeekBar.OnSeekBarChangeListener{
	

	/**
	 * Read once when the class loads. The value "PicBot" switches the action bar layout, icons,
	 * colours, and the reset and compare controls.
	 */
	private static final String uiStyle = ConfigManager.getInstance().getString("GalleryUi", "ui");
	
	private BeautyView beautyView;
	private GrabCutSession editHistory;
	private MyImageView undoButton;
	private MyImageView redoButton;
	private MyImageView saveButton;
	private TextView compareButton;
	private SeekBar intensitySeekBar;
	private TextView resetButton;
	private MyImageView tipButton;
	private TextView seekTitleView;
	
	// edit type codes: 2014120802 acne, 2014120801 face slimming, 2014120800 eye enlarger, 2015010900 breast
	private int editType = 2014120802;
	
	@Override
	protected final int getLayoutId() {
		return R.layout.graph_beauty_common;
	}
	
	@Override
	protected final void setupTitleBar() {
		if (uiStyle.equals("PicBot")) {
			inflateActionBar(R.layout.graph_picbot_actionbar);
		} else {
			inflateActionBar(R.layout.graph_actionbar);
		}
		
	}

    private void inflateActionBar(int layout) {
        LayoutInflater mInflater = LayoutInflater.from(this);  
        View mCustomView = mInflater.inflate(layout, null);
        getActionBar().setCustomView(mCustomView);
        
    	// The width is set on the view read back from the action bar, after setCustomView has
    	// attached it.
    	View view = getActionBar().getCustomView();
    	view.getLayoutParams().width = DeviceInfo.getActivityScreenWidth(this);
    }
	
	@Override
	protected final String getPageName() {
		if(editType == 2014120802){
			return getString(R.string.ga_graph_edit_acne);
		}else if(editType == 2014120801){
			return getString(R.string.ga_graph_edit_slimming);
		}else if(editType == 2014120800){
			return getString(R.string.ga_graph_edit_enlarger);
		}else if (editType == 2015010900){
			return getString(R.string.ga_graph_edit_breast);
		}
		// Any unknown type gives an empty page name.
		return "";
	}
	
	@Override
	protected final void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
		
		ImageView closeIcon = (ImageView) findViewById(R.id.iv_close);
		closeIcon.setOnClickListener(this);
		closeIcon.setImageResource(R.drawable.basic_ic_title_close);

		undoButton = (MyImageView) findViewById(R.id.iv_undo);
		undoButton.setOnClickListener(this);
		// Undo and redo start disabled. updateUndoRedoButtons enables them once the history has steps.
		undoButton.setClickable(false);
		redoButton = (MyImageView) findViewById(R.id.iv_redo);
		redoButton.setOnClickListener(this);
		redoButton.setClickable(false);
		saveButton = (MyImageView) findViewById(R.id.iv_save);
		saveButton.setOnClickListener(this);
		
		if(uiStyle.equals("PicBot")){
			View iv = findViewById(R.id.iv_picbot_compare);
			iv.setOnTouchListener(this);
		}

		// History snapshots go under a beauty/ folder in the app's files directory, and onDestroy
		// asks the session to clear it.
		editHistory = new GrabCutSession(getFilesDir() + "/" + "beauty/");
		editHistory.setListener(new GrabCutSession.SaveListener() {
			@Override
			public void onSaved() {
				// Buttons must be changed on the UI thread, so the refresh is posted there
				// whatever thread calls onSaved.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateUndoRedoButtons();
					}
				});
			}
		});
		beautyView = (BeautyView) findViewById(R.id.beauty_view);
		beautyView.setOriginalBitmap(FilterManager.getInstance().getBitmap());
		beautyView.setHistory(editHistory);
		
		compareButton = (TextView) findViewById(R.id.tv_compare);
		compareButton.setOnTouchListener(this);
		
		seekTitleView = (TextView) findViewById(R.id.tv_seek_title);
		
		intensitySeekBar = (SeekBar) findViewById(R.id.sb_beauty);
		
		Drawable seekbarDrawable = getResources().getDrawable(R.drawable.graph_seekbar_progress_style);
		Drawable seekbarThumb = getResources().getDrawable(R.drawable.graph_seekbar_thumb);
		intensitySeekBar.setProgressDrawable(seekbarDrawable);
		intensitySeekBar.setThumb(seekbarThumb);
		intensitySeekBar.setOnSeekBarChangeListener(this);

		resetButton = (TextView) findViewById(R.id.tv_reset);
		resetButton.setOnClickListener(this);
		
		tipButton = (MyImageView) findViewById(R.id.iv_tip);
		tipButton.setOnClickListener(this);
		
		// The type is read after the listeners are wired but before the per-type setup. Without
		// the extra, the default acne mode is used.
		Bundle bundle = getIntent().getExtras();
		if(null != bundle
				&& bundle.containsKey("type")){
			
			editType = bundle.getInt("type");
		}
		
		if(editType == 2014120802){
			
			seekTitleView.setText(R.string.wf_graph_common_acne);
			// The brush size of 25 equals this start value plus the offset onProgressChanged adds:
			// 5 + 20. A max of 15 allows brushes up to 35.
			intensitySeekBar.setMax(15);
			intensitySeekBar.setProgress(5);
			beautyView.setBrushSize(25);
			beautyView.setMode(2014120802);
			
			if(shouldShowTip("AcneTip")){
				showTipDialog(R.drawable.graph_acne_tip,
						R.string.wf_graph_acne_tip);
			}
			
		}else if(editType == 2014120801){
			
			seekTitleView.setText(R.string.wf_graph_common_slimming);
			// The start value of 10 plus the slimming offset of 110 gives the brush size of 120
			// set below.
			intensitySeekBar.setMax(100);
			intensitySeekBar.setProgress(10);
			beautyView.setBrushSize(120);
			beautyView.setMode(2014120801);
			
			if(shouldShowTip("SlimmingTip")){
				showTipDialog(R.drawable.graph_slimming_tip,
						R.string.wf_graph_slimming_tip);
			}
			
		}else if(editType == 2014120800){
			
			seekTitleView.setText(R.string.wf_graph_common_enlarger);
			// The start value of 10 plus the offset of 20 gives the brush size of 30 set below. A
			// max of 120 allows brushes up to 140.
			intensitySeekBar.setMax(120);
			intensitySeekBar.setProgress(10);
			beautyView.setBrushSize(30);
			beautyView.setMode(2014120800);
			
			if(shouldShowTip("EnlargerTip")){
				showTipDialog(R.drawable.graph_enlarger_tip,
						R.string.wf_graph_enlarger_tip);
			}
			
		}else if (editType == 2015010900){
			
			// Breast mode has no brush, no history buttons and no tip. Its bar sets the effect
			// strength, which is applied when dragging stops.
			redoButton.setVisibility(View.GONE);
			undoButton.setVisibility(View.GONE);
			if (uiStyle.equals("PicBot")) {
				resetButton.setVisibility(View.GONE);
			} else {
				resetButton.setVisibility(View.VISIBLE);
			}
			
			tipButton.setVisibility(View.GONE);
			
			seekTitleView.setText(R.string.wf_graph_common_breast);
			intensitySeekBar.setMax(100);
			intensitySeekBar.setProgress(0);
			
			beautyView.setMode(2015010900);
			
		}
		
		if (uiStyle.equals("PicBot")) {
			//set Reset icon
			View hideSeekLayout = findViewById(R.id.iv_reset);
			hideSeekLayout.setOnClickListener(this);
			
			beautyView.setBorderColor();
			beautyView.setHighlightColor();
			beautyView.setPrimaryColor();
			beautyView.setAccentColor();
			beautyView.setBlendColor();
			beautyView.resetStrength();
			
			Bitmap bitTexture = BitmapFactory.decodeResource(getResources(), R.drawable.graph_icon_slbar);
			beautyView.setTextureBitmap(bitTexture);
		}	
		
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		// The brush size follows the bar with a per-mode offset. Breast mode is left out here; its
		// bar value is only used in onStopTrackingTouch.
		if(editType == 2014120802
				|| editType == 2014120800){
			
			int brushSize = progress+20;
			beautyView.setBrushSize(brushSize);
			
		}else if(editType == 2014120801){
			
			int brushSize = progress+110;
			beautyView.setBrushSize(brushSize);
			
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Preview is on only while the bar is being dragged.
		beautyView.setPreviewEnabled(true);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		beautyView.setPreviewEnabled(false);
		// Applies the breast effect with the bar value at release.
		beautyView.applyBreastEffect(seekBar.getProgress());
	}
	
	@Override
	public void onClick(View v) {

		// The tapped view is made unclickable while its action runs. Close and save then leave the
		// screen, and for undo and redo, updateUndoRedoButtons decides the final state.
		v.setClickable(false);
		int vid = v.getId();
		
		if(vid == R.id.iv_close){
			onBackPressed();
		}else if(vid == R.id.iv_save){
			reportResourceEvent(R.string.ga_save);
			beautyView.commitFeature();
			// commitFeature is called before getResultBitmap, so the bitmap stored in
			// FilterManager is read after the commit.
			FilterManager.getInstance().setBitmap(beautyView.getResultBitmap());
			setResult(RESULT_OK, new Intent());
			finish();
		}else if(vid == R.id.iv_undo){
			beautyView.undo();
			updateUndoRedoButtons();
		}else if(vid == R.id.iv_redo){
			beautyView.redo();
			updateUndoRedoButtons();
		}else if(vid == R.id.tv_reset
				|| vid == R.id.iv_reset){
			beautyView.reset();
			// Moving the bar back to 0 also runs onProgressChanged. In the brush modes, that sets
			// the smallest brush: 20, or 110 when slimming.
			intensitySeekBar.setProgress(0);
		}else if(vid == R.id.iv_tip){
			reportResourceEvent(R.string.ga_graph_showtip);
			// Breast mode has no tip case, and its tip button is hidden.
			if(editType == 2014120802){
				showTipDialog(R.drawable.graph_acne_tip,
						R.string.wf_graph_acne_tip);
			}else if(editType == 2014120801){
				showTipDialog(R.drawable.graph_slimming_tip,
						R.string.wf_graph_slimming_tip);
			}else if(editType == 2014120800){
				showTipDialog(R.drawable.graph_enlarger_tip,
						R.string.wf_graph_enlarger_tip);
			}
		}
		
		// Undo and redo clickability is left as updateUndoRedoButtons set it.
		if(vid != R.id.iv_undo && vid != R.id.iv_redo){
			v.setClickable(true);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Serves the compare text and, in PicBot style, the PicBot compare icon. The original
		// shows only while the finger is down.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			beautyView.setShowOriginal(true);
		}else if(event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL){
			beautyView.setShowOriginal(false);
		}

		// Returning true keeps the rest of the gesture coming here, so the up or cancel event
		// switches the original off again.
		return true;
	}
	
	@Override
	protected void onDestroy() {	
		super.onDestroy();
		if(null != editHistory){
			editHistory.clearDir();
		}
	}
	
	/**
	 * Returns true only the first time for each key. The first call finds no stored value, takes
	 * the default of true and then stores false. So, for example, the AcneTip dialog opens on its
	 * own once and later only through the tip button.
	 */
	private boolean shouldShowTip(String key){
		SharedPreferences prefs = getSharedPreferences("TIPS",
				Context.MODE_PRIVATE);
		boolean showTip = prefs.getBoolean(key, true);
		
		if(showTip){
			//设置为不再显示
			prefs.edit()
			.putBoolean(key, false)
			.commit();
		}
		
		return showTip;
	}
	
	private void showTipDialog(int imageRes, int descRes){
		// GuideDialog takes a list of pages, each a map of image, text, text colour and gravity. A
		// single page is built here.
		List<Map<String, Integer>> data = new ArrayList<Map<String, Integer>>();
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put(GuideDialog.imageKey, imageRes);
		map.put(GuideDialog.descKey, descRes);
		map.put(GuideDialog.descColorKey, getResources().getColor(R.color.graph_tip_text));
		map.put(GuideDialog.descGravityKey, Gravity.CENTER);
		data.add(map);
		
		GuideDialog dialog = new GuideDialog(this, data);
		dialog.show();
	}
	
	/**
	 * Each button gets an enabled or disabled icon, with matching clickability, from the history
	 * state. PicBot icons are looked up by name at runtime; the others come straight from
	 * resources.
	 */
	private void updateUndoRedoButtons() {
		if (editHistory.canUndo()) {
			if (uiStyle.equals("PicBot")) {
				undoButton.setImageResource(getDrawableId("graph_title_able_undo"));
			} else {
				undoButton.setImageResource(R.drawable.graph_matting_able_undo);
			}
			undoButton.setClickable(true);
		} else {
			if (uiStyle.equals("PicBot")) {
				undoButton.setImageResource(getDrawableId("graph_title_unable_undo"));
			} else {
				undoButton.setImageResource(R.drawable.graph_matting_unable_undo);
			}
			undoButton.setClickable(false);
		}
		// control redo button
		if (editHistory.canRedo()) {
			if (uiStyle.equals("PicBot")) {
				redoButton.setImageResource(getDrawableId("graph_title_able_redo"));
			} else {
				redoButton.setImageResource(R.drawable.graph_matting_able_redo);
			}
			redoButton.setClickable(true);
		} else {
			if (uiStyle.equals("PicBot")) {
				redoButton.setImageResource(getDrawableId("graph_title_unable_redo"));
			} else {
				redoButton.setImageResource(R.drawable.graph_matting_unable_redo);
			}
			redoButton.setClickable(false);
		}
	}
	
	/**
	 * Resolves a drawable name within this app's package. getIdentifier returns 0 when no such
	 * resource exists.
	 */
	private int getDrawableId(String str) {
        Context context = getBaseContext();  
        return getResources().getIdentifier(str, "drawable", context.getPackageName());
    }
}
