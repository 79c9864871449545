package com.torrodor.integration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.torrodor.adapter.DurationAdapter;
import com.torrodor.adapter.SpeedAdapter;
import com.torrodor.analytics.AppConfig;
import com.torrodor.analytics.EventLogger;
import com.torrodor.analytics.SettingsIntentFactory;
import com.torrodor.analytics.TextFormatter;
import com.torrodor.ble.BleDeviceController;
import com.torrodor.camare.ObjectTrackView;
import com.torrodor.camera.CameraHelper;
import com.torrodor.camera.CameraParams;
import com.torrodor.camera.CameraView;
import com.torrodor.camera.FaceSurfaceView;
import com.torrodor.camera.FaceView;
import com.torrodor.device.control.DeviceCommand;
import com.torrodor.device.control.DeviceManager;
import com.torrodor.dialog.ConfirmDialog;
import com.torrodor.dialog.RotateAlertDialog;
import com.torrodor.gui.OptionDialog;
import com.torrodor.helper.DeviceHelper;
import com.torrodor.helper.DeviceSupport;
import com.torrodor.lib.CustomActivity;
import com.torrodor.lib.DeviceUtils;
import com.torrodor.live.LiveAction;
import com.torrodor.motion.MotionPlayer;
import com.torrodor.motion.MotionPoint;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.settings.AssistSettings;
import com.torrodor.settings.CameraSettings;
import com.torrodor.settings.IndicatorController;
import com.torrodor.settings.SettingsPanel;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.LifecycleListener;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.view.VerticalSeekBar;
import java.util.ArrayList;
import java.util.List;

public class Main extends CustomActivity implements LifecycleListener {

	private RelativeLayout mRootLayout;
	private VerticalSeekBar mZoomSeekBar;
	RelativeLayout mPanelContainer;
	FrameLayout mFragFrame;
	RotateLayout mRotateLayout4Counter;
	private RotateLayout mRotateLayoutBottomPanel;
	ImageView mGalleryButton;
	ImageView mRecordStaut;
	ImageView mSwitchCameraButton;
	ImageView mRecordStopButton;
	ImageView mFaceTrackButton;
	TextView mTimeText;
	long mStartTime;
	int mRecordType;
	boolean mWasTracking;
	TextView mStatusText;
	FaceView mFaceView;
	DeviceManager mDeviceManager;
	CameraHelper mCameraHelper;
	private ProgressDialog mPd;
	View mSideBar;
	ImageView mLiveButton;
	ViewGroup mLivePrivacyLayout;
	LiveAction mHttpGethlp;
	TextView mConnectingTxT;
	TextView mLiveTimeText;
	ImageView mLiveImageView;
	ConfirmDialog mConfirmDialog;
	private long mLastTapTime;
	BleDeviceController mPlayLoad;
	ObjectTrackView objectTrackView;
	FaceSurfaceView mFaceSurfaceView;
	ImageLoaderWrapper mImageLoader;
	ImageView mObjectTrackButton;
	SettingsPanel mSettingsPanel;
	CameraSettings mCameraSettings;
	IndicatorController mIndicator;
	OptionDialog mOptionDialog;
	PopupWindow mPopupWindowMode;
	PopupWindow mMoveFastPopup;
	ListView mListFilter;
	View mAddPointButton;
	PointAdapter mFilterAdapter;
	private int mStaus;
	private TextView mMoveFastSummaryText;
	private Runnable mRunnable;
	MotionPlayer mMotionPlayer;
	private RelativeLayout mBelowSurafcLayout;
	boolean mIsConnecting;
	boolean mIsConnectingLive = false;
	boolean mIsPaused;
	CameraView mCameraView;
	long mElapsedTime;
	ViewGroup mHomeLayout;
	ImageView mBackButton;
	ImageView mLockButton;
	ImageView mBetaButton;
	private View mBottomPanel;
	ViewGroup mControlBar;
	ImageView mModeButton;
	private ImageView mFlashButton;
	View mButtonLeft;
	private View mFilterButton;
	private RotateLayout mRotateLayout;
	Handler mHandler = new Handler();
	int mCaptureMode = 1;
	Handler mDissCounterProgressRun = new Handler();
	private int mOrient = 0;
	private OrientationEventListener mOrientationListener = null;
	int mOrientation = 0;
	int mRotation = 0;
	RotateAlertDialog mFaceRectDlg = null;
	RotateAlertDialog mMoveFastEndDialog = null;
	private boolean isLand = false;
	int mStepCount = 0;
	List<RecordingHistoryItem> mPointList = new ArrayList<>();
	long mPauseTime = 0L;

	/**
	 * The settings panel is built once and then reused with freshly read items. The listener is
	 * set again on every call, and the orientation is applied after the panel is shown.
	 */
	void openSettings() {
		AppConfig.getInstance();
		if (AppConfig.isSettingsPanelEnabled()) {
			if (mSettingsPanel == null) {
				mCameraSettings = new CameraSettings(mCameraView.getParams(), mDeviceManager);
				mSettingsPanel = new SettingsPanel(this, mFragFrame, getSettingItems());
			} else {
				mSettingsPanel.setItems(getSettingItems());
			}
			mSettingsPanel.setListener(new SettingsPanelListener(this));
			mSettingsPanel.show();
			mSettingsPanel.setOrientation(mOrientation);
			return;
		}
		Intent intent;
		if (!DeviceHelper.useSimpleSettings(this)) {
			AppConfig.getInstance();
			if (!AppConfig.useCustomSettings()) {
				CameraParams params = mCameraView.getParams();
				intent = new Intent(this, Setting.class);
				intent.putExtra(CameraParams.class.getCanonicalName(), params);
			} else {
				intent = SettingsIntentFactory.create(this, mCameraView.getParams());
			}
		} else {
			intent = SettingsIntentFactory.create(this, mCameraView.getParams());
		}
		// The result comes back with request code 100. Passing zero to the transition call turns
		// off the activity switch animation.
		startActivityForResult(intent, 100);
		overridePendingTransition(0, 0);
	}

	void toggleAssist() {
		boolean enabled = !AssistSettings.isEnabled(this);
		AssistSettings.setEnabled(this, enabled);
		if (enabled) {
			showAssistView();
			return;
		}
		hideAssistView();
	}

	/**
	 * mPanelContainer is shared with the live panel, and its tag records which panel holds it.
	 * When hidden, it shows the beta panel. When it holds another panel, it switches. When it
	 * holds the beta panel or has no tag, it hides.
	 */
	void toggleBetaPanel() {
		if (mPanelContainer.getVisibility() == View.GONE) {
			mPanelContainer.removeAllViews();
			mPanelContainer.setVisibility(View.VISIBLE);
			showBetaPanel();
			mBetaButton.setSelected(true);
			mPanelContainer.setTag("Beta");
		} else if (mPanelContainer.getTag() != null && !mPanelContainer.getTag().equals("Beta")) {
			mPanelContainer.setVisibility(View.VISIBLE);
			showBetaPanel();
			mBetaButton.setSelected(true);
			mPanelContainer.setTag("Beta");
		} else {
			mPanelContainer.setVisibility(View.GONE);
			mPanelContainer.setTag(null);
		}
		updatePanelButtons();
	}

	/**
	 * An empty platform list falls back to Facebook. A single platform starts directly, and an
	 * unrecognised name does nothing. Two or more platforms open the live panel, which toggles by
	 * tag just like the beta panel.
	 */
	void onLiveClicked() {
		if (AppConfig.getInstance().getLivePlatforms().size() == 0) {
			startFacebookLive();
			return;
		}
		int size = AppConfig.getInstance().getLivePlatforms().size();
		if (size == 1) {
			// A single platform starts right away
			String platform = (String) AppConfig.getInstance().getLivePlatforms().get(0);
			switch (platform) {
				case "facebook":
					startFacebookLive();
					break;
				case "youtube":
					startYoutubeLive();
					break;
				default:
					break;
			}
			return;
		}
		if (mPanelContainer.getVisibility() == View.GONE) {
			mPanelContainer.setVisibility(View.VISIBLE);
			showLivePanel();
			mLiveButton.setSelected(true);
			mPanelContainer.setTag("Live");
			return;
		}
		if (mPanelContainer.getTag() != null && !mPanelContainer.getTag().equals("Live")) {
			mPanelContainer.setVisibility(View.VISIBLE);
			showLivePanel();
			mLiveButton.setSelected(true);
			mPanelContainer.setTag("Live");
			return;
		}
		mPanelContainer.setVisibility(View.GONE);
		mPanelContainer.setTag(null);
	}

	void showBluetoothOpenDialog() {
		BluetoothOpenListener listener = new BluetoothOpenListener(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.BlueTooth));
		builder.setMessage(getString(R.string.BlueToothOPEN));
		builder.setPositiveButton(getString(R.string.OK), listener);
		// The user must press OK because the dialog cannot be cancelled. It is not shown while the
		// activity is finishing, so no window gets attached to an activity that is going away.
		builder.setCancelable(false);
		if (!isFinishing()) {
			builder.show();
		}
	}

	/**
	 * Either view may be absent, so each is cleared only when present.
	 */
	void clearFaceViews() {
		if (mFaceView != null) {
			mFaceView.clear();
		}
		if (mFaceSurfaceView != null) {
			mFaceSurfaceView.clear();
		}
	}

	/**
	 * The timer and status text are reset before the bars switch. The connection itself runs 500
	 * ms later.
	 */
	void startLiveConnecting() {
		mLiveImageView.setVisibility(View.VISIBLE);
		mIsConnectingLive = true;
		mIsPaused = false;
		mIsConnecting = true;
		mDeviceManager.keepAlive();
		mConnectingTxT.setText(R.string.gw_live_connecting);
		mLiveTimeText.setText("00:00:00");
		hideTopBar();
		showLiveBar();
		mHandler.postDelayed(new LiveConnectRunnable(this), 500L);
	}

	/**
	 * The left button is touched only when the config has one; otherwise its visibility is left as
	 * it is.
	 */
	void showControls() {
		setViewVisibility(mHomeLayout, View.VISIBLE);
		setViewVisibility(mControlBar, View.VISIBLE);
		AppConfig.getInstance();
		if (AppConfig.hasLeftButton()) {
			setViewVisibility(mButtonLeft, View.VISIBLE);
		}
		setViewVisibility(mSideBar, View.VISIBLE);
	}

	void hideControls() {
		setViewVisibility(mHomeLayout, View.GONE);
		setViewVisibility(mControlBar, View.GONE);
		AppConfig.getInstance();
		if (AppConfig.hasLeftButton()) {
			setViewVisibility(mButtonLeft, View.GONE);
		}
		setViewVisibility(mSideBar, View.GONE);
	}

	// Scales a seek bar progress to the camera's zoom range
	int progressToZoom(int progress) {
		double barMax = mZoomSeekBar.getMax();
		double zoomMax = mCameraView.getMaxZoom();
		double value = progress;
		return (int) (value * zoomMax / barMax);
	}

	void resetStepCount() {
		mStepCount = 0;
	}

	void startObjectTracking(int target) {
		EventLogger.getInstance();
		EventLogger.logObjectTracking(mDeviceManager.getDevice());
		// Any running tracking is stopped before mode 1 is set.
		stopAllTracking();
		setTrackingMode(1);
		mObjectTrackButton.setSelected(true);
		objectTrackView.setVisibility(View.VISIBLE);
		objectTrackView.startTracking(target);
		mIndicator.refresh();
	}

	void showFastVideoSpeedDialog() {
		mOptionDialog.reset();
		mOptionDialog.setTitle(getString(R.string.gw_video_fast));
		mOptionDialog.setMessage(getString(R.string.gw_video_fast_speed_up));
		// Each option's key is the speed as a string, and the loop bound matches the seven speeds.
		ArrayList<OptionDialog.Option> list = new ArrayList<>();
		int[] speeds = {3, 5, 10, 15, 30, 60, 120};
		for (int index = 0; index < 7; index++) {
			int speed = speeds[index];
			list.add(new OptionDialog.Option(String.valueOf(speed),
					getString(R.string.gw_video_fast_speed, Integer.valueOf(speed))));
		}
		mOptionDialog.setOptions(list);
		mOptionDialog.setListener(new FastVideoSpeedListener(this));
		mOptionDialog.show();
	}

	void hideAllControls() {
		// STOP is sent only to a connected device, so the device stops moving when the controls go
		// away.
		if (mDeviceManager.getDevice() != null && mDeviceManager.getDevice().connected) {
			mDeviceManager.getDevice().send(DeviceCommand.STOP);
		}
		mHomeLayout.setVisibility(View.GONE);
		mControlBar.setVisibility(View.GONE);
		mPanelContainer.setVisibility(View.GONE);
		if (mCameraView != null) {
			mCameraView.closeMenus();
		}
		setViewVisibility(mSideBar, View.GONE);
		if (mModeButton != null) {
			mModeButton.setSelected(false);
		}
		if (mPopupWindowMode != null && mPopupWindowMode.isShowing()) {
			mPopupWindowMode.dismiss();
		}
		onControlsHidden();
	}

	/**
	 * The popup is inflated once and then reused, so later openings keep the previous speed and
	 * duration selections.
	 */
	void showMoveFastPopup() {
		if (mMoveFastPopup == null) {
			View view = getLayoutInflater().inflate(R.layout.move_fast_popup, null, false);
			mMoveFastPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, true);
			// A non-null background lets the popup handle the back key and touches on older
			// platform versions.
			mMoveFastPopup.setBackgroundDrawable(new BitmapDrawable());
			mMoveFastPopup.setAnimationStyle(R.style.PopupAnimation);
			mMoveFastPopup.setOutsideTouchable(false);
			mMoveFastPopup.setFocusable(true);
			view.setOnClickListener(new MoveFastPopupClickListener(this));
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			view.findViewById(R.id.move_fast_close).setOnClickListener(new MoveFastCloseListener(this));
			GridView speedGrid = (GridView) view.findViewById(R.id.move_fast_speed_grid);
			GridView durationGrid = (GridView) view.findViewById(R.id.move_fast_duration_grid);
			SpeedAdapter speedAdapter = new SpeedAdapter(this, new int[]{120, 60, 30, 15, 5});
			DurationAdapter durationAdapter = new DurationAdapter(this, new int[]{30, 60, 180, 300, 600, 1800});
			speedGrid.setAdapter(speedAdapter);
			durationGrid.setAdapter(durationAdapter);
			speedGrid.setOnItemClickListener(new SpeedItemClickListener(this, speedAdapter, durationAdapter));
			durationGrid.setOnItemClickListener(new DurationItemClickListener(this, durationAdapter, speedAdapter));
			mMoveFastSummaryText = (TextView) view.findViewById(R.id.move_fast_summary);
			// The summary starts from the adapters' default selections.
			updateMoveFastSummary(speedAdapter.getSelected(), durationAdapter.getSelected());
			view.findViewById(R.id.move_fast_start).setOnClickListener(
					new MoveFastStartListener(this, speedAdapter, durationAdapter));
			mMoveFastPopup.setOnDismissListener(new MoveFastDismissListener(this));
		}
		mMoveFastPopup.showAtLocation(findViewById(R.id.main_root), Gravity.RIGHT, 0, 0);
	}

	/**
	 * Pan is stored in startValue and tilt in endValue. A point is refused only when both axes are
	 * within 8 of the last point. From (100, 50), the point (105, 54) is refused, but (105, 70) is
	 * accepted. The point is not added to mPointList here; that waits for the one-shot preview
	 * frame.
	 */
	void addMovePoint(int pan, int tilt) {
		RecordingHistoryItem point = new RecordingHistoryItem();
		point.startValue = pan;
		point.endValue = tilt;
		RecordingHistoryItem last;
		if (mPointList.size() > 0) {
			last = mPointList.get(mPointList.size() - 1);
		} else {
			last = null;
		}
		// Refuse a point too close to the previous one
		if (last != null && Math.abs(last.startValue - point.startValue) < 8
				&& Math.abs(last.endValue - point.endValue) < 8) {
			// The refusal path re-enables the add button and hides the loading indicator, because
			// no preview callback will follow.
			Toast.makeText(this, R.string.gw_move_fast_video_point_too_close, Toast.LENGTH_SHORT).show();
			mAddPointButton.setEnabled(true);
			WFApp.getInstance().hideLoading();
			return;
		}
		mCameraView.camera.setOneShotPreviewCallback(new PointPreviewCallback(this, point));
	}

	/**
	 * The list refresh runs only once the point list view exists. The selection then moves to the
	 * end of the list.
	 */
	void onPointCaptured(RecordingHistoryItem point) {
		mPointList.add(point);
		if (mListFilter != null) {
			mFilterAdapter.notifyDataSetChanged();
			mListFilter.setSelection(mPointList.size());
		}
	}

	/**
	 * Spreads the total duration evenly over the gaps between points. For example, 60 seconds over
	 * 4 points gives 20 per move. Integer division drops the remainder, so 10 over 4 points gives
	 * 3 each and 9 in total, while play still receives the full duration.
	 */
	void playMovePoints(List<RecordingHistoryItem> points, int speed, int duration) {
		int size = points.size();
		mMotionPlayer = new MotionPlayer(mDeviceManager);
		mMotionPlayer.setListener(new MotionPlayListener(this, speed, size));
		List<MotionPoint> motionPoints = new ArrayList<>();
		// Time spent moving between two neighbouring points
		int step;
		if (size == 1) {
			step = duration;
		} else {
			step = duration / (size - 1);
		}
		// A short duration over many points can divide to 0, for example 2 over 4 points. The step
		// is raised to 1 so that every move after the first still gets time.
		if (step == 0) {
			step = 1;
		}
		int index = 0;
		for (RecordingHistoryItem item : points) {
			MotionPoint motionPoint = new MotionPoint();
			motionPoint.setPan(item.startValue);
			motionPoint.setTilt(item.endValue);
			// The first point is the starting position, so reaching it takes no time.
			if (index == 0) {
				motionPoint.setDuration(0);
			} else {
				motionPoint.setDuration(step);
			}
			motionPoints.add(motionPoint);
			index++;
		}
		mMotionPlayer.play(motionPoints, duration);
	}

	void startRecording(int type) {
		setVisibilityById(R.id.mode_bar, View.GONE);
		setViewVisibility(mGalleryButton, View.GONE);
		setViewVisibility(mSwitchCameraButton, View.GONE);
		setViewVisibility(mFaceTrackButton, View.GONE);
		setViewVisibility(mObjectTrackButton, View.GONE);
		setViewVisibility(mRotateLayout4Counter, View.VISIBLE);
		setViewVisibility(mRecordStopButton, View.VISIBLE);
		setViewVisibility(mTimeText, View.VISIBLE);
		setViewVisibility(mRecordStaut, View.VISIBLE);
		AppConfig.getInstance();
		if (!AppConfig.isFixedOrientation()) {
			rotateView(mRotateLayout4Counter, mRotation);
		}
		mTimeText.setText("00:00:00");
		mCameraView.startRecording(type);
		onRecordStarted();
		mIndicator.refresh();
		// Whether tracking was active is captured at the moment recording starts.
		mWasTracking = isTrackingActive();
		mStartTime = System.currentTimeMillis();
		// Resetting the pause total stops an earlier recording's pauses from being subtracted from
		// this one.
		mPauseTime = 0L;
		mRecordType = type;
		// Removing pending callbacks first keeps a single timer chain running when recording
		// restarts.
		mHandler.removeCallbacks(mTimerRunnable);
		mHandler.postDelayed(mTimerRunnable, 1000L);
		mDeviceManager.keepAlive();
		mRecordStopButton.setTag(Integer.valueOf(1));
	}

	void exitMoveFastMode() {
		setMoveFastMode(false);
	}

	/**
	 * The dialog is created and shown only once, because later calls see a non-null field and do
	 * nothing. It is also skipped when both the title and the message are empty.
	 */
	void showMoveFastEndDialog() {
		if (mMoveFastEndDialog == null) {
			String title = getString(R.string.gw_move_fast_video_end_title);
			String message = getString(R.string.gw_move_fast_video_end_message);
			if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(message)) {
				mMoveFastEndDialog = new RotateAlertDialog(this, R.layout.rotate_alert_dialog);
				mMoveFastEndDialog.setRotation(mRotation);
				mMoveFastEndDialog.showDialog(title, message, getString(R.string.wf_basic_confirm),
						new MoveFastEndConfirmListener(this), null, null);
			}
		}
	}

	/**
	 * Only one kind of tracking runs at a time, so face tracking is stopped before object tracking
	 * starts.
	 */
	void toggleObjectTracking() {
		if (mObjectTrackButton != null) {
			if (mObjectTrackButton.isSelected()) {
				stopObjectTracking();
				return;
			}
			if (mFaceTrackButton.isSelected()) {
				stopFaceTracking();
			}
			AppConfig.getInstance();
			// When the config requires face tracking and the device lacks object tracking, only a
			// tip is shown and the button stays unselected.
			if (AppConfig.requiresFaceTracking() && !DeviceUtils.supportsObjectTracking(this)) {
				showTip(null, getString(R.string.gw_tip_open_video_face_tracking), -1);
				return;
			}
			showTip(null, getString(R.string.gw_tip_open_video_object_tracking), -1);
			mObjectTrackButton.setSelected(true);
			startTracking(2);
		}
	}

	/**
	 * A result of 0 shows the delete tip; any other value shows the publish tip. The option keys
	 * are what the listener receives.
	 */
	void showLiveEndDialog(int result) {
		int messageId = result == 0 ? R.string.gw_live_end_tip_delete : R.string.gw_live_end_tip_publish;
		mOptionDialog.reset();
		mOptionDialog.setTitle(getString(R.string.gw_live_end_title));
		mOptionDialog.setMessage(getString(messageId));
		ArrayList<OptionDialog.Option> list = new ArrayList<>();
		list.add(new OptionDialog.Option("records", getString(R.string.gw_live_end_records)));
		list.add(new OptionDialog.Option("start", getString(R.string.gw_live_end_start)));
		list.add(new OptionDialog.Option("home", getString(R.string.gw_live_end_home)));
		list.add(new OptionDialog.Option("close", getString(R.string.gw_live_end_close)));
		mOptionDialog.setOptions(list);
		mOptionDialog.setLayout(R.layout.live_end_dialog);
		mOptionDialog.setListener(new LiveEndOptionListener(this));
		mOptionDialog.show();
	}

	void showLivePrivacyOptions() {
		mLivePrivacyLayout.removeAllViews();
		View view = LayoutInflater.from(this).inflate(mHttpGethlp.getPrivacyLayout(), mLivePrivacyLayout, false);
		mLivePrivacyLayout.addView(view);
		LivePrivacyClickListener listener = new LivePrivacyClickListener(this);
		view.findViewById(R.id.live_privacy_public).setOnClickListener(listener);
		view.findViewById(R.id.live_privacy_self).setOnClickListener(listener);
		view.findViewById(R.id.live_privacy_friends).setOnClickListener(listener);
		// All three checks are cleared first so that at most one ends up checked. A privacy value
		// outside 0 to 2 leaves none checked.
		setChecked(R.id.live_public_check, false);
		setChecked(R.id.live_self_check, false);
		setChecked(R.id.live_friends_check, false);
		int privacy = mHttpGethlp.getPrivacy();
		if (privacy == 0) {
			setChecked(R.id.live_public_check, true);
		} else if (privacy == 1) {
			setChecked(R.id.live_friends_check, true);
		} else if (privacy == 2) {
			setChecked(R.id.live_self_check, true);
		}
	}

	/**
	 * Privacy codes are 0 for public, 1 for friends and 2 for self, matching
	 * showLivePrivacyOptions. An unknown view maps to -1.
	 */
	void onLivePrivacySelected(int viewId) {
		int privacy;
		if (viewId == R.id.live_privacy_friends) {
			privacy = 1;
		} else if (viewId == R.id.live_privacy_public) {
			privacy = 0;
		} else if (viewId == R.id.live_privacy_self) {
			privacy = 2;
		} else {
			privacy = -1;
		}
		// Only a real change goes to the server, behind a loading indicator. An unknown or
		// unchanged choice just closes the privacy layout.
		if (privacy != -1 && privacy != mHttpGethlp.getPrivacy() && mHttpGethlp != null) {
			WFApp.getInstance().showLoading(this, null);
			mHttpGethlp.setPrivacy(privacy, new LivePrivacyCallback(this, privacy));
			return;
		}
		mLivePrivacyLayout.setVisibility(View.GONE);
	}

	boolean isDeviceSupported() {
		return DeviceSupport.isSupported(mDeviceManager);
	}

	@Override
	public final void onPageShown() {
	}

	@Override
	public final void onPageHidden() {
	}

	// Updates the elapsed recording time every second
	final class ElapsedTimeUpdater implements Runnable {
		TextView mView;
		String mHint;
		int mDelay;

		ElapsedTimeUpdater(TextView c, String s) {
			mView = c;
			mHint = s;
			mDelay = 1000;
		}

		@Override
		public final void run() {
			// While recording is paused, the status icon stays shown and the timer keeps polling
			// each second without changing the displayed time.
			if (mCameraView != null && mCameraView.recording && mCameraView.isPaused()) {
				setViewVisibility(mRecordStaut, View.VISIBLE);
				mHandler.postDelayed(this, 1000L);
				return;
			}

			// Paused time is subtracted from wall-clock time. For example, 10000 ms since start
			// minus 3000 ms paused shows 7 seconds and passes 7 as the start time in seconds.
			long temp = System.currentTimeMillis() - mStartTime - mPauseTime;
			mElapsedTime = temp;
			String text = TextFormatter.formatDuration(temp, false);
			mHttpGethlp.setStartTime(mElapsedTime / 1000L);
			mView.setText(text);
			mHandler.postDelayed(this, mDelay);
		}
	}

	private static final class ItemHolder {
		ImageView icon;
		TextView label;

		private ItemHolder() {
		}
	}

	private final class PointAdapter extends BaseAdapter {
		private PointAdapter() {
		}

		@Override
		public final int getCount() {
			return mPointList.size();
		}

		@Override
		public final Object getItem(int index) {
			return mPointList.get(index);
		}

		/**
		 * Recycled rows reuse their holder. Labels are 1-based, and the image is loaded from the
		 * item's text.
		 */
		@Override
		public final View getView(int position, View view, ViewGroup root) {
			RecordingHistoryItem item = (RecordingHistoryItem) getItem(position);

			ItemHolder holder;
			if (view == null) {
				holder = new ItemHolder();
				view = LayoutInflater.from(Main.this).inflate(
						R.layout.move_fast_point_item, root, false);
				holder.label = (TextView) view.findViewById(R.id.point_index);
				holder.icon = (ImageView) view.findViewById(R.id.point_image);
				view.setTag(holder);
			} else {
				holder = (ItemHolder) view.getTag();
			}
			holder.label.setText(String.valueOf(position + 1));

			mImageLoader.display(item.text, holder.icon);
			return view;
		}

		@Override
		public final long getItemId(int id) {
			return id;
		}
	}

	/**
	 * startValue holds pan and endValue holds tilt; text is the image shown for the point.
	 */
	final class RecordingHistoryItem {
		String text;
		int startValue;
		int endValue;

		private RecordingHistoryItem() {
		}
	}

	private static final class IntPair {
		int width;
		int height;

		private IntPair() {
		}
	}
}
