package com.torrodor.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.AbsoluteLayout;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.torrodor.camera.dock.RectPair;
import com.torrodor.device2.DeviceInfo;
import com.torrodor.lib.Flags;
import com.torrodor.lib.PreferenceStore;
import com.torrodor.lib.PrefsHelper;
import com.torrodor.record.video.VideoRecorder;
import com.torrodor.util.FileNameGenerator;
import com.torrodor.util.SoundPlayer;
import com.torrodor.util.StorageDirs;
import com.torrodor.util.StorageStats;
import com.galnovio.common.util.PermissionUtils;
import com.galnovio.media.record.MediaEncoder;
import com.galnovio.media.record.MediaProfile;
import com.galnovio.objectdetect.FaceDetect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Acts as the SurfaceHolder callback, a Camera preview callback and the MediaEncoder record
 * listener; initialize registers the holder callback and record listener, and
 * rebindPreviewCallback registers the preview role.
 */
public class CameraView extends SurfaceView implements
		Camera.PreviewCallback,
		SurfaceHolder.Callback,
		LocationTracker.LocationCallback,
		MediaEncoder.OnRecordListener {

	// Manufacturers (and optionally models) whose face detection must be toggled with tracked state
	private static final HashMap<String, String[]> specialDevices = new HashMap<String, String[]>() {
		{
			// Keys are lower-cased manufacturer names. A null value matches every model of that
			// maker; an array matches only the listed model strings, which isSpecialDevice
			// compares ignoring case.
			put("GIGABYTE".toLowerCase(), null);
			put("Asus".toLowerCase(), new String[]{"ASUS_T00F", "ASUS_Z00AD"});
			put("GPLUS".toLowerCase(), new String[]{"M60C"});
			put("Meizu".toLowerCase(), null);
			put("OnePlus".toLowerCase(), null);
			put("ZOPO".toLowerCase(), new String[]{"ZP952"});
			put("Sony".toLowerCase(), new String[]{"E6853", "E6553", "F8132", "F8332"});
			put("Foxconn International Holdings Limited".toLowerCase(), new String[]{"InFocus M320"});
			put("Coolpad".toLowerCase(), new String[]{"8676-M01"});
			put("Xiaomi".toLowerCase(), new String[]{"2013023", "Redmi Note 2"});
			put("HTC".toLowerCase(), new String[]{"HTC One S9", "HTC One M9PLUS", "HTC Desire 10 pro"});
			put("Huawei".toLowerCase(), null);
			put("samsung".toLowerCase(), new String[]{"SM-G9600"});
		}
	};
	/**
	 * Shared instance from BluetoothScoController.InstanceHolder; the recording paths enable SCO
	 * audio when a Bluetooth headset is present and the stop paths disable it again.
	 */
	private BluetoothScoController audioManager;
	private CaptureListener captureListener;
	private SharedPreferences prefs;
	/**
	 * Null whenever no camera is open; releaseCamera, switchCamera and releaseRecorder replace or
	 * clear it, so any use must check it first.
	 */
	public Camera camera;
	private DisplayMetrics displayMetrics;
	/**
	 * Set by configureParameters for the current camera; chooseOptimalSize and the MediaProfile
	 * lookups choose from this list.
	 */
	private List<Camera.Size> supportedPreviewSizes;
	/**
	 * Preview sizes whose float width/height ratio equals 4/3 exactly, widest first.
	 */
	private ArrayList<Camera.Size> previewSizes4x3;
	/**
	 * Exact 16:9 picture sizes, or 4:3 sizes when the camera has no 16:9 size; sorted widest first
	 * so index 0 is the largest.
	 */
	private ArrayList<Camera.Size> pictureSizes16x9;
	private List<String> focusModes;
	public boolean continuousPictureSupported = false;
	public boolean continuousVideoSupported = false;
	public boolean focusAreaSupported = false;
	public boolean meteringAreaSupported = false;
	public boolean autoExposureLockSupported = false;
	public boolean autoWhiteBalanceLockSupported = false;
	/**
	 * Static, so the result for the last configured camera is visible to every instance; nothing
	 * in this class sets it back to false.
	 */
	public static boolean pictureFormatSet;
	/**
	 * Recomputed by each setFlashMode call made while a camera is open.
	 */
	public static boolean flashSupported;
	public boolean zoomSupported = false;
	/**
	 * A zoom index, not a ratio; configureParameters reads it from the camera and the zoom methods
	 * keep it in step with what they write.
	 */
	private int currentZoom = 0;
	private int maxZoom = 0;
	private SurfaceHolder surfaceHolder;
	private SoundPlayer shutterSoundPlayer;
	private ZoomListener zoomListener;
	private Activity activity;
	private FileNameGenerator fileNameGenerator;
	private int cameraId;
	private Boolean autoFocusSupported = false;
	private final long minFreeSpace = 100000000L;
	/**
	 * True from a successful start on any of the three recording paths until the matching stop;
	 * frame counting, both timers, focus choice and face detection consult it.
	 */
	public boolean recording = false;
	/**
	 * Derived in configureParameters from the chosen preview fps range.
	 */
	public int frameDurationUs = 0;
	/**
	 * Values 1, 2 and 3 select the auto, on and off flash modes in setFlashMode; it changes only
	 * when the camera accepts the requested mode, and refocusTask, focusAt and resumePreview
	 * reapply it.
	 */
	private int flashMode = 1;
	private FaceListener faceListener;
	/**
	 * Cleared when a picture is requested and set again by the picture callbacks, so a second
	 * request before the JPEG arrives is ignored.
	 */
	private boolean readyToCapture = true;
	/**
	 * Degrees from setDeviceOrientation; it becomes the JPEG rotation, the MediaRecorder
	 * orientation hint, the encoder rotation and the angle face detection uses.
	 */
	private int rotation = 0;
	private LocationTracker locationHelper;
	/**
	 * 0 idle, 1 one finger down, 2 pinching with two fingers more than 10 px apart.
	 */
	private int touchState = 0;
	/**
	 * Finger distance at the last zoom step; each move is compared with this baseline.
	 */
	private float pinchDistance = 1.0f;
	/**
	 * Replaced in initialize by the display metrics' pixel size; updateLayoutSize fits the preview
	 * against these values.
	 */
	private int screenWidth = 1920;
	private int screenHeight = 1080;
	/**
	 * Becomes true in enableFaceDetection when the camera reports face support; nothing in this
	 * class sets it back to false.
	 */
	private boolean faceDetectionEnabled = false;
	private FaceStateListener faceStateListener;
	private ArrayList<String> profileIds;
	private RecordListener recordListener;
	/**
	 * Count of poor-network reports since the last 10-second health check; compared against
	 * frameCounter there.
	 */
	private long poorNetworkCount = 0;
	private boolean liveMode = false;
	private VideoRecorder videoEncoder;
	/**
	 * Preview frames seen during a live stream since the last health check; the check caps it at
	 * ten seconds of frames.
	 */
	private long frameCounter = 0;
	/**
	 * recording with videoMode false is the MediaRecorder path; videoMode true with liveMode false
	 * is encoder recording to a file; both true is a live stream.
	 */
	private boolean videoMode = false;
	/**
	 * Frame rate of the live profile, used to cap frameCounter.
	 */
	private long frameRate = 0;
	private RecordStateListener recordStateListener;
	/**
	 * Live-stream error state set by onError and cleared when a new segment starts.
	 */
	private boolean hasError = false;
	/**
	 * Time of the first error since the last healthy health check; onError only sets it while it
	 * is 0, so the 180-second outage window runs from that first error.
	 */
	private long lastErrorTime;
	/**
	 * Set when a segment was stopped without an immediate restart; onComplete or onError then
	 * starts the next segment.
	 */
	private boolean restartPending = false;
	private String errorName = "";
	private MediaRecorder mediaRecorder;
	/**
	 * Free bytes minus 100,000,000, passed to MediaRecorder as its size limit.
	 */
	private long maxFileSize;
	private boolean ignoredFlag = false;
	private Timer recordLimitTimer;
	private Timer adaptiveTimer;
	/**
	 * A leading separator, a generated name and .mp4, appended to StorageDirs.videoDir;
	 * startLiveStream sets it to null, so onError deletes no file during live streams.
	 */
	private String videoFileName;
	/**
	 * Only read on the first open; later opens keep the current cameraId.
	 */
	public boolean forceBackCamera = false;
	private RectF previewRect;
	private boolean cameraOpened = false;
	/**
	 * Preview size chosen for still capture; recording, live and analysis paths switch to other
	 * sizes and restore this one when they end.
	 */
	private Camera.Size selectedPreviewSize;
	private VideoStatusListener videoStatusListener;
	/**
	 * layoutWidth, layoutHeight and previewScale are computed by updateLayoutSize; the first two
	 * are applied by applyLayoutParams.
	 */
	private int layoutHeight;
	private float previewScale = 1.0f;
	private int layoutWidth;
	/**
	 * Registered on each camera opened here and passed to CameraUtils whenever the preview size
	 * changes; it forwards hardware face results unchanged to faceListener.
	 */
	private Camera.FaceDetectionListener faceDetectionListener = new Camera.FaceDetectionListener() {
		@Override
		public final void onFaceDetection(Camera.Face[] faces, Camera camera) {
			if (faceListener != null) {
				faceListener.onFacesDetected(faces);
			}

		}
	};
	/**
	 * Landscape detector is 640x480 and portrait 480x640; both exist only between
	 * initFaceDetectors and disableAnalysisMode or finalize, and onPreviewFrame runs detection
	 * only while the landscape one exists.
	 */
	private FaceDetect landscapeFaceDetector;
	private FaceDetect portraitFaceDetector;
	private FaceRectListener faceRectListener;
	private MediaEncoder.OnRecordListener recordEventListener;
	/**
	 * onPreviewFrame calls these listeners in the order first, second, third, fourth for every
	 * frame it receives.
	 */
	private PreviewFrameListener firstFrameListener;
	private PreviewFrameListener secondFrameListener;
	private PreviewFrameListener thirdFrameListener;
	private PreviewFrameListener fourthFrameListener;
	private PreviewSizeListener previewSizeListener;
	/**
	 * Passed as the raw-picture callback of takePicture, so it runs before the JPEG callback; the
	 * sound plays only while the Shutter_Sound preference is false, and the picture data is not
	 * used.
	 */
	Camera.PictureCallback soundPictureCallback = new Camera.PictureCallback() {
		@Override
		public final void onPictureTaken(byte[] data, Camera camera) {
			if (!prefs.getBoolean("Shutter_Sound", false) && shutterSoundPlayer != null) {
				shutterSoundPlayer.playSound(1);
			}

		}
	};
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public final void onShutter() {
		}
	};
	/**
	 * JPEG callback for takePhoto: it may crop the image, restarts the preview, hands the bytes to
	 * captureListener, then allows another capture and resumes face detection.
	 */
	Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
		@Override
		public final void onPictureTaken(byte[] data, Camera camera) {
			setFaceTrackingActive(false);
			// Cropping happens only with the photo-scale flag on and a filter mode that is neither
			// empty nor default; PreviewCrop supplies the offset and size for that aspect ratio
			// and the crop is re-encoded as JPEG at quality 100.
			if (Flags.enablePhotoScale && !TextUtils.isEmpty(filterMode) && !"default".equals(filterMode)) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				PreviewCrop cropper = new PreviewCrop(bitmap.getWidth(), bitmap.getHeight());
				cropper.setAspectRatio(filterMode);
				bitmap = Bitmap.createBitmap(
					bitmap,
					cropper.getOffsetX(),
					cropper.getOffsetY(),
					cropper.getWidth(),
					cropper.getHeight()
				);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				data = baos.toByteArray();
				// The bitmap is recycled right after encoding to free its pixel memory before the
				// next capture.
				bitmap.recycle();
				System.gc();
			}

			// takePicture leaves the preview stopped, so it is restarted before listeners run and
			// before readyToCapture allows the next shot.
			camera.startPreview();
			if (captureListener != null) {
				captureListener.onPhotoCaptured(data);
			}

			readyToCapture = true;
			// Mode 2 restarts detection only on devices matched by isSpecialDevice and only when
			// not recording; on other devices this call starts nothing.
			updateFaceDetection(true, 2);
		}
	};
	/**
	 * JPEG callback for takePanoramaPhoto; the bytes go to panoramaListener instead of
	 * captureListener.
	 */
	public Camera.PictureCallback panoramaCallback = new Camera.PictureCallback() {
		@Override
		public final void onPictureTaken(byte[] data, Camera camera) {
			setFaceTrackingActive(false);

			// Both catches reset readyToCapture so an out-of-memory error or a null
			// panoramaListener does not block later captures; face detection is not resumed on
			// those paths.
			try {
				camera.startPreview();
				panoramaListener.onPhotoTaken(data);
				readyToCapture = true;
				updateFaceDetection(true, 2);
			} catch (OutOfMemoryError error) {
				StringBuilder log = new StringBuilder();
				log.append("picturePanorama OutOfMemoryError").append(error);
				readyToCapture = true;
			} catch (NullPointerException e) {
				StringBuilder log = new StringBuilder();
				log.append("picturePanorama NullPointerException").append(e);
				readyToCapture = true;
			}

		}
	};
	private PanoramaListener panoramaListener;
	/**
	 * Same sequence as photoCallback without the filter crop.
	 */
	Camera.PictureCallback plainPhotoCallback = new Camera.PictureCallback() {
		@Override
		public final void onPictureTaken(byte[] data, Camera camera) {
			setFaceTrackingActive(false);
			camera.startPreview();
			if (captureListener != null) {
				captureListener.onPhotoCaptured(data);
			}

			readyToCapture = true;
			updateFaceDetection(true, 2);
		}
	};
	/**
	 * Largest width and largest height among the sizes collected in pictureSizes16x9, tracked
	 * separately from a floor of 320x240; used when fewer than three sizes exist.
	 */
	int maxPictureWidth;
	int maxPictureHeight;
	/**
	 * Installed in continuous-picture focus mode; the move events are ignored.
	 */
	Camera.AutoFocusMoveCallback autoFocusMoveCallback = new Camera.AutoFocusMoveCallback() {
		@Override
		public final void onAutoFocusMoving(boolean start, Camera camera) {
		}
	};
	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public final void onAutoFocus(boolean success, Camera camera) {
		}
	};
	/**
	 * Both handled codes end the MediaRecorder session the same way: stopRecording saves or
	 * deletes the file and reopens the camera, then the listener hears onRecordFailed; other codes
	 * are ignored.
	 */
	MediaRecorder.OnErrorListener recorderErrorListener = new MediaRecorder.OnErrorListener() {
		@Override
		public final void onError(MediaRecorder recorder, int what, int extra) {
			if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
				stopRecording();
				if (recordListener != null) {
					recordListener.onRecordFailed();
				}
			} else if (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
				stopRecording();
				if (recordListener != null) {
					recordListener.onRecordFailed();
				}
			}

		}
	};
	/**
	 * Reaching the duration limit reports onRecordFailed and reaching the size limit set in
	 * prepareRecorder reports onRecordFull; an active recording is stopped first in both cases.
	 */
	MediaRecorder.OnInfoListener recorderInfoListener = new MediaRecorder.OnInfoListener() {
		@Override
		public final void onInfo(MediaRecorder recorder, int what, int extra) {
			if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
				if (recording) {
					stopRecording();
				}

				if (recordListener != null) {
					recordListener.onRecordFailed();
				}
			} else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
				if (recording) {
					stopRecording();
				}

				if (recordListener != null) {
					recordListener.onRecordFull();
				}
			}

		}
	};
	/**
	 * Milliseconds used by the torch tasks. With the defaults a pulse is 10 ms on and 990 ms off,
	 * one per second, and a strobe is two cycles of 10 ms on and 390 ms off, 800 ms in all;
	 * volatile so another thread can change them between runs.
	 */
	public volatile int torchOnMs = 10;
	public volatile int torchOffMs = 990;
	public volatile int strobeOffMs = 390;
	/**
	 * One pulse per run, blocking the running thread for torchOnMs plus torchOffMs. Two Parameters
	 * snapshots are taken first so each switch differs only in flash mode; an interruption or a
	 * rejected setParameters ends the pulse without an error.
	 */
	public volatile Runnable torchPulseTask = new Runnable() {
		@Override
		public final void run() {
			if (camera == null) return;

			Camera.Parameters params1 = camera.getParameters();
			Camera.Parameters params2 = camera.getParameters();
			params1.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			params2.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

			try {
				camera.setParameters(params1);
				Thread.sleep((long) torchOnMs);
				camera.setParameters(params2);
				Thread.sleep((long) torchOffMs);
			} catch (InterruptedException e) {
			} catch (RuntimeException e) {
			}

		}
	};
	/**
	 * Two pulses per run; an interruption or a rejected setParameters breaks out of the loop at
	 * once.
	 */
	public volatile Runnable torchStrobeTask = new Runnable() {
		@Override
		public final void run() {
			if (camera != null) {
				Camera.Parameters params1 = camera.getParameters();
				Camera.Parameters params2 = camera.getParameters();
				params1.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				params2.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				int count = 0;

				while (count < 2) {
					try {
						camera.setParameters(params1);
						Thread.sleep((long) torchOnMs);
						camera.setParameters(params2);
						Thread.sleep((long) strobeOffMs);
						++count;
					} catch (InterruptedException e) {
						break;
					} catch (RuntimeException e) {
						break;
					}
				}
			}

		}
	};
	/**
	 * Only reapplies the stored flashMode through setFlashMode, which puts back the flash setting
	 * the torch tasks change.
	 */
	public volatile Runnable refocusTask = new Runnable() {
		@Override
		public final void run() {
			setFlashMode(flashMode);
		}
	};
	/**
	 * True between enableAnalysisMode and disableAnalysisMode; while set, preview-size changes
	 * report through notifyLayoutSize instead of resizing this view.
	 */
	private boolean analysisMode;
	/**
	 * Read by photoCallback, configureParameters and setFilterMode to decide on 16:9 preview and
	 * cropping.
	 */
	private String filterMode;
	/**
	 * One-shot request from captureNextFrame, served and cleared by the next onPreviewFrame.
	 */
	private boolean pendingFrameSave;
	private Camera.PreviewCallback previewCallback;
	/**
	 * Shared by the MediaRecorder pause and resume methods and the encoder pause and resume
	 * methods.
	 */
	private boolean paused;
	/**
	 * Whether hardware face detection is taken to be running; only maintained on devices matched
	 * by isSpecialDevice.
	 */
	private boolean faceTrackingActive;

	/**
	 * The three constructors set the same defaults and call initialize; they differ only in the
	 * SurfaceView constructor they call.
	 */
	public CameraView(Context context) {
		super(context);
		pendingFrameSave = false;
		// Forwards frames only to the third and fourth frame listeners.
		previewCallback = new Camera.PreviewCallback() {
			@Override
			public final void onPreviewFrame(byte[] data, Camera camera) {
				if (thirdFrameListener != null) {
					thirdFrameListener.onFrame(data, camera);
				}

				if (fourthFrameListener != null) {
					fourthFrameListener.onFrame(data, camera);
				}

			}
		};
		paused = false;
		analysisMode = false;
		initialize(context);
	}

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pendingFrameSave = false;
		previewCallback = new Camera.PreviewCallback() {
			@Override
			public final void onPreviewFrame(byte[] data, Camera camera) {
				if (thirdFrameListener != null) {
					thirdFrameListener.onFrame(data, camera);
				}

				if (fourthFrameListener != null) {
					fourthFrameListener.onFrame(data, camera);
				}

			}
		};
		paused = false;
		analysisMode = false;
		initialize(context);
	}

	public CameraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		pendingFrameSave = false;
		previewCallback = new Camera.PreviewCallback() {
			@Override
			public final void onPreviewFrame(byte[] data, Camera camera) {
				if (thirdFrameListener != null) {
					thirdFrameListener.onFrame(data, camera);
				}

				if (fourthFrameListener != null) {
					fourthFrameListener.onFrame(data, camera);
				}

			}
		};
		paused = false;
		analysisMode = false;
		initialize(context);
	}

	private void initialize(Context context) {
		// The context must be an Activity; any other context makes this cast throw
		// ClassCastException.
		activity = (Activity) context;
		// The same preferences file is used by the static face-tracking helpers and by
		// storeExposureRange.
		prefs = activity.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
		displayMetrics = CameraUtils.getDisplayMetrics2(context);
		autoFocusSupported = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
		fileNameGenerator = new FileNameGenerator();
		surfaceHolder = getHolder();
		// The holder callback is what drives openCamera from surfaceCreated and releaseCamera from
		// surfaceDestroyed.
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(3);
		// Tracking starts at once so takePhoto can tag pictures with the latest location.
		locationHelper = new LocationTracker(activity, this);
		locationHelper.setTracking(true);
		Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
		Point displaySize = new Point();
		display.getRealSize(displaySize);
		DisplayMetrics metrics = CameraUtils.getDisplayMetrics2(context);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		if (previewRect == null) {
			previewRect = new RectF();
		}

		// VideoRecorder instances receive this as their record listener, so onComplete, onError
		// and onAbnormal arrive here.
		recordEventListener = this;
		audioManager = BluetoothScoController.InstanceHolder.instance;
		// The Bluetooth audio controller is shared and initialised with this view.
		audioManager.init(context, this);
	}

	/**
	 * Handles only pinch zoom. A second finger sets the baseline distance, and each move that
	 * changes the distance by more than 25 px steps the zoom index by one and moves the baseline:
	 * spreading calls zoomOut, which raises the index, pinching calls zoomIn, which lowers it.
	 * Example: baseline 200 px, a move to 230 px gives ratio 1.15 and difference 30, so zoom goes
	 * up one and 230 becomes the baseline; a further move to 240 px changes nothing. Every event
	 * is consumed.
	 */
	@Override
	@SuppressLint({"ClickableViewAccessibility"})
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				touchState = 1;
				break;
			case MotionEvent.ACTION_UP:
				touchState = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				if (this.touchState == 2) {
					float pinchDistance = getPinchDistance(event);
					if (pinchDistance > 10.0f) {
						if (pinchDistance / this.pinchDistance > 1.0f) {
							if (Math.abs(this.pinchDistance - pinchDistance) > 25.0f) {
								this.zoomOut(false);
								this.pinchDistance = pinchDistance;
							}
						} else if (Math.abs(this.pinchDistance - pinchDistance) > 25.0f) {
							this.zoomIn(false);
							this.pinchDistance = pinchDistance;
						}
					}
				}
				break;
			// The baseline is stored before the 10 px check, so a second finger placed too close
			// still resets it but leaves touchState unchanged.
			case MotionEvent.ACTION_POINTER_DOWN:
				this.pinchDistance = getPinchDistance(event);
				if (getPinchDistance(event) > 10.0f) {
					this.touchState = 2;
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				this.touchState = 0;
		}

		return true;
	}

	/**
	 * Distance between pointers 0 and 1; only called on events where a second pointer exists.
	 */
	private static float getPinchDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	public final void disableLocation() {
		if (locationHelper != null) {
			locationHelper.setTracking(false);
		}

	}

	/**
	 * The first open picks camera 0 when there is only one camera or forceBackCamera is set,
	 * otherwise camera 1; later opens reuse cameraId. Parameters and flash are set first, then the
	 * preview surface, callbacks and startPreview, and only then face detection, which needs a
	 * running preview, and the stored exposure. onCameraReady fires even when no camera was
	 * obtained; camera-service errors show a toast and IO errors are swallowed.
	 */
	public final void openCamera() {
		try {
			int numCameras = Camera.getNumberOfCameras();
			if (!cameraOpened) {
				if (numCameras == 1 || forceBackCamera) {
					camera = Camera.open(0);
					cameraId = 0;
				} else {
					camera = Camera.open(1);
					cameraId = 1;
				}
			} else if (cameraId == 0) {
				camera = Camera.open(0);
			} else {
				camera = Camera.open(1);
			}

			// Falls back to Camera.open(), the first back-facing camera, if the indexed open
			// returned null.
			camera = camera == null ? Camera.open() : camera;
			if (camera == null) {
				Toast.makeText(activity, "not support camera", Toast.LENGTH_LONG).show();
			} else {
				Camera.Parameters params = camera.getParameters();
				configureParameters(params);
				setFlashMode(flashMode);
				camera.setPreviewDisplay(surfaceHolder);
				rebindPreviewCallback();
				camera.setFaceDetectionListener(faceDetectionListener);
				camera.startPreview();
				cameraOpened = true;
				enableFaceDetection();
				// The ExposureValue preference is applied only when a nonzero compensation range
				// is stored, which configureParameters does just above for cameras that have one.
				if (hasExposureRange()) {
					setExposure(prefs.getInt("ExposureValue", 0));
				}
			}

			if (captureListener != null) {
				captureListener.onCameraReady();
			}
		} catch (RuntimeException e) {
			StringBuilder errorMsg = new StringBuilder();
			errorMsg.append("RuntimeException:").append(e);
			e.printStackTrace();
			Toast.makeText(activity, "Fail to connect to camera service", Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			StringBuilder errorMsg = new StringBuilder();
			errorMsg.append("IOException:").append(e);
		}

	}

	/**
	 * Clears the frame callback at once and registers this view again 500 ms later on the UI
	 * thread, if a camera is still set then; frames arriving in between reach no listener.
	 */
	private void rebindPreviewCallback() {
		camera.setPreviewCallback(null);
		postDelayed(new Runnable() {
			@Override
			public final void run() {
				if (camera != null) {
					camera.setPreviewCallback(CameraView.this);
				}

			}
		}, 500L);
	}

	/**
	 * cameraId serves both as a facing value for hasCameraFacing (0 back, 1 front) and as the
	 * index passed to Camera.open. With one camera it selects whichever facing exists; otherwise
	 * it flips the encoder rotation and moves to the other facing when present. During encoder
	 * recording the new camera gets the old preview size and layout instead of a fresh preview
	 * start.
	 */
	public final void switchCamera() {
		Camera.Size currentSize = null;
		if (recording && videoMode && camera != null) {
			Camera.Parameters params = camera.getParameters();
			currentSize = params.getPreviewSize();
		}

		if (Camera.getNumberOfCameras() == 1) {
			if (hasCameraFacing(0)) {
				cameraId = 0;
			} else if (hasCameraFacing(1)) {
				cameraId = 1;
			}
		} else {
			if (videoEncoder != null) {
				videoEncoder.flipRotation();
			}

			if (cameraId == 0) {
				if (hasCameraFacing(1)) {
					cameraId = 1;
				}
			} else if (hasCameraFacing(0)) {
				cameraId = 0;
			}
		}

		// The old camera is fully released first; readyToCapture is reset so a capture pending on
		// the old camera cannot keep shooting blocked.
		releaseCamera();
		camera = Camera.open(cameraId);
		readyToCapture = true;
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			configureParameters(params);
			setFlashMode(flashMode);

			try {
				camera.setPreviewDisplay(surfaceHolder);
				camera.setFaceDetectionListener(faceDetectionListener);
				rebindPreviewCallback();
				if (currentSize != null) {
					CameraUtils.setPreviewSizeWithFaceDetection(camera, currentSize.width, currentSize.height, faceDetectionListener);
					updateLayoutSize(currentSize.width, currentSize.height);
				} else {
					camera.startPreview();
				}

				cameraOpened = true;
				enableFaceDetection();
				if (hasExposureRange()) {
					setExposure(prefs.getInt("ExposureValue", 0));
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (captureListener != null) {
			captureListener.onCameraReady();
		}

	}

	/**
	 * Called right after startPreview. When the hardware can detect any faces it marks detection
	 * active and enabled and starts it; the listener hears the current flag either way.
	 */
	private void enableFaceDetection() {
		if (camera.getParameters().getMaxNumDetectedFaces() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("Camera getMaxNumDetectedFaces:").append(camera.getParameters().getMaxNumDetectedFaces());
			setFaceTrackingActive(true);
			faceDetectionEnabled = true;
		}

		if (faceStateListener != null) {
			faceStateListener.onFaceDetectionChanged(faceDetectionEnabled);
		}

		if (faceDetectionEnabled) {
			camera.startFaceDetection();
		}

	}

	/**
	 * A maker whose entry is null matches on every model; a maker with an array matches only when
	 * the model is one of its entries; makers absent from the map never match.
	 */
	private static boolean isSpecialDevice() {
		String manufacturer = DeviceInfo.manufacturer.toLowerCase();
		if (!specialDevices.containsKey(manufacturer)) {
			return false;
		} else {
			String[] models = specialDevices.get(manufacturer);
			if (models == null) {
				return true;
			} else {
				String[] modelList = models;

				for (String model : modelList) {
					if (DeviceInfo.model.equalsIgnoreCase(model)) {
						return true;
					}
				}

				return false;
			}
		}
	}

	/**
	 * Records state only on matched devices; elsewhere the call has no effect. The picture
	 * callbacks clear it so the later mode-2 call in updateFaceDetection calls startFaceDetection
	 * again.
	 */
	private void setFaceTrackingActive(boolean enabled) {
		if (isSpecialDevice()) {
			if (enabled) {
				faceTrackingActive = true;
			} else {
				faceTrackingActive = false;
			}
		}

	}

	/**
	 * Does nothing when the software face-tracking preference is on or the camera reports no face
	 * support. On matched devices faceTrackingActive prevents double starts and stops: modes 1 and
	 * 2 start only when not recording, mode 3 starts even while recording, and a disable stops
	 * only a running detection. On other devices an enable with any mode but 2 starts detection
	 * and a disable stops it. Rejected start or stop calls raise RuntimeException, which is
	 * printed and ignored.
	 */
	private void updateFaceDetection(boolean enable, int mode) {
		if (camera != null) {
			if (!isFaceTrackingEnabled(activity)) {
				try {
					if (camera.getParameters().getMaxNumDetectedFaces() > 0) {
						if (isSpecialDevice()) {
							if (enable) {
								if (mode == 1 || mode == 2) {
									if (!faceTrackingActive && !recording) {
										camera.startFaceDetection();
										faceTrackingActive = true;
									}
									return;
								}

								if (mode == 3 && !faceTrackingActive) {
									camera.startFaceDetection();
									faceTrackingActive = true;
									return;
								}
							} else if (faceTrackingActive) {
								camera.stopFaceDetection();
								faceTrackingActive = false;
								return;
							}

							return;
						}

						if (enable) {
							if (mode != 2) {
								camera.startFaceDetection();
							}
						} else {
							camera.stopFaceDetection();
						}
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Stores the listener; every use of captureListener in this class is null-checked.
	 */
	public final void setCaptureListener(CaptureListener listener) {
		captureListener = listener;
	}

	public final void setRecordStateListener(RecordStateListener listener) {
		recordStateListener = listener;
	}

	public final void setRecordListener(RecordListener listener) {
		recordListener = listener;
	}

	public final void setShutterSoundPlayer(SoundPlayer player) {
		shutterSoundPlayer = player;
	}

	public final void setFaceStateListener(FaceStateListener listener) {
		faceStateListener = listener;
	}

	public final void setFaceListener(FaceListener listener) {
		faceListener = listener;
	}

	/**
	 * panoramaCallback calls this listener without a null check, so it should be set before
	 * takePanoramaPhoto.
	 */
	public final void setPanoramaListener(PanoramaListener listener) {
		panoramaListener = listener;
	}

	public final void setZoomListener(ZoomListener listener) {
		zoomListener = listener;
	}

	public final void setFaceRectListener(FaceRectListener listener) {
		faceRectListener = listener;
	}

	/**
	 * The mode argument is irrelevant when disabling.
	 */
	public final void stopFaceDetection() {
		updateFaceDetection(false, 0);
	}

	/**
	 * Saves with no forced rotation and with a media scan; the maker check in writePhotoFile may
	 * still rotate the image.
	 */
	public final void savePhoto(byte[] data, String path) {
		savePhotoAdjusted(data, path, true);
	}

	/**
	 * adjust only decides whether the saved file is announced to the media scanner.
	 */
	public final void savePhotoAdjusted(byte[] data, String path, boolean adjust) {
		writePhotoFile(data, path, false, adjust);
	}

	/**
	 * Writes the bytes unchanged unless rotate is set or the maker is one of the three named in
	 * the check and rotation is 90 or 270. Then the image is decoded, turned (camera 1 by 270
	 * degrees with a vertical flip, others by 90) and re-encoded as JPEG at quality 90; a
	 * 4000x3000 shot becomes 3000x4000. IO errors are printed, not rethrown.
	 */
	public final void writePhotoFile(byte[] data, String path, boolean rotate, boolean adjust) {
		File file = new File(path);
		FileOutputStream outStream = null;

		try {
			outStream = new FileOutputStream(file);
			Bitmap bitmap = null;
			if (rotate || DeviceInfo.manufacturer.equalsIgnoreCase(
				"samsung") || DeviceInfo.manufacturer.equalsIgnoreCase(
				"Sony") || DeviceInfo.manufacturer.equalsIgnoreCase("Asus")) {
				if (rotation != 90 && rotation != 270) {
					outStream.write(data, 0, data.length);
					bitmap = null;
				} else {
					Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length);
					Matrix matrix = new Matrix();
					if (cameraId == 1) {
						matrix.postRotate(270.0f);
						matrix.preScale(1.0f, -1.0f);
					} else {
						matrix.postRotate(90.0f);
					}

					bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
					decoded.recycle();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
				}
			} else {
				outStream.write(data, 0, data.length);
			}

			outStream.flush();
			outStream.close();
			// Bitmap.compress writes no EXIF, so GPS data is added back only in the re-encoded
			// case; files written unchanged keep the camera's own EXIF, including the GPS set in
			// takePhoto.
			if (bitmap != null) {
				bitmap.recycle();
				System.gc();
				ExifLocationWriter.writeGpsToExif(locationHelper, path);
			}

			if (adjust) {
				scanMediaFile(path);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(outStream);
		}

	}

	/**
	 * A second close after a successful close does nothing harmful; this matters when an exception
	 * skipped the explicit close.
	 */
	private static void closeQuietly(FileOutputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only sends the scanner broadcast; scanMediaFile also asks MediaScanHelper to refresh the
	 * store.
	 */
	private void broadcastMediaScan(String path) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(new File(path)));
		activity.sendBroadcast(intent);
	}

	private void scanMediaFile(String path) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(new File(path)));
		activity.sendBroadcast(intent);
		MediaScanHelper.refreshMediaStore(activity, new String[]{path});
	}

	/**
	 * During a MediaRecorder recording (recording set, videoMode clear) it requests one extra
	 * frame directly from the camera; otherwise it sets pendingFrameSave for the next
	 * onPreviewFrame. Either way the frame reaches emitJpegFrame and
	 * captureListener.onPreviewJpeg.
	 */
	public final void captureNextFrame() {
		if (camera != null) {
			if (recording && !videoMode) {
				camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
					@Override
					public final void onPreviewFrame(byte[] data, Camera camera) {
						emitJpegFrame(data, camera);
					}
				});
			} else {
				this.pendingFrameSave = true;
			}

		}
	}

	/**
	 * Converts a preview frame in format 17 or 20 to a full-frame JPEG at quality 100; any other
	 * preview format produces no callback. The size is read from the camera at call time, so it
	 * must still match the frame.
	 */
	protected final void emitJpegFrame(byte[] data, Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		int previewFormat = parameters.getPreviewFormat();
		if (previewFormat == 17 || previewFormat == 20) {
			int width = parameters.getPreviewSize().width;
			int height = parameters.getPreviewSize().height;
			YuvImage image = new YuvImage(data, previewFormat, width, height, null);
			Rect rect = new Rect(0, 0, width, height);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			image.compressToJpeg(rect, 100, baos);
			byte[] jpeg = baos.toByteArray();
			if (captureListener != null) {
				captureListener.onPreviewJpeg(jpeg);
			}

		}
	}

	/**
	 * Applies the size without checking it; setParameters throws for a size the camera does not
	 * support, so isPictureSizeSupported should be asked first.
	 */
	public final void setPictureSize(int width, int height) {
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			params.setPictureSize(width, height);
			camera.setParameters(params);
		}
	}

	/**
	 * Exact width and height match against the camera's list; false without an open camera.
	 */
	public final boolean isPictureSizeSupported(int width, int height) {
		if (camera == null) {
			return false;
		} else {
			Camera.Parameters params = camera.getParameters();
			List<android.hardware.Camera.Size> sizes = params.getSupportedPictureSizes();
			Iterator iterator = sizes.iterator();

			android.hardware.Camera.Size size;
			do {
				if (!iterator.hasNext()) {
					return false;
				}

				size = (android.hardware.Camera.Size) iterator.next();
			} while (size.width != width || size.height != height);

			return true;
		}
	}

	public final int getCameraId() {
		return cameraId;
	}

	public final int getRotation2() {
		return rotation;
	}

	/**
	 * Refreshes GPS tags before each shot: old GPS data is removed, the timestamp defaults to now
	 * in seconds, and a location other than exactly (0, 0) adds latitude, longitude, the
	 * upper-cased provider, altitude (0 when unknown) and the fix time in seconds. readyToCapture
	 * stays false until photoCallback runs.
	 */
	public final void takePhoto() {
		if (readyToCapture && camera != null) {
			Location location = locationHelper.getLocation();
			if (camera != null) {
				Camera.Parameters parameters = camera.getParameters();
				parameters.removeGpsData();
				parameters.setGpsTimestamp(System.currentTimeMillis() / 1000L);
				if (location != null) {
					double latitude = location.getLatitude();
					double longitude = location.getLongitude();
					boolean hasLocation = latitude != 0.0 || longitude != 0.0;
					if (hasLocation) {
						parameters.setGpsLatitude(latitude);
						parameters.setGpsLongitude(longitude);
						parameters.setGpsProcessingMethod(location.getProvider().toUpperCase());
						if (location.hasAltitude()) {
							parameters.setGpsAltitude(location.getAltitude());
						} else {
							parameters.setGpsAltitude(0.0);
						}

						if (location.getTime() != 0L) {
							parameters.setGpsTimestamp(location.getTime() / 1000L);
						}
					}
				}

				camera.setParameters(parameters);
			}

			readyToCapture = false;
			camera.takePicture(null, soundPictureCallback, photoCallback);
		}
	}

	/**
	 * Same capture gate as takePhoto without the GPS update; the JPEG goes to panoramaListener.
	 */
	public final void takePanoramaPhoto() {
		if (readyToCapture) {
			if (camera != null) {
				readyToCapture = false;
				camera.takePicture(null, soundPictureCallback, panoramaCallback);
			}

		}
	}

	// Maps a view coordinate to the camera's -1000..1000 area space, swapping axes
	private Rect createTouchRect(float x, float y, float scale) {
		// Example on a 1080x1920 view touched at (540, 960): both area coordinates are 0, so scale
		// 1 gives a 300-unit square from -150 to 150 and scale 1.5 one from -225 to 225. The right
		// and bottom are derived from the already clamped left and top: with areaX 950 the left is
		// 800 and the right clamps to 1000, while with areaX -950 the left clamps to -1000 and the
		// right becomes -700.
		float areaX = y / (float) this.getHeight() * 2000.0F - 1000.0F;
		float areaY = x / (float) this.getWidth() * 2000.0F - 1000.0F;
		float scaledSize = 300.0F * scale;
		int areaSize = Float.valueOf(scaledSize).intValue();
		Rect rect = new Rect();
		rect.left = clampTouchCoordinate((int) (areaX - (float) (areaSize / 2)));
		rect.top = clampTouchCoordinate((int) (areaY - (float) (areaSize / 2)));
		rect.right = clampTouchCoordinate(rect.left + areaSize);
		rect.bottom = clampTouchCoordinate(rect.top + areaSize);
		return rect;
	}

	/**
	 * Returns null on any exception, which autoFocus treats like an empty list.
	 */
	private static List<Camera.Area> getFocusAreasSafe(Camera.Parameters params) {
		try {
			List<Camera.Area> areas = params.getFocusAreas();
			return areas;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Runs a focus cycle only when focus areas are already set in the current parameters, as
	 * applyFocusArea leaves them; otherwise nothing happens and callback is never called. With
	 * flashOff, a flash mode other than off is switched off for the cycle and put back in the
	 * wrapping callback before the caller's callback runs. Failures are printed and ignored.
	 */
	public final void autoFocus(boolean flashOff, Camera.AutoFocusCallback callback) {
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			List<Camera.Area> focusAreas = getFocusAreasSafe(params);
			if (focusAreas != null && focusAreas.size() != 0) {
				String originalFlash = null;
				List<String> supportFlashModes = params.getSupportedFlashModes();
				if (flashOff && supportFlashModes != null && supportFlashModes.contains("off") && !"off".equals(params.getFlashMode())) {
					originalFlash = params.getFlashMode();
					params.setFlashMode("off");
				}

				try {
					camera.setParameters(params);
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					if (originalFlash != null) {
						String finalFlash = originalFlash;
						camera.autoFocus(new Camera.AutoFocusCallback() {
							@Override
							public final void onAutoFocus(boolean success, Camera camera) {
								// Fresh parameters are read so other changes made during the focus
								// run are kept and only the flash mode is put back.
								Camera.Parameters params = camera.getParameters();
								params.setFlashMode(finalFlash);
								try {
									CameraView.this.camera.setParameters(params);
								} catch (Exception e) {
									e.printStackTrace();
								}

								if (callback != null) {
									callback.onAutoFocus(success, camera);
								}

							}
						});
					} else {
						camera.autoFocus(callback);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs the first flash-off focus cycle 500 ms after configureParameters; only scheduled for
	 * devices matched by the model-prefix check, and it needs the view to be attached because it
	 * uses getHandler.
	 */
	private void postDelayedAutoFocus() {
		this.getHandler().postDelayed(new Runnable() {
			@Override
			public final void run() {
				autoFocus(true, null);
			}
		}, 500L);
	}

	/**
	 * Takes a facing value (0 back, 1 front, as in Camera.CameraInfo) and reports whether any
	 * camera has it.
	 */
	private static boolean hasCameraFacing(int cameraID) {
		int cameraCnt = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();

		for (int i = 0; i < cameraCnt; ++i) {
			Camera.getCameraInfo(i, info);
			if (cameraID == info.facing) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Builds the full parameter set for a newly opened camera and applies it with one
	 * setParameters call at the end: preview size and layout, the picture-size lists, focus
	 * capability flags, JPEG format, zoom limits, preview fps, maker-specific focus and white
	 * balance, rotation and display orientation, and the picture size for the quality preference.
	 * this.camera must already be the camera these parameters came from, since several steps call
	 * it directly.
	 */
	private void configureParameters(Camera.Parameters parameters) {
		// Floors for the running maxima computed below.
		maxPictureWidth = 320;
		maxPictureHeight = 240;
		StringBuilder logBuilder = new StringBuilder();
		logBuilder.append("first PreviewSize width:").append(parameters.getPreviewSize().width).append(" height:").append(parameters.getPreviewSize().height);
		StringBuilder dimensionLog = new StringBuilder();
		dimensionLog.append("dm.widthPixels:").append(this.displayMetrics.widthPixels).append(" dm.heightPixels:").append(this.displayMetrics.heightPixels);
		List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
		List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
		List<Camera.Size> videoSizes = parameters.getSupportedVideoSizes();
		if (videoSizes == null) {
			videoSizes = previewSizes;
		}

		// Stored before any choice so later size changes from filters and profiles pick from the
		// same list.
		this.supportedPreviewSizes = previewSizes;
		if (this.supportedPreviewSizes != null) {
			for (int i = 0; i < this.supportedPreviewSizes.size(); ++i) {
				this.supportedPreviewSizes.get(i);
			}

			Camera.Size bestSize = null;
			// With photo scaling on and a real filter the preview aims at 16:9; otherwise at the
			// preview size saved in PreferenceStore. Both maker branches make the same call.
			if (Flags.enablePhotoScale && !TextUtils.isEmpty(this.filterMode) && !"default".equals(this.filterMode)) {
				if (Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
					bestSize = chooseOptimalSize(this.supportedPreviewSizes, 16, 9);
				} else {
					bestSize = chooseOptimalSize(this.supportedPreviewSizes, 16, 9);
				}
			} else {
				int targetWidth = PreferenceStore.getPicPreviewSizeWidth(this.getContext());
				int targetHeight = PreferenceStore.getPicPreviewSizeHeight(this.getContext());
				bestSize = chooseOptimalSize(this.supportedPreviewSizes, targetWidth, targetHeight);
			}

			this.selectedPreviewSize = bestSize;
			// The chosen size becomes the still-capture preview and the view is resized so it
			// covers the screen.
			parameters.setPreviewSize(this.selectedPreviewSize.width, this.selectedPreviewSize.height);
			this.updateLayoutSize(this.selectedPreviewSize.width, this.selectedPreviewSize.height);
		}

		this.pictureSizes16x9 = new ArrayList<>();

		Camera.Size size;
		for (int i = 0; i < pictureSizes.size(); ++i) {
			size = pictureSizes.get(i);
			// Exact integer test for 16:9: 1920x1080 gives 17280 on both sides, while 1920x1088
			// fails.
			if (size.width * 9 == size.height * 16) {
				this.maxPictureWidth = this.maxPictureWidth > size.width ? this.maxPictureWidth : size.width;
				this.maxPictureHeight = this.maxPictureHeight > size.height ? this.maxPictureHeight : size.height;
				this.pictureSizes16x9.add(size);
			}
		}

		// With no 16:9 size the list takes 4:3 sizes instead, tested by float equality; 1600x1200
		// gives 1.3333334 and matches.
		if (this.pictureSizes16x9.size() == 0) {
			for (int i = 0; i < pictureSizes.size(); ++i) {
				size = pictureSizes.get(i);
				if ((float) size.width / (float) size.height == 1.3333334F) {
					this.maxPictureWidth = this.maxPictureWidth > size.width ? this.maxPictureWidth : size.width;
					this.maxPictureHeight = this.maxPictureHeight > size.height ? this.maxPictureHeight : size.height;
					this.pictureSizes16x9.add(size);
				}
			}
		}

		this.previewSizes4x3 = new ArrayList<>();
		int maxPreviewWidth = 320;
		int maxPreviewHeight = 240;

		for (int i = 0; i < previewSizes.size(); ++i) {
			size = previewSizes.get(i);
			if ((float) size.width / (float) size.height == 1.3333334F) {
				maxPreviewWidth = maxPreviewWidth > size.width ? maxPreviewWidth : size.width;
				maxPreviewHeight = maxPreviewHeight > size.height ? maxPreviewHeight : size.height;
				this.previewSizes4x3.add(size);
			}
		}

		// The video maxima, limited to widths up to 1920, only feed the log text below.
		int maxVideoWidth = 320;
		int maxVideoHeight = 240;

		for (int i = 0; i < videoSizes.size(); ++i) {
			Camera.Size videoSize = videoSizes.get(i);
			if (videoSize.width <= 1920) {
				maxVideoWidth = maxVideoWidth > videoSize.width ? maxVideoWidth : videoSize.width;
				maxVideoHeight = maxVideoHeight > videoSize.height ? maxVideoHeight : videoSize.height;
			}
		}

		StringBuilder pictureLog = new StringBuilder();
		pictureLog.append("maxPictureWidth:").append(this.maxPictureWidth).append(" maxPictureHeight:").append(this.maxPictureHeight);
		StringBuilder previewLog = new StringBuilder();
		previewLog.append("maxPreviewWidth:").append(maxPreviewWidth).append(" maxPreviewHeight:").append(maxPreviewHeight);
		StringBuilder videoLog = new StringBuilder();
		videoLog.append("maxVideoPreviewWidth:").append(maxVideoWidth).append(" maxVideoPreviewHeight:").append(maxVideoHeight);
		// Both lists end up widest first, so quality index 0 selects the largest size.
		Collections.sort(this.pictureSizes16x9, new Comparator() {
			@Override
			public final int compare(Object first, Object second) {
				android.hardware.Camera.Size lhs = (Camera.Size) first;
				android.hardware.Camera.Size rhs = (Camera.Size) second;
				return rhs.width - lhs.width;
			}
		});
		Collections.sort(this.previewSizes4x3, new Comparator() {
			@Override
			public final int compare(Object first, Object second) {
				android.hardware.Camera.Size lhs = (Camera.Size) first;
				android.hardware.Camera.Size rhs = (Camera.Size) second;
				return rhs.width - lhs.width;
			}
		});
		// Depends on cameraId, so it is rebuilt for each newly opened camera.
		this.profileIds = this.getSupportedProfileIds();
		this.focusModes = parameters.getSupportedFocusModes();
		List<Integer> pictureFormats = parameters.getSupportedPictureFormats();
		if (this.focusModes.contains("continuous-picture")) {
			this.continuousPictureSupported = true;
		} else {
			this.continuousPictureSupported = false;
		}

		if (this.focusModes.contains("continuous-video")) {
			this.continuousVideoSupported = true;
		} else {
			this.continuousVideoSupported = false;
		}

		int formatCount = pictureFormats.size();

		// JPEG is chosen as the picture format whenever the camera lists it.
		for (int i = 0; i < formatCount; ++i) {
			if (pictureFormats.get(i) == ImageFormat.JPEG) {
				parameters.setPictureFormat(ImageFormat.JPEG);
				pictureFormatSet = true;
			}
		}

		// Focus areas count as usable only when the camera accepts at least one and offers auto
		// focus mode.
		this.focusAreaSupported = parameters.getMaxNumFocusAreas() > 0 && containsString("auto", parameters.getSupportedFocusModes());
		this.meteringAreaSupported = parameters.getMaxNumMeteringAreas() > 0;
		this.autoExposureLockSupported = parameters.isAutoExposureLockSupported();
		this.autoWhiteBalanceLockSupported = parameters.isAutoWhiteBalanceLockSupported();
		this.zoomSupported = parameters.isZoomSupported();
		List<String> whiteBalances = parameters.getSupportedWhiteBalance();
		List<String> antibandings = parameters.getSupportedAntibanding();
		if (this.zoomSupported) {
			this.currentZoom = parameters.getZoom();
			this.maxZoom = parameters.getMaxZoom();
			StringBuilder zoomLog = new StringBuilder();
			zoomLog.append("currentZoomLevel:").append(this.currentZoom).append(" maxZoomLevel ").append(this.maxZoom);
		}

		List<int[]> fpsRangeList = parameters.getSupportedPreviewFpsRange();
		int[] bestFpsRange = null;

		// Picks the range with the largest min+max sum. Example: [15000, 30000] and [30000, 30000]
		// sum to 45000 and 60000, so the second is used and frameDurationUs is 1000000 / 60000 =
		// 16 by integer division.
		for (int i = 0; i < fpsRangeList.size(); ++i) {
			int[] fpsRange = fpsRangeList.get(i);
			if (bestFpsRange == null || fpsRange[0] + fpsRange[1] > bestFpsRange[0] + bestFpsRange[1]) {
				bestFpsRange = fpsRange;
			}
		}

		if (bestFpsRange != null) {
			parameters.setPreviewFpsRange(bestFpsRange[0], bestFpsRange[1]);
			this.frameDurationUs = 1000000 / (bestFpsRange[1] + bestFpsRange[0]);
		} else {
			// With no ranges the current range is read and discarded, leaving it unchanged.
			parameters.getPreviewFpsRange(new int[2]);
		}

		// Maker-specific setup: devices matched by the model-prefix check get a centered focus
		// area in auto mode and a delayed focus run below; makers in the long list get auto white
		// balance and continuous-picture focus when available; among all other makers only one is
		// changed, to edof or infinity focus, antibanding off and daylight white balance.
		if (isSamsungG900()) {
			this.applyFocusArea(parameters, (float) (this.getWidth() / 2), (float) (this.getHeight() / 2));
		} else if (!DeviceInfo.manufacturer.equalsIgnoreCase("samsung") && !DeviceInfo.manufacturer.equalsIgnoreCase("HTC") && !DeviceInfo.manufacturer.equalsIgnoreCase("Sony") && !DeviceInfo.manufacturer.equalsIgnoreCase("Asus") && !DeviceInfo.manufacturer.equalsIgnoreCase("Xiaomi") && !DeviceInfo.manufacturer.equalsIgnoreCase("Huawei") && !DeviceInfo.manufacturer.equalsIgnoreCase("Honor") && !DeviceInfo.manufacturer.equalsIgnoreCase("GIGABYTE") && !DeviceInfo.manufacturer.equalsIgnoreCase("OPPO") && !DeviceInfo.manufacturer.equalsIgnoreCase("OnePlus") && !DeviceInfo.manufacturer.equalsIgnoreCase("ZOPO") && !DeviceInfo.manufacturer.equalsIgnoreCase("TCL")) {
			if (DeviceInfo.manufacturer.equalsIgnoreCase("Lenovo")) {
				if (this.focusModes != null && this.focusModes.contains("edof")) {
					parameters.setFocusMode("edof");
				} else if (this.focusModes != null && this.focusModes.contains("infinity")) {
					parameters.setFocusMode("infinity");
				}

				if (antibandings != null && antibandings.contains("off")) {
					parameters.setAntibanding("off");
				}

				if (whiteBalances != null && whiteBalances.contains("daylight")) {
					parameters.setWhiteBalance("daylight");
				}
			}
		} else {
			if (whiteBalances != null && whiteBalances.size() > 0 && whiteBalances.contains("auto")) {
				parameters.setWhiteBalance("auto");
			}

			if (this.continuousPictureSupported) {
				parameters.setFocusMode("continuous-picture");
				this.camera.setAutoFocusMoveCallback(this.autoFocusMoveCallback);
			} else {
				this.camera.setAutoFocusMoveCallback((Camera.AutoFocusMoveCallback) null);
			}
		}

		this.setCameraRotation(rotation);
		setCameraDisplayOrientation(activity, cameraId, this.camera);
		// Quality 0, 1 and 2 pick the first, second and third entry when there are at least three
		// sizes; with two sizes 0 takes the tracked maxima and 1 and 2 the two entries; with
		// fewer, the maxima are used whatever the quality. Other quality values leave the picture
		// size unchanged when two or more sizes exist. applyPictureSize repeats this mapping.
		int quality;
		if (cameraId == 1) {
			quality = PreferenceStore.getPictureQualityFront(this.getContext());
		} else {
			quality = PreferenceStore.getPictureQuality(this.getContext());
		}

		if (this.pictureSizes16x9.size() >= 3) {
			if (quality == 0) {
				StringBuilder qualityLog = new StringBuilder();
				qualityLog.append("pictureSizeQuality_PIC_HIGH ").append(this.pictureSizes16x9.get(0).width).append(" ").append(this.pictureSizes16x9.get(0).height);
				parameters.setPictureSize(this.pictureSizes16x9.get(0).width, this.pictureSizes16x9.get(0).height);
			} else if (quality == 1) {
				StringBuilder qualityLog = new StringBuilder();
				qualityLog.append("pictureSizeQuality_PIC_MEDIUM ").append(this.pictureSizes16x9.get(1).width).append(" ").append(this.pictureSizes16x9.get(1).height);
				parameters.setPictureSize(this.pictureSizes16x9.get(1).width, this.pictureSizes16x9.get(1).height);
			} else if (quality == 2) {
				StringBuilder qualityLog = new StringBuilder();
				qualityLog.append("pictureSizeQuality_PIC_LOW ").append(this.pictureSizes16x9.get(2).width).append(" ").append(this.pictureSizes16x9.get(2).height);
				parameters.setPictureSize(this.pictureSizes16x9.get(2).width, this.pictureSizes16x9.get(2).height);
			}
		} else if (this.pictureSizes16x9.size() == 2) {
			if (quality == 0) {
				StringBuilder qualityLog = new StringBuilder();
				qualityLog.append("pictureSizeQuality_PIC_HIGH ").append(this.maxPictureWidth).append(" ").append(this.maxPictureHeight);
				parameters.setPictureSize(this.maxPictureWidth, this.maxPictureHeight);
			} else if (quality == 1) {
				StringBuilder qualityLog = new StringBuilder();
				qualityLog.append("pictureSizeQuality_PIC_MEDIUM ").append(this.pictureSizes16x9.get(0).width).append(" ").append(this.pictureSizes16x9.get(0).height);
				parameters.setPictureSize(this.pictureSizes16x9.get(0).width, this.pictureSizes16x9.get(0).height);
			} else if (quality == 2) {
				StringBuilder qualityLog = new StringBuilder();
				qualityLog.append("pictureSizeQuality_PIC_LOW ").append(this.pictureSizes16x9.get(1).width).append(" ").append(this.pictureSizes16x9.get(1).height);
				parameters.setPictureSize(this.pictureSizes16x9.get(1).width, this.pictureSizes16x9.get(1).height);
			}
		} else {
			parameters.setPictureSize(this.maxPictureWidth, this.maxPictureHeight);
		}

		// The range is stored before setParameters so openCamera can apply the saved exposure
		// right after.
		this.storeExposureRange();
		this.camera.setParameters(parameters);
		if (isSamsungG900()) {
			// The delayed focus is scheduled after setParameters so it runs with the centered area
			// already in place.
			this.postDelayedAutoFocus();
		}

	}

	/**
	 * Saves the range only when both ends are nonzero; a camera without compensation leaves
	 * earlier stored values in place.
	 */
	private void storeExposureRange() {
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			int maxExposureCompensation = params.getMaxExposureCompensation();
			int minExposureCompensation = params.getMinExposureCompensation();
			float exposureCompensationStep = params.getExposureCompensationStep();
			if (maxExposureCompensation != 0 && minExposureCompensation != 0) {
				PrefsHelper.putPreference(activity, "TorroDor", "ExposureCompensation_Max", Integer.valueOf(maxExposureCompensation));
				PrefsHelper.putPreference(activity, "TorroDor", "ExposureCompensation_Min", Integer.valueOf(minExposureCompensation));
				PrefsHelper.putPreference(activity, "TorroDor", "ExposureCompensation_Step", Float.valueOf(exposureCompensationStep));
			}

		}
	}

	/**
	 * Reads the stored range, not the current camera's.
	 */
	private boolean hasExposureRange() {
		int maxExposureCompensation = prefs.getInt("ExposureCompensation_Max", 0);
		int minExposureCompensation = prefs.getInt("ExposureCompensation_Min", 0);
		return maxExposureCompensation != 0 && minExposureCompensation != 0;
	}

	/**
	 * Finds the compensation index whose EV, index times step rounded to two decimals, equals the
	 * requested whole number. Example: range -3..3 with step 0.5 gives EVs -1.5..1.5, and exposure
	 * 1 selects index 2. With no match, including any value outside the range, index 0 is applied.
	 */
	public final void setExposure(int exposure) {
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			int maxExposureCompensation = params.getMaxExposureCompensation();
			int minExposureCompensation = params.getMinExposureCompensation();
			float exposureCompensationStep = params.getExposureCompensationStep();
			if (maxExposureCompensation != 0 && minExposureCompensation != 0) {
				int selectedIndex = 0;

				for (int index = minExposureCompensation; index <= maxExposureCompensation; ++index) {
					BigDecimal value = new BigDecimal((float) index * exposureCompensationStep);
					// Rounding to two decimals absorbs float error, e.g. index 3 with a step of
					// one third yields 1.00 and can match exposure 1.
					value = value.setScale(2, 4);
					float curValue = value.floatValue();
					if (curValue == (float) exposure) {
						selectedIndex = index;
					}
				}

				params.setExposureCompensation(selectedIndex);
				StringBuilder log = new StringBuilder();
				log.append("set Camera EV:").append((float) selectedIndex * exposureCompensationStep);
				camera.setParameters(params);
			}
		}
	}

	/**
	 * Sets one focus area of scale 1 and one metering area of scale 1.5 around the view point,
	 * both at weight 1000, and switches to auto focus; cameras without focus areas are left
	 * untouched, metering included.
	 */
	private void applyFocusArea(Camera.Parameters parameters, float x, float y) {
		if (parameters.getMaxNumFocusAreas() > 0) {
			List<Camera.Area> focusAreas = new ArrayList<>();
			List<Camera.Area> meteringAreas = new ArrayList<>();
			Rect focusRect = this.createTouchRect(x, y, 1.0f);
			Rect meteringRect = this.createTouchRect(x, y, 1.5f);
			focusAreas.add(new Camera.Area(focusRect, 1000));
			meteringAreas.add(new Camera.Area(meteringRect, 1000));
			parameters.setMeteringAreas(meteringAreas);
			parameters.setFocusMode("auto");
			parameters.setFocusAreas(focusAreas);
		}

	}

	/**
	 * Without focus-area support this falls back to resetFocusMode. Flash is turned off for the
	 * focus run unless flashMode is already 3. The callback then restores the stored flashMode.
	 */
	public final void focusAt(float x, float y) {
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			if (params.getMaxNumFocusAreas() <= 0) {
				resetFocusMode();
				return;
			}

			// Any running focus cycle is cancelled before new areas are set.
			camera.cancelAutoFocus();
			List<String> supportFlashModes = params.getSupportedFlashModes();
			if (supportFlashModes != null && supportFlashModes.contains("off") && this.flashMode != 3) {
				params.setFlashMode("off");
			}

			applyFocusArea(params, x, y);

			try {
				camera.setParameters(params);
			} catch (Exception e) {
				e.printStackTrace();
			}

			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public final void onAutoFocus(boolean success, Camera camera) {
					setFlashMode(flashMode);
				}
			});
		}
	}

	/**
	 * True when the maker check passes and the model starts with the given prefix;
	 * configureParameters and resetFocusMode give these devices auto focus with a centered area.
	 */
	private static boolean isSamsungG900() {
		return DeviceInfo.manufacturer.equalsIgnoreCase("samsung") && DeviceInfo.model.startsWith("SM-G900");
	}

	/**
	 * Returns false without change when mode is already set. Otherwise tries in order the
	 * requested mode, edof, infinity, then auto with a centered area; true means some mode was
	 * written, not necessarily the requested one. Example: asking for continuous-video on a camera
	 * offering only auto and edof sets edof.
	 */
	private boolean setFocusModeIfSupported(Camera.Parameters params, String mode) {
		if (!mode.equals(params.getFocusMode())) {
			List<String> supportFocusModes = params.getSupportedFocusModes();
			if (supportFocusModes.contains(mode)) {
				params.setFocusMode(mode);
				return true;
			}

			if (supportFocusModes.contains("edof")) {
				params.setFocusMode("edof");
				return true;
			}

			if (supportFocusModes.contains("infinity")) {
				params.setFocusMode("infinity");
				return true;
			}

			if (supportFocusModes.contains("auto")) {
				applyFocusArea(params, this.getWidth() / 2, this.getHeight() / 2);
				params.setFocusMode("auto");
				return true;
			}
		}

		return false;
	}

	/**
	 * Picks auto with a centered area on devices matched by the model-prefix check and during
	 * encoder recording without the continuous-video preference, continuous-video during other
	 * recordings, and continuous-picture otherwise. Only an actual change cancels the running
	 * focus and applies the parameters, and a switch to auto triggers one focus cycle.
	 */
	private void resetFocusMode() {
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			boolean changed = false;
			if (isSamsungG900() || recording && videoMode && !PreferenceStore.isVideoFocusContinuous(getContext())) {
				applyFocusArea(params, getWidth() / 2, getHeight() / 2);
				// applyFocusArea already sets auto when focus areas are supported, so this
				// fallback only takes effect for cameras without them.
				if (!"auto".equals(params.getFocusMode())) {
					changed = setFocusModeIfSupported(params, "auto");
				}
			} else if (recording) {
				if (!"continuous-video".equals(params.getFocusMode())) {
					// Clearing the areas lets the camera choose its own focus region in the
					// continuous modes.
					params.setFocusAreas(null);
					changed = setFocusModeIfSupported(params, "continuous-video");
				}
			} else if (!"continuous-picture".equals(params.getFocusMode())) {
				params.setFocusAreas(null);
				changed = setFocusModeIfSupported(params, "continuous-picture");
			}

			if (changed) {
				camera.cancelAutoFocus();

				try {
					camera.setParameters(params);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if ("auto".equals(params.getFocusMode())) {
					this.autoFocus(true, (Camera.AutoFocusCallback) null);
				}
			}
		}
	}

	public final void refocus() {
		this.resetFocusMode();
	}

	/**
	 * Locks exposure and white balance where supported; resumePreview unlocks both.
	 */
	public final void lockAutoExposure() {
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			if (autoExposureLockSupported) {
				params.setAutoExposureLock(true);
			}

			if (autoWhiteBalanceLockSupported) {
				params.setAutoWhiteBalanceLock(true);
			}

			camera.setParameters(params);
		}
	}

	public final void unlockAutoExposure() {
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			if (autoExposureLockSupported) {
				params.setAutoExposureLock(false);
			}

			if (autoWhiteBalanceLockSupported) {
				params.setAutoWhiteBalanceLock(false);
			}

			camera.setParameters(params);
		}
	}

	/**
	 * Restores capture state: picture size for the current quality preference, face detection in
	 * mode 1, the stored flash mode and unlocked exposure and white balance.
	 */
	public final void resumePreview() {
		this.applyPictureSize();
		this.updateFaceDetection(true, 1);
		this.setFlashMode(this.flashMode);
		this.unlockAutoExposure();
	}

	/**
	 * Front cameras are mirrored, so their angle is negated. Examples: a back sensor mounted at 90
	 * with the display at 0 gives 90; a front sensor mounted at 270 with the display at 90 gives
	 * (360 - 0) % 360 = 0.
	 */
	private static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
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

		int displayOrientation;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
		} else {
			displayOrientation = (info.orientation - degrees + 360) % 360;
		}

		camera.setDisplayOrientation(displayOrientation);
	}

	/**
	 * Focus and face detection are stopped while the camera is still usable, callbacks are cleared
	 * so no frame arrives after release, then the camera is released and the field nulled so later
	 * calls see no camera.
	 */
	public final void releaseCamera() {
		if (camera != null) {
			cancelFocus();
			updateFaceDetection(false, 0);
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.setPreviewCallbackWithBuffer(null);
			camera.release();
			camera = null;
		}
	}

	/**
	 * Reapplies the picture size for the current quality preference with the same mapping as
	 * configureParameters.
	 */
	public final void applyPictureSize() {
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			int quality;
			if (cameraId == 1) {
				quality = PreferenceStore.getPictureQualityFront(this.getContext());
			} else {
				quality = PreferenceStore.getPictureQuality(this.getContext());
			}

			if (pictureSizes16x9.size() >= 3) {
				if (quality == 0) {
					StringBuilder log = new StringBuilder();
					log.append("pictureSizeQuality_PIC_HIGH ").append(pictureSizes16x9.get(0).width).append(" ").append(pictureSizes16x9.get(0).height);
					params.setPictureSize(pictureSizes16x9.get(0).width, pictureSizes16x9.get(0).height);
				} else if (quality == 1) {
					StringBuilder log = new StringBuilder();
					log.append("pictureSizeQuality_PIC_MEDIUM ").append(pictureSizes16x9.get(1).width).append(" ").append(pictureSizes16x9.get(1).height);
					params.setPictureSize(pictureSizes16x9.get(1).width, pictureSizes16x9.get(1).height);
				} else if (quality == 2) {
					StringBuilder log = new StringBuilder();
					log.append("pictureSizeQuality_PIC_LOW ").append(pictureSizes16x9.get(2).width).append(" ").append(pictureSizes16x9.get(2).height);
					params.setPictureSize(pictureSizes16x9.get(2).width, pictureSizes16x9.get(2).height);
				}
			} else if (pictureSizes16x9.size() == 2) {
				if (quality == 0) {
					StringBuilder log = new StringBuilder();
					log.append("pictureSizeQuality_PIC_HIGH ").append(maxPictureWidth).append(" ").append(maxPictureHeight);
					params.setPictureSize(maxPictureWidth, maxPictureHeight);
				} else if (quality == 1) {
					StringBuilder log = new StringBuilder();
					log.append("pictureSizeQuality_PIC_MEDIUM ").append(pictureSizes16x9.get(0).width).append(" ").append(pictureSizes16x9.get(0).height);
					params.setPictureSize(pictureSizes16x9.get(0).width, pictureSizes16x9.get(0).height);
				} else if (quality == 2) {
					StringBuilder log = new StringBuilder();
					log.append("pictureSizeQuality_PIC_LOW ").append(pictureSizes16x9.get(1).width).append(" ").append(pictureSizes16x9.get(1).height);
					params.setPictureSize(pictureSizes16x9.get(1).width, pictureSizes16x9.get(1).height);
				}
			} else {
				params.setPictureSize(maxPictureWidth, maxPictureHeight);
			}

			camera.setParameters(params);
		}
	}

	/**
	 * flashSupported is recomputed on each call. Modes 1, 2 and 3 set auto, on and off; a mode the
	 * camera lacks, or any other number, leaves both the camera and the stored flashMode
	 * unchanged. The loop over the flash list only builds log text.
	 */
	public final void setFlashMode(int mode) {
		if (camera != null) {
			flashSupported = false;
			Camera.Parameters params = camera.getParameters();
			List<String> supportFlashModes = params.getSupportedFlashModes();
			if (supportFlashModes != null && supportFlashModes.size() > 0) {
				flashSupported = true;

				for (int i = 0; i < supportFlashModes.size(); ++i) {
					StringBuilder log = new StringBuilder();
					log.append("supportFlashModes:").append(supportFlashModes.get(i));
				}
			}

			if (flashSupported) {
				if (supportFlashModes.contains("auto") && mode == 1) {
					params.setFlashMode("auto");
					this.flashMode = 1;
					camera.setParameters(params);
				} else if (supportFlashModes.contains("on") && mode == 2) {
					params.setFlashMode("on");
					this.flashMode = 2;
					camera.setParameters(params);
				} else if (supportFlashModes.contains("off") && mode == 3) {
					params.setFlashMode("off");
					this.flashMode = 3;
					camera.setParameters(params);
				}

			}
		}
	}

	private void cancelFocus() {
		if (camera != null) {
			camera.cancelAutoFocus();
		}
	}

	/**
	 * zoomListener hears about it only when the zoom was above 0.
	 */
	public final void resetZoom() {
		if (camera != null) {
			if (zoomSupported) {
				int level = currentZoom;
				Camera.Parameters params = camera.getParameters();
				if (level > 0) {
					currentZoom = 0;
					params.setZoom(0);
					camera.setParameters(params);
					if (zoomListener != null) {
						zoomListener.onZoomChanged();
					}
				}
			}

		}
	}

	/**
	 * Lowers the zoom index: by one, or with largeStep by maxZoom/15 (at least 1) without going
	 * below 0. Example with maxZoom 60: the step is 4, so 10 becomes 6 and 3 becomes 0. At index 0
	 * nothing changes and no listener call is made; camera errors are swallowed.
	 */
	public final void zoomIn(boolean largeStep) {
		if (camera != null) {
			try {
				if (zoomSupported) {
					int level = currentZoom;
					Camera.Parameters params = camera.getParameters();
					if (level > 0) {
						if (largeStep) {
							int step = maxZoom / 15;
							if (step <= 0) {
								step = 1;
							}

							int newLevel = level - step;
							if (newLevel <= 0) {
								newLevel = 0;
							}

							level = newLevel;
						} else {
							level--;
						}

						currentZoom = level;
						params.setZoom(level);
						camera.setParameters(params);
						if (zoomListener != null) {
							zoomListener.onZoomChanged();
						}
					}
				}
			} catch (RuntimeException e) {
				StringBuilder log = new StringBuilder();
				log.append("cameraZoomIn error:").append(e);
			}

		}
	}

	/**
	 * Raises the zoom index by one, or with the large step by maxZoom/15 (at least 1) capped at
	 * maxZoom; e.g. maxZoom 60 and index 58 give 60. At maxZoom nothing happens.
	 */
	public final void zoomOut(boolean with_large_step) {
		if (camera != null) {
			try {
				if (zoomSupported) {
					int current_level = currentZoom;
					Camera.Parameters params = camera.getParameters();
					if (current_level < maxZoom) {
						int new_level;
						if (with_large_step) {
							new_level = maxZoom / 15;
							if (new_level <= 0) {
								new_level = 1;
							}

							new_level = current_level + new_level;
							if (new_level > maxZoom) {
								new_level = maxZoom;
							}
						} else {
							new_level = current_level + 1;
						}

						currentZoom = new_level;
						params.setZoom(new_level);
						camera.setParameters(params);
						if (zoomListener != null) {
							zoomListener.onZoomChanged();
						}
					}
				}
			} catch (RuntimeException e) {
				StringBuilder log = new StringBuilder();
				log.append("cameraZoomIn error:").append(e);
			}

		}
	}

	/**
	 * Accepts only indices from 0 to the current camera's maximum and ignores others; needs an
	 * open camera, as there is no null check.
	 */
	public final void setZoom(int level) {
		Camera.Parameters params = camera.getParameters();
		if (params.isZoomSupported() && level >= 0 && level <= params.getMaxZoom()) {
			params.setZoom(level);
			camera.setParameters(params);
			currentZoom = level;
			if (zoomListener != null) {
				zoomListener.onZoomChanged();
			}
		}

	}

	/**
	 * Null when zoom is unsupported, no camera is open, or the camera reports no ratios.
	 */
	public final List<Integer> getZoomRatios2() {
		List<Integer> zoomRatios = null;
		if (!zoomSupported) {
			return null;
		} else if (camera == null) {
			return null;
		} else {
			Camera.Parameters params = camera.getParameters();
			zoomRatios = params.getZoomRatios();
			return zoomRatios != null && zoomRatios.size() > 0 ? zoomRatios : null;
		}
	}

	public final int getMaxZoom() {
		return maxZoom;
	}

	public final int getZoom() {
		return currentZoom;
	}

	/**
	 * Only changes the stored index, not the camera; the next zoomIn or zoomOut steps from this
	 * value.
	 */
	public final void setCurrentZoom(int value) {
		currentZoom = value;
	}

	public final boolean isVideoMode() {
		return videoMode;
	}

	/**
	 * MediaRecorder path: clears videoMode and liveMode, stops face detection, prepares the
	 * recorder, then unlocks the camera so MediaRecorder can use it. A failed start releases the
	 * recorder, which reopens the camera, and reports onRecordFailed.
	 */
	public final void startRecording() {
		videoMode = false;
		liveMode = false;
		paused = false;
		if (camera != null) {
			updateFaceDetection(false, 0);
			if (cameraId == 0) {
				Camera.Parameters params = camera.getParameters();
				// With flashMode 2 the back camera's flash is switched to torch for the recording.
				if (params.getSupportedFlashModes() != null && params.getSupportedFlashModes().contains("torch") && this.flashMode == 2) {
					params.setFlashMode("torch");
					camera.setParameters(params);
				}
			}

			if (this.prepareRecorder()) {
				camera.unlock();

				try {
					mediaRecorder.start();
					recording = true;
					this.startRecordingTimer();
				} catch (RuntimeException e) {
					recording = false;
					audioManager.disableScoAudio();
					releaseRecorder();
					if (recordListener != null) {
						recordListener.onRecordFailed();
					}
				}
			} else {
				// prepareRecorder has already reported a failed prepare itself; here only the
				// flags and SCO audio are reset.
				recording = false;
				audioManager.disableScoAudio();
			}

		}
	}

	public final boolean isPaused() {
		return paused;
	}

	/**
	 * MediaRecorder pause needs API 24; pauseEncoder is the counterpart for encoder recordings.
	 */
	@RequiresApi(24)
	public final void pauseRecording() {
		if (recording && !paused) {
			mediaRecorder.pause();
			paused = true;
		}

	}

	@RequiresApi(24)
	public final void resumeRecording() {
		if (recording && paused) {
			mediaRecorder.resume();
			paused = false;
		}

	}

	/**
	 * Cancels the storage timer, drops SCO audio, stops and saves. MediaRecorder.stop throws when
	 * nothing usable was recorded, and then the file is deleted; releaseRecorder reopens the
	 * camera in both cases.
	 */
	public final void stopRecording() {
		if (recording) {
			cancelRecordingTimer();
			audioManager.disableScoAudio();
			try {
				mediaRecorder.stop();
				finishVideoSave();
			} catch (RuntimeException e) {
				deleteFile(StorageDirs.videoDir + videoFileName);
			}
			releaseRecorder();
		}

	}

	/**
	 * Writes a thumbnail for the video, reports both paths and asks the media scanner to index the
	 * video. Example: videoFileName /x.mp4 under videoDir gets its icon as /x.jpg under
	 * videoIconDir. A RuntimeException deletes both files.
	 */
	private void finishVideoSave() {
		try {
			String videoPath = StorageDirs.videoDir + videoFileName;
			Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, 1);
			if (thumbnail != null) {
				saveVideoThumbnail(thumbnail, videoPath);
			}

			if (captureListener != null) {
				String iconPath = videoPath.replace(StorageDirs.videoDir, StorageDirs.videoIconDir).replace(".mp4", ".jpg");
				captureListener.onVideoSaved(videoPath, iconPath);
			}

			broadcastMediaScan(videoPath);
		} catch (RuntimeException e) {
			if (videoFileName != null) {
				deleteFile(StorageDirs.videoDir + videoFileName);
				deleteFile(StorageDirs.videoIconDir + videoFileName.replace(".mp4", ".jpg"));
			}

			StringBuilder log = new StringBuilder();
			log.append("Media stop failed:").append(e.toString());
		}

	}

	/**
	 * Stores the thumbnail as JPEG quality 90 at the icon path derived from the video path.
	 */
	private static void saveVideoThumbnail(Bitmap bitmap, String videoPath) {
		if (bitmap != null) {
			String iconPath = videoPath.replace(StorageDirs.videoDir, StorageDirs.videoIconDir);
			File iconFile = new File(iconPath.replace(".mp4", ".jpg"));
			StringBuilder log = new StringBuilder();
			log.append("videoIcon Path:").append(iconFile.getAbsolutePath());

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(iconFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				closeQuietly(fos);
			}

		}
	}

	/**
	 * Detaches the recorder listeners before reset so no late callbacks arrive, re-locks the
	 * camera, clears the recording flags, then releases and reopens the camera with full
	 * configuration, preview and face detection before onCameraReady. Does nothing when no
	 * recorder exists.
	 */
	private void releaseRecorder() {
		if (mediaRecorder != null) {
			mediaRecorder.setOnErrorListener(null);
			mediaRecorder.setOnInfoListener(null);
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			camera.lock();
			recording = false;
			paused = false;
			releaseCamera();
			camera = Camera.open(cameraId);
			if (camera != null) {
				Camera.Parameters params = camera.getParameters();
				configureParameters(params);
				setFlashMode(flashMode);

				try {
					camera.setPreviewDisplay(this.surfaceHolder);
					rebindPreviewCallback();
					camera.setFaceDetectionListener(faceDetectionListener);
					camera.startPreview();
					if (camera.getParameters().getMaxNumDetectedFaces() > 0) {
						camera.startFaceDetection();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (captureListener != null) {
				captureListener.onCameraReady();
			}

		}
	}

	/**
	 * True with more than 100,000,000 bytes available.
	 */
	public static boolean hasEnoughSpace() {
		return StorageStats.getAvailableBytes() > 100000000L;
	}


	/**
	 * Builds a MediaRecorder on the current camera: orientation hint, audio source, a
	 * CamcorderProfile from the quality preference, a preview size matching that profile, a size
	 * limit and the output file. A recorder left from earlier is released first.
	 */
	private boolean prepareRecorder() {
		if (mediaRecorder != null) {
			mediaRecorder.release();
		}

		mediaRecorder = new MediaRecorder();
		mediaRecorder.setCamera(camera);
		// Only 90 and 270 reach the hint; 0 and 180 both record with hint 0.
		if (rotation == 90 || rotation == 270) {
			mediaRecorder.setOrientationHint(rotation);
		} else {
			mediaRecorder.setOrientationHint(0);
		}

		if (BluetoothScoController.hasBluetoothHeadset()) {
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			audioManager.enableScoAudio();
		} else {
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		}

		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		int quality;
		if (cameraId == 1) {
			quality = PreferenceStore.getVideoQualityFront(this.getContext());
		} else {
			quality = PreferenceStore.getVideoQuality(this.getContext());
		}

		CamcorderProfile profile = null;
		// profileIds holds the camera's profiles among 2160p, 1080p, 720p and 480p. With all four,
		// quality 0 or -1 means 2160p, 1 means 1080p and 2 means 720p; with three, each step is
		// one tier lower; with exactly one, that one is used; otherwise 0 or -1 means 720p, 1
		// means 480p and 2 the low profile when present. Any other quality leaves profile null and
		// the recorder without a profile.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && profileIds.size() == 4) {
			if (quality != 0 && quality != -1) {
				if (quality == 1) {
					profile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
				} else if (quality == 2) {
					profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
				}
			} else {
				profile = CamcorderProfile.get(CamcorderProfile.QUALITY_2160P);
			}
		} else if (profileIds.size() == 3) {
			if (quality != 0 && quality != -1) {
				if (quality == 1) {
					profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
				} else if (quality == 2) {
					profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
				}
			} else {
				profile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
			}
		} else if (profileIds.size() == 1) {
			profile = CamcorderProfile.get(Integer.parseInt(profileIds.get(0)));
		} else if (quality != 0 && quality != -1) {
			if (quality == 1) {
				if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
					profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
				}
			} else if (quality == 2 && CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_LOW)) {
				profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
			}
		} else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
			profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
		}

		if (profile != null) {
			mediaRecorder.setProfile(profile);
			// The preview switches to the supported size closest to the profile's frame size and
			// the view is resized to it.
			Camera.Size size = chooseOptimalSize(supportedPreviewSizes, profile.videoFrameWidth, profile.videoFrameHeight);
			CameraUtils.setPreviewSizeWithFaceDetection(this.camera, size.width, size.height, faceDetectionListener);
			updateLayoutSize(size.width, size.height);
		}

		// Keeps 100,000,000 bytes free: 2,500,000,000 available bytes allow a file of
		// 2,400,000,000. With 100,000,000 or less a toast is shown and false is returned.
		maxFileSize = StorageStats.getAvailableBytes();
		if (maxFileSize <= 100000000L) {
			Toast.makeText(activity, "空間不足", Toast.LENGTH_LONG).show();
			return false;
		} else {
			maxFileSize -= 100000000L;
			mediaRecorder.setMaxFileSize(maxFileSize);
			// The same name is later used by finishVideoSave, onError and stopRecording to find
			// the file.
			videoFileName = String.format(File.separator + fileNameGenerator.generateName() + ".mp4");
			String path = StorageDirs.videoDir + videoFileName;
			mediaRecorder.setOutputFile(path);
			mediaRecorder.setOnErrorListener(recorderErrorListener);
			mediaRecorder.setOnInfoListener(recorderInfoListener);

			// A failed prepare releases the recorder, which reopens the camera, and reports
			// onRecordFailed.
			try {
				mediaRecorder.prepare();
				return true;
			} catch (IllegalStateException e) {
				releaseRecorder();
				if (recordListener != null) {
					recordListener.onRecordFailed();
				}

				e.printStackTrace();
				return false;
			} catch (IOException e) {
				releaseRecorder();
				if (recordListener != null) {
					recordListener.onRecordFailed();
				}

				e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * Lists, highest first, the profile constants as strings among 2160p (API 21 and up), 1080p,
	 * 720p and 480p that the current cameraId offers; its size drives the tier choice in
	 * prepareRecorder and buildCameraParams.
	 */
	private ArrayList<String> getSupportedProfileIds() {
		ArrayList<String> ids = new ArrayList<>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_2160P)) {
			ids.add(Integer.toString(CamcorderProfile.QUALITY_2160P));
		}

		if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_1080P)) {
			ids.add(Integer.toString(CamcorderProfile.QUALITY_1080P));
		}

		if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P)) {
			ids.add(Integer.toString(CamcorderProfile.QUALITY_720P));
		}

		if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
			ids.add(Integer.toString(CamcorderProfile.QUALITY_480P));
		}

		return ids;
	}

	private static boolean containsString(String str, List<String> list) {
		return list != null && list.indexOf(str) >= 0;
	}

	private static void deleteFile(String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			file.delete();
		}

	}

	/**
	 * Only logs; the preview size is not changed when the surface changes.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		StringBuilder log = new StringBuilder();
		log.append("surfaceChanged width ").append(width).append(" height ").append(height);
	}

	/**
	 * Opens the camera only when the CAMERA permission is granted; otherwise the preview stays
	 * empty until the surface is created again.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (PermissionUtils.hasPermission(this.getContext(), Manifest.permission.CAMERA)) {
			this.openCamera();
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.releaseCamera();
	}

	/**
	 * The first pass keeps sizes whose ratio is within 0.1 of the target; a candidate replaces the
	 * current pick only if its height is at least as close to the target height and it is wider
	 * than every size accepted so far. Example, target 1280x720 over 1280x720, 1920x1080, 640x480:
	 * 1280x720 is taken with difference 0, 1920x1080 is rejected for its 360 difference and
	 * 640x480 fails the ratio. If nothing passes, the second pass takes the closest height
	 * regardless of ratio. A null or empty list yields null.
	 */
	private static Camera.Size chooseOptimalSize(List<Camera.Size> choices, int width, int height) {
		double targetRatio = (double) width / (double) height;
		if (choices == null) {
			return null;
		} else {
			Camera.Size optimalSize = null;
			double minRatioDiff = Double.MAX_VALUE;
			double minHeightDiff = Double.MAX_VALUE;
			int maxWidth = 0;
			Iterator iterator = choices.iterator();

			Camera.Size size;
			while (iterator.hasNext()) {
				size = (Camera.Size) iterator.next();
				double ratioDiff = Math.abs((double) size.width / (double) size.height - targetRatio);
				if (!(ratioDiff > 0.1)) {
					double heightDiff = (double) Math.abs(size.height - height);
					if (heightDiff <= minHeightDiff && size.width > maxWidth) {
						maxWidth = size.width;
						optimalSize = size;
						minHeightDiff = heightDiff;
					}
				}
			}

			if (optimalSize == null) {
				iterator = choices.iterator();

				while (iterator.hasNext()) {
					size = (Camera.Size) iterator.next();
					if ((double) Math.abs(size.height - height) < minRatioDiff) {
						optimalSize = size;
						minRatioDiff = (double) Math.abs(size.height - height);
					}
				}

			}
			return optimalSize;
		}
	}

	private void setCameraRotation(int rotation) {
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			params.setRotation(rotation);
			camera.setParameters(params);
		}
	}

	/**
	 * Takes an angle in degrees (-1 ignored), snaps it to the nearest multiple of 90 and combines
	 * it with the camera's mounting angle. Examples: 100 snaps to 90 and 350 to 360; a back camera
	 * mounted at 90 at 90 gives 180; a front camera (facing 1) mounted at 270 at 90 gives (270 -
	 * 90 + 360) % 360 = 180. Parameters are written only when the result differs from the stored
	 * rotation.
	 */
	public final void setDeviceOrientation(int rotation) {
		if (rotation == -1) {
			return;
		}

		if (camera == null) {
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		rotation = (rotation + 45) / 90 * 90;
		int newRotation;
		if (info.facing == 1) {
			newRotation = (info.orientation - rotation + 360) % 360;
		} else {
			newRotation = (info.orientation + rotation) % 360;
		}

		if (newRotation != this.rotation) {
			this.rotation = newRotation;
			if (this.camera != null) {
				try {
					Camera.Parameters params = this.camera.getParameters();
					params.setRotation(this.rotation);
					this.camera.setParameters(params);
					StringBuilder log = new StringBuilder();
					log.append("current_rotation:").append(this.rotation);
				} catch (RuntimeException e) {
					StringBuilder errLog = new StringBuilder();
					errLog.append("onOrientationChanged:").append(e);
				}
			}
		}

	}

	/**
	 * Scales the preview to cover the screen: a preview relatively taller than the screen is
	 * fitted by width and overflows in height, otherwise it is fitted by height. Example on
	 * 1920x1080 with 640x480: 640×1080 ≤ 1920×480, so the layout is 1920x1440 and previewScale 3.
	 */
	private void updateLayoutSize(int previewWidth, int previewHeight) {
		final int width = screenWidth;
		final int height = screenHeight;
		if (previewWidth * height <= width * previewHeight) {
			layoutWidth = width;
			layoutHeight = layoutWidth * previewHeight / previewWidth;
			previewScale = layoutHeight / previewHeight;
		} else {
			layoutHeight = height;
			layoutWidth = layoutHeight * previewWidth / previewHeight;
			previewScale = layoutWidth / previewWidth;
		}

		// Layout params may only be changed on the UI thread, and callers of this method may be on
		// other threads.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			applyLayoutParams(width, height);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					applyLayoutParams(width, height);
				}
			});
		}

	}

	// Centers the oversized preview inside the screen area
	protected final void applyLayoutParams(int containerWidth, int containerHeight) {
		// The negative offset splits the overflow evenly: a 1440-high layout in 1080 gets y =
		// -180. The view must sit in an AbsoluteLayout, or the cast fails.
		int width = this.layoutWidth;
		int height = this.layoutHeight;
		AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) this.getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = height;
		layoutParams.x = -(width - containerWidth) / 2;
		layoutParams.y = -(height - containerHeight) / 2;
		this.setLayoutParams(layoutParams);
	}

	/**
	 * For each frame received, fans out to the frame listeners, serves a pending frame capture,
	 * counts frames during a live stream and, in analysis mode, runs face detection on the frame.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (this.firstFrameListener != null) {
			this.firstFrameListener.onFrame(data, camera);
		}

		if (this.secondFrameListener != null) {
			this.secondFrameListener.onFrame(data, camera);
		}

		if (this.thirdFrameListener != null) {
			this.thirdFrameListener.onFrame(data, camera);
		}

		if (this.fourthFrameListener != null) {
			this.fourthFrameListener.onFrame(data, camera);
		}

		// Cleared before conversion so each request emits exactly one frame.
		if (this.pendingFrameSave) {
			this.pendingFrameSave = false;
			this.emitJpegFrame(data, camera);
		}

		if (this.recording && this.videoMode && this.liveMode && this.frameCounter < Long.MAX_VALUE) {
			++this.frameCounter;
		}

		// Detection runs only while analysis mode has created the detectors. The frame is wrapped
		// in a Mat, converted and processed according to rotation; 0 and 180 use the 640x480
		// detector and 90 and 270 the 480x640 one. The Mats are released right after detection.
		if (this.landscapeFaceDetector != null) {
			Mat yuvMat = new Mat(720, 640, org.opencv.core.a.a);
			Mat rotatedMat = new Mat();
			Mat colorMat = new Mat();
			yuvMat.a(data);
			Imgproc.a(yuvMat, colorMat, 93);
			int degrees = this.rotation % 360;
			if (degrees == 0) {
				rotatedMat = colorMat;
			}

			if (degrees == 0) {
				colorMat.a(rotatedMat);
			} else if (degrees == 90) {
				Core.a(colorMat, rotatedMat);
				Core.a(rotatedMat, rotatedMat, 1);
			} else if (degrees == 180) {
				Core.a(colorMat, rotatedMat, 0);
				Core.a(rotatedMat, rotatedMat, 1);
			} else if (degrees == 270) {
				Core.a(colorMat, rotatedMat);
				Core.a(rotatedMat, rotatedMat, 0);
			}

			org.opencv.core.b faces = new org.opencv.core.b();
			int orientationRemainder = degrees % 180;
			if (orientationRemainder == 0) {
				this.landscapeFaceDetector.detect(rotatedMat, faces);
			} else {
				this.portraitFaceDetector.detect(rotatedMat, faces);
			}

			rotatedMat.c();
			yuvMat.c();
			colorMat.c();
			org.opencv.core.c[] detected = faces.j();
			RectPair[] rects = new RectPair[detected.length];

			// For 90 and 270 the detector's width and height are exchanged so the rectangle is
			// measured in the unrotated frame.
			for (int index = 0; index < detected.length; ++index) {
				org.opencv.core.c face = detected[index];
				int left = face.a;
				int top = face.b;
				int width;
				int height;
				if (orientationRemainder == 0) {
					width = face.c;
					height = face.d;
				} else {
					width = face.d;
					height = face.c;
				}

				// Map the detected rectangle back to the unrotated 640x480 frame
				if (degrees == 90) {
					// For 90 degrees the corner is shifted by (240, 320), its axes exchanged with
					// signs chosen by quadrant, then shifted by (320, 240). Example: left 300, top
					// 400 becomes (60, 80), then (80, -60), giving left 400 and top 180 minus the
					// height.
					left -= 240;
					top -= 320;
					int newLeft;
					int newTop;
					if (left >= 0 && top >= 0) {
						newLeft = Math.abs(top);
						newTop = -Math.abs(left);
					} else if (left <= 0 && top >= 0) {
						newLeft = Math.abs(top);
						newTop = Math.abs(left);
					} else if (left <= 0) {
						newLeft = -Math.abs(top);
						newTop = Math.abs(left);
					} else {
						newLeft = -Math.abs(top);
						newTop = -Math.abs(left);
					}

					left = newLeft + 320;
					top = newTop + 240 - height;
				} else if (degrees != 270) {
					if (degrees == 180) {
						// 180 degrees mirrors both axes: left 100 with width 50 becomes 490, top
						// 60 with height 40 becomes 380.
						left = 640 - left - width;
						top = 480 - top - height;
					}
				} else {
					// For 270 degrees the quadrant signs are reversed and the width is subtracted
					// from left instead: left 300, top 400 becomes (60, 80), then (-80, 60),
					// giving left 240 minus the width and top 300.
					left -= 240;
					top -= 320;
					int newLeft;
					int newTop;
					if (left >= 0 && top >= 0) {
						newLeft = -Math.abs(top);
						newTop = Math.abs(left);
					} else if (left <= 0 && top >= 0) {
						newLeft = -Math.abs(top);
						newTop = -Math.abs(left);
					} else if (left > 0) {
						newLeft = Math.abs(top);
						newTop = Math.abs(left);
					} else {
						newLeft = Math.abs(top);
						newTop = -Math.abs(left);
					}

					left = newLeft + 320 - width;
					top = newTop + 240;
				}

				// Only the first rectangle of each pair is filled.
				RectPair rectPair = new RectPair();
				rectPair.first.left = left;
				rectPair.first.right = left + width;
				rectPair.first.top = top;
				rectPair.first.bottom = top + height;
				rects[index] = rectPair;
			}

			if (this.faceRectListener != null) {
				this.faceRectListener.onFaceRects(rects);
			}
		}

	}

	public final void setFirstFrameListener(PreviewFrameListener listener) {
		this.firstFrameListener = listener;
	}

	public final void setFourthFrameListener(PreviewFrameListener listener) {
		this.fourthFrameListener = listener;
	}

	public final void setThirdFrameListener(PreviewFrameListener listener) {
		this.thirdFrameListener = listener;
	}

	/**
	 * Encoder counterpart of pauseRecording; shares the paused flag with the MediaRecorder
	 * methods.
	 */
	public final void pauseEncoder() {
		if (this.recording && this.videoEncoder != null && !this.paused) {
			this.videoEncoder.pauseRecording();
			this.paused = true;
		}

	}

	public final void resumeEncoder() {
		if (this.recording && this.videoEncoder != null && this.paused) {
			this.videoEncoder.resumeRecording();
			this.paused = false;
		}

	}

	/**
	 * Timers and SCO audio go off even when not recording. When recording, the encoder is stopped
	 * and the preview returns to selectedPreviewSize, or to the 640x480 analysis setup when
	 * analysis mode is on; the file is reported later through onComplete.
	 */
	public final void stopEncoderRecording() {
		this.cancelRecordingTimer();
		this.audioManager.disableScoAudio();
		if (this.recording) {
			this.recording = false;
			this.paused = false;
			if (this.videoEncoder != null) {
				this.videoEncoder.stopRecording();
			}

			this.cancelBitrateTimer();
			if (this.camera != null) {
				CameraUtils.setPreviewSizeWithFaceDetection(this.camera, this.selectedPreviewSize.width, this.selectedPreviewSize.height, this.faceDetectionListener);
				this.rebindPreviewCallback();
				if (!this.analysisMode) {
					this.updateLayoutSize(this.selectedPreviewSize.width, this.selectedPreviewSize.height);
				}
			}

			if (this.analysisMode) {
				this.enableAnalysisMode();
			}

		}
	}

	/**
	 * Switches the preview to a MediaProfile size without recording: in analysis mode the last
	 * 640x480 profile, else the first; otherwise the quality maps to an index (-1 to 3, 0 to 2, 1
	 * to 1, anything else to 0) clamped to the last profile. Example: three profiles and quality
	 * -1 select the third.
	 */
	public final void applyPhotoProfile() {
		List<MediaProfile> profiles = MediaProfile.getSupportedMediaProfiles(this.getContext(), this.supportedPreviewSizes);
		int count = profiles.size();
		if (count > 0) {
			MediaProfile selectedProfile = null;
			int profileIndex;
			if (this.analysisMode) {
				for (profileIndex = count - 1; profileIndex >= 0; --profileIndex) {
					MediaProfile profile = profiles.get(profileIndex);
					if (profile.getWidth() == 640 && profile.getHeight() == 480) {
						selectedProfile = profile;
						break;
					}
				}

				if (selectedProfile == null) {
					selectedProfile = profiles.get(0);
				}
			} else {
				int quality;
				if (this.cameraId == 1) {
					quality = PreferenceStore.getVideoQualityFront(this.getContext());
				} else {
					quality = PreferenceStore.getVideoQuality(this.getContext());
				}

				if (quality == -1) {
					profileIndex = 3;
				} else if (quality == 0) {
					profileIndex = 2;
				} else if (quality == 1) {
					profileIndex = 1;
				} else {
					profileIndex = 0;
				}

				if (profileIndex < count) {
					selectedProfile = profiles.get(profileIndex);
				} else {
					selectedProfile = profiles.get(count - 1);
				}
			}

			CameraUtils.setPreviewSizeWithFaceDetection(camera, selectedProfile.getWidth(), selectedProfile.getHeight(), faceDetectionListener);
			StringBuilder log = new StringBuilder();
			log.append("resolution: ").append(selectedProfile.getWidth()).append(" * ").append(selectedProfile.getHeight());
			rebindPreviewCallback();
			if (!this.analysisMode) {
				this.updateLayoutSize(selectedProfile.getWidth(), selectedProfile.getHeight());
			} else {
				this.notifyLayoutSize(selectedProfile.getWidth(), selectedProfile.getHeight());
			}

		}
	}

	/**
	 * Returns to the still-capture preview, or re-enters the 640x480 analysis setup when analysis
	 * mode is on.
	 */
	public final void restoreCameraPreview() {
		if (camera != null) {
			if (!analysisMode) {
				CameraUtils.setPreviewSizeWithFaceDetection(camera, selectedPreviewSize.width, selectedPreviewSize.height, faceDetectionListener);
				rebindPreviewCallback();
				updateLayoutSize(selectedPreviewSize.width, selectedPreviewSize.height);
			} else {
				enableAnalysisMode();
			}
		}
	}

	/**
	 * Same profile choice and preview switch as applyPhotoProfile, but returns the profile, or
	 * null when none is supported.
	 */
	private MediaProfile selectMediaProfile(int mode) {
		List<MediaProfile> profiles = MediaProfile.getSupportedMediaProfiles(this.getContext(), this.supportedPreviewSizes);
		int count = profiles.size();
		MediaProfile result = null;
		if (count > 0) {
			int profileIndex;
			if (this.analysisMode) {
				int index = count - 1;

				MediaProfile candidate;
				while (true) {
					if (index < 0) {
						candidate = null;
						break;
					}

					candidate = profiles.get(index);
					if (candidate.getWidth() == 640 && candidate.getHeight() == 480) {
						break;
					}

					--index;
				}

				if (candidate == null) {
					result = profiles.get(0);
				} else {
					result = candidate;
				}
			} else {
				int quality;
				if (this.cameraId == 1) {
					quality = PreferenceStore.getVideoQualityFront(this.getContext());
				} else {
					quality = PreferenceStore.getVideoQuality(this.getContext());
				}

				if (quality == -1) {
					profileIndex = 3;
				} else if (quality == 0) {
					profileIndex = 2;
				} else if (quality == 1) {
					profileIndex = 1;
				} else {
					profileIndex = 0;
				}

				if (profileIndex < count) {
					result = profiles.get(profileIndex);
				} else {
					result = profiles.get(count - 1);
				}
			}

			// Mode 5 and above select the slow encoder preset.
			if (mode >= 5) {
				result.setPreset("slow");
			}

			CameraUtils.setPreviewSizeWithFaceDetection(this.camera, result.getWidth(), result.getHeight(), this.faceDetectionListener);
			this.rebindPreviewCallback();
			if (!this.analysisMode) {
				this.updateLayoutSize(result.getWidth(), result.getHeight());
			} else {
				this.notifyLayoutSize(result.getWidth(), result.getHeight());
			}
		}

		return result;
	}

	/**
	 * Clears the live error state, switches the preview to the live profile's size, tries SCO
	 * audio, sets the recording flags and starts a VideoRecorder writing to outputPath, then
	 * schedules the 10-second health check. onStart is posted to videoStatusListener without a
	 * null check, so it must be set.
	 */
	public final void startLiveStream(final String outputPath) {
		this.videoMode = true;
		this.liveMode = true;
		this.hasError = false;
		this.errorName = "";
		this.lastErrorTime = 0L;
		this.frameRate = 0L;
		this.restartPending = false;
		this.videoFileName = null;
		MediaProfile profile = MediaProfile.getLiveMediaProfile(this.getContext());
		CameraUtils.setPreviewSizeWithFaceDetection(this.camera, profile.getWidth(), profile.getHeight(), this.faceDetectionListener);
		this.rebindPreviewCallback();
		if (!this.analysisMode) {
			this.updateLayoutSize(profile.getWidth(), profile.getHeight());
		} else {
			this.notifyLayoutSize(profile.getWidth(), profile.getHeight());
		}

		// On the device matched by the model check in BluetoothScoController, with SCO audio
		// enabled, the profile is rebuilt with its last two arguments set to 16000 and 1.
		if (this.audioManager.enableScoAudio() && BluetoothScoController.isOppoCph1707()) {
			profile = new MediaProfile(profile.getName(), profile.getWidth(), profile.getHeight(), profile.getRate(), profile.getPreset(), 16000, 1);
		}

		this.recording = true;
		this.paused = false;
		this.frameRate = (long) profile.getRate();
		this.videoEncoder = new VideoRecorder(this.getContext());
		this.videoEncoder.setOnRecordListener(this.recordEventListener);
		this.videoEncoder.setProfile(profile);
		this.videoEncoder.setCameraView(this);
		this.videoEncoder.setRotation(this.rotation);
		this.videoEncoder.setOutputPath(outputPath);
		this.videoEncoder.startRecording(1);
		this.poorNetworkCount = 0L;
		this.frameCounter = 0L;
		this.scheduleBitrateCheck();
		this.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				videoStatusListener.onStart();
			}
		});
	}

	/**
	 * Clears counters and error state, stops the encoder and posts onRestarting. With restart the
	 * next segment starts at once; without it restartPending is set and onComplete or onError
	 * starts the next one. Outside a live stream only the health-check timer is cancelled.
	 */
	public final void stopRecordingSegment(boolean restart) {
		this.cancelBitrateTimer();
		if (this.recording && this.videoMode && this.liveMode) {
			if (this.videoEncoder != null) {
				this.poorNetworkCount = 0L;
				this.frameCounter = 0L;
				this.hasError = false;
				this.errorName = "";
				this.videoEncoder.stopRecording();
				this.restartPending = false;
				this.runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						videoStatusListener.onRestarting();
					}
				});
				if (restart) {
					this.startNewSegment();
				} else {
					this.restartPending = true;
				}

			}
		}
	}

	/**
	 * hasError is cleared before startRecording, so onRestarted is posted only if no onError
	 * arrived during that call; the health check is rescheduled either way and restarts again
	 * itself if an error is set.
	 */
	private void startNewSegment() {
		this.hasError = false;
		this.poorNetworkCount = 0L;
		this.frameCounter = 0L;
		this.errorName = "";
		this.restartPending = false;
		this.videoEncoder.startRecording(1);
		if (!this.hasError) {
			this.runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					videoStatusListener.onRestarted();
				}
			});
		}

		this.scheduleBitrateCheck();
	}

	/**
	 * Encoder recording to a new file in videoDir: selectMediaProfile also resizes the preview,
	 * and mode goes to the encoder. With no supported profile, recording stays false.
	 */
	public final void startRecordingWithProfile(int mode) {
		this.videoMode = true;
		this.liveMode = false;
		this.videoFileName = String.format(File.separator + this.fileNameGenerator.generateName() + ".mp4");
		String path = StorageDirs.videoDir + this.videoFileName;
		MediaProfile profile = this.selectMediaProfile(mode);
		if (this.audioManager.enableScoAudio() && BluetoothScoController.isOppoCph1707()) {
			profile = new MediaProfile(profile.getName(), profile.getWidth(), profile.getHeight(), profile.getRate(), profile.getPreset(), 16000, 1);
		}

		if (profile != null) {
			this.videoEncoder = new VideoRecorder(this.getContext());
			this.videoEncoder.setOnRecordListener(this.recordEventListener);
			this.videoEncoder.setProfile(profile);
			this.videoEncoder.setCameraView(this);
			this.videoEncoder.setRotation(this.rotation);
			this.videoEncoder.setOutputPath(path);
			this.videoEncoder.startRecording(mode);
			this.recording = true;
			this.paused = false;
			this.startRecordingTimer();
		}

	}

	// Checks free storage every 10 seconds while recording to a file
	private void startRecordingTimer() {
		// Starts at once and repeats. While space suffices the task just returns; once it runs
		// out, the UI thread hears onRecordTick for encoder recordings or onRecordFull for
		// MediaRecorder, and the timer cancels itself, as it also does once recording ends.
		this.cancelRecordingTimer();
		if (this.recording) {
			if (!this.liveMode) {
				this.recordLimitTimer = new Timer();
				this.recordLimitTimer.schedule(new TimerTask() {
					@Override
					public final void run() {
						if (recording && !liveMode) {
							if (CameraView.hasEnoughSpace()) {
								return;
							}

							runOnUiThread(new Runnable() {
								@Override
								public final void run() {
									if (videoMode) {
										if (recordStateListener != null) {
											recordStateListener.onRecordTick();
											return;
										}
									} else if (recordListener != null) {
										recordListener.onRecordFull();
									}

								}
							});
						}

						cancelRecordingTimer();
					}
				}, 0L, 10000L);
			}

		}
	}

	/**
	 * Safe to call repeatedly; also called from inside the timer task.
	 */
	public final void cancelRecordingTimer() {
		if (this.recordLimitTimer != null) {
			this.recordLimitTimer.cancel();
			this.recordLimitTimer = null;
		}

	}

	/**
	 * In a live stream the next segment starts only when recording with a restart pending; for
	 * file recordings finishVideoSave creates the thumbnail and reports the file.
	 */
	@Override
	public void onComplete() {
		if (this.videoMode && this.liveMode) {
			if (this.recording && this.restartPending) {
				this.startNewSegment();
			}
		} else {
			this.finishVideoSave();
		}

	}

	/**
	 * Only poor-network reports are counted, saturating at Long.MAX_VALUE; the health check
	 * compares them with frames.
	 */
	@Override
	public void onAbnormal(MediaEncoder.AbnormalCode errorCode) {
		if (errorCode == MediaEncoder.AbnormalCode.ABNORMAL_NETWORK_POOR) {
			if (this.poorNetworkCount < Long.MAX_VALUE) {
				++this.poorNetworkCount;
			}
		} else {
			MediaEncoder.AbnormalCode unknownCode = MediaEncoder.AbnormalCode.ABNORMAL_UNKONWN;
		}

	}

	/**
	 * Keeps the first error time, restarts a pending live segment, posts onRecordError and deletes
	 * the current file and icon when a file name is set, which is not the case during live
	 * streams.
	 */
	@Override
	public void onError(MediaEncoder.ErrorCode code, String message) {
		this.hasError = true;
		this.errorName = code.name();
		if (this.lastErrorTime == 0L) {
			this.lastErrorTime = System.currentTimeMillis();
		}

		if (this.recording && this.videoMode && this.liveMode && this.restartPending) {
			this.startNewSegment();
		}

		if (code != MediaEncoder.ErrorCode.ERROR_UNKONWN && code != MediaEncoder.ErrorCode.ERROR_NOT_FOUND_FORMAT
				&& code != MediaEncoder.ErrorCode.ERROR_NOT_FOUND_CODEC
				&& code != MediaEncoder.ErrorCode.ERROR_FAILED_ALLOCATE_MEMORY
				&& code != MediaEncoder.ErrorCode.ERROR_FAILED_CREATE_FILE
				&& code != MediaEncoder.ErrorCode.ERROR_FAILED_WRITE_HEADER
				&& code != MediaEncoder.ErrorCode.ERROR_FAILED_ENCODED
				&& code != MediaEncoder.ErrorCode.ERROR_FAILED_WRITE_FRAME) {
			MediaEncoder.ErrorCode trailerCode = MediaEncoder.ErrorCode.ERROR_FAILED_WRITE_TRAILER;
		}

		if (this.recordStateListener != null) {
			this.runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					recordStateListener.onRecordError();
				}
			});
		}

		if (this.videoFileName != null) {
			deleteFile(StorageDirs.videoDir + this.videoFileName);
			deleteFile(StorageDirs.videoIconDir + this.videoFileName.replace(".mp4", ".jpg"));
		}

	}

	/**
	 * Does not resize this view; the size goes to previewSizeListener and faceRectListener. In
	 * landscape the display height is kept: 1080 high with 640x480 gives 1440x1080. In portrait
	 * the width is kept and the height is previewWidth×width/previewHeight: 1080 wide with 640x480
	 * gives 1080x1440.
	 */
	private void notifyLayoutSize(int previewWidth, int previewHeight) {
		int width;
		int height;
		if (this.displayMetrics.widthPixels > this.displayMetrics.heightPixels) {
			height = this.displayMetrics.heightPixels;
			width = (int) ((float) (previewWidth * height) / (float) previewHeight);
		} else {
			width = this.displayMetrics.widthPixels;
			height = (int) ((float) (previewWidth * width) / (float) previewHeight);
		}

		if (this.previewSizeListener != null) {
			this.previewSizeListener.onSizeChanged(width, height);
		}

		if (this.faceRectListener != null) {
			this.faceRectListener.onSizeChanged(width, height);
		}

	}

	/**
	 * Creates the detectors if needed, fixes the preview at 640x480 with no hardware face listener
	 * and registers this view for frames at once instead of through the delayed rebind. Needs an
	 * open camera.
	 */
	public final void enableAnalysisMode() {
		this.initFaceDetectors();
		CameraUtils.setPreviewSizeWithFaceDetection(this.camera, 640, 480, (Camera.FaceDetectionListener) null);
		this.camera.setPreviewCallback(this);
		this.notifyLayoutSize(640, 480);
		this.analysisMode = true;
	}

	/**
	 * Returns to the still-capture preview and frees both detectors; does nothing outside analysis
	 * mode.
	 */
	public final void disableAnalysisMode() {
		if (this.analysisMode) {
			this.analysisMode = false;
			if (this.camera != null) {
				CameraUtils.setPreviewSizeWithFaceDetection(this.camera, this.selectedPreviewSize.width, this.selectedPreviewSize.height, this.faceDetectionListener);
				this.rebindPreviewCallback();
				this.updateLayoutSize(this.selectedPreviewSize.width, this.selectedPreviewSize.height);
			}

			if (this.landscapeFaceDetector != null) {
				this.landscapeFaceDetector.release();
				this.landscapeFaceDetector = null;
			}

			if (this.portraitFaceDetector != null) {
				this.portraitFaceDetector.release();
				this.portraitFaceDetector = null;
			}

		}
	}

	// Watches the live stream every 10 seconds and restarts or warns on errors and poor network
	private void scheduleBitrateCheck() {
		// If an error is already set, no timer starts: after more than 180 seconds since the first
		// error an outage is reported, otherwise the segment is restarted, directly on the main
		// thread or on a new thread elsewhere. Otherwise a timer runs every 10 seconds after an
		// initial 10-second delay.
		this.cancelBitrateTimer();
		if (this.recording && this.videoMode && this.liveMode) {
			if (this.hasError) {
				if (System.currentTimeMillis() - this.lastErrorTime > 180000L) {
					this.runOnUiThread(new Runnable() {
						@Override
						public final void run() {
							videoStatusListener.onNetworkOutage(errorName);
						}
					});
					return;
				}

				if (Looper.myLooper() == Looper.getMainLooper()) {
					this.stopRecordingSegment(true);
					return;
				}

				(new Thread(new Runnable() {
					@Override
					public final void run() {
						stopRecordingSegment(true);
					}
				})).start();
				return;
			}

			this.adaptiveTimer = new Timer();
			this.adaptiveTimer.schedule(new TimerTask() {
				@Override
				public final void run() {
					if (recording && videoMode && liveMode) {
						// Caps frameCounter at ten seconds of frames, e.g. 300 at 30 fps.
						if (frameCounter > frameRate * 10L) {
							frameCounter = frameRate * 10L;
						}

						if (hasError) {
							if (System.currentTimeMillis() - lastErrorTime > 180000L) {
								runOnUiThread(new Runnable() {
									@Override
									public final void run() {
										videoStatusListener.onNetworkOutage(errorName);
									}
								});
							} else {
								stopRecordingSegment(true);
							}
						} else {
							// Above 90% poor reports per frame the segment is stopped and
							// restarted after the encoder completes; above 60% only a warning is
							// posted. At 30 fps with 300 frames, 280 reports (2800 > 2700) stop,
							// 200 (2000 > 1800) warn and 150 do nothing.
							if (poorNetworkCount * 10L > frameCounter * 9L) {
								stopRecordingSegment(false);
							} else if (poorNetworkCount * 10L > frameCounter * 6L) {
								runOnUiThread(new Runnable() {
									@Override
									public final void run() {
										videoStatusListener.onNetworkInstability(errorName);
									}
								});
							}

							// Reset after a healthy interval, so the 180-second window starts from
							// the next first error.
							poorNetworkCount = 0L;
							lastErrorTime = 0L;
						}

						frameCounter = 0L;
					}
				}
			}, 10000L, 10000L);
		}
	}

	/**
	 * Dropped without notice once the activity is finishing, so status callbacks may not arrive
	 * during shutdown.
	 */
	public final void runOnUiThread(Runnable runnable) {
		Activity currentActivity = this.activity;
		if (currentActivity != null && !currentActivity.isFinishing()) {
			this.activity.runOnUiThread(runnable);
		}
	}

	public final void cancelBitrateTimer() {
		if (this.adaptiveTimer != null) {
			this.adaptiveTimer.cancel();
			this.adaptiveTimer = null;
		}

	}

	private static int clampTouchCoordinate(int value) {
		if (value > 1000) {
			value = 1000;
		} else if (value < -1000) {
			value = -1000;
		}

		return value;
	}

	/**
	 * Both detectors are created together, so checking landscapeFaceDetector covers both; returns
	 * true in every case.
	 */
	private boolean initFaceDetectors() {
		if (this.landscapeFaceDetector == null) {
			this.landscapeFaceDetector = new FaceDetect(this.getContext(), 640, 480);
			this.portraitFaceDetector = new FaceDetect(this.getContext(), 480, 640);
		}

		return true;
	}

	public final void setPreviewSizeListener(PreviewSizeListener listener) {
		this.previewSizeListener = listener;
	}

	private static boolean defaultFaceTracking = false;
	private static boolean defaultStickFaceTracking = false;

	/**
	 * When true, updateFaceDetection leaves hardware face detection alone.
	 */
	public static boolean isFaceTrackingEnabled(Context context) {
		boolean enabled = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getBoolean("IsChoiceSWFaceTracking", defaultFaceTracking);
		return enabled;
	}

	/**
	 * commit writes synchronously, so the value is stored before this returns.
	 */
	public static void setFaceTrackingEnabled(Context context, boolean enabled) {
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putBoolean("IsChoiceSWFaceTracking", enabled).commit();
	}

	public static boolean isStickFaceTrackingEnabled(Context context) {
		boolean enabled = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getBoolean("IsChoiceSWStickFaceTracking", defaultStickFaceTracking);
		return enabled;
	}

	public static void setStickFaceTrackingEnabled(Context context, boolean enabled) {
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putBoolean("IsChoiceSWStickFaceTracking", enabled).commit();
	}

	/**
	 * Collects size tiers: picture sizes as in applyPictureSize, non-portrait video sizes from
	 * CamcorderProfile with the same tiers as prepareRecorder, and portrait sizes from
	 * MediaProfile in reverse, index 3 becoming primary and index 0 quaternary. frontFacing is
	 * true only for cameraId 1.
	 */
	public final CameraParams buildCameraParams() {
		boolean frontFacing;
		if (this.cameraId == 1) {
			frontFacing = true;
		} else {
			frontFacing = false;
		}

		CameraParams.Builder paramsBuilder = new CameraParams.Builder(frontFacing);
		if (this.pictureSizes16x9.size() >= 3) {
			paramsBuilder.setPrimarySize(this.pictureSizes16x9.get(0).width, this.pictureSizes16x9.get(0).height).setSecondarySize(this.pictureSizes16x9.get(1).width, this.pictureSizes16x9.get(1).height).setTertiarySize(this.pictureSizes16x9.get(2).width, this.pictureSizes16x9.get(2).height);
		} else if (this.pictureSizes16x9.size() == 2) {
			paramsBuilder.setPrimarySize(this.maxPictureWidth, this.maxPictureHeight).setSecondarySize(this.pictureSizes16x9.get(0).width, this.pictureSizes16x9.get(0).height).setTertiarySize(this.pictureSizes16x9.get(1).width, this.pictureSizes16x9.get(1).height);
		} else {
			paramsBuilder.setPrimarySize(this.maxPictureWidth, this.maxPictureHeight);
		}

		CamcorderProfile camcorderProfile;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this.profileIds.size() == 4) {
			camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_2160P);
			paramsBuilder.setNonPortraitPrimarySize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
			camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
			paramsBuilder.setNonPortraitSecondarySize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
			camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
			paramsBuilder.setNonPortraitTertiarySize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
		} else if (this.profileIds.size() == 3) {
			camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
			paramsBuilder.setNonPortraitPrimarySize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
			camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
			paramsBuilder.setNonPortraitSecondarySize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
			camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
			paramsBuilder.setNonPortraitTertiarySize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
		} else if (this.profileIds.size() == 1) {
			camcorderProfile = CamcorderProfile.get(Integer.parseInt(this.profileIds.get(0)));
			paramsBuilder.setNonPortraitPrimarySize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
		} else {
			camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
			paramsBuilder.setNonPortraitPrimarySize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
			camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
			paramsBuilder.setNonPortraitSecondarySize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
			camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
			paramsBuilder.setNonPortraitTertiarySize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
		}

		List<MediaProfile> profileList = MediaProfile.getSupportedMediaProfiles(this.getContext(), this.supportedPreviewSizes);
		int profileCount = profileList.size();
		if (profileCount > 0) {
			paramsBuilder.setPortraitQuaternarySize(profileList.get(0).getWidth(), profileList.get(0).getHeight());
		}

		if (profileCount > 1) {
			paramsBuilder.setPortraitTertiarySize(profileList.get(1).getWidth(), profileList.get(1).getHeight());
		}

		if (profileCount > 2) {
			paramsBuilder.setPortraitSecondarySize(profileList.get(2).getWidth(), profileList.get(2).getHeight());
		}

		if (profileCount > 3) {
			paramsBuilder.setPortraitPrimarySize(profileList.get(3).getWidth(), profileList.get(3).getHeight());
		}

		paramsBuilder.useDefaultSize();
		CameraParams cameraParams = paramsBuilder.build();
		return cameraParams;
	}

	public final void enableAudio() {
		if (this.audioManager != null) {
			this.audioManager.registerBluetoothReceiver();
		}

	}

	public final void disableAudio() {
		if (this.audioManager != null) {
			this.audioManager.unregisterBluetoothReceiver();
		}

	}

	/**
	 * Recomputes the still preview size the same way configureParameters does; the camera changes
	 * only when the size differs and both a camera and an earlier selection exist. photoCallback
	 * reads filterMode when cropping.
	 */
	public final void setFilterMode(String filterMode) {
		this.filterMode = filterMode;
		Camera.Size size;
		if (Flags.enablePhotoScale && !TextUtils.isEmpty(this.filterMode) && !"default".equals(this.filterMode)) {
			if (Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
				size = chooseOptimalSize(this.supportedPreviewSizes, 16, 9);
			} else {
				size = chooseOptimalSize(this.supportedPreviewSizes, 16, 9);
			}
		} else {
			int targetWidth = PreferenceStore.getPicPreviewSizeWidth(this.getContext());
			int targetHeight = PreferenceStore.getPicPreviewSizeHeight(this.getContext());
			size = chooseOptimalSize(this.supportedPreviewSizes, targetWidth, targetHeight);
		}

		if (size != null && this.selectedPreviewSize != null && this.camera != null
				&& (size.width != this.selectedPreviewSize.width || size.height != this.selectedPreviewSize.height)) {
			this.selectedPreviewSize = size;
			CameraUtils.setPreviewSizeWithFaceDetection(this.camera, this.selectedPreviewSize.width, this.selectedPreviewSize.height, this.faceDetectionListener);
			this.updateLayoutSize(this.selectedPreviewSize.width, this.selectedPreviewSize.height);
		}
	}

	public final void setVideoStatusListener(VideoStatusListener listener) {
		this.videoStatusListener = listener;
	}

	/**
	 * Releases the detectors if analysis mode was never disabled.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (this.landscapeFaceDetector != null) {
			this.landscapeFaceDetector.release();
			this.landscapeFaceDetector = null;
		}

		if (this.portraitFaceDetector != null) {
			this.portraitFaceDetector.release();
			this.portraitFaceDetector = null;
		}
	}

	/**
	 * Encoder cancellation needs no action here.
	 */
	@Override
	public void onCancel() {
	}

	/**
	 * onCameraReady follows each open or reopen, onVideoSaved carries video and icon paths,
	 * onPhotoCaptured JPEG bytes from takePhoto and onPreviewJpeg a converted preview frame.
	 */
	public interface CaptureListener {
		void onCameraReady();

		void onVideoSaved(String videoPath, String iconPath);

		void onPhotoCaptured(byte[] bytes);

		void onPreviewJpeg(byte[] bytes);
	}

	/**
	 * MediaRecorder outcomes; onRecordFull also comes from the storage timer.
	 */
	public interface RecordListener {
		void onRecordFailed();

		void onRecordFull();
	}

	/**
	 * Encoder recording events, delivered on the UI thread.
	 */
	public interface RecordStateListener {
		void onRecordError();

		void onRecordTick();
	}

	public interface FaceStateListener {
		void onFaceDetectionChanged(boolean enabled);
	}

	public interface FaceListener {
		void onFacesDetected(Camera.Face[] faces);
	}

	public interface PanoramaListener {
		void onPhotoTaken(byte[] bytes);
	}

	public interface ZoomListener {
		void onZoomChanged();
	}

	/**
	 * Analysis-mode output: onSizeChanged from notifyLayoutSize and onFaceRects with rectangles in
	 * 640x480 frame coordinates.
	 */
	public interface FaceRectListener {
		void onSizeChanged(int width, int height);

		void onFaceRects(RectPair[] rectPairs);
	}

	/**
	 * Receives raw preview bytes in the camera's preview format.
	 */
	public interface PreviewFrameListener {
		void onFrame(byte[] data, Camera camera);
	}

	public interface PreviewSizeListener {
		void onSizeChanged(int width, int height);
	}
}
