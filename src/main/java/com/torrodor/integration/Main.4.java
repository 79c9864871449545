package com.torrodor.integration;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.torrodor.analytics.AppConfig;
import com.torrodor.analytics.BluetoothDeviceScanner;
import com.torrodor.analytics.GaReporter;
import com.torrodor.analytics.TextFormatter;
import com.torrodor.ble.core.BleConnection;
import com.torrodor.ble.BleDeviceController;
import com.torrodor.camare.TrackingManager;
import com.torrodor.camera.CameraController;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.FaceView;
import com.torrodor.device.DeviceConnector;
import com.torrodor.dialog.ConnectDialog;
import com.torrodor.dialog.DialogHolder;
import com.torrodor.device2.DeviceInfo;
import com.torrodor.lib.CustomActivity;
import com.torrodor.panorama.PanoramaCapture;
import com.torrodor.reading.ReadingListener;
import com.torrodor.reading.ReadingParser;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.tools.Toolkit;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.gui.LifecycleListener;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that drives the camera UI and maps dock and remote BLE command codes to camera actions.
 */
public class Main extends CustomActivity implements LifecycleListener {
	RelativeLayout containerLayout;
	private RotateLayout firstForAllRotateLayout;
	RotateLayout secondForIndicatorRotateLayout;
	private RotateLayout mainRotateLayout;
	ImageView modeButton;
	ImageView captureButton2;
	long startTime;
	int counter;
	TextView statusText;
	FaceView faceView;
	BleDeviceController videoController;
	CameraController cameraController;
	PanoramaCapture panoramaController;
	RelativeLayout rotateParent;
	private long lastReset;
	Toolkit toolkit;
	boolean controlsEnabled;
	ImageView flipButton;
	private boolean awaitingFirstReading;
	private boolean awaitingSecondReading;
	private int firstReading;
	private int secondReading;
	private Runnable readingsReadyTask;
	ReadingListener bleListener;
	DeviceConnector deviceConnector;
	private BluetoothDeviceScanner bleScanner;
	CameraView cameraView;
	int cameraMode;
	int lastCameraMode;
	ImageView itemsButton;
	ImageView filterButton;
	private View popupView;
	ViewGroup toolbarGroup;
	ImageView faceIcon;
	ImageView flashButton;
	private ImageView exposureButton;
	View overlayView;
	private View topBar;
	private View bottomBar;
	private View leftPanel;
	private View rightPanel;
	private RelativeLayout panelLayout;
	Handler uiHandler = new Handler();
	int layoutMode = 1;
	Handler delayHandler = new Handler();
	private int cameraZoomStep = 0;
	private View exposurePanel = null;
	private ConnectDialog dockDialog = null;
	private ConnectDialog remoteDialog = null;
	private boolean isLandscape = false;
	private Toast debugToast = null;
	private boolean isClickPauseTime = false;
	private Timer clickTimer = new Timer(true);
	private Runnable dismissDialogTask = new Runnable() {
		@Override
		public final void run() {
			// Dismisses the shared dialog only when one is held and currently showing.
			if (DialogHolder.hasDialog() && DialogHolder.getDialog().isShowing()) {
				DialogHolder.getDialog().dismiss();
			}
		}
	};

	/**
	 * Elapsed time updater
	 */
	final class ElapsedTimeUpdater implements Runnable {

		TextView timeView;
		String text;
		int delay;

		ElapsedTimeUpdater(TextView view, String text) {
			this.timeView = view;
			this.text = text;
			this.delay = 1000;
		}

		@Override
		public final void run() {
			// While a recording is paused, the text is left frozen and the indicator stays
			// visible. It is rechecked every second.
			if (cameraView != null && cameraView.recording && cameraView.isPaused()) {
				Main.setVisibility(recordIndicator, View.VISIBLE);
				uiHandler.postDelayed(this, 1000L);
				return;
			}
			// Paused time is subtracted. For example, startTime 0, now 65000 and pausedDuration
			// 5000 give 60000 ms.
			long elapsed = System.currentTimeMillis() - startTime - pausedDuration;
			elapsedMillis = elapsed;
			String elapsedTimeText = TextFormatter.formatDuration(elapsed, false);
			// Integer division truncates, so 59999 ms reports 59 seconds.
			liveStreamer.setElapsedSeconds(elapsedMillis / 1000L);
			timeView.setText(elapsedTimeText);
			uiHandler.postDelayed(this, delay);
		}
	}

	private static final class ItemHolder {
		ImageView icon;
		TextView label;

		private ItemHolder() {}
	}

	final class OptionItem {
		String label;
		int iconId;
		int value;

		private OptionItem() {}
	}

	private static final class IntPair {
		int width;
		int height;

		private IntPair() {}
	}

	/**
	 * Registers the dock command, remote command, dock state and remote state handlers on
	 * videoController.
	 */
	private void setupDeviceCallbacks() {
		// 控制接收到的指令
		videoController.setDockStateCallback(new BleDeviceController.CommandCallback() {
			// These hold flags belong to this dock callback only. A 407 from the dock stops
			// threads started here, but not zoom threads started by the remote callback, which
			// have their own flags.
			boolean zoomOutHeld;
			boolean zoomInHeld;

			@Override
			public void onCommand(int command, byte[] data) {
				// Every dock command is ignored until cameraView exists.
				if (cameraView == null) return;
				switch (command) {
				case 104:
					debugToast.cancel();
					resetIdleTimer();
					onCameraFaceResume();
					containerLayout.removeAllViews();
					hideToolbar();
					pauseViews();
					TrackingManager.getInstance().stop();
					clearItemsList();
					selectCameraMode(0);
					break;
				case 105:
					debugToast.show();
					toggleConfirmDialog(exposurePanel);
					break;
				case 200:
					if (!faceIcon.isSelected()) {
						showPanoramaHint();
					}
					break;
				case 210:
					if (panoramaController.isCapturing()) {
						panoramaController.advance();
					}
					break;
				case 220:
					handleToggleCommand(false);
					break;
				case 230:
					handleDockShortcut();
					break;
				case 240:
					videoController.sendDockReply(getStatusReply());
					break;
				case 250:
					break;
				case 410:
					// Reads bytes 3 and 4, so the payload must be at least 5 bytes long or this
					// throws ArrayIndexOutOfBoundsException. Byte 4 equal to 0 selects the status
					// path; any other value selects the fault path.
					byte status = data[3];
					if (data[4] == 0) {
						updateStabilizerStatus(status);
					} else {
						updateStabilizerFault(status);
					}
					break;
				case 300:
					traceDockCommand();
					break;
				case 301:
					updateTrackIcons();
					setWrapContent();
					if (dockDialog != null) {
						dockDialog.close();
						clearDockDialog();
					}
					if (deviceConnector != null) {
						deviceConnector.setDockAddress((String) null);
						deviceConnector.stop();
						clearDeviceConnector();
					}
					break;
				case 260:
					DeviceInfo.appendToDeviceFile("BLE Command Transmission:"
							+ (System.currentTimeMillis() - lastReset) + "ms\n");
					break;
				case 261:
					// While both readings are awaited, each one clears its own flag and stores its
					// parsed value. The ready task is posted only by whichever reading arrives
					// second, so it runs once whatever the order. When no reading is awaited, the
					// raw payload goes to bleListener instead.
					if (awaitingFirstReading) {
						awaitingFirstReading = false;
						firstReading = ReadingParser.parseFirstReading(data);
						// both readings have arrived
						if (!awaitingSecondReading && readingsReadyTask != null) {
							uiHandler.post(readingsReadyTask);
						}
						break;
					}
					if (bleListener != null) {
						bleListener.onFirstReading(data);
					}
					break;
				case 262:
					if (awaitingSecondReading) {
						awaitingSecondReading = false;
						secondReading = ReadingParser.parseSecondReading(data);
						if (!awaitingFirstReading && readingsReadyTask != null) {
							uiHandler.post(readingsReadyTask);
						}
						break;
					}
					if (bleListener != null) {
						bleListener.onSecondReading(data);
					}
					break;
				case 263:
					if (bleListener != null) {
						bleListener.onFirstAck();
					}
					break;
				case 264:
					if (bleListener != null) {
						bleListener.onSecondAck();
					}
					break;
				case 265:
					showDockWarning();
					break;
				case 266:
					hideDockWarning();
					break;
				case 267:
					refreshDockState();
					break;
				case 271:
					resetIdleTimer();
					traceFaceTracking();
					// During recording, tracking controls are shown and reported only when no
					// bleListener is set. Otherwise the views are rebuilt for face tracking.
					if (cameraView.recording) {
						traceFaceTrackingRecording();
						if (bleListener == null) {
							showTrackingControls();
							GaReporter.getInstance().reportRemoteFaceTracking(videoController.getDockManager(),
									isCameraActive());
						}
						break;
					}
					traceFaceTrackingIdle();
					enableControls();
					resetCaptureMode();
					containerLayout.removeAllViews();
					hideToolbar();
					pauseViews();
					restoreMenus();
					if (findViewById(R.id.first_menu) != null) {
						refreshFirstMenu();
					}
					GaReporter.getInstance().reportRemoteFaceTracking(videoController.getDockManager(),
							isCameraActive());
					break;
				case 272:
					resetIdleTimer();
					traceSwitchCamera();
					// Commands 272 to 275 still log and reset the idle timer, but do nothing else
					// while recording.
					if (cameraView.recording) break;
					// The dock disconnect command clears the dock address before stopping the
					// connector.
					switchCamera();
					onCameraSwitched();
					GaReporter.getInstance().reportRemoteSwitchCamera(videoController.getDockManager(), isFrontCamera());
					break;
				case 273:
					resetIdleTimer();
					tracePanorama360();
					if (cameraView.recording) break;
					enableControls();
					resetCaptureMode();
					// Commands 273, 274 and 275 start the panorama with 10, 20 and 40
					// respectively.
					startPanorama(10);
					GaReporter.getInstance().reportRemotePanorama360(videoController.getDockManager());
					break;
				case 274:
					resetIdleTimer();
					tracePanorama180();
					if (cameraView.recording) break;
					enableControls();
					resetCaptureMode();
					startPanorama(20);
					GaReporter.getInstance().reportRemotePanorama180(videoController.getDockManager());
					break;
				case 275:
					resetIdleTimer();
					if (cameraView.recording) break;
					enableControls();
					resetCaptureMode();
					startPanorama(40);
					GaReporter.getInstance().reportRemotePanorama180Center(videoController.getDockManager());
					break;
				case 310:
				case 311:
				case 312:
					showPanoramaHint();
					break;
				case 400:
					videoController.onShutterCommand();
					resetIdleTimer();
					// In camera mode 1 the shutter does not capture; it returns to the mode used
					// before.
					if (cameraMode == 1) {
						setCameraMode(lastCameraMode);
						break;
					}
					// Tracking capture mode 1 during recording: with stop-video mode 1 the shutter
					// is treated as key 408, otherwise it only disables the capture button.
					if (cameraView.recording && AppConfig.getInstance().getTrackingCaptureMode() == 1) {
						if (AppConfig.getInstance().getStopVideoMode() == 1) {
							handleStopRequest(408);
							break;
						}
						disableCaptureButton();
						break;
					}
					if (cameraView.recording && AppConfig.getInstance().getTrackingCaptureMode() == 2) {
						// a second press within one second takes a photo, otherwise the timer handles a single press
						if (isClickPauseTime) {
							clickTimer.cancel();
							clickTimer = null;
							takeVideoPhotoHandler(command);
							GaReporter.getInstance().reportRemoteTakePic(videoController.getDockManager(),
									isFrontCamera());
							isClickPauseTime = false;
							break;
						}
						isClickPauseTime = true;
						// Each first press creates a fresh Timer, because a cancelled Timer cannot
						// schedule again.
						clickTimer = new Timer();
						TimerTask singlePressTask = new TimerTask() {
							@Override
							public final void run() {
								isClickPauseTime = false;
								// The TimerTask runs on the Timer's own thread, so the button
								// change is handed to the UI thread.
								Main.this.runOnUiThread(new Runnable() {
									@Override
									public final void run() {
										disableCaptureButton();
									}
								});
							}
						};
						clickTimer.schedule(singlePressTask, 1000L);
						break;
					}
					takeVideoPhotoHandler(command);
					GaReporter.getInstance().reportRemoteTakePic(videoController.getDockManager(), isFrontCamera());
					break;
				case 401:
					resetIdleTimer();
					if (cameraView.recording) {
						disableCaptureButton();
						break;
					}
					cameraController.prepareVideo();
					reset();
					// With remote video prepare on, the mode is not forced to 1. Mode 0 starts
					// capture with argument 1, and mode 1 goes back to mode 0.
					if (AppConfig.getInstance().isRemoteVideoPrepare()) {
						if (cameraMode == 0) {
							startCapture(1);
						} else if (cameraMode == 1) {
							selectCameraMode(0);
						}
						break;
					}
					setCameraMode(1);
					if (AppConfig.getInstance().isVideoFaceTrackingAuto()) {
						// The remote reset is requested 2 s after switching to mode 1, only when
						// auto face tracking is on.
						delayHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								videoController.requestRemoteReset();
							}
						}, 2000L);
					}
					GaReporter.getInstance().reportRemoteVideo(videoController.getDockManager(), isFrontCamera());
					break;
				case 402:
					if (cameraView.recording) {
						if (!cameraView.isPaused()) {
							pauseRecording();
						} else {
							resumeRecording();
						}
					}
					break;
				case 403:
					resetIdleTimer();
					zoomIn(true);
					GaReporter.getInstance().reportRemoteZoom(videoController.getDockManager(), true);
					break;
				case 404:
					resetIdleTimer();
					zoomInHeld = true;
					// Each 404 starts another thread calling zoomIn(false) every 50 ms, about 20
					// steps per second, until 407 clears the shared flag. Repeated 404s run
					// several loops at once.
					new Thread() {
						@Override
						public final void run() {
							while (zoomInHeld) {
								zoomIn(false);
								try {
									Thread.sleep(50L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}.start();
					GaReporter.getInstance().reportRemoteZoomHold(videoController.getDockManager(), true);
					break;
				case 405:
					resetIdleTimer();
					zoomOut(true);
					GaReporter.getInstance().reportRemoteZoom(videoController.getDockManager(), false);
					break;
				case 406:
					resetIdleTimer();
					zoomOutHeld = true;
					new Thread() {
						@Override
						public final void run() {
							while (zoomOutHeld) {
								zoomOut(false);
								try {
									Thread.sleep(50L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}.start();
					GaReporter.getInstance().reportRemoteZoomHold(videoController.getDockManager(), false);
					break;
				case 407:
					resetIdleTimer();
					zoomInHeld = false;
					zoomOutHeld = false;
					break;
				case 408:
					resetIdleTimer();
					handleRemoteKey(command);
					break;
				default:
					break;
				}
			}
		});

		videoController.setRemoteCallback(new BleDeviceController.CommandCallback() {
			boolean zoomOutHeld;
			boolean zoomInHeld;

			@Override
			public void onCommand(int command, byte[] data) {
				// Every remote command is ignored until cameraView exists.
				if (cameraView == null) return;
				switch (command) {
				case 10:
					resetIdleTimer();
					if (cameraMode == 1) {
						setCameraMode(lastCameraMode);
						break;
					}
					takeVideoPhotoHandler(command);
					GaReporter.getInstance().reportRemoteTakePic(videoController.getDockManager(), isFrontCamera());
					break;
				case 20:
					resetIdleTimer();
					if (cameraView.recording) {
						disableCaptureButton();
						break;
					}
					enableControls();
					resetCaptureMode();
					cameraController.prepareVideo();
					reset();
					// Same flow as dock command 401, but controls and capture mode are reset
					// before the video is prepared.
					if (!AppConfig.getInstance().isRemoteVideoPrepare()) {
						setCameraMode(1);
						if (AppConfig.getInstance().isVideoFaceTrackingAuto()) {
							delayHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									videoController.requestRemoteReset();
								}
							}, 2000L);
						}
						GaReporter.getInstance().reportRemoteVideo(videoController.getDockManager(), isFrontCamera());
						break;
					}
					if (cameraMode == 0) {
						startCapture(1);
					} else if (cameraMode == 1) {
						selectCameraMode(0);
					}
					break;
				case 50:
					resetIdleTimer();
					zoomInHeld = false;
					zoomOutHeld = false;
					break;
				case 90:
					handleToggleCommand(true);
					break;
				case 92:
					break;
				case 30:
					resetIdleTimer();
					zoomIn(true);
					GaReporter.getInstance().reportRemoteZoom(videoController.getDockManager(), true);
					break;
				case 31:
					resetIdleTimer();
					zoomInHeld = true;
					new Thread() {
						@Override
						public final void run() {
							while (zoomInHeld) {
								zoomIn(false);
								try {
									Thread.sleep(50L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}.start();
					GaReporter.getInstance().reportRemoteZoomHold(videoController.getDockManager(), true);
					break;
				case 40:
					resetIdleTimer();
					zoomOut(true);
					GaReporter.getInstance().reportRemoteZoom(videoController.getDockManager(), false);
					break;
				case 41:
					resetIdleTimer();
					zoomOutHeld = true;
					new Thread() {
						@Override
						public final void run() {
							while (zoomOutHeld) {
								zoomOut(false);
								try {
									Thread.sleep(50L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}.start();
					GaReporter.getInstance().reportRemoteZoomHold(videoController.getDockManager(), false);
					break;
				case 60:
					resetIdleTimer();
					if (cameraController.isStatusShown()) {
						statusText.setText("");
						statusText.setVisibility(View.GONE);
					}
					cameraController.enableIrMode();
					// The flag is set before the checks, so both checks depend only on the button
					// states. Active tracking is paused and object tracking hidden, each with the
					// IR tip.
					isLandscape = true;
					if (isLandscape && captureButton2.isSelected()) {
						pauseTracking();
						toggleIRTips(getString(R.string.IR_Mode),
								getString(R.string.Auto_tracking_remotes_IR),
								R.drawable.allproj_connection_02_hover);
					}
					if (isLandscape && flipButton.isSelected()) {
						hideObjectTrack();
						toggleIRTips(getString(R.string.IR_Mode),
								getString(R.string.Auto_tracking_remotes_IR),
								R.drawable.allproj_connection_02_hover);
					}
					GaReporter.getInstance().reportRemoteIr(videoController.getDockManager(), true);
					break;
				case 61:
					resetIdleTimer();
					// IR mode is kept on while captureButton2 is selected.
					if (captureButton2.isSelected()) break;
					cameraController.disableIrMode();
					isLandscape = false;
					GaReporter.getInstance().reportRemoteIr(videoController.getDockManager(), false);
					break;
				case 70:
					resetIdleTimer();
					handleRemoteKey(command);
					updateDockState();
					GaReporter.getInstance().reportRemoteKey70(videoController.getDockManager());
					break;
				case 71:
					resetIdleTimer();
					handleRemoteKey(command);
					updateDockState();
					GaReporter.getInstance().reportRemoteKey71(videoController.getDockManager());
					break;
				case 72:
					resetIdleTimer();
					handleRemoteKey(command);
					updateDockState();
					GaReporter.getInstance().reportRemoteKey72(videoController.getDockManager());
					break;
				case 73:
					resetIdleTimer();
					handleRemoteKey(command);
					updateDockState();
					GaReporter.getInstance().reportRemoteKey73(videoController.getDockManager());
					break;
				case 74:
					resetIdleTimer();
					handleRemoteKey(command);
					updateDockState();
					GaReporter.getInstance().reportRemoteKey74(videoController.getDockManager());
					break;
				case 75:
					resetIdleTimer();
					handleRemoteKey(command);
					updateDockState();
					GaReporter.getInstance().reportRemoteKey75(videoController.getDockManager());
					break;
				case 76:
					resetIdleTimer();
					handleRemoteKey(command);
					updateDockState();
					GaReporter.getInstance().reportRemoteKey76(videoController.getDockManager());
					break;
				case 77:
					resetIdleTimer();
					handleRemoteKey(command);
					updateDockState();
					GaReporter.getInstance().reportRemoteKey77(videoController.getDockManager());
					break;
				case 78:
					resetIdleTimer();
					handleRemoteKey(command);
					updateDockState();
					break;
				case 100:
					setWrapContent();
					if (deviceConnector != null) {
						// The remote disconnect command clears the remote address before stopping
						// the connector.
						deviceConnector.setRemoteAddress(null);
						deviceConnector.stop();
						clearDeviceConnector();
					}
					break;
				case 101:
					videoController.sendRemoteReply(getStatusReply());
					break;
				case 102:
					break;
				default:
					break;
				}
			}
		});

		videoController.setDockStateListener(new BleConnection.StateListener() {
			@Override
			public void onStateChanged(int status) {
				// Nothing is scheduled once the activity is finishing. The UI work is posted to
				// delayHandler, so it runs on the thread that created it.
				if (isFinishing() || delayHandler == null) return;
				delayHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bleScanner != null) {
							bleScanner.removeDeviceByAddress(videoController.getDockManager().getAddress());
						}
						if (deviceConnector != null) {
							deviceConnector.setDockAddress((String) null);
							deviceConnector.stop();
							clearDeviceConnector();
						}
						// Only when no device remains connected: recording tracking is stopped if
						// no bleListener is set. The connect dialog is shown unless a connector is
						// still connecting.
						if (!isDeviceConnected()) {
							resetIdleTimer();
							if (cameraView != null && cameraView.recording &&
									bleListener == null) {
								captureButton2.setSelected(false);
								pauseTracking();
							}
							if (deviceConnector == null || !deviceConnector.isConnecting()) {
								showConnectDialog();
							}
						}
						updateTrackIcons();
						setWrapContent();
					}
				});
			}
		});

		videoController.setRemoteStatusListener(new BleConnection.StateListener() {
			@Override
			public void onStateChanged(int status) {
				if (isFinishing() || delayHandler == null) return;
				delayHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bleScanner != null) {
							bleScanner.removeDeviceByAddress(videoController.getRemoteManager().getAddress());
						}
						if (deviceConnector != null) {
							deviceConnector.setDockAddress((String) null);
							deviceConnector.stop();
							clearDeviceConnector();
						}
						setWrapContent();
					}
				});
			}
		});
	}
}
