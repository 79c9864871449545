/*
 * Runs a live camera screen that keeps its controls upright as the phone turns and keeps looking
 * for a nearby Bluetooth dock while the screen is in front. initViews reads the camera choice from
 * the launching intent and sets the preview's rotation from the camera's mounting angle and the
 * window rotation. It also builds an orientation listener that feeds deviceOrientation into
 * updateRotation. onResume and onPause turn the listener and the dock scanner on and off, and the
 * shared resumed flag blocks scans and connects after a pause. Subclasses supply updateStatus and
 * use showTimedMessage, showDialog and exitLive.
 */
package com.torrodor.gui;

import android.bluetooth.BluetoothDevice;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.torrodor.analytics.BluetoothDeviceScanner;
import com.torrodor.ble.BleDeviceController;
import com.torrodor.camera.CameraParams;
import com.torrodor.dialog.RotateAlertDialog;
import com.torrodor.dialog.RotationHud;
import com.torrodor.lib.PrefsHelper;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.ui.R;
import com.torrodor.util.DeviceModels;
import com.torrodor.util.ProductPrefs;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;

import java.util.Map;

public abstract class CreateLiveBaseActivity extends MemberLoginBaseActivity {
	
	protected CameraParams cameraParams;
	private OrientationEventListener orientationListener;
	protected int deviceOrientation = 0;
	protected int inverseRotation = 0;
	protected int displayRotation = 0;
	protected Handler handler;
	private BluetoothDeviceScanner bluetoothScanner;
	/**
	 * Set in onResume and cleared in onPause; the delayed rescan, startScan and the scan listener
	 * all check it, so nothing scans or connects while the screen is paused.
	 */
	boolean resumed = false;
	
	protected CameraView cameraView;
	protected RelativeLayout previewContainer;
	
	BleDeviceController dockManager;
	private RotateLayout rotateLayout;
	protected RotateAlertDialog messageDialog;
	
	protected abstract void updateStatus();
	
	@Override
	protected final int getLayoutId() {
		return R.layout.activity_create_live;
	}

	@Override
	protected final void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, 
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		cameraParams = getIntent().getParcelableExtra(CameraParams.class.getCanonicalName());
		handler = new Handler();
		dockManager = new BleDeviceController(this);
		// On a disconnect, waits one second and rescans only if the dock is still disconnected and
		// the screen is still resumed, so a quick reconnect or a pause within that second cancels
		// the rescan.
		dockManager.setDockStateCallback(new BleDeviceController.DockStateCallback() {
			@Override
			public void onDockStateChanged(boolean connected) {
				if(connected){
					return;
				}
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(!dockManager.getDockManager().connected && resumed){
							startScan();
						}
					}
				}, 1000);
			}
		});
		
		cameraView = (CameraView)findViewById(R.id.camera_view);
		cameraView.setFrontCamera(cameraParams.isFrontCamera());
		int mDisplayOrientation;
		Camera.CameraInfo info = new Camera.CameraInfo();
        // Starts from camera 0 and walks the ids until one faces the wanted way; if none does,
        // info keeps whichever camera was read last.
        Camera.getCameraInfo(0, info);
        int wantedFacing = cameraParams.isFrontCamera() ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        for (int i = 0; i < Camera.getNumberOfCameras() && info.facing != wantedFacing; i++) {
        	Camera.getCameraInfo(i, info);
        }
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
        case Surface.ROTATION_0:
        	degrees = 0;
        	break;
        case Surface.ROTATION_90:
        	degrees = 90;
        	break;
        case Surface.ROTATION_180:
        	degrees = 180;
        	break;
        case Surface.ROTATION_270:
        	degrees = 270;
        	break;
        }
        // For example, a front camera mounted at 270 with the window at 90 gives (270+90)%360=0,
        // inverted to 0; a back camera at 90 with the window at 0 gives (90-0+360)%360=90.
        if(info.facing==Camera.CameraInfo.CAMERA_FACING_FRONT){
        	mDisplayOrientation = (info.orientation + degrees) % 360;
        	mDisplayOrientation = (360 - mDisplayOrientation) % 360;
        }else{
        	mDisplayOrientation = (info.orientation - degrees + 360) % 360;
        }
        cameraView.setRotation(mDisplayOrientation);
        
		rotateLayout = (RotateLayout)findViewById(R.id.rotate_layout);
		previewContainer = (RelativeLayout)rotateLayout.findViewById(R.id.preview_container);
		
		orientationListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int degree) {
				if(degree == OrientationEventListener.ORIENTATION_UNKNOWN) return;
				// Ignores readings within 60 degrees of the current snapped angle, measured the
				// short way round, then snaps to the nearest multiple of 90; e.g. at 270 a reading
				// of 340 gives diff 70, then 385/90*90=360, and %360 gives 0.
				int diff = Math.abs(degree - deviceOrientation);
				diff = Math.min(diff, 360 - diff);
				if(diff > 60) {
					degree = (degree + 45) / 90 * 90;
					degree = degree % 360;
					if(degree != deviceOrientation) {
						deviceOrientation = degree;
						updateRotation();
					}
				}
			}
		};
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		if(orientationListener.canDetectOrientation()) {
			orientationListener.enable();
		}
		// A scan is only started when no dock is connected yet.
		if(!dockManager.getDockManager().connected){
			startScan();
		}
		updateRotation();
		updateStatus();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		if(orientationListener.canDetectOrientation()) {
			orientationListener.disable();
		}
		RotationHud.dismiss();
		// The scanner is dropped so the next startScan builds a fresh one.
		if(bluetoothScanner != null){
			bluetoothScanner.stopScan();
			bluetoothScanner = null;
		}
	}
	
	@Override
	public void onBackPressed() {
		exitLive();
	}
	
	/**
	 * Releases the camera before finishing and finishes with no transition animation.
	 */
	protected final void exitLive() {
		cameraView.releaseCamera();
		finish();
		overridePendingTransition(0, 0);
	}
	
	private void updateRotation() {
		int tempDisplayRotation = 0;
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_0:
			tempDisplayRotation = 0;
			break;
		case Surface.ROTATION_90:
			tempDisplayRotation = 90;
			break;
		case Surface.ROTATION_180:
			tempDisplayRotation = 180;
			break;
		case Surface.ROTATION_270:
			tempDisplayRotation = 270;
			break;
		}
		// Adds the snapped device angle to the window rotation; e.g. device 90 with window 0 gives
		// displayRotation 90 and inverseRotation 270, which is the turn used for the HUD.
		displayRotation = (deviceOrientation + tempDisplayRotation) % 360;
		inverseRotation = (360 - displayRotation) % 360;
		applyRotation();
	}
	
	private void applyRotation() {
		if(rotateLayout != null) {
			rotateLayout.setOrientation(displayRotation);
		}
		if(messageDialog != null) {
			messageDialog.rotate(displayRotation);
		}
		if(RotationHud.isShowing()) {
			RotationHud.rotate(inverseRotation);
		}
	}
	
	protected final void showTimedMessage(String message, int duration) {
		// Shows the HUD with 0 as its duration and turns it by inverseRotation; the delayed
		// runnable dismisses it after duration ms, but only if it is still showing.
		RotationHud.getInstance(this);
		RotationHud.show(null, message, 0);
		RotationHud.rotate(inverseRotation);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(RotationHud.isShowing() && RotationHud.getDialog().isShowing()) {
					RotationHud.getDialog().dismiss();
				}
			}
		}, duration);
	}
	
	protected final void showDialog(String message, String positiveString, Runnable positiveAction, String negativeString, Runnable negativeAction) {
		// Reuses one dialog and resets it between uses, and turns it to the current
		// displayRotation before showing it; applyRotation keeps it turned afterwards.
		if(messageDialog == null) {
			messageDialog = new RotateAlertDialog(this, R.layout.dialog_rotate_alert);
		} else {
			messageDialog.reset();
		}
		messageDialog.rotate(displayRotation);
		messageDialog.show(null, message, positiveString, positiveAction, negativeString, negativeAction);
	}

	
	private void startScan(){
		if(!isFinishing() && resumed){
			// Any earlier scanner is stopped first so that only one scan runs. Each new listener
			// starts with lastMatchTime at 0, so the first match passes the one-second gate.
			if(bluetoothScanner != null){
				bluetoothScanner.stopScan();
			}
			bluetoothScanner = new BluetoothDeviceScanner(CreateLiveBaseActivity.this, ProductPrefs.getChoiceProduct(CreateLiveBaseActivity.this));
			bluetoothScanner.setListener(new BluetoothDeviceScanner.ScanListener() {
				private long lastMatchTime;
				@Override
				public void onScanUpdated(Map<String, BluetoothDevice> dockNearby,
						Map<String, BluetoothDevice> deviceNearby) {
					// While no dock is connected, tries each nearby dock in turn and stops at the
					// first one tryConnectDock accepts, checking the resumed flag again before
					// each entry. Once a dock is connected, further updates only stop the scan.
					if(dockManager.getDockManager() != null && !dockManager.getDockManager().connected){
						if(!isFinishing() && resumed){
							for (Map.Entry<String, BluetoothDevice> me : dockNearby.entrySet()) {
								if(isFinishing() || !resumed)
									break;
								
								if (tryConnectDock(CreateLiveBaseActivity.this, lastMatchTime, me.getValue())) {
									lastMatchTime = System.currentTimeMillis();
									break;
								}
							}
						}
					}else{
						if(bluetoothScanner!=null){
							bluetoothScanner.stopScan();
						}
					}
				}
				@Override
				public void onScanUnavailable(boolean noDevice,
						boolean noEnoughPermission) {
				}
				@Override
				public void onBluetoothReady() {
				}
			});
			bluetoothScanner.startScan();
		}
	}
	
	// Binds the first matching dock, at most once per second
	private static boolean tryConnectDock(CreateLiveBaseActivity context, long lastMatchTime, BluetoothDevice device) {
		// Returns false both for a device that does not match the chosen product and for a match
		// less than 1000 ms after the previous connect, so the caller moves on. On success it
		// connects, labels the dock, and stores its address and label.
		if (DeviceModels.isMatchingDevice(context, ProductPrefs.getChoiceProduct(context), device)) {
			if(System.currentTimeMillis()-lastMatchTime>1000){
				context.dockManager.getDockManager().connect(device, "1");
				context.dockManager.getDockManager().setLabel(BleDeviceController.getDeviceName(context, device));
				PrefsHelper.putPreference(context, "TorroDor", "Select_Dock_Address", device.getAddress());
				BleDeviceController.saveDeviceName(context, context.dockManager.getDockManager().getLabel(), device.getAddress());
				return true;
			}
		}
		return false;
	}
}
