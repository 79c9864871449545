/*
 * Face detector backed by a native object. The constructor resets and copies three bin/param asset
 * pairs from face_model into the app's external files directory. It then creates the native object
 * with the frame size, a min_size of 40 and that directory path. detect passes the Mat's native
 * address and the result to that object, and release frees it.
 */
package com.galnovio.objectdetect;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.opencv.core.Mat;
import org.opencv.core.b;

public class FaceDetect extends BaseNativeDetector {

	/**
	 * Native object handle; 0 before creation and again after release.
	 */
	private long nativeHandle = 0;

	public FaceDetect(Context ctx, int width, int height) {
		File faceModelFile = ctx.getExternalFilesDir("face_model");
		String faceModelPath = faceModelFile.getAbsolutePath();
		resetModelIfNeeded(ctx, "FACE_MODEL_VERSION", faceModelPath);

		try {
			copyAssetToFile(ctx, faceModelPath, "face_model", "det1-dw20-fast.ncnnbin");
			copyAssetToFile(ctx, faceModelPath, "face_model", "det1-dw20-fast.ncnnparam");
			copyAssetToFile(ctx, faceModelPath, "face_model", "det2-dw24-fast.ncnnbin");
			copyAssetToFile(ctx, faceModelPath, "face_model", "det2-dw24-fast.ncnnparam");
			copyAssetToFile(ctx, faceModelPath, "face_model", "det3-dw48-fast.ncnnbin");
			copyAssetToFile(ctx, faceModelPath, "face_model", "det3-dw48-fast.ncnnparam");
		}
		catch (IOException e) {
			// Copy failures are only printed; the native object is still created with whatever
			// files are present.
			e.printStackTrace();
		}

		nativeHandle = nativeCreateObject(width, height, 40, faceModelPath);
	}

	@Override
	public final void detect(Mat mat, b result) {
		nativeDetect(nativeHandle, mat.nativeObj, result.a_4);
	}

	@Override
	public final void release() {
		nativeDestroyObject(nativeHandle);
		nativeHandle = 0;
	}

	private native static long nativeCreateObject(int width, int height, int min_size, String modelPath);

	private native static void nativeDestroyObject(long handle);

	private native static void nativeDetect(long handle, long imgHandle, long resultHandle);
}
