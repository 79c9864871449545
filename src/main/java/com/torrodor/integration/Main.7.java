package com.torrodor.integration;

import android.annotation.SuppressLint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.torrodor.analytics.AppConfig;
import com.torrodor.analytics.GaReporter;
import com.torrodor.analytics.TextFormatter;
import com.torrodor.camare.LayoutAnimator;
import com.torrodor.camare.ObjectTrackView;
import com.torrodor.camare.TrackingManager;
import com.torrodor.camera.CameraController;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.FaceSurfaceView;
import com.torrodor.camera.FaceView;
import com.torrodor.capture.CaptureController;
import com.torrodor.control.FocusOverlay;
import com.torrodor.control.SensorTracker;
import com.torrodor.ble.BleDeviceController;
import com.torrodor.ble.CommandBytes;
import com.torrodor.dialog.AuxiliaryManager;
import com.torrodor.dialog.FaceTrackingDialog;
import com.torrodor.dialog.RotateAlertDialog;
import com.torrodor.gimbal.ScanController;
import com.torrodor.lib.CustomActivity;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.live.LiveItem;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.ui.R;
import com.torrodor.util.DeviceModels;
import com.torrodor.util.ProductPrefs;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.LifecycleListener;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfiedock.model.DockManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class Main extends CustomActivity implements LifecycleListener {

	/**
	 * This is read once when the class loads, so later config changes do not affect it.
	 */
	static final String galleryStyle = ConfigManager.getInstance().getString("GalleryUi", "ui");

	RelativeLayout containerLayout; 
	FrameLayout bottomFrame; 

	RotateLayout rotateLayout;
	private RotateLayout secondaryRotateLayout; 
	ImageView captureButton, recordIndicator, captureButton2; 
	long startTime; 
	int previewState;
	
	TextView statusText; 
	FaceView faceView; 

	BleDeviceController videoController; 
	CameraController cameraController; 
	View bottomPanel; 
	private LayoutAnimator captureHelper; 
	SensorTracker cameraStatus; 
	ImageView commentIcon; 
	RelativeLayout bottomBar2; 
	private RelativeLayout emoticonLayout; 
	TextView connectingText; 
	TextView counterText; 
	ElapsedTimeUpdater elapsedTimer; 

	Handler liveHandler; 
	AuxiliaryManager auxiliaryManager; 

	FaceTrackingDialog faceTrackingDialog; 
	private long lastTapTime; 
	
	CaptureController settingsManager; 
	private TextView statusText2; 
	private ImageView closerIcon; 

	ObjectTrackView objectTrackView; 
	FaceSurfaceView faceSurfaceView; 
	boolean childReparented; 
	
	ImageView flipButton; 
	FocusOverlay captureControl; 
	PopupWindow filterPopup; 
	PopupWindow modePopup; 
	ListView filterList; 
	View addPointButton; 
	PointAdapter menuAdapter; 
	private boolean awaitingPrimary; 
	private boolean awaitingSecondary; 
	private boolean isBusy; 
	boolean isCameraReady; 
	private int pendingX; 
	private int lastStatus; 
	private TextView debugText; 
	private Runnable countdownTask; 
	ScanController bleListener; 
	boolean cameraBusy; 
	boolean connecting; 
	boolean hasFaceSupport; 
	int lastMode; 

	CameraView cameraView; 
	int cameraMode; 
	int cameraSubMode; 

	Handler uiHandler = new Handler(); 
	ViewGroup homeLayout; 
	private int lastOrientation = 0; 
	private OrientationEventListener orientationListener = null; 
	int dialogStyle = 0; 
	private View overlayView = null; 
	ImageView flashButton; 
	private View exposurePanel = null; 
	private RotateAlertDialog confirmDialog = null; 
	RotateAlertDialog faceRecDialog = null; 
	private RotateAlertDialog exitDialog = null; 
	RotateAlertDialog networkErrorDialog = null; 
	RotateAlertDialog beautyPanel = null; 
	ImageView faceIcon; 
	
	private boolean isLandscape = false;
	private View flashMenuView; 
	ViewGroup bottomBar3; 
	/**
	 * The timer runs on a daemon thread so it does not keep the process alive.
	 */
	private Timer uiTimer = new Timer(true);
	private ImageView exitButton; 
	List<LiveItem> liveEntries = new ArrayList<>(); 
	
	ImageView betaIcon; 
	ImageView flashImage; 

	// Gives up waiting for the point values and restores the add button
	private final Runnable cancelGuideTask = new Runnable() {
		@Override
		public final void run() {
			// This only acts while countdownTask is still pending. The countdown clears that field
			// when it runs, so a timeout that fires afterwards does nothing.
			if (countdownTask != null) {
				uiHandler.removeCallbacks(countdownTask);
				awaitingPrimary = false;
				awaitingSecondary = false;
				countdownTask = null;
				addPointButton.setEnabled(true);
				WFApp.getInstance().dismissProgress();
			}
		}
	};

	List<ConnectionInfo> segments = new ArrayList<Main.ConnectionInfo>();

	long pausedDuration = 0L;

	// --------------------------------------------------------------------
	// Inner Classes
	// --------------------------------------------------------------------

	// Duration timer task
	 final class ElapsedTimeUpdater implements Runnable {

		TextView timeView; 
		
		String label; 
		
		int intervalMs;

		ElapsedTimeUpdater(final TextView view, final String text) {
			timeView = view;
			label = text;
			intervalMs = 1000;
		}

		@Override
		public final void run() {
			// While recording is paused, the indicator stays visible and the check repeats every
			// second without advancing the shown time.
			if (cameraView != null && cameraView.recording && cameraView.isPaused()) {
				setVisibility(recordIndicator, View.VISIBLE);
				uiHandler.postDelayed(this, 1000L);
				return;
			}
			// Paused time is subtracted so the display and the live stream start time count only
			// active recording.
			long elapsed = System.currentTimeMillis() - startTime - pausedDuration;
			elapsedMillis = elapsed;
			String text = TextFormatter.formatDuration(elapsedMillis, false);

			liveStreamer.setStartTime(elapsedMillis / 1000L);
			timeView.setText(text);
			// The task reschedules itself indefinitely. It stops only when its callbacks are
			// removed from uiHandler, as stopTracking does.
			uiHandler.postDelayed(this, intervalMs);
		}
	}

	private static final class ItemHolder {

		TextView label;

		ImageView icon;

		private ItemHolder() {
		}
	}

	final class ConnectionInfo {
		String text;
		
		int startValue;
		
		int endValue;

		private ConnectionInfo() {
		}
	}

	private static final class IntPair {

		int width;
		
		int height;

		private IntPair() {
		}
	}

	@SuppressLint("InflateParams")
	final void addCameraButtons() {
		View popupView = LayoutInflater.from(this).inflate(R.d.q, containerLayout, false);
		positionPopup(faceIcon, popupView);
		// 元件監聽事件
		OnClickListener listener = new OnClickListener() {

			@Override
			public final void onClick(View v) {
				hideControls();
				TrackingManager.getInstance().stop();
				int viewId = v.getId();

				// hideControls and the tracking stop above have already run even when there is no
				// controller. The PicBot reset below is skipped in that case.
				if (cameraController == null) {
					return;
				} else if (viewId == R.c.aQ) {
					hideTrackingView();
					cameraController.setFaceSingle();
					GaReporter.getInstance();
					GaReporter.reportFaceTrackingSingle(videoController.getDockManager());
				} else if (viewId == R.c.at) {
					hideTrackingView();
					cameraController.setFaceDouble();
					GaReporter.getInstance();
					GaReporter.reportFaceTrackingDouble(videoController.getDockManager());
				} else if (viewId == R.c.aI) {
					hideTrackingView();
					cameraController.setFaceMulti();
					GaReporter.getInstance();
					GaReporter.reportFaceTrackingMulti(videoController.getDockManager());
				} else if (viewId == R.c.aH) {
					hideTrackingView();
					cameraController.setFaceMove();
					GaReporter.getInstance();
					GaReporter.reportFaceTrackingMove(videoController.getDockManager());
				} else if (viewId == R.c.aJ) {
					
					// The object tracking views are created lazily. If creation leaves the view
					// null, the click only clears the mode.
					if (objectTrackView == null) {
						initTrackViews();
					}
					cameraController.clearMode();
					// Tapping the already selected object button turns object tracking off.
					if (v.isSelected() && objectTrackView != null) {
						hideTrackingView();
					} else if (objectTrackView != null) {
						showObjectTrack();
					}
				}

				// In the PicBot style, any choice also resets the mode icons and returns to camera
				// mode 0.
				if (galleryStyle.equals("PicBot")) {
					updateModeIcons(664);

					setEmoticonLayoutVisibility();
					setCameraMode(0);
				}
			}
		};

		// 加入監聽事件
		findViewById(R.c.aQ).setOnClickListener(listener);
		findViewById(R.c.at).setOnClickListener(listener);
		findViewById(R.c.aI).setOnClickListener(listener);
		findViewById(R.c.aH).setOnClickListener(listener);
		ImageView objectTrackButton = (ImageView) findViewById(R.c.aJ);
		if (objectTrackButton != null) {
			objectTrackButton.setOnClickListener(listener);
		}

		// Buttons are rotated here only when the child has not been reparented.
		if (!childReparented) {
			rotateViewById(R.c.aQ, dialogStyle);
			rotateViewById(R.c.at, dialogStyle);
			rotateViewById(R.c.aI, dialogStyle);
			rotateViewById(R.c.aH, dialogStyle);
			setViewRotation(objectTrackButton, dialogStyle);
		}
	}

	// Tracking Mode Button Menu
	final void addTrackingModeButtons() {
		View menuView = LayoutInflater.from(this).inflate(R.d.d, containerLayout, false);
		positionPopup(betaIcon, menuView);

		final ImageView gestureButton = (ImageView) findViewById(R.c.Q);
		final ImageView object2Button = (ImageView) findViewById(R.c.R);
		final ImageView objectButton = (ImageView) findViewById(R.c.S);

		OnClickListener listener = new OnClickListener() {

			@Override
			public final void onClick(View v) {
				int viewId = v.getId();
				cameraController.clearMode();
				if (viewId == R.c.Q) {
					// Selection toggles on each tap. Gesture tracking starts when the manager is
					// idle and stops when it is running.
					boolean selected = v.isSelected();
					if (selected) {
						v.setSelected(false);
					} else {
						v.setSelected(true);
					}
					hideTrackingView();
					if (!TrackingManager.getInstance().isRunning()) {
						GaReporter.getInstance();
						GaReporter.reportGesture(videoController.getDockManager(), true);
						showDialog("", getString(R.string.GestureBeta), R.drawable.allproj_v_hover);
						TrackingManager.getInstance().start3();
						cameraController.setFaceMove();
						return;
					}
					GaReporter.getInstance();
					GaReporter.reportGesture(videoController.getDockManager(), false);
					TrackingManager.getInstance().stop();
				} else if (viewId == R.c.S) {
					showDialog(null, getString(R.string.ObjectTrackBeta), R.drawable.allproj_object_hover);
					startObjectTracking(100);
				} else if (viewId == R.c.R) {
					showDialog(null, getString(R.string.ObjectTrackBeta), R.drawable.allproj_object2_hover);
					startObjectTracking(101);
				}
			}
		};
		gestureButton.setOnClickListener(listener);
		object2Button.setOnClickListener(listener);
		objectButton.setOnClickListener(listener);

	}

	@SuppressLint("InflateParams")
	final void addSpeedButtons() {
		View menuView; 
		if (ProductPrefs.isGimbalFamilyChoice(this)) {
			menuView = LayoutInflater.from(this).inflate(R.d.o, containerLayout, false);
		} else {
			menuView = LayoutInflater.from(this).inflate(R.d.n, containerLayout, false);
		}
		
		positionPopup(flashImage, menuView);
		
		OnClickListener listener = new OnClickListener() {

			@Override
			public final void onClick(View v) {
				int viewId = v.getId();
				dismissMenus();
				if (viewId == R.c.aR) {
					selectShootMode(10);
					GaReporter.getInstance();
					GaReporter.reportPanorama180(videoController.getDockManager());
				} else if (viewId == R.c.aT) {
					selectShootMode(20);
					GaReporter.getInstance();
					GaReporter.reportPanorama360(videoController.getDockManager());
				} else if (viewId == R.c.aU) {
					// no action for this button
				} else if (viewId == R.c.aS) {
					selectShootMode(40);
					GaReporter.getInstance();
					GaReporter.reportPanorama180Center(videoController.getDockManager());
				}
			}
		};
		
		findViewById(R.c.aR).setOnClickListener(listener);
		findViewById(R.c.aS).setOnClickListener(listener);
		findViewById(R.c.aT).setOnClickListener(listener);
		findViewById(R.c.aU).setOnClickListener(listener);

		if (!childReparented) {
			rotateViewById(R.c.aR, dialogStyle);
			rotateViewById(R.c.aS, dialogStyle);
			rotateViewById(R.c.aT, dialogStyle);
			rotateViewById(R.c.aU, dialogStyle);
		}
	}
	
	final boolean isSpecialModeAvailable() {
		DockManager dockManager = DockManager.getInstance();
		// The first of the user's models decides this, and the "M4 Lite" model never gets the
		// mode.
		if ("M4 Lite".equals(dockManager.getItem(dockManager.getMyModels().get(0)).getModelName())) {
			return false;
		}
		// Otherwise the mode needs the gimbal choice and a ready dock device whose model supports
		// it.
		if (ProductPrefs.isGimbalChoice(this) && DeviceModels.isDockDevice(videoController.getDockManager()) && videoController.getDockManager().ready) {
			AppConfig.getInstance();
			return AppConfig.isSupportMoveFastDock(videoController.getDockManager().getDeviceModel());
		}
		return false;
	}

	final void showMenuPopup() {
		if (filterPopup == null) {
			View contentView = getLayoutInflater().inflate(R.d.ab, null, false);

			// The popup fills the screen in both dimensions and takes focus.
			filterPopup = new PopupWindow(contentView, -1, -1, true);
			filterPopup.setBackgroundDrawable(new BitmapDrawable());
			filterPopup.setAnimationStyle(R.f.a);
			filterPopup.setOutsideTouchable(false);
			filterPopup.setFocusable(true);
			// This empty listener consumes taps on the backdrop so they do not reach views behind
			// the full-screen popup.
			contentView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Consume clicks on the background
				}
			});

			contentView.setFocusable(true);
			contentView.setFocusableInTouchMode(true);
			
			contentView.findViewById(R.c.ap).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					releaseMenuPopup();
					filterPopup.dismiss();
					releaseGuidePopup();
				}
			});
			contentView.findViewById(R.c.di).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// At least two points are required before capture can start.
					if (segments.size() > 1) {
						isBusy = true;
						startPointCapture();
						filterPopup.dismiss();
					} else {
						Toast.makeText(Main.this, R.string.gw_move_fast_video_point_less_2, Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			filterList = (ListView) contentView.findViewById(R.c.bE);
			segments.clear();
			menuAdapter = new PointAdapter();
			filterList.setAdapter(menuAdapter);

			addPointButton = LayoutInflater.from(this).inflate(R.d.ac, filterList, false);
			addPointButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button stays disabled until the countdown runs or cancelGuideTask fires
					// after 5000 ms. Both of those paths clear the two awaiting flags.
					addPointButton.setEnabled(false);
					awaitingPrimary = true;
					awaitingSecondary = true;
					countdownTask = new Runnable() {
						@Override
						public void run() {
							// This clears the field before applying values, so cancelGuideTask
							// becomes a no-op. It also removes the pending timeout so the progress
							// state is not reset afterwards.
							countdownTask = null;
							uiHandler.removeCallbacks(cancelGuideTask);
							setViewValue(pendingX, lastStatus);
						}
					};
					videoController.getDockManager().send(CommandBytes.commandSlot37);
					// Send the follow-up command 60 ms later
					uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							videoController.getDockManager().send(CommandBytes.commandSlot38);
						}
					}, 60L);
					WFApp.getInstance().showProgress(Main.this, null);
					uiHandler.postDelayed(cancelGuideTask, 5000L);
				}
			});
			filterList.addFooterView(addPointButton);
			
			filterPopup.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					// isBusy is set only when point capture starts. That dismissal keeps the menu
					// state, and every other dismissal resets it and restores the preview. The
					// flag is cleared after each dismiss.
					if (isBusy == false) {
						resetMenuState();
						if (cameraView != null) {
							cameraView.restoreCameraPreview();
						}
					}
					isBusy = false;
				}
			});
		}
		filterPopup.showAtLocation(findViewById(R.c.cn), Gravity.RIGHT, 0, 0);
	}

	// Shows the total duration for the given step and point value
	private void updateDurationText(int ms, int pointValue) {
		if (debugText != null) {
			// Calculate total time
			int pointTime = pointValue / ms;
			int hours = pointTime / 3600;
			int minutes = pointTime / 60 % 60;
			int seconds = pointTime % 60;
			// Build total time text
			StringBuilder 總時間Buffer = new StringBuilder();
			總時間Buffer.append("<font color=\"#00B1F6\">");
			if (hours < 10) {
				總時間Buffer.append(0);
			}
			總時間Buffer.append(hours);
			總時間Buffer.append(":");
			if (minutes < 10) {
				總時間Buffer.append(0);
			}
			總時間Buffer.append(minutes);
			總時間Buffer.append(":");
			if (seconds < 10) {
				總時間Buffer.append(0);
			}
			// A total under one second would read 00:00:00, so it is shown as 00:00:01 instead.
			// The leading zero has already been appended above.
			if (hours == 0 && minutes == 0 && seconds == 0) {
				總時間Buffer.append(1);
			} else {
				總時間Buffer.append(seconds);
			}
			總時間Buffer.append("</font>");
		
			debugText.setText(Html.fromHtml(getString(R.string.gw_move_fast_video_duration_title, 總時間Buffer.toString())));
		}	
	}

	// Stops the point-based recording once it ran longer than two seconds, or when forced
	private void stopPointRecording(boolean force) {
		// Calls within 2000 ms of the start, excluding paused time, are ignored unless forced. For
		// example, a stop 1500 ms in does nothing.
		if (System.currentTimeMillis() - startTime - pausedDuration > 2000L || force) {
			if (cameraView.isVideoMode()) {
				cameraView.restartRecording();
			} else {
				cameraView.finishCapture();
			}
			captureControl.handleBack();
			refreshDock();
			videoController.requestDockStatus();
			videoController.requestDockSync();
			resetMenuState();
		}
	}

	// Clears the point menu state and restores the main controls
	private void resetMenuState() {
		uiHandler.removeCallbacks(timerTask);
		rotateLayout.setVisibility(View.GONE);
		homeLayout.setVisibility(View.VISIBLE);
		bottomBar3.setVisibility(View.VISIBLE);
		setVisibility(bottomPanel, View.VISIBLE);
		// Nulling the popup makes the next showMenuPopup call build a new one, which also clears
		// segments.
		filterPopup = null;
		modePopup = null;
		filterList = null;
		addPointButton = null;
		menuAdapter = null;
		awaitingPrimary = false;
		awaitingSecondary = false;
		isBusy = false;
		isCameraReady = false;
		debugText = null;
		// The field is copied to a local so the pending run can be removed before the field is
		// nulled.
		Runnable countdownTask = this.countdownTask;
		if (countdownTask != null) {
			uiHandler.removeCallbacks(countdownTask);
			this.countdownTask = null;
		}
		ScanController bleListener = this.bleListener;
		if (bleListener != null) {
			bleListener.stop();
			this.bleListener = null;
		}
		videoController.requestDockSync();
		// commandSlot28 is sent 60 ms after the sync request, and only when the dock is ready.
		if (videoController.getDockManager() != null && videoController.getDockManager().ready) {
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					videoController.getDockManager().send(CommandBytes.commandSlot28);
				}
			}, 60L);
		}
	}

	// Stops the recording once it ran longer than two seconds, or when forced
	private void stopRecording(int mode, boolean force) {
		// A non-null bleListener means point-based recording, which has its own stop and reset
		// path instead of the mode change below.
		if (bleListener != null) {
			stopPointRecording(force);
			return;
		}
		if (System.currentTimeMillis() - startTime - pausedDuration > 2000L || force) {
			if (cameraView.isVideoMode()) {
				cameraView.restartRecording();
			} else {
				cameraView.finishCapture();
			}
			captureControl.handleBack();
			refreshDock();
			videoController.requestDockStatus();
			// Mode 408 returns to camera mode 1, and every other mode returns to 0.
			if (mode == 408) {
				setCameraMode(1);
			} else {
				setCameraMode(0);
			}
			stopCapture();
		}
	}

	final void stopTracking() {
		connecting = false;
		hasFaceSupport = false;
		cameraBusy = false;
		liveEntries.clear();

		// Pending live messages are removed before the timer stops so no queued update runs after
		// tracking ends.
		liveHandler.removeMessages(102);
		liveHandler.removeMessages(101);
		pauseTracking();
		uiHandler.removeCallbacks(elapsedTimer);
		cameraView.restartRecording();
		cameraView.cancelBitrateTimer();
	
		refreshDock();
		captureControl.handleBack();
		videoController.requestDockStatus();
		setCameraMode(5);
	}

	final void startTracking() {
		// In photo mode, if video face tracking is offered but not chosen, only a tip is shown and
		// tracking does not start.
		if (!cameraView.isVideoMode()) {
			AppConfig.getInstance();
			if (AppConfig.isVideoFaceTrackingChoice() && !PreferenceStore.isChoiceVideoFaceTracking(this)) {
				showDialog(null, getString(R.string.gw_tip_open_video_face_tracking), -1);
				return;
			}
		}
		cameraController.startTracking();
		captureControl.handleBack();
		setViewSelected(captureButton2, true);
		setViewSelected(commentIcon, true);
		videoController.requestRemoteData();
	}
	
	final void pauseTracking() {
		cameraController.stopTracking();
		cameraController.clearMode();
		setViewSelected(captureButton2, false);
		setViewSelected(commentIcon, false);
		// The dock sync is requested 60 ms later, and the controller is checked at run time.
		cameraView.postDelayed(new Runnable() {
			@Override
			public final void run() {
				if (videoController != null) {
					videoController.requestDockSync();
				}
			}
		}, 60L);
	
	}

	final void hideObjectTrack() {
		setViewSelected(flipButton, false);
		hideObjectTrackView();
	}
	
	private void hideTrackingView() {
		setViewSelectedById(R.c.aJ, false);
		setViewSelected(bottomPanel, false);
		hideObjectTrackView();
	}

	private void showObjectTrack() {
		// When the device is not connected, the connect dialog is shown but object tracking still
		// starts.
		if (!isDeviceConnected()) {
			showConnectDialog();
		} else {
			showDialog(getString(R.string.Object_Mode), getString(R.string.Tracking_object), -1);
		}
		if (faceView != null) {
			faceView.onPreviewStopped();
		}
		if (faceSurfaceView != null) {
			faceSurfaceView.stopAll();
		}
		cameraController.stopTracking();
		setViewSelectedById(R.c.aJ, true);
		setViewSelected(bottomPanel, true);
		showObjectTrackView(1);
		if (findViewById(R.c.aJ) != null) {
			lastMode = 505;
		}
	}

	private void hideObjectTrackView() {
		if (videoController != null) {
			videoController.requestDockSync();
		}
		if (objectTrackView != null) {
			objectTrackView.stop();
			objectTrackView.setVisibility(View.GONE);
		}
	}

	final void showObjectTrackView(int trackMode) {
		// This needs objectTrackView to be already created.
		objectTrackView.setVisibility(View.VISIBLE);
		objectTrackView.start2(trackMode);
		captureControl.handleBack();
	}

	/**
	 * The gimbal family switches to mode 1 when the matching prepare flag is set, and otherwise
	 * starts capture. The selfie stick always starts capture. Other products use the Fiebot flags,
	 * for video when subMode is 1 and the fast variant otherwise.
	 */
	final void selectCameraMode(int subMode) {
		cameraSubMode = subMode;
		if (ProductPrefs.isGimbalFamilyChoice(this)) {
			if (subMode == 1) {
				AppConfig.getInstance();
				if (AppConfig.isGimbalPrepareVideo()) {
					setCameraMode(1);
					return;
				}
			}
			if (subMode != 1) {
				AppConfig.getInstance();
				if (AppConfig.isGimbalPrepareVideoFast()) {
					setCameraMode(1);
					return;
				}
			}
		}
		if (ProductPrefs.isSelfieStickChoice(this) || ProductPrefs.isGimbalFamilyChoice(this)) {
			startCapture(cameraSubMode);
			return;
		}
		if (subMode == 1) {
			AppConfig.getInstance();
			if (AppConfig.isFiebotPrepareVideo()) {
				setCameraMode(1);
				return;
			}
		}
		if (subMode == 1) {
			startCapture(cameraSubMode);
			return;
		}
		AppConfig.getInstance();
		if (!AppConfig.isFiebotPrepareVideoFast()) {
			startCapture(cameraSubMode);
			return;
		}
		setCameraMode(1);
	}

	public final void setCameraMode(int mode) {
		// This local shadows the lastMode field, which is not changed here.
		int lastMode = cameraMode;
		// The preview is restored only on the change from mode 1 to mode 0. Re-setting the same
		// mode does nothing extra, though views are still refreshed.
		if (lastMode != mode && lastMode == 1 && mode == 0) {
			if (cameraView != null) {
				cameraView.restoreCameraPreview();
			}
		}
		cameraMode = mode;
		
		updateModeViews();
	}
}
