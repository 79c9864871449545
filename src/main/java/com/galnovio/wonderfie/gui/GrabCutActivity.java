/*
 * Runs a two-stage cut-out editor over one image, with a GrabCutView for the fore, back and curve
 * tabs (index 0) and a MattingView for the brush and eraser tabs (index 1). Only one of the two
 * views is shown at a time. A GrabCutSession directory under the app files directory holds the
 * edit steps that drive undo and redo. Switching between the two views carries the mask, viewport
 * and zoom across. Saving segments the image on a background thread, writes a PNG and then returns
 * it to the caller or opens the next screen. Going back trims or deletes the session directory.
 */
package com.galnovio.wonderfie.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.graphlibray.FilterManager;
import com.galnovio.graphlibray.view.GrabCutSession;
import com.galnovio.graphlibray.view.GrabCutView;
import com.galnovio.graphlibray.view.MattingView;
import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.graphlibray.view.PenView;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfie.dialog.GuideDialog;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.photo.PhotoIndexer;
import com.galnovio.wonderfie.photo.gui.PhotoActivity;
import com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity;
import com.galnovio.wonderfie.touch.ImageTouch;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.ImageEditLauncher;
import com.galnovio.wonderfie.view.BubbleLinearLayout;
import com.galnovio.wonderfiegraph.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Use GrabCut algorithm to cut image.
 */
public class GrabCutActivity extends BaseActivity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, MattingView.MattingListener, PenView.StrokeListener {
	/**
	 * Read once when the class loads and shared by every instance; initViews reads the same
	 * setting again into a local variable.
	 */
	private static final String uiStyle = ConfigManager.getInstance().getString("GalleryUi", "ui");

	private MyImageView previewImage, undoButton, redoButton;
	private TextView hintText;
	private LinearLayout sizeBar;
	private SeekBar sizeSeekBar;
	private RelativeLayout foreTab, backTab, curveTab, eraserTab, brushTab;
	private MyImageView tipButton;
	private GrabCutView grabCutView;
	private MattingView mattingView;
	private PenView penView;
	private TextView modeLabel;
	private View activeTab;

	/**
	 * Per-tool counts of saved steps, bumped in the session's onSaved callback according to
	 * activeTab and sent with the save event in saveResult.
	 */
	private int foreCount = 0;
	private int backCount = 0;
	private int circleCount = 0;
	private int daubCount = 0;
	private int eraserCount = 0;

	/**
	 * Created in initViews and handed to both editing views, so they share one step history; its
	 * directory is the files dir plus "/grubcut/" plus sessionId plus "/".
	 */
	GrabCutSession cutSession;
	private String sessionId;
	/**
	 * True when the opened file is a previous result from the portrait directory; onBackPressed
	 * then trims instead of deleting the session.
	 */
	private boolean fromExisting = false;
	/**
	 * Number of bitmaps the resumed session held on open, used to resume and later to trim back to
	 * that point.
	 */
	private int steps = 0;

	private Bundle extras;
	private String filePath;
	/**
	 * Any value other than "Return" (compared ignoring case) makes saveResult open another screen
	 * instead of returning a result.
	 */
	private String useFor = "Return";

	@Override
	protected final int getLayoutId() {
        return R.d.k;
    }
    
	@Override
	protected final void setupTitleBar() {
		View view = LayoutInflater.from(this).inflate(R.d.l, null);
		this.getActionBar().setCustomView(view);
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Stretches the custom title view to the full activity width.
		params.width = DeviceInfo.getActivityScreenWidth(this);
	}

	@Override
	protected final String getPageName() {
		return getString(R.string.ga_portrit);
	}
	
	@Override
	protected final void initViews(Bundle savedInstanceState) {
		extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("UseFor")) {
				useFor = extras.getString("UseFor");
			}
			filePath = extras.getString("filepath");
		}

		grabCutView = (GrabCutView)this.findViewById(R.c.Q);
		this.findViewById(R.c.aQ).setOnClickListener(this);
		previewImage = (MyImageView)findViewById(R.c.ac);
		previewImage.setOnClickListener(this);
		undoButton = (MyImageView)findViewById(R.c.aj);
		undoButton.setOnClickListener(this);
		undoButton.setClickable(false);
		redoButton = (MyImageView)findViewById(R.c.af);
		redoButton.setOnClickListener(this);
		redoButton.setClickable(false);
		hintText = (TextView)findViewById(R.c.aV);
		hintText.setOnClickListener(this);
		foreTab = (RelativeLayout)findViewById(R.c.B);
		foreTab.setOnClickListener(this);
		backTab = (RelativeLayout)findViewById(R.c.j);
		backTab.setOnClickListener(this);
		curveTab = (RelativeLayout)findViewById(R.c.k);
		curveTab.setOnClickListener(this);
		mattingView = (MattingView)findViewById(R.c.ay);
		mattingView.setCallback(this);

		String currentUi = ConfigManager.getInstance().getString("GalleryUi", "ui");
		sizeSeekBar = (SeekBar)findViewById(R.c.aM);
		// The PicBot style wires two extra clickable views that onClick treats as save and back;
		// other styles only restyle the seek bar.
		if (currentUi.equals("PicBot")){
			findViewById(R.c.aG).setOnClickListener(this);
			findViewById(R.c.aE).setOnClickListener(this);
		}
		else {
			Drawable progress = getResources().getDrawable(R.drawable.graph_seekbar_progress_style);
			Drawable thumb =  getResources().getDrawable(R.drawable.graph_seekbar_thumb);
			sizeSeekBar.setProgressDrawable(progress); 		
			sizeSeekBar.setThumb(thumb);
		}
		penView = (PenView) findViewById(R.c.aI);
		if (uiStyle.equals("PicBot")) {
			penView.setEraser();
		}
		sizeBar = (LinearLayout)findViewById(R.c.ap);
		sizeSeekBar.setOnSeekBarChangeListener(this);
		penView.setListener(this);
		eraserTab = (RelativeLayout)findViewById(R.c.h);
		eraserTab.setOnClickListener(this);
		brushTab = (RelativeLayout)findViewById(R.c.r);
		brushTab.setOnClickListener(this);
		modeLabel = (TextView) findViewById(R.c.az);
		if(modeLabel != null){
			modeLabel.setOnClickListener(this);
		}
		tipButton = (MyImageView)findViewById(R.c.Z);
		tipButton.setOnClickListener(this);

		// shouldShowTip marks the tip as seen before the style check, so under PicBot the
		// first-launch tip is used up without being shown.
		if (shouldShowTip("GrabCutTip")) {
			if (!uiStyle.equals("PicBot")) {
				this.showTipDialog(R.drawable.graph_grabcut_tip, R.string.wf_graph_grabcut_tip);
			}
		}

		// check whether the source file is OK
		if (!TextUtils.isEmpty(filePath) && !new File(filePath).exists()) {
			Toast.makeText(this, R.string.wf_basic_file_not_exist, Toast.LENGTH_LONG).show();
			this.onBackPressed();
			return;
		}

		// init the session
		if (!TextUtils.isEmpty(filePath) && filePath.startsWith(FileStorage.getAppPortraitDirPath())) {
			// load from existing
			fromExisting = true;
			sessionId = GrabCutSession.stripExtension(filePath);
			cutSession = new GrabCutSession(getFilesDir() + "/grubcut/" + sessionId + "/");

			// read original path
			filePath = cutSession.readFilename();
			if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
				ConfirmDialog dialog = new ConfirmDialog(this);
				dialog.setCancelable(false);
				dialog.setMessageRes(R.string.wf_graph_matting_nofind_original);
				dialog.addConfirmButton(android.R.string.ok, new ConfirmDialog.ConfirmCallback() {
					@Override
					public final void onConfirm() {
						GrabCutActivity.this.finish();
					}
				});
				dialog.setCancelButton(android.R.string.cancel, null);
				dialog.show();
				return;
			}
			else {
				// For example, a session holding 4 step bitmaps gives steps = 4 for resumeSession
				// and for the trim on back.
				steps = cutSession.countBitmaps();
			}
		}
		else {
			// generate a session id
			sessionId = "IMG_"+ (new Date()).getTime();
			cutSession = new GrabCutSession(getFilesDir() + "/grubcut/" + sessionId + "/");
			if (!TextUtils.isEmpty(filePath)) {
				cutSession.writeFilename(filePath);
			}
		}
		// onSaved is marshalled to the UI thread before counters and buttons are touched; the step
		// is credited to whichever tab is active when the runnable runs.
		cutSession.setListener(new GrabCutSession.SaveListener() {
			@Override
			public final void onSaved() {
				runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						if (activeTab == foreTab)
							foreCount++;
						else if (activeTab == backTab)
							backCount++;
						else if (activeTab == brushTab)
							daubCount++;
						else if (activeTab == eraserTab)
							eraserCount++;
						else if (activeTab == curveTab)
							circleCount++;
						GrabCutActivity.this.refreshUndoRedo();
					}
				});
			}
		});

		// init grabcut view if has path
		grabCutView.setSession(cutSession);
		grabCutView.setHints(getString(R.string.wf_graph_matting_already_selected),
				getString(R.string.wf_graph_matting_already_remove));
        mattingView.setSession(cutSession);
        
		// A file path takes priority; with no path, the bitmap held by FilterManager is used, and
		// with neither the view gets no image here.
		if (!TextUtils.isEmpty(filePath)) {
			grabCutView.setImagePath(filePath);
		}
		else if (FilterManager.getInstance().getBitmap() != null){
			grabCutView.setSourceBitmap(FilterManager.getInstance().getBitmap());
			// Copies the in-memory source into the session directory off the UI thread and records
			// that copy as the session's filename, so a later resume can find an original.
			new Thread(new Runnable() {
				@Override
				public final void run() {
					String saveFile = cutSession.getDir() + "org.png";
					try {
						BitmapUtils.saveAsJpeg(FilterManager.getInstance().getBitmap(), saveFile);
						cutSession.writeFilename(saveFile);
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
		// Replays the stored steps after the image source is set, then syncs the undo and redo
		// buttons with the restored history.
		if (fromExisting) {
			grabCutView.resumeSession(steps);
			refreshUndoRedo();
		}

		// The fore tab starts as active, so the first switch away treats the GrabCutView as the
		// old view.
		activeTab = foreTab;
		if (useFor.equals("ChangeBackground")) {
			previewImage.setVisibility(View.GONE);
			hintText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Blocks repeat taps while this click is handled; undo and redo return early because
		// refreshUndoRedo sets their clickable state itself.
		v.setClickable(false);
	    int id = v.getId();
	    if (id == R.c.aQ) {
	    	this.onBackPressed();
		} else if (id == R.c.ac
				|| id == R.c.aV) {
			saveResult();
		} else if (id == R.c.B
				|| id == R.c.j
				|| id == R.c.k
				|| id == R.c.h
				|| id == R.c.r) {			// select function tabs

			// Points the size bubble's arrow at the tapped brush or eraser tab; the other tabs
			// only reapply the arrow padding.
			if(uiStyle.equals("PicBot")){
				if(id == R.c.r){
					((BubbleLinearLayout)sizeBar).setArrowTarget(brushTab);
					if(uiStyle.equals("PicBot")){
						modeLabel.setText("BRUSH SIZE");
					}
				}else if(id == R.c.h){
					((BubbleLinearLayout)sizeBar).setArrowTarget(eraserTab);
					if(uiStyle.equals("PicBot")){
						modeLabel.setText("ERASER SIZE");
					}
				}
				((BubbleLinearLayout)sizeBar).applyArrowPadding();
			}

			if (activeTab == v) {
				// re-check the same button
			}
			else {
				// Moving between tabs of the same index (for example fore to curve) keeps the same
				// view and only changes the tool below.
				int old = this.tabIndexOf(activeTab);
				int n = this.tabIndexOf(v);
				if (old != n) {
					boolean isChanged = false;
					float zoom = 1.0f;
					Bitmap mask = null;
					Rect vp = null;

					// save state from old tab
					if (old == 0) {
						mask = grabCutView.getMaskBitmap();
						vp = grabCutView.getViewport();
						zoom = grabCutView.getZoom();
						isChanged = grabCutView.isFinished();
						grabCutView.setVisibility(View.GONE);
					}
					else if (old == 1) {
						mask = mattingView.getMaskBitmap();
						vp = mattingView.getViewRect();
						zoom = mattingView.getZoom();
						isChanged = mattingView.hasChanges();
						mattingView.setVisibility(View.GONE);
						sizeBar.setVisibility(View.GONE);
					}
					// recover state to new tab
					if (n == 0) {
						if (isChanged) {
							grabCutView.setMaskBitmap(mask);
						}
						grabCutView.setViewport(vp);
						grabCutView.setZoom(zoom);
						grabCutView.resetFinished();
						grabCutView.finishLoading();
						grabCutView.setVisibility(View.VISIBLE);
					}
					else if (n == 1) {
						// On the first switch to matting, the view takes the GrabCutView's source
						// bitmap and, having no mask yet, its mask as well.
						if (mattingView.getSourceBitmap() == null) {
							mattingView.setSourceBitmap(grabCutView.getSourceBitmap());
						}
						if (isChanged || mattingView.getMaskBitmap() == null) {
							mattingView.setMaskBitmap(mask);
						}
						mattingView.setViewRect(vp);
						mattingView.setZoom(zoom);
						mattingView.clearChanged();
						mattingView.setVisibility(View.VISIBLE);
						sizeBar.setVisibility(View.VISIBLE);
					}
				}
				// Moves the highlight before activeTab changes, so the old tab is drawn inactive.
				setTabActive(activeTab, false);
				activeTab = v;
				setTabActive(activeTab, true);
				
				// Each tab maps to a fixed tool number in GrabCutView or a mode number in
				// MattingView.
				if (activeTab == foreTab) {
					grabCutView.setTool(0);
				}
				else if (activeTab == backTab) {
					grabCutView.setTool(1);
				}
				else if (activeTab == curveTab) {
					grabCutView.setTool(2);
					if (shouldShowTip("GrabCutCurveTip")) {
						if (!uiStyle.equals("PicBot")) {
							this.showTipDialog(R.drawable.graph_curve_tip, R.string.wf_graph_curve_tip);
						}
					}
				}
				else if (activeTab == eraserTab) {
					mattingView.setMode(2);
				}
				else if (activeTab == brushTab) {
					mattingView.setMode(5);
				}
			}
	    }
		else if (id == R.c.aj) {
			// Undo and redo act on whichever view belongs to the active tab's index.
			int old = this.tabIndexOf(this.activeTab);
			if (old == 0) {
				grabCutView.undo();
			} else if (old == 1) {
				mattingView.undo();
			}
			refreshUndoRedo();
			return;
	    }
		else if (id == R.c.af) {
			int old = this.tabIndexOf(this.activeTab);
			if (old == 0) {
				grabCutView.redo();
			} else if (old == 1) {
				mattingView.redo();
			}
			refreshUndoRedo();
			return;
	    }
		else if (id == R.c.Z) {
	    	this.reportResourceEvent(R.string.ga_graph_showtip);
			if (activeTab != curveTab)
				this.showTipDialog(R.drawable.graph_grabcut_tip, R.string.wf_graph_grabcut_tip);
			else
				this.showTipDialog(R.drawable.graph_curve_tip, R.string.wf_graph_curve_tip);
	    }
		else if(id == R.c.aE){
			saveResult();
	    }
		else if(id == R.c.aG){
			this.onBackPressed();
	    }
		v.setClickable(true);
	}
	
	/**
	 * Shows a progress indicator and does the work on a background thread. If the session has
	 * nothing to undo, the source path is returned unchanged. Otherwise the active view's mask
	 * segments the source, steps past the current index are dropped, and the result is saved as
	 * sessionId plus ".png" in the portrait directory. A null segment result gives result code -2.
	 * The outcome is then delivered on the UI thread.
	 */
	private void saveResult() {
		WFApp.getInstance().showProgress(this, "", false);
		
		new Thread(new Runnable() {
			@Override
			public final void run() {
				reportResourceEventWithExtra(R.string.ga_save,
						"Fore:" + foreCount + " Back:" + backCount + " Eraser:" + eraserCount + " Daub:" + daubCount + " Circle:" + circleCount);
				int resultCode = Activity.RESULT_OK;
				String outFile;
				if (cutSession != null && !cutSession.canUndo()) {
					outFile = filePath;
				}
				else {
					outFile = FileStorage.getAppPortraitDirPath()+sessionId+".png";
					// Removes an earlier result for the same session so it is fully replaced.
					File _file = new File(outFile);
					if (_file.exists()) {
						_file.delete();
					}
					Bitmap mask = null;
					int tabIdx = tabIndexOf(activeTab);
					if (tabIdx == 0)
						mask = grabCutView.getMaskBitmap();
					else if (tabIdx == 1)
						mask = mattingView.getMaskBitmap();
					Bitmap result = grabCutView.segment(mask, filePath);
					// remove others
					cutSession.trimFiles(cutSession.getIndex());
					if (result != null) {
						// save segmented result to path
						PhotoIndexer.saveBitmap(result, outFile);
					}
					else {
						resultCode = -2;
					}
				}
				final String savedPath = outFile;
				final int finalResultCode = resultCode;
				runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						WFApp.getInstance().dismissProgress();

						// Returns the saved path to the caller inside the original extras, or in a
						// new Bundle if none came in.
						if (useFor.equalsIgnoreCase("Return")) {
							if (extras == null) {
								extras = new Bundle();
							}
							extras.putString("filepath", savedPath);
							Intent intent = new Intent();
							intent.putExtras(extras);
							GrabCutActivity.this.setResult(finalResultCode, intent);
							GrabCutActivity.this.finish();
						}
						else {
							Bundle extras = new Bundle();
							extras.putString("filepath", savedPath);
							extras.putBoolean("ChooseUse", true);
							extras.putBoolean("history", true);
							extras.putString("Title", GrabCutActivity.this.getString(R.string.wf_graph_portriat));
							
							LaunchRequest launcher = new LaunchRequest();
							// While ImageTouch reports indexing, the follow-up request targets the
							// main screen with ShowHome set, and otherwise targets PhotoActivity.
							if (ImageTouch.isIndexing()) {
								extras.putBoolean("ShowHome", true);
								launcher.setTargetToMain();
							}
							else {
								launcher.setTarget(PhotoActivity.class);
							}
							launcher.setExtras(extras);

							if (GrabCutActivity.uiStyle.equals("PicBot")) {
								ImageEditLauncher.openChangeBackground(GrabCutActivity.this, savedPath);
							}else{
								GrabCutActivity.this.startWithOptionsClass(launcher, PhotoPreviewActivity.class);
							}
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Brush and eraser map to 1 (MattingView); every other view, including null, maps to 0
	 * (GrabCutView).
	 */
	private int tabIndexOf(View tab) {
		if (tab == eraserTab || tab == brushTab)
			return 1;
		return 0;
	}
	
	/**
	 * Relies on the tab layout having its TextView at child 0 and an ImageView at child 1 whose
	 * tag holds a drawable name. When active, "_active" is appended (tag "x" becomes "x_active").
	 * If the name resolves to no resource, the image is left unchanged and only the text colour
	 * switches.
	 */
	private void setTabActive(View tab, boolean active) {
		RelativeLayout layout = (RelativeLayout)tab;
		ImageView image = (ImageView)layout.getChildAt(1);
		TextView text = (TextView)layout.getChildAt(0);

		String imageName = image.getTag().toString();
		if (active) {
			imageName += "_active";
			text.setTextColor(getResources().getColor(R.b.i));
		}
		else {
			text.setTextColor(getResources().getColor(R.b.j));
		}
		int resId = WFApp.getInstance().getResourceId("drawable", imageName);
		if (resId > 0) {
			image.setImageResource(resId);
		}
	}
	
	/**
	 * Drives both icon and clickability from the session history, so the buttons stay disabled
	 * whenever there is nothing to undo or redo.
	 */
	private void refreshUndoRedo() {
		if (cutSession.canUndo()) {
			undoButton.setImageResource(R.drawable.graph_matting_able_undo);
			undoButton.setClickable(true);
		}
		else {
			undoButton.setImageResource(R.drawable.graph_matting_unable_undo);
			undoButton.setClickable(false);
		}
		if (cutSession.canRedo()) {
			redoButton.setImageResource(R.drawable.graph_matting_able_redo);
			redoButton.setClickable(true);
		}
		else {
			redoButton.setImageResource(R.drawable.graph_matting_unable_redo);
			redoButton.setClickable(false);
		}
	}
	
	/**
	 * Returns true only on the first call for a key, and stores false at once with a synchronous
	 * commit, whether or not the caller then shows the tip.
	 */
	private boolean shouldShowTip(String key) {
		SharedPreferences pref = this.getSharedPreferences("TIPS", MODE_PRIVATE);
		boolean shouldShow = pref.getBoolean(key, true);
		if (shouldShow) {
			pref.edit().putBoolean(key, false).commit();
		}
		return shouldShow;
	}

	/**
	 * Builds a one-page guide with the given image and centred description.
	 */
	private void showTipDialog(int image, int desc) {
		List<Map<String, Integer>> list = new ArrayList<Map<String,Integer>>();
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put(GuideDialog.imageKey, image);
		map.put(GuideDialog.descKey, desc);
		map.put(GuideDialog.descColorKey, this.getResources().getColor(R.b.g));
		map.put(GuideDialog.descGravityKey, Gravity.CENTER);
		list.add(map);
		GuideDialog dialog = new GuideDialog(this, list);
		dialog.show();
	}
	
	@Override
	public void onBackPressed() {
		if (cutSession != null) {
			if (fromExisting) {
				cutSession.trimFiles(steps);
			} else {
				cutSession.clearDir();
			}
		}
		
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (grabCutView != null) {
			grabCutView.release();
		}
	}

	@Override
	public final void onTouchStarted() {
		sizeBar.setVisibility(View.GONE);
	}

	@Override
	public final void onTouchFinished() {
		sizeBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		penView.setStrokeLevel(progress);
	}

	@Override
	public final void onStrokeChanged(int brushSize) {
		if (mattingView != null) {
			mattingView.setBrushSize(brushSize);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
