/*
 * Camera screen. initViews wires the buttons and CameraView, sizes the bottom bar so the preview
 * area is 4:3 of the screen width, and rotates the controls as device orientation changes. The
 * shutter shows progress and disables itself. The picture bytes are rotated or mirrored per camera
 * and manufacturer on a worker thread and passed to ImageProcessor. Back on the UI thread, the
 * result path is sent to one of three screens chosen by the "UseFor" extra. The preview starts in
 * onResume and the camera stops in onPause, with the orientation listener enabled and disabled
 * alongside them.
 */
package com.galnovio.wonderfie.gui;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.graphlibray.util.FileUtil;
import com.galnovio.graphlibray.view.CameraView;
import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.Preferences;
import com.galnovio.wonderfie.gwbrand.BrandLauncher;
import com.galnovio.wonderfie.imageprocess.ImageProcessor;
import com.galnovio.wonderfie.imageprocess.ImageTask;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity;
import com.galnovio.wonderfie.picker.ImageGridAdapter;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;
import com.galnovio.wonderfie.view.horizontallist.AdapterView;
import com.galnovio.wonderfie.view.multiview.MultiTouchView;
import com.galnovio.wonderfie.view.multiview.PinchWidget;
import com.galnovio.wonderfie.view.rotateimageview.RotateImageView;
import com.galnovio.wonderfiedock.model.DockManager;
import com.galnovio.wonderfiegraph.R;

public class CameraActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Device orientation snapped to 0, 90, 180 or 270 degrees. Tablets start at 90. It drives
     * control rotation and the picture rotation in onPictureData.
     */
    private int rotation = 0;

    private RotateImageView backButton;
    private RotateImageView switchButton;
    private RotateImageView dockButton;
    private TextView rotatingText;

    private MultiTouchView collageView;

    private ImageLoaderWrapper bitmapLoader;
    private MyImageView shutterButton;

    private int screenWidth;
    private int screenHeight;
    /**
     * Height of the preview area, four thirds of the screen width.
     */
    private int previewHeight;

    private boolean isTablet;

    private ImageGridAdapter photoList;
    private CameraView cameraView;
    private OrientationEventListener orientationListener;

    private boolean canSwitchCamera;

    /**
     * Picks where the photo goes next: "Normal", "Edit" or "ChangeBackground". Any other value
     * opens nothing.
     */
    private String useFor = "Edit";

    private LinearLayout loadingView;

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_graph_camera);
    }

    @Override
    protected final int getLayoutId() {
        return R.d.e;
    }

    /**
     * Keeps the screen on while the camera is open and sets the window brightness attribute to its
     * maximum, 1.
     */
    @Override
    protected final void initViews(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getAttributes().screenBrightness = 1f;
        bitmapLoader =  new ImageLoaderWrapper();

        Bundle b = getIntent().getExtras();
        // getString returns null when the extra is missing, and that null is then replaced by the
        // "Edit" default.
        if (b != null) useFor = b.getString("UseFor");
        if (TextUtils.isEmpty(useFor)) useFor = "Edit";

        isTablet = DeviceInfo.isXLargeScreen();
        if (isTablet) rotation = 90;

        cameraView = (CameraView) findViewById(R.c.P);
        loadingView = (LinearLayout) findViewById(R.c.ao);

        shutterButton = (MyImageView) findViewById(R.c.ac);
        shutterButton.setOnClickListener(this);

        backButton = (RotateImageView) findViewById(R.c.V);
        backButton.setOnClickListener(this);

        dockButton = (RotateImageView) findViewById(R.c.X);
        dockButton.setOnClickListener(this);

        switchButton = (RotateImageView) findViewById(R.c.ai);
        switchButton.setOnClickListener(this);

        rotatingText = (TextView) findViewById(R.c.aS);
        TextView countDownView = rotatingText;
        // The countdown text style depends on the manufacturer. Lenovo gets 250dp at alpha 0.9.
        // Oppo gets 150dp at alpha 0.7 and a software layer. All others get 200dp at alpha 0.7.
        if (Build.MANUFACTURER.equalsIgnoreCase("Lenovo")) {
            countDownView.setAlpha(0.9f);
            countDownView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 250);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("Oppo")) {
            countDownView.setAlpha(0.7f);
            countDownView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 150);
            countDownView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            countDownView.setAlpha(0.7f);
            countDownView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 200);
        }
        countDownView.getPaint().setFakeBoldText(true);

        // Each target angle has a window of plus or minus 30 degrees. Readings in the gaps, such
        // as 45, keep the previous value, so the controls do not flicker near a boundary; a
        // reading of 100 snaps to 90. An unknown orientation, reported as -1, matches no window.
        // The views are updated only when the snapped value changes.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int ori) {
                boolean doOrientation = false;
                if (ori >= 0 && ori <= 30 || ori >= 330 && ori <= 360) {
                    if (rotation != 0) {
                        rotation = 0;
                        doOrientation = true;
                    }
                } else if (ori >= 60 && ori <= 120) {
                    if (rotation != 90) {
                        rotation = 90;
                        doOrientation = true;
                    }
                } else if (ori >= 150 && ori <= 210) {
                    if (rotation != 180) {
                        rotation = 180;
                        doOrientation = true;
                    }
                } else if (ori >= 240 && ori <= 300) {
                    if (rotation != 270) {
                        rotation = 270;
                        doOrientation = true;
                    }
                }
                if (doOrientation) {
                    // On tablets the angle is offset by -90, so 0 becomes -90, which matches the
                    // initial tablet rotation of 90 mapping to 0. On phones the countdown text
                    // uses 360 - rotation, so 90 gives 270.
                    if (isTablet) {
                        int currentRotation = rotation - 90;
                        backButton.setAngle(currentRotation);
                        switchButton.setAngle(currentRotation);
                        dockButton.setAngle(currentRotation);
                        rotatingText.setRotation(currentRotation);
                        cameraView.setRotation(currentRotation);
                    } else {
                        backButton.setAngle(rotation);
                        switchButton.setAngle(rotation);
                        dockButton.setAngle(rotation);
                        rotatingText.setRotation(360 - rotation);
                        cameraView.setRotation(rotation);
                    }
                }
            }
        };
        orientationListener.enable();

        screenWidth = DeviceInfo.getActivityScreenWidth(this);
        screenHeight = FileUtil.getVisibleHeight(this);
        // For a 1080px wide screen, previewHeight is 1440. The bottom bar gets the rest of the
        // visible height minus 45dp: with a 2200px visible height and 45dp = 135px, it is 2200 -
        // 1440 - 135 = 625px.
        previewHeight = (int) (screenWidth * (4 / 3f));
        int bottomHeight = screenHeight - previewHeight;
        bottomHeight -= CommonUtils.dpToPx(this, 45.0F);
        View bottomLayout = findViewById(R.c.aZ);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
        lp.height = bottomHeight;
        bottomLayout.setLayoutParams(lp);

        // The result decides whether the switch button stays visible.
        canSwitchCamera = cameraView.findCameras();
        if (Preferences.isSystemBeepEnabled()) {
            cameraView.setShutterSound(R.f.b);
        }
        cameraView.loadFocusBitmap(R.drawable.graph_camera_focus);
        if (Preferences.isLateBeautyEnabled()) {
            cameraView.loadFrameBitmap(R.drawable.basic_bg_face_beauty);
        }
        cameraView.setScreenSize(DeviceInfo.getScreenWidth(this), DeviceInfo.getActivityScreenWidth(this));
        cameraView.enableRotatedOrientation();
        cameraView.setRotation(rotation);
        cameraView.setCountdownView(rotatingText);
        cameraView.setCountdownSound(R.f.a);
        if (!new ImageTask().getSaveToGallery()) {
            cameraView.enableFallbackSizes();
        }
        cameraView.setListener(new CameraView.CameraListener() {
            @Override
            public void onCameraReady() {
                // The loading view is hidden through runOnUiThread, which works whichever thread
                // the callback arrives on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.setVisibility(View.GONE);
                    }
                });
            }
            @Override
            public void onPreviewStarted() {
                cameraView.startFaceDetection();
            }
            @Override
            public void onPreviewSizeChosen(final Camera.Size size) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The camera size is landscape, so its width is matched to previewHeight
                        // and its height to screenWidth. Dividing by the smaller ratio makes the
                        // view cover the whole area, and the negative offsets center it. For
                        // example, a 1920x1080 preview with a 1080x1440 area gives ratio
                        // min(1.333, 1) = 1 and a view of 1080x1920 at x 0, y -240, so the extra
                        // 480px is split above and below.
                        float ratio = Math.min(size.width / (previewHeight * 1f), size.height / (screenWidth * 1f));
                        int width = (int) (size.height / ratio);
                        int height = (int) (size.width / ratio);
                        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) cameraView.getLayoutParams();
                        params.width = width;
                        params.height = height;
                        params.x = - (params.width - screenWidth) / 2;
                        params.y = - (params.height - previewHeight) / 2;
                        cameraView.setLayoutParams(params);
                    }
                });
            }
            @Override
            public void onPictureData(final byte[] data) {
                // Decoding and processing run on a new thread so the UI thread stays free. Only
                // the final navigation returns to it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        final ImageTask task = new ImageTask();
                        Camera.Size size = cameraView.getSnapshotSize();
                        // The snapshot size is landscape, so width and height are swapped to give
                        // a portrait target.
                        task.setTargetWidth(size.height);
                        task.setTargetHeight(size.width);
                        if (!cameraView.isFrontCamera()) {
                            task.resetSecondQuality();
                        } else {
                            task.resetSecondQuality();
                        }

                        // A one-element array lets the UI runnable below read a flag that is set
                        // inside the try block.
                        final boolean[] outOfMemory = new boolean[1];
                        try {
                            // On these manufacturers the picture is rotated here unless held at 270 degrees
                            if (Build.MANUFACTURER.equalsIgnoreCase("samsung")
                                    || Build.MANUFACTURER.equalsIgnoreCase("Sony")
                                    || Build.MANUFACTURER.equalsIgnoreCase("Asus")) {
                                if (rotation != 270) {
                                    if (cameraView.isFrontCamera()) {
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                        Matrix matrix = new Matrix();
                                        matrix.postRotate(rotation + 270.0F);
                                        matrix.preScale(1, -1);
                                        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                        task.setBitmap(newBitmap);
                                        // The decoded original is recycled once the transformed
                                        // copy exists, so two full-size bitmaps are not kept.
                                        bitmap.recycle();
                                        ImageProcessor.getInstance().process(task);
                                    } else {
                                        task.setRotation(rotation + 90);
                                        ImageProcessor.getInstance().saveAndProcess(task, data);
                                    }
                                } else {
                                    if (cameraView.isFrontCamera()) {
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                        Matrix matrix = new Matrix();
                                        matrix.preScale(-1, 1);
                                        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                        task.setBitmap(newBitmap);
                                        bitmap.recycle();
                                        ImageProcessor.getInstance().process(task);
                                    } else {
                                        ImageProcessor.getInstance().saveAndProcess(task, data);
                                    }
                                }
                            } else {
                                if (cameraView.isFrontCamera()) {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                    Matrix matrix = new Matrix();
                                    matrix.preScale(-1, 1);
                                    Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                    task.setBitmap(newBitmap);
                                    bitmap.recycle();
                                    ImageProcessor.getInstance().process(task);
                                } else {
                                    ImageProcessor.getInstance().saveAndProcess(task, data);
                                }
                            }
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            outOfMemory[0] = true;
                        }
                        // Runs whether or not processing succeeded, then asks for a collection
                        // before the next shot.
                        task.recycleBitmap();
                        System.gc();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                WFApp.getInstance().dismissProgress();
                                shutterButton.setClickable(true);
                                if (outOfMemory[0]) return;

                                Bundle b = new Bundle();
                                // When the task resized the image, the resized file is passed on,
                                // plus the original when it was saved to the gallery. Otherwise
                                // the source file is passed.
                                if (task.getResize()) {
                                    b.putString("filepath", task.getResultPath());
                                    if (task.getSaveToGallery())
                                        b.putString("originalpath", task.getSourcePath());
                                } else {
                                    b.putString("filepath", task.getSourcePath());
                                }
                                LaunchRequest request = new LaunchRequest();
                                request.setExtras(b);
                                // "Normal" opens the preview with home and choose options, "Edit"
                                // opens the editor marked as coming from the camera, and
                                // "ChangeBackground" opens GrabCutActivity.
                                if (useFor.equals("Normal")) {
                                    b.putBoolean("ChooseUse", true);
                                    b.putBoolean("ShowHome", true);
                                    b.putString("Title", getString(R.string.wf_basic_camera));
                                    startWithOptionsClass(request, PhotoPreviewActivity.class);
                                } else if (useFor.equals("Edit")) {
                                    b.putBoolean("fromCamera", true);
                                    startWithOptionsClass(request, EditActivity.class);
                                } else if (useFor.equals("ChangeBackground")) {
                                    b.putString("UseFor", "ChangeBackground");
                                    startWithOptionsClass(request, GrabCutActivity.class);
                                }
                            }
                        });
                    }
                }).start();
            }
            @Override
            public void onCountdownFinished() {
                // The countdown ends just before capture, so the progress dialog covers the wait
                // until onPictureData dismisses it.
                WFApp.getInstance().showProgress(CameraActivity.this, "", true);
            }
        });

        if (!canSwitchCamera) {
            switchButton.setVisibility(View.GONE);
        }
        // When no dock connection is available, the brand launcher is initialized on a worker
        // thread so that the dock button can later use openOrDownload.
        if (!DockManager.getInstance().isConnectAvailable()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BrandLauncher.getInstance().init();
                }
            }).start();
        }
    }

    /**
     * Replaces the most recent widget with a dimmed, selected widget for the picked image,
     * labelled with its path. This does nothing while photoList is null.
     */
    @Override
    public final void onItemClick(AdapterView<?> parent, int position) {
        if (photoList != null) {
            if (collageView.getWidgetCount() > 0) collageView.removeLastWidget();
            String itemPath = photoList.getPathAt(position);
            Bitmap bitmap = bitmapLoader.loadBitmap(itemPath);
            PinchWidget widget = new PinchWidget(bitmap);
            widget.resize(collageView.getWidth(), collageView.getHeight());
            widget.setNormalColorTransparent();
            widget.dimBitmap();
            widget.setLabel(itemPath);
            collageView.addWidget(widget);
            widget.select();
            collageView.invalidate();
        }
    }

    @Override
    protected final void onRegisterActions(IntentFilter filter) {
        addAction("com.galnovio.wonderfie.action.history.refresh", filter);
    }

    @Override
    public void onClick(View v) {
        // The view is unclickable while its action runs and is re-enabled afterward. The shutter
        // is then disabled again until processing finishes.
        v.setClickable(false);
        int id = v.getId();
        if (id == R.c.V) {
            finish();
        } else if (id == R.c.ai) {
            // Rotation is applied again because switching cameras resets the camera view's
            // orientation.
            cameraView.switchCamera();
            cameraView.setRotation(rotation);
        } else if (id == R.c.X) {
            reportResourceEvent(R.string.ga_graph_camera_dock);
            if (DockManager.getInstance().isConnectAvailable()) {
                DockManager.getInstance().showDockList(this);
            } else {
                BrandLauncher.getInstance().openOrDownload(this);
            }
        }
        v.setClickable(true);
        if (id == R.c.ac) {
            // Reports which camera was used, shows progress and blocks further shots. The UI
            // runnable in onPictureData re-enables the shutter.
            reportResourceEventWithExtra(R.string.ga_graph_camera_ok, cameraView.isFrontCamera() ? "frontCamera" : "backCamera");
            WFApp.getInstance().showProgress(this, "", true);
            shutterButton.setClickable(false);
            cameraView.takePicture();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraView != null) {
            // The preview restarts on each resume because onPause stops the camera.
            cameraView.startPreview();
        }
        if (orientationListener != null) {
            orientationListener.enable();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cameraView != null) {
            // The camera is stopped and the orientation listener turned off while the activity is
            // not in the foreground.
            cameraView.stopCamera();
        }
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }
}
