/*
 * Loads a photo on a background thread, then lets the user improve it with tool tabs: auto-beauty
 * presets, filter thumbnails, brightness/contrast/saturation/hue sliders, per-level beauty sliders
 * and buttons that open separate editors. The image moves through a chain of stages. sourceBitmap
 * is the decoded file, and baseBitmap is what a separate editor returned. beautyBitmap is
 * auto-beauty applied to base or source, and filteredBitmap is the colour adjustments and filter
 * applied on top of beauty. refreshPreview shows the latest non-null stage, while currentBitmap
 * picks the input for the next stage. Background passes replace stages on a worker thread and
 * recycle the replaced bitmaps on the UI thread only after the preview has switched. Saving writes
 * the latest stage as a PNG, then routes on galleryUi and the launch extras.
 */
package com.galnovio.wonderfie.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.c.a.b.a.e;
import com.galnovio.graphlibray.FilterManager;
import com.galnovio.graphlibray.effect.EffectFilters;
import com.galnovio.graphlibray.effect.filter.FilterType;
import com.galnovio.graphlibray.effect.EffectProcessor;
import com.galnovio.graphlibray.jni.BeautyJni;
import com.galnovio.graphlibray.util.FileUtil;
import com.galnovio.graphlibray.view.CircleProgressBar;
import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.graphlibray.view.ZoomImageView;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.SuccessDialog;
import com.galnovio.wonderfie.gui.beauty.BeautyCommonActivity;
import com.galnovio.wonderfie.gui.beauty.HeightenActivity;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.photo.PhotoIndexer;
import com.galnovio.wonderfie.photo.gui.PhotoActivity;
import com.galnovio.wonderfie.photo.gui.PhotoGalleryActivity;
import com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity;
import com.galnovio.wonderfie.touch.ImageTouch;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.view.BubbleLinearLayout;
import com.galnovio.wonderfie.view.MenuHorizontalScrollView;
import com.galnovio.wonderfie.view.ScanView;
import com.galnovio.wonderfiegraph.R;

import java.util.Date;
import java.util.List;

public class EditActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener{
	/**
	 * Read once when the class loads, with default "ui"; every layout branch in this file compares
	 * it with "PicBot".
	 */
	static final String galleryUi = ConfigManager.getInstance().getString("GalleryUi", "ui");
	// scanner
	ScanView scanView;
	/**
	 * Used only by decodeBitmap.
	 */
	private ImageLoaderWrapper bitmapLoader;
	
	// origin bitmap
	Bitmap sourceBitmap;
	// base bitmap (before beautical)
	Bitmap baseBitmap;
	// after beauty bitmap(before filter)
	Bitmap beautyBitmap;
	// filtered bitmap
	private Bitmap filteredBitmap;
	// temp bitmap
	private Bitmap tempBitmap;
	/**
	 * Shared by every separate-editor launch; onActivityResult ignores results that carry any
	 * other code.
	 */
	private int requestCode = 14117;
	// PicBot menu scrolling
	private MenuHorizontalScrollView scrollView;
	/**
	 * Set only in PicBot mode; scrollToView returns early in the other mode because scrollView
	 * stays null there.
	 */
	private int screenWidth;
	private int screenCenter;
	/**
	 * Tab the bubble bar arrow points at. EditActivityMenuScrollListener re-targets the arrow to it
	 * on every menu scroll.
	 */
	View lastTool;
	@Override
	protected final String getTitleText(){
		return getString(R.string.wf_graph_filter);
	}
	@Override
	protected final int getLayoutId(){
		return R.d.i;
	}
	
	@Override
	protected final String getPageName(){
		return getString(R.string.ga_filter);
	}
	
	// image view
	private ZoomImageView imageView;
	// bottom bar
	private RelativeLayout bottomPanel;
	// close button
	private ImageView closeButton;
	
	/**
	 * Renders the filter thumbnails in showEffectPanel from a small square crop.
	 */
	private EffectProcessor effectHelper;
	private LinearLayout selectedEffectLayout;
	/**
	 * Stays null until the effect panel is first built; hasEdits treats null as no filter, and the
	 * value is passed straight to applyFilter.
	 */
	private FilterType selectedEffect;
	// tools
	private View selectedTool;
	private RelativeLayout effectTab;
	/**
	 * Package-visible so EditActivityLoadDoneTask can open this tab once loading ends.
	 */
	RelativeLayout autoTab;
	private RelativeLayout brightnessTab;
	private RelativeLayout whitenTab;
	private RelativeLayout wbTab;
	private RelativeLayout blurTab;
	private RelativeLayout breastTab;
	private RelativeLayout acneTab;
	private RelativeLayout slimmingTab;
	private RelativeLayout heightenTab;
	private RelativeLayout enlargerTab;
	// notice
	private TextView noticeView;
	/**
	 * Cast to BubbleLinearLayout whenever PicBot mode re-targets the arrow.
	 */
	LinearLayout bubbleBar;
	// tool panel
	private LinearLayout toolPanel;
	/**
	 * Circular indicators on the beauty tabs that mirror the current levels.
	 */
	private CircleProgressBar whitenProgress;
	private CircleProgressBar blurProgress;
	private CircleProgressBar slimmingProgress;
	private CircleProgressBar enlargerProgress;
	private CircleProgressBar acneProgress;
	/**
	 * Hidden until loading is done, and then shown only outside PicBot mode.
	 */
	TextView compareButton;

	
	/**
	 * Filled from the "filepath" extra by EditActivityLoadTask; decodeBitmap reads it again
	 * whenever the original has to be re-decoded.
	 */
	String filePath;

	/**
	 * Written by the load task; gates the slimming, enlarger and acne levels in applyPreset and
	 * their sliders in showBeautyPanel.
	 */
	boolean faceDetected = false;

	// preset for beautical	
	private int[] presetNone = { 0, 0, 0, 0, 0 }; // none
	/**
	 * Each preset holds levels in the order whiten, blur, slimming, enlarger, acne. The auto
	 * levels 0-4 pick none, low, mid, high and max.
	 */
	private int[] presetLow = { 5, 20, 10, 10, 20 }; // low
	private int[] presetMid = { 10, 40, 27, 27, 40 }; // mid
	private int[] presetHigh = { 20, 55, 44, 44, 60 }; // high
	private int[] presetMax = { 30, 70, 60, 60, 80 }; // max
	/**
	 * -1 when the current levels match no preset; otherwise 0-4, which is also the Integer tag of
	 * the highlighted preset button.
	 */
	private int autoLevel = -1;
	
	// lightness, hue, contrast, saturation
	private int luminance = 127;
	/**
	 * All four adjustments range over 0-255, the max of their seek bars. 127 is the reset value,
	 * and hasEdits treats all four at 127 as unadjusted.
	 */
	private int hue = 127;
	private int contrast = 127;
	private int saturation = 127;
	
	// whiten, blur, acne, slimming, enlarger
	int whitenLevel = 0;
	/**
	 * Beauty levels range over 0-100, the max of their seek bars. Presets overwrite them, and they
	 * return to 0 after a separate editor result.
	 */
	int blurLevel = 0;
	int acneLevel = 0;
	int slimmingLevel = 0;
	int enlargerLevel = 0;

	/**
	 * Private "Edit" preferences that keep the last chosen "AutoLevel" between sessions.
	 */
	SharedPreferences prefs;
	/**
	 * Used from worker threads and the UI thread alike. Its deal type is set to 1 before the
	 * enlarger editor opens and back to 0 in onActivityResult.
	 */
	BeautyJni beautyJni;
	/**
	 * Back is ignored until EditActivityLoadDoneTask sets this once loading has finished.
	 */
	boolean readyToExit = false;
	
	/**
	 * May be null when the activity was started without extras; saveImage then creates a bundle
	 * and adds "filepath" to it.
	 */
	Bundle intentExtras;
	
	@Override
	protected final void initViews(Bundle savedInstanceState) {
		
		// Forces ARGB_8888 decoding for the loader used by decodeBitmap.
		bitmapLoader = new ImageLoaderWrapper(Bitmap.Config.ARGB_8888);

		// main image view
		imageView = (ZoomImageView) findViewById(R.c.aa);
		// setup compare button
		compareButton = (TextView) findViewById(R.c.aU);
		// A touch listener rather than a click listener, so the original shows only while the
		// button is held.
		compareButton.setOnTouchListener(this);	
		compareButton.setVisibility(View.GONE);
		

		// bubble bar
		bubbleBar = (LinearLayout) findViewById(R.c.ar);
		
		// bottom panel
		bottomPanel = (RelativeLayout) findViewById(R.c.aL);	
		
		// notice view
		noticeView = (TextView) findViewById(R.c.aW);
		// While the brightness tool is selected, a click here resets all four adjustments.
		noticeView.setOnClickListener(this);		
		
		// close button
		closeButton = (ImageView) findViewById(R.c.T);
		closeButton.setOnClickListener(this);
		
		// tool panel
		toolPanel = (LinearLayout) findViewById(R.c.as);
		
		// setup prgoress bar
		Resources resources = getResources();
		// These three colours style all five circular indicators alike.
		int progressColor = resources.getColor(R.b.f);
		int bgcolor = resources.getColor(R.b.d);
		int diskColor = resources.getColor(R.b.e);
		
		// bottom tool tabs
		autoTab = (RelativeLayout)findViewById(R.c.d);
		// Every tab gets a click listener for selection and a touch listener for press
		// highlighting in onTouch.
		autoTab.setOnClickListener(this);
		autoTab.setOnTouchListener(this);
		
		effectTab = (RelativeLayout)findViewById(R.c.t);
		effectTab.setOnClickListener(this);
		effectTab.setOnTouchListener(this);
		
		brightnessTab = (RelativeLayout)findViewById(R.c.E);
		brightnessTab.setOnClickListener(this);
		brightnessTab.setOnTouchListener(this);
		
		whitenTab = (RelativeLayout)findViewById(R.c.I);
		whitenTab.setOnClickListener(this);
		whitenTab.setOnTouchListener(this);
		whitenProgress = (CircleProgressBar) findViewById(R.c.O);
		whitenProgress.setupStyle();
		whitenProgress.setProgressColor(progressColor);
		whitenProgress.setBackgroundColor(bgcolor);
		whitenProgress.setDiskColor(diskColor);
		
		blurTab = (RelativeLayout)findViewById(R.c.f);
		blurTab.setOnClickListener(this);
		blurTab.setOnTouchListener(this);
		blurProgress = (CircleProgressBar) findViewById(R.c.L);
		blurProgress.setupStyle();
		blurProgress.setProgressColor(progressColor);
		blurProgress.setBackgroundColor(bgcolor);
		blurProgress.setDiskColor(diskColor);
		
		acneTab = (RelativeLayout)findViewById(R.c.c);
		acneTab.setOnClickListener(this);
		acneTab.setOnTouchListener(this);
		acneProgress = (CircleProgressBar) findViewById(R.c.K);
		acneProgress.setupStyle();
		acneProgress.setProgressColor(progressColor);
		acneProgress.setBackgroundColor(bgcolor);
		acneProgress.setDiskColor(diskColor);
		
		breastTab = (RelativeLayout)findViewById(R.c.g);
		breastTab.setOnClickListener(this);
		breastTab.setOnTouchListener(this);
		
		slimmingTab = (RelativeLayout)findViewById(R.c.D);
		slimmingTab.setOnClickListener(this);
		slimmingTab.setOnTouchListener(this);
		slimmingProgress = (CircleProgressBar) findViewById(R.c.N);
		slimmingProgress.setupStyle();
		slimmingProgress.setProgressColor(progressColor);
		slimmingProgress.setBackgroundColor(bgcolor);
		slimmingProgress.setDiskColor(diskColor);
		
		heightenTab = (RelativeLayout)findViewById(R.c.C);
		heightenTab.setOnClickListener(this);
		heightenTab.setOnTouchListener(this);
		
		enlargerTab = (RelativeLayout)findViewById(R.c.q);
		enlargerTab.setOnClickListener(this);
		enlargerTab.setOnTouchListener(this);
		enlargerProgress = (CircleProgressBar) findViewById(R.c.M);
		enlargerProgress.setupStyle();
		enlargerProgress.setProgressColor(progressColor);
		enlargerProgress.setBackgroundColor(bgcolor);
		enlargerProgress.setDiskColor(diskColor);
		
		// set scan animation
		EditActivityClickBlocker onclick = new EditActivityClickBlocker(this);
		FrameLayout layout = (FrameLayout) findViewById(android.R.id.content);
		scanView = new ScanView(this);
		
		// The scan overlay starts 60dp below the top of the content frame.
		int top = CommonUtils.dpToPx(this, 60);
		scanView.setTopOffset(top);
		scanView.setOnClickListener(onclick);
		// The scan view covers the whole content frame.
		layout.addView(scanView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// Takes the second child of the content frame's parent and appends a 45dp dim strip to it.
		// EditActivityLoadDoneTask later removes that group's last child, so nothing else may be
		// appended there while loading.
		ViewGroup mainView = (ViewGroup) layout.getParent();
		ViewGroup realView = (ViewGroup) mainView.getChildAt(1);
		View covertView = new View(this);
		covertView.setBackgroundColor(Color.parseColor("#88000000"));
		covertView.setOnClickListener(onclick);
		realView.addView(covertView, ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(this, 45));

		// In PicBot mode lastTool starts as autoTab, so the bubble arrow has a target before any
		// tab is clicked.
		if(galleryUi.equals("PicBot")){
			if(lastTool == null){
				lastTool = autoTab; 
			}
			scrollView = (MenuHorizontalScrollView) findViewById(R.c.aA);
	        DisplayMetrics dm = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(dm);
	        screenWidth = dm.widthPixels;
	        // scrollToView compares tab positions with this centre, for example 540 on a
	        // 1080-pixel-wide screen.
	        screenCenter = screenWidth / 2;
			scrollView.setScrollListener(new EditActivityMenuScrollListener(this));	
		}
		beautyJni = new BeautyJni();
		effectHelper = new EffectProcessor();
		intentExtras = getIntent().getExtras();
		// prefs, beautyJni and intentExtras must exist before the load thread starts, because
		// EditActivityLoadTask reads all three.
		prefs = getSharedPreferences("Edit", MODE_PRIVATE);
		// load and process the bitmap in background
		new Thread(new EditActivityLoadTask(this)).start();
	}
	
	/**
	 * Decodes the image at filePath, scaled to the screen size.
	 */
	final Bitmap decodeBitmap() {
		try {
			// First pass reads only the image bounds, so the size can be checked without loading
			// pixels.
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, opt);
			int w = DeviceInfo.getActivityScreenWidth(this);
			int h = DeviceInfo.getScreenHeight(this);
			// A landscape image swaps the target size: a 4000x3000 file on a 1080x1920 screen is
			// loaded for 1920x1080.
			if(opt.outWidth > opt.outHeight){ // landscape image
				int t = w;
				w = h;
				h = t;
				
			}
			Bitmap bm = bitmapLoader.loadBitmapWithOptions(filePath, new e(w, h));
			// A bitmap whose config is unknown is replaced by a mutable ARGB_8888 copy, and the
			// first one is recycled.
			if(bm != null && bm.getConfig() == null) {
				Bitmap cpy = bm.copy(Bitmap.Config.ARGB_8888, true);
				FileUtil.recycleBitmap(bm);
				bm = cpy;
			}
			return bm;
			
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// process the compare click
		
		if (v.getId() == R.c.aC) {
			
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Bitmap compareBitmap = getCompareBitmap();
				imageView.setOverlayBitmap(compareBitmap);

			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

				recycleTempBitmap();
				imageView.setOverlayBitmap(null);
				refreshPreview();

			}

			// Consuming the gesture is what makes the view deliver ACTION_UP, which removes the
			// overlay.
			return true;

		}else if(v.getId() == R.c.aU){
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Bitmap compareBitmap = getCompareBitmap();
				imageView.setOverlayBitmap(compareBitmap);

			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

				recycleTempBitmap();
				imageView.setOverlayBitmap(null);
				refreshPreview();

			}
			return true;
		}
		
		// Tabs light up on press and go dark on release. The selected tool keeps its highlight,
		// and returning false lets the click still fire.
		if(v != selectedTool){
			
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				setTabActive(v, true);
				
			}else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				setTabActive(v, false);	
				
			}
			
			return false;
		}

		return false;
	}
	
	/**
	 * Returns the unedited bitmap, decoding it again if the source was recycled.
	 */
	private Bitmap getCompareBitmap() {
		
		// sourceBitmap is set to null after a separate editor returns, so the file is decoded
		// again into tempBitmap; recycleTempBitmap frees it on release.
		if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
			return sourceBitmap;
		}
		tempBitmap = decodeBitmap();
		return tempBitmap;
	}
	
	private void recycleTempBitmap() {
		
		if (tempBitmap != null) {
			tempBitmap.recycle();
			tempBitmap = null;
		}
	}

	/**
	 * Expects a tab with the TextView at child 0 and an ImageView at child 1, whose tag is a
	 * drawable name. The active state looks up that name with "_active" appended, for example
	 * "tab_auto" becomes "tab_auto_active".
	 */
	private void setTabActive(View tab, boolean isActive) {
		
		RelativeLayout tabL = (RelativeLayout) tab;

		// get imageview
		ImageView iv = (ImageView) tabL.getChildAt(1);

		// get textview
		TextView tv = (TextView) tabL.getChildAt(0);

		String tag = iv.getTag().toString();

		if (isActive) {

			tag += "_active";
			// set color
			tv.setTextColor(getResources().getColor(R.b.i));

		} else {

			// set color
			tv.setTextColor(getResources().getColor(R.b.j));

		}

		WFApp app = WFApp.getInstance();
		int resId = app.getResourceId("drawable", tag);
		// A lookup that finds no drawable returns 0, and the icon is left unchanged.
		if (resId > 0) {

			iv.setImageResource(resId);

		}
	}
	
	private void showPanel() {
		
		bottomPanel.setVisibility(View.VISIBLE);
		Animation ani = AnimationUtils.loadAnimation(this, R.a.a);
		bottomPanel.startAnimation(ani);
	}

	private void hidePanel() {
		
		bottomPanel.setVisibility(View.GONE);
		Animation ani = AnimationUtils.loadAnimation(this, R.a.b);
		bottomPanel.startAnimation(ani);
	}
	
	/**
	 * Callers pass false when they switch between tools, so the panel stays on screen with no hide
	 * animation.
	 */
	private void deselectTool(boolean animate) {
		
		if (selectedTool != null) {
			setTabActive(selectedTool, false);

			// Only the brightness tool shows the notice, so only it needs to hide it.
			if (selectedTool == brightnessTab) {
				hideNotice();
			}

			if (animate) {
				hidePanel();
			}

			selectedTool = null;
		}

	}
	
	/**
	 * Selects a tool tab (or deselects it when it is already selected) and shows its panel.
	 */
	void selectTool(View tool) {
		
		// Tapping the selected tool closes the panel. Switching tools clears the old one without
		// hiding the panel, and selecting from nothing slides the panel in.
		if (selectedTool != null) {
			if (selectedTool == tool) {
				deselectTool(true);
				return;
			}
			deselectTool(false);
		} else {
			showPanel();
		}
		setTabActive(tool, true);
		// Set before the panel builders run, because showBeautyPanel reads selectedTool to decide
		// whether to show the no-face text.
		selectedTool = tool;
		
		// The breast and heighten tabs have no panel; onClick opens their separate editors
		// instead.
		if (selectedTool == autoTab) {
			showAutoPanel();
		} else if (selectedTool == effectTab) {
			showEffectPanel();
		} else if (selectedTool == brightnessTab) {
			showAdjustPanel();
		} else if (selectedTool == whitenTab) {
			showWhitenPanel();
		} else if (selectedTool == blurTab) {
			showBlurPanel();
		} else if (selectedTool == slimmingTab) {
			showSlimmingPanel();
		} else if (selectedTool == enlargerTab) {
			showEnlargerPanel();
		} else if (selectedTool == acneTab) {
			showAcnePanel();
		}
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		
		// Updates only the circular indicators while dragging. Levels are stored and processing
		// runs in onStopTrackingTouch.
		String tag = seekBar.getTag().toString();
		
		if(tag.equals("Whiten")){
			whitenProgress.updateProgress(seekBar.getProgress());
			
		}else if(tag.equals("Blur")){
			blurProgress.updateProgress(seekBar.getProgress());
			
		}else if(tag.equals("Slimming")){
			slimmingProgress.updateProgress(seekBar.getProgress());
			
		}else if(tag.equals("Enlarger")){
			enlargerProgress.updateProgress(seekBar.getProgress());
			
		}else if(tag.equals("Acne")){
			acneProgress.updateProgress(seekBar.getProgress());
			
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
		// The value is committed when the finger lifts, and one background pass starts. Adjustment
		// tags rerun only the filter stage; beauty tags recompute beauty and then the filter.
		String tag = seekBar.getTag().toString();
		
		if (tag.equals("Lum")) {
			luminance = seekBar.getProgress();
			applyEffectAsync();
			
		} else if (tag.equals("Con")) {
			contrast = seekBar.getProgress();
			applyEffectAsync();

		} else if (tag.equals("Sat")) {
			saturation = seekBar.getProgress();
			applyEffectAsync();

		} else if (tag.equals("Hue")) {
			hue = seekBar.getProgress();
			applyEffectAsync();
			
		} else if(tag.equals("Whiten")){
			whitenLevel = seekBar.getProgress();
			whitenProgress.updateProgress(whitenLevel);
			applyBeautyAsync();
			
		} else if(tag.equals("Blur")){
			blurLevel = seekBar.getProgress();
			// recall beauty
			applyBeautyAsync();
			
		} else if(tag.equals("Slimming")){
			slimmingLevel = seekBar.getProgress();
			applyBeautyAsync();
			
		}  else if(tag.equals("Enlarger")){
			enlargerLevel = seekBar.getProgress();
			applyBeautyAsync();
			
		} else if(tag.equals("Acne")){
			acneLevel = seekBar.getProgress();
			applyBeautyAsync();
			
		}
		
	}

	@Override
	public void onClick(View v) {
		v.setClickable(false);
		
		int id = v.getId();
		
		// The ids of the eight panel tabs looked up in initViews: auto, effect, brightness,
		// whiten, blur, slimming, enlarger and acne.
		if (id == R.c.d || id == R.c.t || id == R.c.E || id == R.c.I || id == R.c.f || id == R.c.D
				|| id == R.c.q || id == R.c.c) {
			// select the tool
			selectTool(v);
			lastTool = v;
			scrollToView(v);
			
		} else if (id == R.c.T) {
			
			deselectTool(true);
			
		} else if (id == R.c.g) {
			
			lastTool = v;
			scrollToView(v);
			reportResourceEvent(R.string.ga_graph_edit_breast);
			deselectTool(true);
			FilterManager.getInstance().setBitmap(currentBitmap());
			LaunchRequest args = new LaunchRequest();
			Bundle bdl = new Bundle();
			bdl.putInt("type", 2015010900);
			args.setExtras(bdl);
			args.setRequestCode(requestCode);
			startWithOptionsClass( args, BeautyCommonActivity.class);
			
		} else if (id == R.c.C) {
			
			lastTool = v;
			scrollToView(v);
			reportResourceEvent(R.string.ga_graph_edit_heighten);
			deselectTool(true);
			FilterManager.getInstance().setBitmap(currentBitmap());
			startActivityForResult2(HeightenActivity.class, requestCode);
			
		} else if (id == R.c.bb) {
			
			lastTool = v;
			scrollToView(v);
			String tag = v.getTag().toString();
			
			if(tag.equals("Slimming")){
				reportResourceEvent(R.string.ga_graph_edit_slimming);
				FilterManager.getInstance().setBitmap(currentBitmap());
				LaunchRequest args = new LaunchRequest();
				Bundle bdl = new Bundle();
				bdl.putInt("type", 2014120801);
				args.setExtras(bdl);
				args.setRequestCode(requestCode);
				startWithOptionsClass( args, BeautyCommonActivity.class);
				
			}else if(tag.equals("Enlarger")){
				reportResourceEvent(R.string.ga_graph_edit_enlarger);
				FilterManager.getInstance().setBitmap(currentBitmap());
				// Set before launch, and reset to 0 in onActivityResult whatever the result.
				beautyJni.setDealType(1);
				LaunchRequest args = new LaunchRequest();
				Bundle bdl = new Bundle();
				bdl.putInt("type", 2014120800);
				args.setExtras(bdl);
				args.setRequestCode(requestCode);
				startWithOptionsClass( args, BeautyCommonActivity.class);
				
			}else if(tag.equals("Acne")){
				reportResourceEvent(R.string.ga_graph_edit_acne);
				FilterManager.getInstance().setBitmap(currentBitmap());
				LaunchRequest args = new LaunchRequest();
				Bundle bdl = new Bundle();
				bdl.putInt("type", 2014120802);
				args.setExtras(bdl);
				args.setRequestCode(requestCode);
				startWithOptionsClass( args, BeautyCommonActivity.class);
				
			}
			
		} else if (id == R.c.aW) {
			
			if (selectedTool == brightnessTab) {
				
				luminance = 127;
				// Indexes 0-3 follow the row order built in showAdjustPanel.
				setSeekBarProgress(0, luminance);
				
				contrast = 127;
				setSeekBarProgress(1, contrast);
				
				saturation = 127;
				setSeekBarProgress(2, saturation);
				
				hue = 127;
				setSeekBarProgress(3, hue);
				
				// light, contrast, saturation, hue
				applyEffectAsync();
				
			} 
			
		} else if (id == R.c.bd) {	
			
			String tag = v.getTag().toString();
			
			if (tag.equals("Lum")) {
				luminance = 127;
				setSeekBarProgress(0, luminance);
				
			} else if (tag.equals("Con")) {
				contrast = 127;
				setSeekBarProgress(1, contrast);
				
			} else if (tag.equals("Sat")) {
				saturation = 127;
				setSeekBarProgress(2, saturation);
				
			} else if (tag.equals("Hue")) {
				hue = 127;
				setSeekBarProgress(3, hue);
			}
			applyEffectAsync();
			
		} else if (id == R.c.ba) {
			
			int presetLevel = -1;
			try {
				presetLevel = Integer.valueOf(v.getTag().toString());
				
			} catch (Exception e) {
				e.printStackTrace();
				
			}
			// Clicking the preset that is already active does nothing.
			if(presetLevel != autoLevel){
				setAutoLevel(presetLevel);
				applyBeautyAsync();
			}
			
		} else if (id == R.c.aE || id == R.c.aH) {
			//save image
			saveImage();			
			
		} else if (id == R.c.aD || id == R.c.aG) {
			// go back
			finish();
			
		} else {
			if(v.getTag().equals("Whiten")){
				// findViewWithTag returns the first match in child order. The seek bar is added
				// before the reset button that carries the same tag, so the seek bar is found.
				SeekBar seekBar = (SeekBar) toolPanel.findViewWithTag("Whiten");
				seekBar.setProgress(0);
				whitenLevel = seekBar.getProgress();
				whitenProgress.updateProgress(whitenLevel);
				applyBeautyAsync();
			}else if(v.getTag().equals("Blur")){
				SeekBar seekBar = (SeekBar) toolPanel.findViewWithTag("Blur");
				seekBar.setProgress(0);
				blurLevel = seekBar.getProgress();
				blurProgress.updateProgress(blurLevel);
				applyBeautyAsync();
				
			}
		}
		v.setClickable(true);
		
	}
	
	
	private void scrollToView(View v) {
		// scrollView is set only in PicBot mode.
		if(scrollView == null){
			return;
		}
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		float x = location[0];
		float distanceX = (float) (x - screenCenter);
		// Scrolls by the gap between the tab's left edge and the screen centre when that gap is
		// over 100 px. With centre 540, a tab at x=900 scrolls 360 px; a tab at x=600 does not
		// scroll.
		if(Math.abs(distanceX) > 100) {
			scrollView.smoothScrollBy((int)distanceX, v.getScrollY());
		}
	}
	
	/**
	 * Returns the preset index (0-4) matching the current beauty levels, or -1 if none matches.
	 */
	private int findMatchingPreset() {
		// Compares against the arrays in the order whiten, blur, slimming, enlarger, acne. For
		// example, levels 10, 40, 27, 27, 40 return 2.
		if (whitenLevel == presetNone[0] && blurLevel == presetNone[1] && slimmingLevel == presetNone[2]
				&& enlargerLevel == presetNone[3] && acneLevel == presetNone[4]) {
			return 0;
		}
		if (whitenLevel == presetLow[0] && blurLevel == presetLow[1] && slimmingLevel == presetLow[2]
				&& enlargerLevel == presetLow[3] && acneLevel == presetLow[4]) {
			return 1;
		}
		if (whitenLevel == presetMid[0] && blurLevel == presetMid[1] && slimmingLevel == presetMid[2]
				&& enlargerLevel == presetMid[3] && acneLevel == presetMid[4]) {
			return 2;
		}
		if (whitenLevel == presetHigh[0] && blurLevel == presetHigh[1] && slimmingLevel == presetHigh[2]
				&& enlargerLevel == presetHigh[3] && acneLevel == presetHigh[4]) {
			return 3;
		}
		if (whitenLevel == presetMax[0] && blurLevel == presetMax[1] && slimmingLevel == presetMax[2]
				&& enlargerLevel == presetMax[3] && acneLevel == presetMax[4]) {
			return 4;
		}
		return -1;
	}
	
	/**
	 * Builds the auto level (preset) buttons.
	 */
	private void showAutoPanel() {
		
		// The panel is rebuilt from scratch every time the tab opens.
		toolPanel.removeAllViews();
		toolPanel.setOrientation(LinearLayout.HORIZONTAL);
		int padding = CommonUtils.dpToPx(this, 10);
		int paddingH = CommonUtils.dpToPx(this, 20);
		int btnHeight = CommonUtils.dpToPx(this, 40);
		int textPadding = CommonUtils.dpToPx(this, 10);
		toolPanel.setPadding(paddingH, padding, paddingH, padding);
		toolPanel.setGravity(Gravity.CENTER);
		
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, btnHeight);
		p.weight = 1;
		
		int defaultColor = getResources().getColor(R.b.b);
		int selectedColor = getResources().getColor(R.b.a);
		// Recomputed from the live levels, so no button is highlighted after sliders or a separate
		// editor moved them off every preset.
		autoLevel = findMatchingPreset();
		// PicBot mode uses a different pair of colours.
		if(galleryUi.equals("PicBot")){
			selectedColor = getResources().getColor(R.b.h);
			defaultColor = getResources().getColor(R.b.a);
		}
		
		TextView level0 = new TextView(this);
		level0.setTextSize(16);
		level0.setText(R.string.wf_graph_edit_auto_level0);
		// All five buttons share this id, so onClick routes them to the preset branch. Their
		// Integer tags let setAutoLevel find them with findViewWithTag, which compares tags by
		// equals.
		level0.setId(R.c.ba);
		level0.setTag(Integer.valueOf(0));
		level0.setBackgroundResource(R.drawable.graph_auto_left);
		level0.setPadding(0, textPadding, 0, textPadding);
		level0.setGravity(Gravity.CENTER);
		level0.setOnClickListener(this);
		if (autoLevel != 0) {
			level0.setSelected(false);
			level0.setTextColor(defaultColor);
		} else {
			level0.setSelected(true);
			level0.setTextColor(selectedColor);
		}
		// In PicBot mode the level-0 button is never added, so only levels 1-4 appear.
		if(!galleryUi.equals("PicBot")){
			toolPanel.addView(level0, p);
		}
		
		TextView level1 = new TextView(this);
		level1.setBackgroundResource(R.drawable.graph_auto_mid);
		level1.setTextSize(16);
		level1.setText("1");
		level1.setId(R.c.ba);
		level1.setTag(Integer.valueOf(1));
		level1.setPadding(0, textPadding, 0, textPadding);
		level1.setGravity(Gravity.CENTER);
		level1.setOnClickListener(this);
		if (autoLevel != 1) {
			level1.setSelected(false);
			level1.setTextColor(defaultColor);
		} else {
			level1.setSelected(true);
			level1.setTextColor(selectedColor);
		}
		tintTab(level1);
		toolPanel.addView(level1, p);
		addSeparator();
		
		TextView level2 = new TextView(this);
		level2.setTextSize(16);
		level2.setText("2");
		level2.setId(R.c.ba);
		level2.setTag(Integer.valueOf(2));
		level2.setBackgroundResource(R.drawable.graph_auto_mid);
		level2.setPadding(0, textPadding, 0, textPadding);
		level2.setGravity(Gravity.CENTER);
		level2.setOnClickListener(this);
		if (autoLevel != 2) {
			level2.setSelected(false);
			level2.setTextColor(defaultColor);
		} else {
			level2.setSelected(true);
			level2.setTextColor(selectedColor);
		}
		tintTab(level2);
		toolPanel.addView(level2, p);
		addSeparator();
		
		TextView level3 = new TextView(this);
		level3.setTextSize(16);
		level3.setText("3");
		level3.setId(R.c.ba);
		level3.setTag(Integer.valueOf(3));
		level3.setBackgroundResource(R.drawable.graph_auto_mid);
		level3.setPadding(0, textPadding, 0, textPadding);
		level3.setGravity(Gravity.CENTER);
		level3.setOnClickListener(this);
		if (autoLevel != 3) {
			level3.setSelected(false);
			level3.setTextColor(defaultColor);
		} else {
			level3.setSelected(true);
			level3.setTextColor(selectedColor);
		}
		tintTab(level3);
		toolPanel.addView(level3, p);
		addSeparator();
		
		TextView level4 = new TextView(this);
		level4.setTextSize(16);
		level4.setText("4");
		level4.setId(R.c.ba);
		level4.setTag(Integer.valueOf(4));
		level4.setBackgroundResource(R.drawable.graph_auto_right);
		level4.setPadding(0, textPadding, 0, textPadding);
		level4.setGravity(Gravity.CENTER);
		level4.setOnClickListener(this);
		if (autoLevel != 4) {
			level4.setSelected(false);
			level4.setTextColor(defaultColor);
		} else {
			level4.setSelected(true);
			level4.setTextColor(selectedColor);
		}
		tintTab(level4);
		toolPanel.addView(level4, p);
		
		if(galleryUi.equals("PicBot")){
			((BubbleLinearLayout)bubbleBar).setArrowTarget(autoTab);
			((BubbleLinearLayout)bubbleBar).applyArrowPadding();
		}
	}
	
	/**
	 * Adds a vertical divider between the auto level buttons (PicBot only).
	 */
	private void addSeparator() {
		// Separators exist only in PicBot mode, between levels 1-2, 2-3 and 3-4.
		if(galleryUi.equals("PicBot")){
			ImageView line = new ImageView(this);
			line.setRotation(90);
			line.setImageDrawable(getResources().getDrawable(R.drawable.picbot_menu_line));
			line.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
			toolPanel.addView(line);
		}
	}
	
	/**
	 * 设置自动效果等级 
	 * @param level
	 */
	void setAutoLevel(int level) {
		int defaultColor = getResources().getColor(R.b.b);
		int photoBotSelColor = getResources().getColor(R.b.a);
		if(galleryUi.equals("PicBot")){
			photoBotSelColor = getResources().getColor(R.b.h);
			defaultColor = getResources().getColor(R.b.a);
		}
		// The previous button is un-highlighted first. A -1 level has no button to un-highlight.
		if (autoLevel != -1) {
			TextView lastTv = (TextView) toolPanel.findViewWithTag(autoLevel);
			if (lastTv != null) {
				lastTv.setSelected(false);
				lastTv.setTextColor(defaultColor);
			}
		}
		autoLevel = level;
		
		TextView tv = (TextView) toolPanel.findViewWithTag(autoLevel);
		// Null when the panel holds no button for this level, for example level 0 in PicBot mode
		// or another tool's panel.
		if(tv != null) {
			tv.setTextColor(photoBotSelColor);
			tv.setSelected(true);
		}
		// Written synchronously, so the next load starts from this level.
		prefs.edit().putInt("AutoLevel", autoLevel).commit();
		// Levels are set before the indicators animate toward them.
		applyPreset(level);
		whitenProgress.animateProgress(whitenLevel);
		blurProgress.animateProgress(blurLevel);
		slimmingProgress.animateProgress(slimmingLevel);
		enlargerProgress.animateProgress(enlargerLevel);
		acneProgress.updateProgress(acneLevel);
	}
	
	/**
	 * 设置美化预设 : none-0, low-1, mid-2, high-3, max-4
	 * 
	 * @param level 
	 */
	void applyPreset(int level) {
		// Any level other than 1-4, including 0 and -1, falls back to presetNone.
		int[] preset = presetNone;
		if(level == 1){
			preset = presetLow;
			
		}else if(level == 2){
			preset = presetMid;
			
		}else if(level == 3){
			preset = presetHigh;
			
		}else if(level == 4){
			preset = presetMax;
			
		}
		// whiten, blur, slimming, enlarger, acne
		whitenLevel= preset[0];
		blurLevel = preset[1];		
		// Without a detected face, slimming, enlarger and acne stay 0. Level 2 then gives whiten
		// 10, blur 40 and zeros elsewhere, which findMatchingPreset later reports as -1.
		if(faceDetected) {
			slimmingLevel = preset[2];
			enlargerLevel = preset[3];
			acneLevel = preset[4];
			
		} else  {
			// no face-none presets
			slimmingLevel = 0;
			enlargerLevel = 0;
			acneLevel = 0;			
			
		}
	}
	
	/**
	 * the image filters
	 */
	private void showEffectPanel() {
		
		// clear the panel
		toolPanel.removeAllViews();
		// set the layout
		toolPanel.setOrientation(LinearLayout.HORIZONTAL);
		// set margin padding
		int padding = CommonUtils.dpToPx(this, 5);
		int space = CommonUtils.dpToPx(this, 10);
		int size = CommonUtils.dpToPx(this, 60);
		toolPanel.setPadding(0, padding, 0, padding);
		Bitmap sBitmap = currentBitmap();
		// The scale makes the shorter side equal size, and the centre square is then cropped. With
		// size 180 and a 1080x1920 bitmap, scale = max(0.1667, 0.09375) = 0.1667, giving 180x320,
		// cropped from y=70.
		float scale = Math.max(size / (float)sBitmap.getWidth(), size / (float)sBitmap.getHeight());
		
		Bitmap temBitmap = Bitmap.createScaledBitmap(sBitmap, 
				(int)Math.ceil(sBitmap.getWidth() * scale), (int)Math.ceil(sBitmap.getHeight() * scale), false);
		
		Bitmap workBitmap = Bitmap.createBitmap(temBitmap, (temBitmap.getWidth() - size) / 2, (temBitmap.getHeight() - size) / 2, size, size);
		FileUtil.recycleBitmap(temBitmap);
		
		// Every thumbnail is rendered from this single small square.
		effectHelper.setSource(workBitmap);

		// create the view
		HorizontalScrollView scrollView = new HorizontalScrollView(this);
		scrollView.setHorizontalScrollBarEnabled(false);
		LinearLayout scrollLayout = new LinearLayout(this);
		scrollLayout.setOrientation(LinearLayout.HORIZONTAL);
		scrollView.addView(scrollLayout);
		toolPanel.addView(scrollView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// create the layout
		List<FilterType> typeList = EffectFilters.getFilterTypes();
		for (int i = 0; i < typeList.size(); i ++) {
			
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			p.rightMargin = space;
			// first
			if (i == 0) {
				p.leftMargin = space;
			}
			p.bottomMargin = space;
			
			FilterType filterType = typeList.get(i);
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER);
			
			// selected icon
			ImageView selectedIcon = new ImageView(this);
			selectedIcon.setImageResource(R.drawable.basic_ic_subtool_selected_arrow);
			selectedIcon.setVisibility(View.INVISIBLE);
			selectedIcon.setAdjustViewBounds(true);
			selectedIcon.setPadding(0, 0, 0, padding);
			layout.addView(selectedIcon);
			
			// Each filter renders by its ordinal in the list that EffectFilters returns.
			Bitmap effectBitmap = effectHelper.render(filterType.ordinal());
			
			ImageView effectIcon = new ImageView(this);
			effectIcon.setImageBitmap(effectBitmap);
			layout.addView(effectIcon);
			layout.setTag(filterType);
			layout.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					// Tapping another thumbnail moves the arrow (child 0) to it and reruns the
					// filter stage.
					if (selectedEffectLayout != v) {
						((ImageView) selectedEffectLayout.getChildAt(0)).setVisibility(View.INVISIBLE);
						selectedEffectLayout = (LinearLayout) v;
						((ImageView) selectedEffectLayout.getChildAt(0)).setVisibility(View.VISIBLE);
						selectedEffect = (FilterType) selectedEffectLayout.getTag();
						applyEffectAsync();
					}
				}
			});
			
			scrollLayout.addView(layout, p);
			// On the first build with no selection, the first filter is chosen. Later builds
			// restore the arrow on the thumbnail whose name matches selectedEffect.
			if (i == 0 && selectedEffect == null) {
				selectedEffectLayout = layout;
				selectedEffect = filterType;
				selectedIcon.setVisibility(View.VISIBLE);
				
			} else {
				if (filterType.name().equals(selectedEffect.name())) {
					selectedEffectLayout = layout;
					selectedIcon.setVisibility(View.VISIBLE);
				}
			}
		}
		// Freed only after every thumbnail has been rendered from it.
		FileUtil.recycleBitmap(workBitmap);
		if(galleryUi.equals("PicBot")){
			((BubbleLinearLayout)bubbleBar).setArrowTarget(effectTab);
			((BubbleLinearLayout)bubbleBar).applyArrowPadding();
		}
		
	}

	/**
	 * Adds a labelled seek bar row with a reset button.
	 * @param stringId
	 * @param tag
	 * @param defaultProgress
	 */
	private void addAdjustRow(int stringId, String tag, int defaultProgress) {
		
		// A row holds a label, a 0-255 seek bar at child 1 and a reset button; setSeekBarProgress
		// depends on the seek bar being at child 1.
		int paddingH = CommonUtils.dpToPx(this, 50);
		int margin = CommonUtils.dpToPx(this, 10);
		int btnSize = CommonUtils.dpToPx(this, 20);
		int tvTextM = 12;
		if(galleryUi.equals("PicBot")){
			paddingH = CommonUtils.dpToPx(this, 60);
			tvTextM = 8;
		}
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		p.bottomMargin = margin;
		
		LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		p2.weight = 1;
		p2.leftMargin = margin;
		
		LinearLayout.LayoutParams p3 = new LinearLayout.LayoutParams(btnSize, btnSize);
		
		Drawable progressDraw = getResources().getDrawable(R.drawable.graph_seekbar_progress_style);
		Drawable thumbDraw = getResources().getDrawable(R.drawable.graph_seekbar_thumb);
		
		LinearLayout unitLayout = new LinearLayout(this);
		unitLayout.setOrientation(LinearLayout.HORIZONTAL);
		unitLayout.setGravity(Gravity.CENTER);
		
		// title
		TextView tv = new TextView(this);
		tv.setTextColor(getResources().getColor(R.b.j));
		tv.setTextSize(tvTextM);
		tv.setText(stringId);
		unitLayout.addView(tv, paddingH, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// slider
		SeekBar seekBar = new SeekBar(this);
		seekBar.setProgressDrawable(progressDraw);
		seekBar.setThumb(thumbDraw);
		seekBar.setTag(tag);
		seekBar.setMax(255);
		seekBar.setPadding(btnSize, 0, btnSize, 0);
		if(galleryUi.equals("PicBot")){
			seekBar.setPadding(margin, 0, margin, 0);
		}
		seekBar.setProgress(defaultProgress);
		seekBar.setOnSeekBarChangeListener(this);
		unitLayout.addView(seekBar, p2);

		MyImageView btn = new MyImageView(this);
		btn.setImageResource(R.drawable.graph_refresh);
		// This id and the shared tag route the button to the per-row reset branch of onClick.
		btn.setId(R.c.bd);
		btn.setTag(tag);
		btn.setOnClickListener(this);
		unitLayout.addView(btn, p3);
		
		toolPanel.addView(unitLayout, p);
	}
	
	private void showAdjustPanel() {
		
		toolPanel.removeAllViews();
		toolPanel.setOrientation(LinearLayout.VERTICAL);
		if(galleryUi.equals("PicBot")){
			noticeView.setVisibility(View.GONE);
		}else{
			noticeView.setVisibility(View.VISIBLE);
		}
		
		
		int padding = CommonUtils.dpToPx(this, 10);
		toolPanel.setPadding(padding, padding, padding, 0);
		
		// The row order fixes the indexes 0-3 used by setSeekBarProgress and the reset branches.
		addAdjustRow(R.string.wf_graph_edit_brightness, "Lum", luminance);
		addAdjustRow(R.string.wf_graph_edit_contrast, "Con", contrast);
		addAdjustRow(R.string.wf_graph_edit_saturation, "Sat", saturation);
		addAdjustRow(R.string.wf_graph_edit_color, "Hue", hue);
		if(galleryUi.equals("PicBot")){
			((BubbleLinearLayout)bubbleBar).setArrowTarget(brightnessTab);
			((BubbleLinearLayout)bubbleBar).applyArrowPadding();
		}
	}

	private void hideNotice() {
		
		noticeView.setVisibility(View.INVISIBLE);
	}
	
	private void setSeekBarProgress(int index, int val) {
		
		// Valid only while the adjust panel fills toolPanel. A programmatic setProgress does not
		// trigger onStopTrackingTouch, so callers start applyEffectAsync themselves.
		LinearLayout unitLayout = (LinearLayout) toolPanel.getChildAt(index);
		SeekBar seekBar = (SeekBar) unitLayout.getChildAt(1); 
		seekBar.setProgress(val);
	}

	private void showWhitenPanel() {
		
		showBeautyPanel(whitenLevel, "Whiten", false);
		if(galleryUi.equals("PicBot")){
			((BubbleLinearLayout)bubbleBar).setArrowTarget(whitenTab);
			((BubbleLinearLayout)bubbleBar).applyArrowPadding();
		}
		
	}
	
	private void showBlurPanel() {
		
		showBeautyPanel(blurLevel, "Blur", false);
		if(galleryUi.equals("PicBot")){
			((BubbleLinearLayout)bubbleBar).setArrowTarget(blurTab);
			((BubbleLinearLayout)bubbleBar).applyArrowPadding();
		}
		
	}
	
	private void showAcnePanel() {
		
		showBeautyPanel(acneLevel, "Acne", true);
		if(galleryUi.equals("PicBot")){
			((BubbleLinearLayout)bubbleBar).setArrowTarget(acneTab);
			((BubbleLinearLayout)bubbleBar).applyArrowPadding();
		}
		
	}
	
	private void showSlimmingPanel() {
		
		showBeautyPanel(slimmingLevel, "Slimming", true);
		if(galleryUi.equals("PicBot")){
			((BubbleLinearLayout)bubbleBar).setArrowTarget(slimmingTab);
			((BubbleLinearLayout)bubbleBar).applyArrowPadding();
		}
		
	}
	
	private void showEnlargerPanel() {
		
		showBeautyPanel(enlargerLevel, "Enlarger", true);
		if(galleryUi.equals("PicBot")){
			((BubbleLinearLayout)bubbleBar).setArrowTarget(enlargerTab);
			((BubbleLinearLayout)bubbleBar).applyArrowPadding();
		}
		
	}
	
	/**
	 * Builds the panel with the seek bar of a beauty tool.
	 * @param progress
	 * @param tag
	 * @param useEyeBtn
	 */
	private void showBeautyPanel(int progress, String tag, boolean useEyeBtn) {
		
		// Outside PicBot the row is spacer, seek bar or no-face text, then hand button or spacer.
		// In PicBot it is the optional hand button, then seek bar and reset button.
		toolPanel.removeAllViews();
		
		toolPanel.setOrientation(LinearLayout.HORIZONTAL);
		toolPanel.setGravity(Gravity.CENTER);
		
		int padding = CommonUtils.dpToPx(this, 10);
		int paddingH = CommonUtils.dpToPx(this, 20);
		int w = CommonUtils.dpToPx(this, 50);
		int btnSize = CommonUtils.dpToPx(this, 36);
		
		toolPanel.setPadding(padding, padding, padding, padding);
		if(galleryUi.equals("PicBot")){
			if(useEyeBtn){
				// add eye btn
				addHandButton(tag, w, btnSize);
			}
				
		}else{
			// add spacing
			View blank = new View(EditActivity.this);
			toolPanel.addView(blank, w, btnSize);
		}
		
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		p.weight = 1;
		
		// Slimming, enlarger and acne need a face; without one their slider is replaced by a
		// message.
		if (!faceDetected && (selectedTool == slimmingTab || selectedTool == enlargerTab || selectedTool == acneTab)) {
			
			TextView tv = new TextView(EditActivity.this);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(Color.BLACK);
			tv.setTextSize(16);
			tv.setText(R.string.wf_graph_edit_no_face);
			if(galleryUi.equals("PicBot")){
				tv.setTextColor(getResources().getColor(R.b.k));
			}
			toolPanel.addView(tv, p);
			
		} else {
			
			Drawable progressDraw = getResources().getDrawable(R.drawable.graph_seekbar_progress_style);
			Drawable thumbDraw = getResources().getDrawable(R.drawable.graph_seekbar_thumb);

			SeekBar seekBar = new SeekBar(this);
			seekBar.setProgressDrawable(progressDraw);
			seekBar.setThumb(thumbDraw);
			seekBar.setTag(tag);
			// The range 0-100 matches the preset values and the circular indicators.
			seekBar.setMax(100);
			seekBar.setPadding(paddingH, 0, paddingH, 0);
			if(galleryUi.equals("PicBot")){
				p.width = LinearLayout.LayoutParams.MATCH_PARENT;
			}
			seekBar.setProgress(progress);
			seekBar.setOnSeekBarChangeListener(this);

			toolPanel.addView(seekBar, p);
			
			if(galleryUi.equals("PicBot")){
				MyImageView btn = new MyImageView(this);
				btn.setImageResource(R.drawable.graph_refresh);
				btn.setTag(tag);
				toolPanel.addView(btn);
				btn.setOnClickListener(this);
			}
			
		}
		
		if(useEyeBtn && (!galleryUi.equals("PicBot"))){
			//add eye btn
			addHandButton(tag, w, btnSize);
		}else{
			if(!galleryUi.equals("PicBot")){
				// add spacing
				View blank = new View(EditActivity.this);
				toolPanel.addView(blank, w, 1);
			 }

		}
	}
	
	/**
	 * Adds the button that opens the manual editor of a beauty tool.
	 * @param tag
	 * @param w
	 * @param btnSize
	 */
	private void addHandButton(String tag, int w, int btnSize) {
		
		// The id routes the button to onClick's separate-editor branch, and the tag picks which
		// editor opens.
		LinearLayout eyeLayout = new LinearLayout(EditActivity.this);
		eyeLayout.setGravity(Gravity.CENTER);
		
		MyImageView eyeBtn = new MyImageView(EditActivity.this);
		eyeBtn.setId(R.c.bb);
		eyeBtn.setTag(tag);
		eyeBtn.setImageResource(R.drawable.graph_icon_hand_active);
		
		eyeLayout.addView(eyeBtn, btnSize, btnSize);
		eyeBtn.setOnClickListener(this);
		
		toolPanel.addView(eyeLayout, w, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Setup the layout and menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// PicBot mode adds no menu items, because its buttons live in the custom title bar.
		if(galleryUi.equals("PicBot")){
			return super.onCreateOptionsMenu(menu);
		}
		getMenuInflater().inflate(R.e.b, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Setup the titlebar layout and buttons
	 */
	@Override
	protected final void setupTitleBar() {
		
		if(galleryUi.equals("PicBot")){
			LayoutInflater inflater = LayoutInflater.from(this);
			View actionbarView = inflater.inflate(R.d.j, null);
			getActionBar().setCustomView(actionbarView);
			// The custom bar is stretched to the full activity width.
			actionbarView.getLayoutParams().width = DeviceInfo.getActivityScreenWidth(this);
			
			// back, save and compare buttons of the custom title bar
			actionbarView.findViewById(R.c.aD).setOnClickListener(this);
			actionbarView.findViewById(R.c.aE).setOnClickListener(this);	
			actionbarView.findViewById(R.c.aG).setOnClickListener(this);
			actionbarView.findViewById(R.c.aH).setOnClickListener(this);	
			// The PicBot compare control uses touch, like compareButton.
			actionbarView.findViewById(R.c.aC).setOnTouchListener(this);
			return;
		}
		
		super.setupTitleBar();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		
		if (id == R.c.a) {
			saveImage();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// The deal type is reset whether or not the editor returned OK.
		if (requestCode == this.requestCode) {
			beautyJni.setDealType(0);
			// Every stage is recycled unless it is the bitmap FilterManager now holds. The
			// returned bitmap becomes the new base, and beauty levels restart from 0 on top of it.
			if(resultCode == RESULT_OK){
				// recycle
				if (sourceBitmap!=null) {
					if (sourceBitmap != FilterManager.getInstance().getBitmap()) {
						sourceBitmap.recycle();
					}
					sourceBitmap = null;
				}
				if (baseBitmap!=null) {
					if (baseBitmap != FilterManager.getInstance().getBitmap()) {
						baseBitmap.recycle();
					}
					baseBitmap = null;
				}
				if (beautyBitmap!=null) {
					if (beautyBitmap != FilterManager.getInstance().getBitmap()) {
						beautyBitmap.recycle();
					}
					beautyBitmap = null;
				}
				if (filteredBitmap!=null) {
					if (filteredBitmap != FilterManager.getInstance().getBitmap()) {
						filteredBitmap.recycle();
					}
					filteredBitmap = null;
				}
				
				baseBitmap = FilterManager.getInstance().getBitmap();
				// With beautyBitmap null, currentBitmap returns the new base, so the current
				// filter is reapplied to it here on the UI thread.
				if (hasEdits()) {
					filteredBitmap = beautyJni.applyFilter(currentBitmap(), luminance, contrast, saturation, hue, selectedEffect);
				}
				whitenLevel = 0;
				blurLevel = 0;
				slimmingLevel = 0;
				enlargerLevel = 0;
				acneLevel = 0;
				
				whitenProgress.updateProgress(whitenLevel);
				blurProgress.updateProgress(blurLevel);
				slimmingProgress.updateProgress(slimmingLevel);
				enlargerProgress.updateProgress(enlargerLevel);
				acneProgress.updateProgress(acneLevel);
				
				if ((selectedTool == whitenTab || selectedTool == blurTab || selectedTool == slimmingTab || selectedTool == enlargerTab || selectedTool == acneTab) && bottomPanel.getVisibility() == View.VISIBLE){
					// Child 1 is the seek bar in both layouts that show a hand button and in the
					// non-PicBot layout. For PicBot whiten and blur it is the reset button, which
					// the instanceof check skips.
					View c = toolPanel.getChildAt(1);
					if(c instanceof SeekBar){
						((SeekBar)c).setProgress(0);
					}
				}
				refreshPreview();
			}
			// The shared reference is cleared in every case so FilterManager does not keep holding
			// the bitmap.
			FilterManager.getInstance().setBitmap(null);
			
		}
		
	}
	
	@Override
	public void onBackPressed() {
		// Back does nothing until loading has finished.
		if (readyToExit) {
			super.onBackPressed();
		}
	}
	
	/**
	 * refresh the image view
	 */
	final void refreshPreview() {
		// Shows the latest stage that exists: filtered, then beauty, then base, then source.
		Bitmap bitmapToShow = null;
		
		if (filteredBitmap != null) {
			bitmapToShow = filteredBitmap;
			
		} else if (beautyBitmap != null) {
			bitmapToShow = beautyBitmap;
			
		} else if (baseBitmap != null) {
			bitmapToShow = baseBitmap;
			
		} else {
			bitmapToShow = sourceBitmap;
		}
		imageView.setBitmap(bitmapToShow);
	}
	
	/**
	 * 取得当前编辑图片用于图像处理
	 */
	private Bitmap currentBitmap() {
		
		// Filtering and the separate editors start from the unfiltered stage, so filters replace
		// each other instead of stacking.
		if (beautyBitmap != null) {
			return beautyBitmap;
			
		} else if (baseBitmap != null) {
			return baseBitmap;
			
		} else {
			return sourceBitmap;
		}
	}
	
	/**
	 * 保存编辑好的图片文件
	 */
	private void saveImage() {
		
		WFApp.getInstance().showProgress(this, "", false);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// The file name uses the current time in milliseconds.
				final String filePath = FileStorage.getAppImageDirPath() + "IMG_" + new Date().getTime() + ".png";
				try {
					// save the file
					PhotoIndexer.saveBitmap(filteredBitmap != null ? filteredBitmap : (beautyBitmap != null 
							? beautyBitmap : (baseBitmap != null ? baseBitmap : sourceBitmap)), filePath);
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							WFApp.getInstance().dismissProgress();
							reportResourceEvent(R.string.ga_save);
							
							if (intentExtras == null) {
								intentExtras = new Bundle();
							}

							// add extra data
							intentExtras.putString("filepath", filePath);
							// PicBot mode shows a confirmation for 500 ms, then opens the gallery
							// with album_id 0 and closes.
							if(galleryUi.equals("PicBot")){
								final SuccessDialog saved = new SuccessDialog(EditActivity.this);
								saved.setMessage("Saved to album");
								saved.show();
								bottomPanel.postDelayed(new Runnable() {
									
									@Override
									public void run() {
										
										saved.dismiss();
										intentExtras.putInt("album_id", 0);
										// go to gallery
										LaunchRequest args = new LaunchRequest();
										args.setExtras(intentExtras);
										startWithOptionsClass( args, PhotoGalleryActivity.class);
										EditActivity.this.finish();
									}
								}, 500);
								return;
							}
							
							// A caller that asked for a result gets the extras back, including
							// "filepath".
							if (intentExtras.containsKey("forResult") && intentExtras.getBoolean("forResult")) {
								
								Intent result = new Intent();
								result.putExtras(intentExtras);
								setResult(RESULT_OK, result);
								finish();
								
							} else {

								intentExtras.putBoolean("ChooseUse", true);

								intentExtras.putString("Title", getTitleText());

								// go to preview
								LaunchRequest args = new LaunchRequest();
								// While indexing is in progress, the preview targets the main
								// screen with ShowHome set; otherwise it targets PhotoActivity.
								if (ImageTouch.isIndexing()) {
									
									intentExtras.putBoolean("ShowHome", true);
									args.setTargetToMain();
									
								} else {
									args.setTarget(PhotoActivity.class);
								}

								args.setExtras(intentExtras);
								startWithOptionsClass( args, PhotoPreviewActivity.class);
							}							

						}
					});
					
				} catch (Exception e) {
					// On failure only the progress dialog is dismissed.
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							WFApp.getInstance().dismissProgress();
						}
					});
				}
			}
		}).start();
	}
	
	
	/**
	 * 判断当前是否有编辑效果
	 */
	private boolean hasEdits() {
		// All four adjustments at 127 with no filter or the Original filter count as unedited;
		// changing any one adjustment counts as an edit.
		if (luminance == 127 && contrast == 127 && saturation == 127 && hue == 127) {
			if (selectedEffect != null && ! selectedEffect.name().equals(FilterType.Original.name())) {
				return true;
			}
			return false;
			
		} else {
			return true;
		}
	}
	
	/**
	 * 异步线程处理算法
	 */
	private void applyBeautyAsync() {
		// show the process dialog
		WFApp.getInstance().showProgress(this, "", false);
		// do the filter in the new thread
		new Thread(new Runnable() {

			@Override
			public void run() {
				
				// recycled once the preview shows the new stage: the view may still draw these
				final Bitmap oldBeauty = beautyBitmap;
				final Bitmap oldFiltered = filteredBitmap;
				beautyBitmap = null;
				filteredBitmap = null;
				
		        // Beauty is recomputed from base or source each time, so levels replace earlier
		        // results instead of stacking.
		        beautyBitmap = beautyJni.applyAutoBeauty(baseBitmap != null ? baseBitmap : sourceBitmap, whitenLevel, blurLevel, acneLevel, slimmingLevel, enlargerLevel);
		        // as filter
		        if(hasEdits()) {
					// The filter is then rebuilt on the new beauty stage, which currentBitmap now
					// returns.
					filteredBitmap = beautyJni.applyFilter(currentBitmap(), luminance, contrast, saturation, hue, selectedEffect);
				}
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						// dismiss the dialog
						WFApp.getInstance().dismissProgress();
						// The preview switches before recycling, so the view never draws a
						// recycled bitmap.
						refreshPreview();
						FileUtil.recycleBitmap(oldBeauty);
						FileUtil.recycleBitmap(oldFiltered);
					}
				});
				
			}
		}).start();
	}

	private void applyEffectAsync() {
		// show the process dialog
		WFApp.getInstance().showProgress(this, "", false);
		// do the filter in the new thread
		new Thread(new Runnable() {

			@Override
			public void run() {
				
				// recycled once the preview shows the new stage: the view may still draw it
				final Bitmap oldFiltered = filteredBitmap;
				// When there are no edits, the stage stays null and the preview falls back to the
				// beauty stage.
				filteredBitmap = null;
				// as filter
				if(hasEdits()){
					filteredBitmap = beautyJni.applyFilter(currentBitmap(), luminance, contrast, saturation, hue, selectedEffect);
				}
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						// dismiss the dialog
						WFApp.getInstance().dismissProgress();
						refreshPreview();
						FileUtil.recycleBitmap(oldFiltered);
						
					}
					
				});
				
			}
			
		}).start();
	}
	private void tintTab(TextView tab ){
		if(galleryUi.equals("PicBot")){
			// Only PicBot mode tints preset buttons 1-4.
			tab.setBackgroundColor(getResources().getColor(R.b.c));
		}
		
	}
}
