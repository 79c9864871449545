/*
 * Shows a live camera preview in a SurfaceView. When the surface is created it opens the front or
 * back camera and sets the preview orientation from the display rotation. On the first surface
 * change it picks the supported preview size whose aspect ratio is closest to the view's. The
 * camera is released when the surface is destroyed or when releaseCamera is called, and
 * surfaceCreated opens it again only when the field is null.
 */
package com.torrodor.gui;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

// 用于展现摄像头预览图像的自定义View
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Null whenever no camera is open; surfaceCreated and releaseCamera both test this field.
	 */
	private Camera camera;
	/**
	 * Makes the preview size selection run once per opened camera; it is cleared on open and after
	 * a failed start.
	 */
	private boolean previewStarted;
	private SurfaceHolder holder;
	
	private int cameraId;
	private boolean useFrontCamera;
	
    public CameraView(Context context) {
        super(context);
        initHolder();
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHolder();
    }

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHolder();
    }
    
    /**
     * Only this constructor sets the camera choice; the others leave useFrontCamera false and so
     * open the back camera.
     */
    public CameraView(Context context, boolean useFrontCamera) {
        super(context);
        initHolder();
        
        this.useFrontCamera = useFrontCamera;
    }
    
    private void initHolder() {
    	holder = getHolder();
		holder.addCallback(this);
		// Needed for camera preview on old platform versions; newer versions ignore this call and
		// set the type themselves.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    
    @Override
	public void surfaceCreated(SurfaceHolder holder) {
        try {
        	// 如果已经获取了摄像头,则忽略本次请求
        	if (camera != null) {
        		return;
        	}
        	
        	// 选择摄像头
        	if (this.useFrontCamera) {
        		cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        	} else {
        		cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        	}
            // The facing constant itself is passed as the camera index to open.
            camera = Camera.open(cameraId);
            previewStarted = false;
            
            // 设置预览方向
            int displayOrientation = computeDisplayOrientation(cameraId);
            camera.setDisplayOrientation(displayOrientation);
            
            // 开始预览
        	camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Combines the sensor's mounted angle with the screen rotation. Front example: sensor at 270
     * with rotation 0 gives (270+0)%360=270, then (360-270)%360=90. Back example: sensor at 90
     * with rotation 90 gives (90-90+360)%360=0. The context must be an Activity or the cast fails.
     */
    private int computeDisplayOrientation(int cameraId) {
    	Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    	Camera.getCameraInfo(cameraId, cameraInfo);
        WindowManager windowManager = ((Activity)getContext()).getWindowManager();
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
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
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            displayOrientation = (cameraInfo.orientation + degrees) % 360;
            // The front preview is mirrored, so the angle is turned the opposite way.
            displayOrientation = (360 - displayOrientation) % 360;
        } else {
            displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
        }
        
        return displayOrientation;
    }

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// 释放摄像头资源之类的
		releaseCamera();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // 如果预览窗口没有创建,立即返回
        if (this.holder.getSurface() == null){
          return;
        }

        // 停止预览
        try {
        	// Stopping a preview that never started can throw, so the exception is only logged and
        	// the restart below still runs.
        	camera.stopPreview();
        } catch (Exception e){
          e.printStackTrace();
        }

        // 重新设置预览并启动
        try {
            // 首先配置预览方向
            int displayOrientation = computeDisplayOrientation(cameraId);
            camera.setDisplayOrientation(displayOrientation);
            
        	camera.setPreviewDisplay(this.holder);
            
        	// 如果预览没有启动过,则选择宽高比与控件最接近的预览尺寸
        	if (!previewStarted) {
        		previewStarted = true;
        		Camera.Parameters parameters = camera.getParameters();
        		
        		Camera.Parameters cameraParams = camera.getParameters();
        		Camera.Size bestSize = null;
        		float scaleDiff = -1f;
        		// Both ratios are long side over short side, so orientation does not matter. For a
        		// 1080x1920 view the ratio is 1.778; a 1280x720 size (diff 0) wins over 640x480
        		// (diff 0.444).
        		float viewScale = (float)Math.max(width, height) / Math.min(width, height);
        		for (Camera.Size previewSize : cameraParams.getSupportedPreviewSizes()) {
        			float size = (float)Math.max(previewSize.width, previewSize.height) / 
        					Math.min(previewSize.width, previewSize.height);
        			float diff = Math.abs(size - viewScale);
        			// The first supported size seeds the search. Because the comparison below is
        			// strictly less, the earliest of two equally close sizes is kept.
        			if (scaleDiff < 0.0f) {
        				scaleDiff = diff;
        				bestSize = previewSize;
        				continue;
        			}
        			if (diff < scaleDiff) {
        				scaleDiff = diff;
        				bestSize = previewSize;
        			}
        		}
        		
        		parameters.setPreviewSize(bestSize.width, bestSize.height);
        		camera.setParameters(parameters);
        	}
        	
        	camera.startPreview();
        } catch (Exception e) {
            new StringBuilder("Error starting camera preview: ").append(e.getMessage());
            e.printStackTrace();
            // Clearing the flag makes the next surfaceChanged run the preview size selection
            // again.
            previewStarted = false;
        }
	}
	
	/**
	 * Takes effect only at the next surfaceCreated after the camera has been released, because an
	 * open camera is kept.
	 */
	public final void setFrontCamera(boolean useFrontCamera) {
		this.useFrontCamera = useFrontCamera;
	}
	
   /**
    * Safe to call repeatedly: the null check makes later calls no-ops, and surfaceCreated can open
    * the camera again.
    */
   public final void releaseCamera() {
    	if (camera != null) {
    		camera.stopPreview();
    		camera.release();
    		camera = null;
    	}
    }
}
