package com.torrodor.integration;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.torrodor.analytics.AppConfig;
import com.torrodor.analytics.GaReporter;
import com.torrodor.analytics.TextFormatter;
import com.torrodor.ble.BleDeviceController;
import com.torrodor.ble.CommandBytes;
import com.torrodor.camare.ObjectTrackView;
import com.torrodor.camera.BluetoothScoController;
import com.torrodor.camera.CameraController;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.FaceSurfaceView;
import com.torrodor.camera.FaceView;
import com.torrodor.control.OptionPanel;
import com.torrodor.control.PanelItem;
import com.torrodor.lib.CustomActivity;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.live.LiveAction;
import com.torrodor.live.LiveActionFb;
import com.torrodor.live.LiveActionYt;
import com.torrodor.panorama.PanoramaCapture;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.ui.R;
import com.torrodor.util.DeviceModels;
import com.torrodor.util.SoundPlayer;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.LifecycleListener;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.photo.object.AlbumItem;
import com.galnovio.wonderfie.photo.object.AlbumLoader;
import com.galnovio.wonderfie.photo.object.ImageItem;
import com.galnovio.wonderfie.view.VerticalSeekBar;

import java.io.File;
import java.util.List;

public class Main extends CustomActivity implements LifecycleListener {

	FrameLayout containerLayout2;
	RelativeLayout containerLayout;
	private int currentMode;// 模式

	private ProgressDialog progressDialog;

	private RotateLayout cameraRotateLayout;

	PanoramaCapture panoramaController;

	CameraController cameraController;
	
	BleDeviceController videoController;
	
	TextView statusText;

	ImageView recordIndicator;
	
	CameraView cameraView;
	
	FaceView faceView;

	FaceSurfaceView faceSurfaceView;

	OptionPanel countdownController;

	private com.torrodor.control.GestureCaptureHelper gestureCaptureHelper;

	com.torrodor.control.FocusOverlay captureControl;
	
	ImageView betaIcon;
	View bottomBar;
	
	View lockButton;
	
	private TextView labelText;
	
	ViewGroup bottomBar3;
	
	ImageLoaderWrapper imageLoader;
	
	int previewSize = 0;

	Handler uiHandler = new Handler(); // 执行UI线程
	
	LiveAction liveStreamer;
	
	ImageView flashButton;
	ImageView flashIcon;
	android.view.ViewGroup homeLayout;
	ImageView detectIcon;
	ImageView flipButton;
	
	int flashMode = 1;

	ObjectTrackView objectTrackView;

	Handler delayHandler = new Handler();
	
	ImageView flashImage;
	
	private SoundPlayer deviceSettings;
	
	com.torrodor.control.CameraMenuBuilder cameraHelper;
	
	private VerticalSeekBar zoomSeekBar;
	
	private long lastPressTime;

	private Thread focusThread;

	boolean childReparented = false;

	private int lastOrientation = 0;
	private OrientationEventListener orientationListener = null;

	int dialogStyle = 0;

	int rotationOffset = 0;

	private View overlayView = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 100 disables the controls when its result is 100. Request 101 returns a
		// LiveActionFb and request 102 a LiveActionYt; cancelling either falls back to mode 0.
		if(requestCode == 100) {
			if(resultCode == 100) {
				disableControls();
			}
		} else if(requestCode == 101) {
			if(resultCode == android.app.Activity.RESULT_OK) {
				WFApp.getInstance().showProgress(this, "");
				liveStreamer = (LiveActionFb)data.getParcelableExtra(LiveActionFb.class.getCanonicalName());
				liveStreamer.setHandler(delayHandler);
				AppLog.info(getClass(), "rtmpUrl:" + liveStreamer.getIngestUrl());
				AppLog.info(getClass(), "liveUrl:" + liveStreamer.getTitle());
				//等一下再启动预览
				uiHandler.postDelayed(new Runnable() {
					public void run() {
						setCameraMode(4);
						startPreview();
					}
				}, 1000);
			} else {
				setCameraMode(0);
			}
		}  else if(requestCode == 102) {
			if(resultCode == android.app.Activity.RESULT_OK) {
				WFApp.getInstance().showProgress(this, "");
				liveStreamer = (LiveActionYt)data.getParcelableExtra(LiveActionYt.class.getCanonicalName());
				liveStreamer.setHandler(delayHandler);
				AppLog.info(getClass(), "liveUrl:" + liveStreamer.getTitle());
				//等一下再启动预览
				uiHandler.postDelayed(new Runnable() {
					public void run() {
						setCameraMode(4);
						startPreview();
					}
				}, 1000);
			} else {
				setCameraMode(0);
			}
		}
	}
	
	final class ConnectionInfo {

		int startValue, endValue;

		String text;
	}
	
	/**
	 * Shows the elapsed live time in a text view, refreshed every second.
	 */
	final class ElapsedTimeUpdater implements Runnable {

		String label;

		int intervalMs;

		TextView timeView;

		ElapsedTimeUpdater(TextView textView, String label) {
			timeView = textView;
			this.label = label;
			intervalMs = 1000;
		}

		@Override
		public final void run() {
			// While recording is paused, the clock is frozen and only the indicator is kept
			// visible. The check repeats every second.
			if (cameraView != null && cameraView.recording && cameraView.isPaused()) {
				Main.setVisibility(recordIndicator, View.VISIBLE);
				uiHandler.postDelayed(this, 1000);
				return;
			}
			// Paused time is left out of the shown time. For example, 65000 ms since start with
			// 5000 ms paused shows 60 s, and the stream is given 60 seconds.
			long elapsed = System.currentTimeMillis() - startTime - pausedDuration;
			elapsedMillis = elapsed;
			String timeString = TextFormatter.formatDuration(elapsed, false);
			liveStreamer.setStartTime(elapsedMillis / 1000);
			timeView.setText(timeString);
			uiHandler.postDelayed(this, intervalMs);
		}
	}

	private static final class ItemHolder {

		TextView label;

		ImageView icon;
	}

	private static final class IntPair {

		int width, height;
	}

	private void selectPanoramaMode(View view, int mode) {
		if (view != null) {
			view.setSelected(true);
		}
		// The mode is stored before the connection checks, so it stays set even when the failure
		// dialog is shown.
		this.currentMode = mode;
		panoramaController.setMode(mode);
		if (DeviceModels.isDockDevice(videoController)) {
			if (!panoramaController.isConnected()) {
				showDialog(getString(R.string.Invalid), getString(R.string.Dock_connection_failure), -1);
				if (view != null) {
					view.setSelected(false);
				}
				containerLayout.setVisibility(View.GONE);
				return;
			}
		} else if ("GIMBAL_22".equalsIgnoreCase(videoController.getDockManager().getModelName())) {
			if (!videoController.getDockManager().connected) {
				showDialog(getString(R.string.Invalid), getString(R.string.Dock_connection_failure), -1);
				if (view != null) {
					view.setSelected(false);
				}
				containerLayout.setVisibility(View.GONE);
				return;
			}
			if (mode == 10) {
				videoController.getDockManager().sendCommand(CommandBytes.PANORAMA_HORIZONTAL);
			} else if (mode == 20) {
				videoController.getDockManager().sendCommand(CommandBytes.PANORAMA_VERTICAL);
			} else if (mode == 40) {
				videoController.getDockManager().sendCommand(CommandBytes.PANORAMA_HORIZONTAL);
			}
		} else {
			// Other devices start the panorama here directly when the controller allows it. On
			// failure the container is left as it is.
			if (panoramaController.canStart()) {
				startPanorama();
				return;
			}
			showDialog(getString(R.string.Invalid), getString(R.string.Dock_connection_failure), -1);
			if (view != null) {
				view.setSelected(false);
			}
		}
	}

	private void selectShootMode(int mode) {
		// All three mode buttons are cleared first, and selectPanoramaMode selects the chosen one
		// again.
		if (findViewById(R.id.mode_horizontal) != null) {
			findViewById(R.id.mode_horizontal).setSelected(false);
		}
		if (findViewById(R.id.mode_360) != null) {
			findViewById(R.id.mode_360).setSelected(false);
		}
		if (findViewById(R.id.mode_vertical) != null) {
			findViewById(R.id.mode_vertical).setSelected(false);
		}
		AppConfig config = AppConfig.getInstance();
		// When orientation is restricted, no panorama may start at 90 or 270 degrees. The vertical
		// mode below is refused at those angles even without the restriction.
		if (config.isOrientationRestricted()) {
			if (dialogStyle == 90 || dialogStyle == 270) {
				showDialog(getString(R.string.Invalid), getString(R.string.noRecommand), -1);
				return;
			}
		}
		// Tapping the mode that is already running stops it and leaves it stopped. Tapping another
		// mode while one runs stops the current one and starts the new one.
		if (mode == 10) {
			if (!panoramaController.isRunning()) {
				selectPanoramaMode(findViewById(R.id.mode_horizontal), mode);
				return;
			}
			resetMode();
			if (panoramaController.getMode() != mode) {
				selectPanoramaMode(findViewById(R.id.mode_horizontal), mode);
			}
		} else if (mode == 20) {
			if (dialogStyle == 90 || dialogStyle == 270) {
				showDialog(getString(R.string.Invalid), getString(R.string.noRecommand), -1);
				return;
			}
			if (!panoramaController.isRunning()) {
				selectPanoramaMode(findViewById(R.id.mode_vertical), mode);
				return;
			}
			resetMode();
			if (panoramaController.getMode() != mode) {
				selectPanoramaMode(findViewById(R.id.mode_vertical), mode);
			}
		} else if (mode == 40) {
			if (panoramaController.isRunning()) {
				resetMode();
				if (panoramaController.getMode() == mode) {
					return;
				}
			}
			selectPanoramaMode(findViewById(R.id.mode_360), mode);
		}
	}
	
	private int computeProgress() {
		// Maps the camera zoom onto the bar's scale. For example, bar max 100, zoom 15 and max
		// zoom 30 give 50.
		return (int)((double)zoomSeekBar.getMax() * (double)cameraView.getZoom() / (double)cameraView.getMaxZoom());
	}
	
	private void syncSeekBar(final boolean autoHide) {
		if (null != zoomSeekBar) {
			if(cameraView.zoomSupported) {
				delayHandler.postDelayed(new Runnable() {
					public void run() {
						// Waits up to 50 × 100 ms, about five seconds, for the camera to report
						// its maximum zoom before the bar is positioned.
						int retryCount = 50;
						while(cameraView.getMaxZoom() == 0) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							retryCount--;
							if(retryCount <= 0) {
								break;
							}
						}
						// The listener is detached while the bar is moved in code, since
						// setProgress would otherwise report the change as if the user had dragged
						// it.
						zoomSeekBar.setOnSeekBarChangeListener(null);
						zoomSeekBar.setProgress(computeProgress());
						zoomSeekBar.setOnSeekBarChangeListener(zoomChangeListener);
						if (autoHide) {
							autoHideSeekBar();
						}
					}
				}, 100);
			} else {
				zoomSeekBar.setVisibility(View.GONE);
			}
		}
	}
	
	private void autoHideSeekBar() {
		AppConfig config = AppConfig.getInstance();
		if (config.isNotShowZoomSeekBar()) {
			return;
		}
		if(zoomSeekBar != null && cameraView.zoomSupported) {
			// Every call pushes back the hide deadline. Only one watcher thread runs at a time,
			// because a new one is started only when focusThread is null.
			lastPressTime = System.currentTimeMillis();
			zoomSeekBar.setVisibility(View.VISIBLE);
			if(focusThread == null) {
				focusThread = new Thread(new Runnable() {
					public void run() {
						// This is checked once a second, so the bar hides between three and four
						// seconds after the last call.
						while(System.currentTimeMillis() - lastPressTime < 3000) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						focusThread = null;
						if(!isFinishing()) {
							// Hiding is posted to delayHandler so the bar is changed on the thread
							// that created the handler, the activity's UI thread.
							delayHandler.post(new Runnable() {
								public void run() {
									zoomSeekBar.setVisibility(View.GONE);
								}
							});
						}
					}
				});
				focusThread.start();
			}
		}
	}
	
	/**
	 * 暂停“取景/馈送/圆圈”
	 */
	final void pauseViews() {
		if (faceView != null) {
			faceView.onPreviewStopped();
		}
		if (null != faceSurfaceView) {
			faceSurfaceView.stopAll();
		}
		
		if (null != cameraController && !cameraView.recording) {
			cameraController.stopPreview();
		}
		
		if (null != objectTrackView) {
			objectTrackView.stop();
		}
	}
	
	public final void reset() {
		// Popups and menus are removed before the views are paused. The face views are re-enabled
		// afterwards only if the camera is ready.
		containerLayout.removeAllViews();
		pauseViews();
		hideToolbar();
		containerLayout.setVisibility(View.GONE);
		containerLayout.setTag(null);
		resetMode();
		if (null != faceView) {
			faceView.setPreviewEnabled(isCameraActive());
		}
		if (null != faceSurfaceView) {
			faceSurfaceView.setDetectEnabled(isCameraActive());
		}
	}
	
	final boolean isCameraActive() {
		if (null != cameraController) {
			return cameraController.isReady();
		}
		return false;
	}
	
	final void refreshDock() {
		if (null != gestureCaptureHelper) {
			gestureCaptureHelper.refresh();
		}
		updateLockState();
	}

	final void updateLockState() {
		if (null != lockButton) {
			lockButton.setSelected(com.torrodor.control.FaceSettings.isEnabled(Main.this));
		}
	}
	
	final void toggleDockState() {
		if (null != gestureCaptureHelper) {
			if (com.torrodor.control.FaceSettings.isEnabled(Main.this)) {
				gestureCaptureHelper.enable();
			} else {
				gestureCaptureHelper.disable();
			}
		}
		refreshDock();
	}
	
	/**
	 * After refreshing, the gesture helper is always disabled, and it is also reset when face
	 * settings are off.
	 */
	final void onDockReady() {
		refreshDock();
		if (null != gestureCaptureHelper) {
			if (!com.torrodor.control.FaceSettings.isEnabled(this)) {
				gestureCaptureHelper.reset();
			}
			gestureCaptureHelper.disable();
		}
	}

	final void resumeViews() {
		captureControl.resume();
		if (null != cameraView) {
			cameraView.resumePreview();
		}
		if (null != faceView) {
			faceView.onPreviewStarted();
		}
		if (null != faceSurfaceView) {
			faceSurfaceView.startAll();
		}
	}
	
	/**
	 * Builds the settings panel items inside the panel container.
	 */
	final List <PanelItem> buildPanelItems() {
		RelativeLayout parentView = (RelativeLayout) containerLayout2.findViewById(R.id.panel_container);
		
		return cameraHelper.buildMenuItems(Main.this, parentView, new com.torrodor.control.CameraCallback() {
			
			@Override
			public void onExposureChanged() {
				cameraView.setExposure(PreferenceStore.getExposureValue(Main.this));
				captureControl.updateRingPosition();
			}
			
			@Override
			public void onPanelAction() {
				handlePanelAction();
			}
			
			@Override
			public void onApplyPictureSize() {
				cameraView.applyPictureSize();
			}

			@Override
			public void onCountdownHidden() {
				countdownController.hide();
				disableControls();
			}

			@Override
			public void onDockRequested() {
				onDockReady();
			}

			@Override
			public void onFaceTrackingToggled() {
				if (CameraView.isFaceTrackingEnabled(Main.this)) {
					initScanAnimation();
				} else {
					stopScanAnimation();
				}
			}

			@Override
			public void onIdle() {
				
			}

			@Override
			public void onReleaseFaceViews() {
				releaseFaceViews();
			}

			@Override
			public void onBluetoothChanged() {
				if (PreferenceStore.getBluetoothHeadset(Main.this)) {
					BluetoothScoController.getInstance().enableScoAudio();
				} else {
					BluetoothScoController.getInstance().disableScoAudio();
				}
			}
			
		});
	}
	
	/**
	 * flashMode 1 is auto, 2 is on and 3 is off. The buttons are rotated one by one only when not
	 * reparented; otherwise positionPopup rotates the whole menu.
	 */
	final void showFlashMenu() {
		View flashMenu = LayoutInflater.from(this)
				.inflate(R.layout.flash_menu, containerLayout, false);
		positionPopup(flashIcon, flashMenu);

		final View autoFlashButton = flashMenu.findViewById(R.id.flash_auto);
		final View onFlashButton = flashMenu.findViewById(R.id.flash_on);
		final View offFlashButton = flashMenu.findViewById(R.id.flash_off);
		
		View.OnClickListener flashClickListener = new View.OnClickListener() {
			public void onClick(View view) {
				// All three are cleared first so exactly one stays selected after the click.
				autoFlashButton.setSelected(false);
				onFlashButton.setSelected(false);
				offFlashButton.setSelected(false);
				int viewId = view.getId();
				if (viewId == R.id.flash_auto) {
					flashMode = 1;
				} else if (viewId == R.id.flash_on) {
					flashMode = 2;
				} else if (viewId == R.id.flash_off) {
					flashMode = 3;
				}
				
				if (flashMode == 1) {
					autoFlashButton.setSelected(true);
				} else if (flashMode == 2) {
					onFlashButton.setSelected(true);
				} else if (flashMode == 3) {
					offFlashButton.setSelected(true);
				}
				updateFlashIcon();
				cameraView.setFlashMode(flashMode);
				// Analytics
				GaReporter.getInstance().reportFlash(videoController.getDockManager(), flashMode);
			}
		};
		
		autoFlashButton.setOnClickListener(flashClickListener);
		onFlashButton.setOnClickListener(flashClickListener);
		offFlashButton.setOnClickListener(flashClickListener);
		
		if (flashMode == 1) {
			autoFlashButton.setSelected(true);
		} else if (flashMode == 2) {
			onFlashButton.setSelected(true);
		} else if (flashMode == 3) {
			offFlashButton.setSelected(true);
		}
		
		if (!childReparented) {
			setViewRotation(autoFlashButton, dialogStyle);
			setViewRotation(onFlashButton, dialogStyle);
			setViewRotation(offFlashButton, dialogStyle);
		}
	}
	// Update the flash icon
	final void updateFlashIcon() {
		if (flashMode == 1) {
			flashIcon.setImageResource(R.drawable.allproj_flashlight_auto);
		} else if (flashMode == 2) {
			flashIcon.setImageResource(R.drawable.allproj_flashlight_on);
		} else if(flashMode == 3){
			flashIcon.setImageResource(R.drawable.allproj_flashlight_off);
		}
	}
	// Load the last photograph in the gallery to the display screen button
	private void loadGalleryThumbnail() {
		if (detectIcon != null) {
			File file = null;
			// Uses the first image of the first album. It falls back to the gallery icon when
			// there is none, when the path is not a file, or when decoding yields no bitmap.
			List<AlbumItem> albums = AlbumLoader.getAlbums(true);
			if (albums.size() > 0) {
				AlbumItem albumItem = albums.get(0);
				List<ImageItem> images = albumItem.getImages();
				if (images.size() > 0) {
					ImageItem imageItem = images.get(0);
					file = new File(imageItem.getPath());
				}
			}
			Bitmap bitmap = null;
			if (null != file && file.isFile()) {
				bitmap = imageLoader.loadBitmapWithOptions(file, new com.c.a.b.a.e(previewSize, previewSize));
			}
			
			if (null == bitmap) {
				detectIcon.setImageResource(R.drawable.allproj_media_gallery);
			} else {
				detectIcon.setImageBitmap(bitmap);
			}
		}
	}
	
	// Places the popup beside the side bar that holds the anchor view, centred on the anchor
	private void positionPopup(View view, View popupView) {
		// Places the popup beside whichever side bar holds the anchor, centred on it vertically.
		// The anchor must sit somewhere under homeLayout or bottomBar3, because the loop below
		// climbs parents until it reaches one of them.
		RelativeLayout.LayoutParams popupParams = (RelativeLayout.LayoutParams) popupView.getLayoutParams();
		popupView.measure(popupParams.width, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupParams.height = popupView.getMeasuredHeight();
		// This is the anchor's centre in its parent's coordinates. For example, top 100 and bottom
		// 160 give 130, so a 200 px popup gets topMargin 30.
		int anchorCenterY = ( view.getTop() + view.getBottom() ) / 2;
		int rightMargin = 0;
		int leftMargin = 0;
		if (view.getParent() == homeLayout) {
			leftMargin = homeLayout.getWidth();
		} else if (view.getParent() == bottomBar3) {
			rightMargin = bottomBar3.getWidth();
		} else {
			ViewGroup parent = (ViewGroup)view.getParent();
			// For a nested anchor, each ancestor's top is added so the centre ends up in the side
			// bar's coordinates.
			anchorCenterY += parent.getTop();
			while(parent.getParent() != homeLayout && parent.getParent() != bottomBar3) {
				parent = (ViewGroup)parent.getParent();
				anchorCenterY += parent.getTop();
			}
			// If the bar has several children, the popup clears the whole bar width. If it has
			// only one, the popup stops at the edge of the anchor's own container.
			if(((ViewGroup)parent.getParent()).getChildCount() > 1) {
				if (parent.getParent() == homeLayout) {
					leftMargin = homeLayout.getWidth();
				} else if (parent.getParent() == bottomBar3) {
					rightMargin = bottomBar3.getWidth();
				}
			} else {
				if (parent.getParent() == homeLayout) {
					leftMargin = parent.getRight();
				} else if (parent.getParent() == bottomBar3) {
					rightMargin = bottomBar3.getWidth() - parent.getLeft();
				} 
			}
		}
		popupParams.leftMargin = leftMargin;
		popupParams.rightMargin = rightMargin;

		popupParams.topMargin = anchorCenterY	- popupParams.height / 2;
		containerLayout.addView(popupView);
		
		// Arrow pointing at the anchor, added only when its layout gives it a size
		View popupEx = null;
		// A positive left margin means the anchor is on the left bar, so the arrow points left.
		if (popupParams.leftMargin > 0) {
			popupEx = LayoutInflater.from(this).inflate(R.layout.popup_arrow_left, containerLayout, false);
		} else {
			popupEx = LayoutInflater.from(this).inflate(R.layout.popup_arrow_right, containerLayout, false);
		}
		
		RelativeLayout.LayoutParams exParams = (RelativeLayout.LayoutParams) popupEx.getLayoutParams();
		// The arrow is added only when its layout gives it a fixed size. The popup is then pushed
		// out by the arrow's width so the two sit side by side.
		if (exParams.height > 0 || exParams.width > 0) {
				exParams.topMargin = anchorCenterY	- exParams.height / 2;
				exParams.leftMargin = popupParams.leftMargin;
				exParams.rightMargin = popupParams.rightMargin;
				if (popupParams.leftMargin > 0) {
					popupParams.leftMargin += exParams.width;
				} else {
					popupParams.rightMargin += exParams.width;
				}
			containerLayout.addView(popupEx);
		}
		
		if (childReparented) { 
			if (dialogStyle == 90 || dialogStyle == 270) {
				if(popupParams.leftMargin > 0) {
					// After a 90 or 270 degree rotation, the popup's width and height swap on
					// screen, so it is shifted by half their difference. For example, height 300
					// and width 200 move it 50 px further out.
					popupParams.leftMargin += (popupParams.height - popupParams.width) / 2;
				} else {
					popupParams.rightMargin += (popupParams.height - popupParams.width) / 2;
				}
			} else {
				// Clamp so the popup stays between the container's top and the bottom of
				// bottomBar3.
				if (popupParams.topMargin < 0 ) {
					popupParams.topMargin = 0;
				} else if (popupParams.topMargin + popupParams.height > bottomBar3.getBottom()) {
					popupParams.topMargin = bottomBar3.getBottom() - popupParams.height;
				}
			}
			setViewRotation(popupView, dialogStyle);
		} else {
			if (popupParams.topMargin < 0 ) {
				popupParams.topMargin = 0;
			} else if (popupParams.topMargin + popupParams.height > bottomBar3.getBottom()) {
				popupParams.topMargin = bottomBar3.getBottom() - popupParams.height;
			} 
		}
	}

	final void clearModeButtons() {
		setButtonSelected(R.id.mode_video, false);
		setButtonSelected(R.id.mode_photo, false);
		setButtonSelected(R.id.mode_timelapse, false);
		setButtonSelected(R.id.mode_live, false);
	}
	
}
