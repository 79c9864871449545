package com.torrodor.integration;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.torrodor.ble.BleDeviceController;
import com.torrodor.ble.controller.DeviceInfo;
import com.torrodor.camare.ObjectTrackView;
import com.torrodor.camare.TrackingManager;
import com.torrodor.camera.CameraController;
import com.torrodor.camera.CameraParams;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.FaceSurfaceView;
import com.torrodor.camera.FaceView;
import com.torrodor.capture.CaptureControl;
import com.torrodor.analytics.AppConfig;
import com.torrodor.analytics.BluetoothDeviceScanner;
import com.torrodor.analytics.TextFormatter;
import com.torrodor.device.DeviceConnector;
import com.torrodor.dialog.RotateAlertDialog;
import com.torrodor.dialog.RotationHud;
import com.torrodor.gui.BroadcastLiveActivity;
import com.torrodor.gui.CreateYtLiveActivity;
import com.torrodor.gui.PanoramaActivity;
import com.torrodor.lib.CustomActivity;
import com.torrodor.lib.Utils;
import com.torrodor.panorama.PanoramaCapture;
import com.torrodor.util.DeviceModels;
import com.torrodor.util.ProductPrefs;
import com.torrodor.product.ProductSettings;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.settings.SettingsManager;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.gui.LifecycleListener;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.view.VerticalSeekBar;
import java.util.Map;

public class Main extends CustomActivity implements LifecycleListener {

    private RelativeLayout controlBar;
    private VerticalSeekBar zoomSeekBar;
    RelativeLayout containerLayout;
    FrameLayout previewFrame;
    FrameLayout overlayFrame;
    private RotateLayout topRotateLayout;
    RotateLayout bottomRotateLayout;
    private RotateLayout centerRotateLayout;
    ImageView thumbnailImage;
    ImageView recordIndicator;
    ImageView statusIcon;
    ImageView modeIcon;
    ImageView settingsIcon;
    TextView recordTimeText;
    long startTime;
    int recordMode;
    FaceView faceView;
    BleDeviceController deviceController;
    CameraController cameraController;
    PanoramaCapture panoramaController;
    View liveMenuView;
    View bottomPanel;
    ImageView liveBroadcastButton;
    private ImageView gridButton;
    private ProductSettings productSettings;
    SettingsManager settingsManager;
    private TextView statusText;
    ObjectTrackView objectTrackView;
    FaceSurfaceView faceSurfaceView;
    boolean childReparented;
    private TextView labelText;
    private int currentMode;
    CaptureControl captureControl;
    private long lastActionTime;
    boolean connecting;
    private Toast toast;
    long lastDockScan;
    long lastFrameMillis;
    DeviceConnector deviceConnector;
    private BluetoothDeviceScanner bleScanner;
    CameraView cameraView;
    ImageView optionsButton;
    private View rootView;
    ViewGroup contentGroup;
    private ImageView gridButton2;
    ImageView faceIcon;
    ImageView flashImage;
    ImageView obstacleButton;
    private ImageView waypointButton;
    private View topShade;
    private View bottomShade;
    Handler uiHandler = new Handler();
    Handler delayHandler = new Handler();
    int dialogStyle = 0;
    int screenRotation = 0;
    private RotateAlertDialog confirmDialog = null;
    private boolean dialogVisible = false;
    private Runnable reloadTask = new Runnable() {
        @Override
        public final void run() {
            if (Main.this.bluetoothAdapter != null) {
                Main.this.stopScan();
            }
        }
    };
    private Runnable dismissDialog = new Runnable() {
        @Override
        public final void run() {
            if (RotationHud.hasInstance() && RotationHud.getDialog().isShowing()) {
                RotationHud.getDialog().dismiss();
            }
        }
    };
    /**
     * Minimum gap between connection attempts, tracked separately for docks and remotes.
     */
    long captureIntervalMs = 1000L;
    private Runnable scanStopTask = new Runnable() {
        @Override
        public final void run() {
            Main.this.stopDeviceScan();
        }
    };

    private void releaseFaceViews() {
        if (this.faceView != null) {
            this.faceView.chooseScale();
        }

        if (this.faceSurfaceView != null) {
            this.faceSurfaceView.updateScaleFactor();
        }
    }

    final boolean isFrontCamera() {
        if (this.cameraView == null) {
            return false;
        }
        // Camera id 1 is treated as the front camera. With no camera view this returns false.
        return 1 == this.cameraView.getCameraId();
    }

    final void setupLiveButtons() {
        final View layout = LayoutInflater.from(this).inflate(R.layout.live_menu, containerLayout, false);

        positionPopup(liveBroadcastButton, layout);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.broadcast_live) {
                    startBroadcastLive();
                } else if (id == R.id.youtube_live) {
                    startYoutubeLive();
                }
            }
        };


        this.findViewById(R.id.broadcast_live).setOnClickListener(listener);

        this.findViewById(R.id.youtube_live).setOnClickListener(listener);
        // Rotation is applied to the live buttons only while their views have not been reparented.
        if (!this.childReparented) {
            this.rotateViewById(R.id.broadcast_live, this.dialogStyle);
            this.rotateViewById(R.id.youtube_live, this.dialogStyle);
        }
    }

    final void startBroadcastLive() {
        if (this.cameraView != null) {
            // The camera is released before the live activity starts, and the current camera
            // parameters are passed along in the intent. Request codes 101 and 102 tell the two
            // results apart.
            this.cameraView.releaseCamera();
        }

        Intent intent = new Intent(this, BroadcastLiveActivity.class);
        intent.putExtra(CameraParams.class.getCanonicalName(), this.cameraView.buildCameraParams());
        this.startActivityForResult(intent, 101);
        // Passing 0, 0 turns off the transition animation between the activities.
        this.overridePendingTransition(0, 0);
    }

    final void startYoutubeLive() {
        if (this.cameraView != null) {
            this.cameraView.releaseCamera();
        }

        Intent intent = new Intent(this, CreateYtLiveActivity.class);
        intent.putExtra(CameraParams.class.getCanonicalName(), this.cameraView.buildCameraParams());
        this.startActivityForResult(intent, 102);
        this.overridePendingTransition(0, 0);
    }

    /**
     * Deselects every toolbar button, including bottomPanel.
     */
    final void hideToolbar() {
        Main.setViewSelected(this.gridButton2, false);
        Main.setViewSelected(this.faceIcon, false);
        Main.setViewSelected(this.flashImage, false);
        Main.setViewSelected(this.obstacleButton, false);
        Main.setViewSelected(this.waypointButton, false);
        Main.setViewSelected(this.optionsButton, false);
        Main.setViewSelected(this.liveBroadcastButton, false);
        Main.setViewSelected(this.bottomPanel, false);
    }

    private void handleCameraCommand(int cmd) {
        // Codes 501 to 505 are handled only while cameraController exists, including 505, which
        // doesn't use it. Any other code is ignored.
        if (this.cameraController != null) {
            if (cmd == 501) {
                this.cameraController.onCommand501();
                return;
            } else if (cmd == 502) {
                this.cameraController.onCommand502();
                return;
            } else if (cmd == 503) {
                this.cameraController.onCommand503();
                return;
            } else if (cmd == 504) {
                this.cameraController.onCommand504();
                return;
            } else if (cmd == 505) {
                this.showObjectTrack();
                return;
            }
        }
        return;
    }

    private void updateTrackIcons() {
        if ((this.deviceController.getDockManager() != null) && (this.deviceController.getDockManager().connected)) {
            if (this.gridButton2 != null) {
                this.gridButton2.setImageResource(R.drawable.allproj_selector_fiebot_menu01);
            }

            if (this.gridButton != null) {
                this.gridButton.setImageResource(R.drawable.allproj_selector_fiebot_menu01);
            }

            if (this.faceView != null) {
                this.faceView.setFitPreview(DeviceModels.isDockDevice(this.deviceController));
            }

            if (this.faceSurfaceView != null) {
                this.faceSurfaceView.setFitMode(DeviceModels.isDockDevice(this.deviceController));
            }

            if (this.objectTrackView != null) {
                this.objectTrackView.setMirror(DeviceModels.isDockDevice(this.deviceController));
            }
        } else {
            if (this.gridButton2 != null) {
                this.gridButton2.setImageResource(R.drawable.allproj_selector_fiebot_menu01_off);
            }

            if (this.gridButton != null) {
                this.gridButton.setImageResource(R.drawable.allproj_selector_fiebot_menu01_off);
            }

            // A dock disconnect also cancels any panorama capture in progress.
            this.cancelPanorama();
        }
        return;
    }
    
    private void startDeviceScan(boolean force) {
    	if (this.deviceConnector != null && this.deviceConnector.isAvailable()) {
	    	// The scanner and its listener are created once, with the product chosen at that time.
	    	// Later calls reuse them.
	    	if (this.bleScanner == null) {
	    		this.bleScanner = new BluetoothDeviceScanner(this, ProductPrefs.getChoiceProduct(this));
	    		this.bleScanner.setListener(new BluetoothDeviceScanner.ScanListener() {
					
					@Override
					public void onScanUpdated(Map<String, BluetoothDevice> docks,
							Map<String, BluetoothDevice> remotes) {
						AppLog.info(getClass(), "ScanResult docks:"+docks.size()+" remote:"+remotes.size());
						if (deviceConnector != null) {
							deviceConnector.onScanResult(docks, remotes);
						}
					}
					
					@Override
					public void onScanUnavailable(boolean isBleEnabled, boolean isBluetoothEnabled) {
						// Without BLE support only a toast is shown. With Bluetooth unavailable
						// the activity also finishes, and otherwise audio cues are set up.
						if (!isBleEnabled) {
        					Toast.makeText(Main.this, "Device doesn't have BLE support!", Toast.LENGTH_LONG).show();
        				} else if (!isBluetoothEnabled) {
        					Toast.makeText(Main.this, "error_bluetooth_not_supported", Toast.LENGTH_SHORT).show();
        					Main.this.finish();
        				} else {
        					Main.initAudioCues(Main.this);
        				}
					}
					
					@Override
					public void onBluetoothReady() {
						
					}
				});
	    	}
	    	// Unless forced, no new scan starts while a connection is in progress.
	    	if (!force) {
	    		if (this.connecting) {
	    			return;
	    		}
	    	}
	    	this.bleScanner.startScan();
	    	if (this.deviceConnector != null) {
	    		this.deviceConnector.prepare();
	    	}
	        // The stop is re-posted on every scan start, so the scan runs until 3500 ms after the
	        // most recent call.
	        this.delayHandler.removeCallbacks(this.scanStopTask);
	        this.delayHandler.postDelayed(this.scanStopTask, 3500L);
    	}
    }
    
    final void stopDeviceScan() {
    	if (this.bleScanner != null) {
    		this.bleScanner.stopScan();
    	}
    	if (this.deviceConnector != null) {
    		this.deviceConnector.onScanStopped();
    	}
    }

    final void cancelPanorama() {
        if ((this.panoramaController != null) && (this.panoramaController.isCapturing())) {
            this.panoramaController.cancel();
            // handleBack is skipped while finishing, since the capture UI is being torn down
            // anyway.
            if (!this.isFinishing()) {
                this.captureControl.handleBack();
            }
        }
        return;
    }
    
    
    // Refreshes the recording time label once per interval.
    final class ElapsedTimeUpdater implements Runnable {
        TextView timeView;
        String label;
        int intervalMs;

        ElapsedTimeUpdater(TextView timeView, String label) {
            this.timeView = timeView;
            this.label = label;
            this.intervalMs = 1000;
        }

        @Override
        public final void run() {
            // While a recording is paused, the indicator stays visible and the label is frozen.
            // The check repeats every second until recording resumes.
            if ((cameraView != null) && (cameraView.recording) && (cameraView.isPaused())) {
                Main.setVisibility(recordIndicator, View.VISIBLE);
                uiHandler.postDelayed(this, 1000L);
                return;
            }

            // Elapsed time excludes paused time. Started 65,000 ms ago with 5,000 ms paused, it
            // shows 60,000 ms, and liveStreamer receives 60 seconds.
            long elapsedMs = System.currentTimeMillis() - startTime - pausedDuration;
            elapsedMillis = elapsedMs;
            String formatted = TextFormatter.formatDuration(elapsedMs, false);
            liveStreamer.setStartTime(elapsedMillis / 1000L);
            this.timeView.setText(formatted);
            uiHandler.postDelayed(this, this.intervalMs);
        }
    }

    private static final class ItemHolder {

        TextView label;
        ImageView icon;

        ItemHolder(byte b) {
            this();
        }

        private ItemHolder() {

        }
    }

    final class ConnectionInfo {
		String text;
		int startValue;
		int endValue;

        ConnectionInfo(byte b) {
            this();
        }

		private ConnectionInfo() {

        }
	}

    private static final class IntPair {
        int width;
        int height;

        IntPair(byte b) {
            this();
        }

        private IntPair() {

        }
    }



	private BluetoothAdapter bluetoothAdapter;
	private BluetoothAdapter.LeScanCallback scanCallback;
	/**
	 * Guards bluetoothAdapter and scanCallback between startScan and stopScan.
	 */
	private final Object lock = new Object();

	/**
	 * Starts an LE scan for the chosen product's dock, or its remote on plain model types. It does
	 * nothing once the activity is finishing or not resumed. A non-null bluetoothAdapter doubles
	 * as the "scan running" flag, so a call while a scan runs only extends its timeout.
	 */
	private void startScan(final boolean force) {
		if (this.isFinishing() || !isResumed()) {
			return;
		}
		synchronized (lock) {
			if (this.bluetoothAdapter == null) {
				if (force || !this.connecting) {
					// The adapter is fetched only while something is still unconnected: the dock,
					// or the remote on plain model types. Otherwise bluetoothAdapter stays null
					// and no scan starts.
					if ((this.deviceController.getDockManager() != null && !this.deviceController.getDockManager().connected)
							|| (DeviceModels.isPlainModelType(ProductPrefs.getChoiceProduct(this)) && this.deviceController.getRemoteManager() != null && !this.deviceController.getRemoteManager().connected)) {
						BluetoothManager manager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
						this.bluetoothAdapter = manager.getAdapter();
					}
					if (this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled()) {
						if (this.scanCallback == null) {
							this.scanCallback = new BluetoothAdapter.LeScanCallback() {

								@Override
								public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
									final boolean isPlainType = DeviceModels.isPlainModelType(ProductPrefs.getChoiceProduct(Main.this));
									// The scan has nothing left to find once the dock is connected
									// and, on plain model types, the remote too. A missing
									// controller also ends it.
									if (deviceController == null || (deviceController.isDockConnected() && (!isPlainType || deviceController.isRemoteConnected()))) {
										stopScan();
									} else if (DeviceModels.isMatchingDevice(Main.this, ProductPrefs.getChoiceProduct(Main.this), device)) {
									
										if (deviceController.getDockManager() == null || deviceController.getDockManager().connected) {
											return;
										}
										// Connection attempts to docks are throttled to one per
										// captureIntervalMs (1000 ms). A dock seen at 10,000 ms
										// and again at 10,600 ms queues only one attempt.
										if (!isFinishing() && delayHandler != null && isResumed() && System.currentTimeMillis() - lastDockScan > captureIntervalMs) {
											lastDockScan = System.currentTimeMillis();
											delayHandler.postDelayed(new Runnable() {
			
										        @Override
												public void run() {
										            // State is checked again inside the 100 ms delay
										            // because the activity may have paused, or the dock
										            // connected, since the advertisement arrived.
										            if (!isFinishing() && isResumed() && deviceController != null && deviceController.getDockManager() != null && !deviceController.getDockManager().connected) {
										            	DeviceInfo info = new DeviceInfo();
														info.setAddress(device.getAddress());
														info.setFirmwareVersion(BleDeviceController.getDeviceName(Main.this, device));
														info.setName("1");
														info.setEnabled(Utils.isDockEnabled(Main.this, device.getAddress()));
										                if (deviceController.initBluetooth()) {
										                	// Both scanners stop before the connect, so no
										                	// further match can queue a second attempt for the
										                	// same device while this one is under way.
										                	stopDeviceScan();
										                	Main.this.stopScan();
										                	deviceController.connectDock(info, new BleDeviceController.ConnectCallback() {
																
																@Override
																public void onResult(boolean success) {
																	
																}
															});
										                	if (deviceConnector != null) {
										                		deviceConnector.connectDock(info.getAddress());
																deviceConnector.commit();
															}
										                }
										            }
										        }
										    }, 100L);
										}
									} else if (DeviceModels.isRemoteDevice(Main.this, ProductPrefs.getChoiceProduct(Main.this), device) && isPlainType && (deviceController.getRemoteManager() != null && !deviceController.getRemoteManager().connected) && System.currentTimeMillis() - lastFrameMillis > captureIntervalMs) {
										// The remote throttle stamp is taken before the finishing
										// and resumed checks. A match seen while paused therefore
										// still blocks retries for one interval.
										lastFrameMillis = System.currentTimeMillis();
			
										if (!isFinishing() && delayHandler != null && isResumed()) {
											delayHandler.postDelayed(new Runnable() {
			
										        @Override
												public void run()
										        {
										            if (!isFinishing() && isResumed() && deviceController != null && deviceController.getRemoteManager() != null && !deviceController.getRemoteManager().connected) {
										            	DeviceInfo info = new DeviceInfo();
														info.setAddress(device.getAddress());
														info.setFirmwareVersion(BleDeviceController.getDeviceName(Main.this, device));
														info.setName("2");
														info.setEnabled(Utils.isRemoteEnabled(Main.this, device.getAddress()));
										                if (deviceController.initBluetooth()) {
										                	stopDeviceScan();
										                	Main.this.stopScan();
										                	deviceController.connectRemote(info, new BleDeviceController.ConnectCallback() {
																
																@Override
																public void onResult(boolean success) {
																	
																}
															});
										                	if (deviceConnector != null) {
										                		deviceConnector.connectRemote(info.getAddress());
																deviceConnector.commit();
															}
									                	}
									            	}
										        }
										    }, 100L);
										}
									}
								}
						    };
						}
						this.bluetoothAdapter.startLeScan(this.scanCallback);
					} else {
						// With Bluetooth disabled the adapter is dropped again, so the "scan
						// running" flag stays false and the next call retries from the start.
						this.bluetoothAdapter = null;
					}
				}
			}
			// Every running scan is stopped by reloadTask 3500 ms after the latest call. The
			// pending stop is removed first, so repeated calls push the deadline back instead of
			// stacking stops.
			if (this.bluetoothAdapter != null) {
				this.delayHandler.removeCallbacks(this.reloadTask);
				this.delayHandler.postDelayed(this.reloadTask, 3500L);
			}
		}
	}

	@SuppressWarnings("deprecation")
	final void stopScan() {
		synchronized (lock) {
			if (this.bluetoothAdapter != null) {
				bluetoothAdapter.stopLeScan(scanCallback);
				bluetoothAdapter = null;
				scanCallback = null;
			}
		}
	}

	private void notifyZoomUnsupported() {
		// Toasts must be shown on the main thread. Calls from other threads are posted to
		// delayHandler, and are dropped once the activity is finishing.
		if (DeviceInfo.isMainThread()) {
			this.showZoomToast();
		} else if (!this.isFinishing() && this.delayHandler != null) {
			this.delayHandler.post(new Runnable() {

				@Override
				public void run() {
					showZoomToast();
				}
			});
		}
	}

	private void showZoomToast() {
		// The previous toast is cancelled so repeated zoom attempts replace the message instead of
		// queuing several.
		if (this.toast != null) {
			this.toast.cancel();
		}

		this.toast = Toast.makeText(Main.this, R.string.gw_zoom_not_support, Toast.LENGTH_SHORT);
		this.toast.show();
	}

	private void refreshZoomBar() {
		if (this.zoomSeekBar == null) {
			return;
		} else if (DeviceInfo.isMainThread()) {
			this.syncZoomBar();
		} else if (!this.isFinishing() && this.delayHandler != null) {
			this.delayHandler.post(new Runnable() {
				@Override
				public void run() {
					syncZoomBar();
				}
			});
		}
	}

	private void syncZoomBar() {
		if (this.zoomSeekBar != null) {
			// The listener is detached while progress is set from code, so this programmatic
			// change is not handled as a user zoom change. It is attached again right after.
			this.zoomSeekBar.setOnSeekBarChangeListener(null);
			this.zoomSeekBar.setProgress(this.computeProgress());
			this.zoomSeekBar.setOnSeekBarChangeListener(this.zoomChangeListener);
			this.autoHideSeekBar();
		}
	}



	private void showPanoramaHint() {
		String panoramaLabel = TextFormatter.getPanoramaTypeLabel(this, this.currentMode);
		int mode = this.currentMode;
		boolean isDock = DeviceModels.isGimbalOrD1Record(this.deviceController.getDockManager());

        boolean isFrontCamera = this.isFrontCamera();
		String hint = null;
        // Modes 10, 40 and 20 pick the hint strings named for them, and any other mode falls back
        // to the generic hint. With a dock and the front camera, hint stays null.
        if (isDock) {
            if (!isFrontCamera) {
                if (mode == 10) {
                    hint = this.getString(R.string.gw_panorama_180_gimbal_hint);
                } else if (mode == 40) {
                    hint = this.getString(R.string.gw_panorama_180_center_gimbal_hint);
                } else if (mode == 20) {
                    hint = this.getString(R.string.gw_panorama_360_gimbal_hint);
                }

                if (TextUtils.isEmpty(hint)) {
                    hint = this.getString(R.string.Panorama_gimbal_hint);
                }
            }
        } else {
            if (mode == 10) {
                hint = this.getString(R.string.gw_panorama_180_hint);
            } else if (mode == 40) {
                hint = this.getString(R.string.gw_panorama_180_center_hint);
            } else if (mode == 20) {
                hint = this.getString(R.string.gw_panorama_360_hint);
            }

            if (TextUtils.isEmpty(hint)) {
                hint = this.getString(R.string.Panorama_hint);
            }
        }

        this.deviceController.requestRemoteData();
		Main.this.showDialog(panoramaLabel, hint, -1);

        AppConfig.getInstance();
        if (AppConfig.isNewPanorama()) {
            // The panorama activity starts 1600 ms later, after the 1000 ms hint shown above has
            // been dismissed. The camera is released just before the launch.
            this.delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cameraView.releaseCamera();

                    Intent intent = new Intent(Main.this, PanoramaActivity.class);
                    intent.putExtra("mode", panoramaController.getAngle());
                    intent.setFlags(0x20000);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            }, 1600L);
        } else {
            Main.this.captureControl.handleBack();
            Main.this.panoramaController.startCapture(stitchCallback);
        }
	}

    final boolean isDeviceConnected() {
        return (this.deviceController.getDockManager() != null) && (this.deviceController.getDockManager().connected);
    }

    final void showConnectDialog() {
        // The dialog is built only while confirmDialog is null, so repeated calls do not stack
        // dialogs. Both buttons call connectDock, and Connect first starts BLE.
        if (this.confirmDialog == null) {
            this.confirmDialog = new RotateAlertDialog(this, R.layout.connect_dialog);
            this.confirmDialog.rotate(this.screenRotation);
            this.confirmDialog.show(this.getString(R.string.Non_connected), this.getString(R.string.faceTracking_StartError), this.getString(R.string.Connect), new Runnable() {

                @Override
                public void run() {
                    Main.startBLE(Main.this);
                    Main.connectDock(Main.this);
                }
            }, this.getString(R.string.Cancel), new Runnable() {

                @Override
                public void run() {
                    Main.connectDock(Main.this);
                }
            });
        }
    }
    
    private void showDialog(String message, String hint, int showType) {
        Main.this.showDialogTimed(message, hint, showType, 1000);
    }
    
    final void showDialogTimed(String message, String hint, int showType, int durationMs) {
        RotationHud.getInstance(this);
        RotationHud.show(message, hint, showType);
        RotationHud.rotate(this.dialogStyle);
        // The pending dismissal is removed first so an earlier, shorter timer cannot close this
        // newer HUD before durationMs has passed.
        this.delayHandler.removeCallbacks(this.dismissDialog);
        this.delayHandler.postDelayed(this.dismissDialog, durationMs);
    }

    private void initTrackViews() {
        this.objectTrackView = (ObjectTrackView) this.findViewById(R.id.object_track_view);
        this.objectTrackView.setCameraView(this.cameraView);
        this.objectTrackView.setDataSource(this.deviceController);

        boolean isMirror = DeviceModels.isGimbalRecord(this.deviceController.getDockManager());
        // Mirroring applies to gimbal records and FieBot docks. The dock's model is read only when
        // the gimbal check fails.
        isMirror = !isMirror ? DeviceModels.isFieBotDock(this.deviceController.getDockManager().getModel()) : true;

        this.objectTrackView.setMirror(isMirror);
        this.labelText = (TextView) this.findViewById(R.id.track_label);

        Utils.setupTextView(this.labelText);
        // The same label serves as both the countdown and the hint view.
        this.objectTrackView.setCountdownView(this.labelText);
        this.objectTrackView.setHintView(this.labelText);

        this.objectTrackView.setCallback(this.settingsManager);

		this.bottomPanel = findViewById(R.id.track_toggle);
        if (this.bottomPanel != null) {
            this.bottomPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection state is read before hideToolbar runs, because hideToolbar
                    // clears bottomPanel's selection; reading it afterwards would always give
                    // false and the toggle could never hide the tracking view.
                    boolean selected = v.isSelected();
                    containerLayout.removeAllViews();
                    hideToolbar();
                    pauseViews();
                    TrackingManager.getInstance().stop();
                    if (selected) {
                        hideTrackingView();
                    } else {
                        showObjectTrack();
                    }
                }
            });
        }
    }
}
