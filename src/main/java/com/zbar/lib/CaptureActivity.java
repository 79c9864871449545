/*
 * Base activity for QR scanning: it drives the camera lifecycle and a DecodeHandler, and leaves
 * result handling to subclasses. The camera opens once a surface exists, either in onResume when
 * hasSurface is already set or from surfaceCreated. Opening also records the crop rectangle and
 * creates the handler. Pause quits the handler and closes the camera, so the next resume rebuilds
 * both. handleDecode is the return path from decoding: it resets the inactivity timer and restarts
 * the preview when the subclass declines the result.
 */
package com.zbar.lib;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.zbar.lib.camera.CameraManager;
import com.zbar.lib.decode.DecodeHandler;
import com.zbar.lib.decode.InactivityTimer;

import java.io.IOException;

/**
 * @文件名 : CaptureActivity
 * @功能 : 扫描二维码的界面，子类通过 handleScanResult 处理扫描结果
 */
public abstract class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback {

    private DecodeHandler handler;
    /**
     * Decides in onResume whether to open the camera at once or wait for surfaceCreated.
     */
    private boolean hasSurface;
    private InactivityTimer inactivityTimer;
    /**
     * The crop fields stay 0 until a camera opens; initCamera then sets them to the full rotated
     * frame.
     */
    private int cropX = 0;
    private int cropY = 0;
    private int cropWidth = 0;
    private int cropHeight = 0;
    private boolean needCapture = false;

    /**
     * 处理扫描结果
     *
     * @param text 扫描到的内容
     * @return 已处理返回 true；返回 false 时继续扫描
     */
    protected abstract boolean handleScanResult(String text);

    public final boolean isNeedCapture() {
        return needCapture;
    }

    public final void setNeedCapture(boolean needCapture) {
        this.needCapture = needCapture;
    }

    public final int getCropX() {
        return cropX;
    }

    public final int getCropY() {
        return cropY;
    }

    public final int getCropWidth() {
        return cropWidth;
    }

    public final int getCropHeight() {
        return cropHeight;
    }

    public final Handler getHandler() {
        return handler;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // 初始化 CameraManager
        CameraManager.init(getApplication());
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            // Registering the callback defers camera setup to surfaceCreated.
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (handler != null) {
            // Quitting and nulling the handler makes the next initCamera create a fresh one.
            handler.quit();
            handler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    /**
     * 解码成功后由 DecodeHandler 调用
     */
    public final void handleDecode(String result) {
        inactivityTimer.reschedule();
        // When handleScanResult returns true, nothing restarts the preview here; with no handler,
        // a false result also leaves scanning stopped.
        if (!handleScanResult(result) && handler != null) {
            // 未处理则重新开始扫描
            handler.sendEmptyMessage(R.id.restart_preview);
        }
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            // Open failures are swallowed: the crop keeps its earlier values and no handler is
            // created.
            return;
        } catch (RuntimeException e) {
            return;
        }
        // 预览数据旋转90度后解码，裁剪区域取整个旋转后的画面
        Point resolution = CameraManager.get().getCameraResolution();
        cropX = 0;
        cropY = 0;
        // Width and height swap for the rotated frame; a 1280x720 preview gives a 720 wide, 1280
        // high crop.
        cropWidth = resolution.y;
        cropHeight = resolution.x;
        // An existing handler is reused.
        if (handler == null) {
            handler = new DecodeHandler(this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard keeps a repeated surfaceCreated from opening the camera a second time.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared; the camera itself is closed in onPause.
        hasSurface = false;
    }
}
