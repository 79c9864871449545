/*
 * Hand detector with the same flow as FaceDetect but its own version key and hand_model directory.
 * The constructor resets and copies three bin/param asset pairs and creates the native object with
 * the frame size, min_size 40 and that path. detect and release forward to that object.
 */
package com.galnovio.objectdetect;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.opencv.core.Mat;
import org.opencv.core.b;

public class HandDetect extends BaseNativeDetector {

	/**
	 * Native object handle; 0 until creation and again after release.
	 */
	private long nativeHandle = 0;

	public HandDetect(Context ctx, int width, int height) {
		File handModelFile = ctx.getExternalFilesDir("hand_model");
		String handModelPath = handModelFile.getAbsolutePath();
		resetModelIfNeeded(ctx, "HAND_MODEL_VERSION", handModelPath);

		try {
			copyAssetToFile(ctx, handModelPath, "hand_model", "det1.bin");
			copyAssetToFile(ctx, handModelPath, "hand_model", "det1.param");
			copyAssetToFile(ctx, handModelPath, "hand_model", "det2.bin");
			copyAssetToFile(ctx, handModelPath, "hand_model", "det2.param");
			copyAssetToFile(ctx, handModelPath, "hand_model", "det3.bin");
			copyAssetToFile(ctx, handModelPath, "hand_model", "det3.param");
		}
		catch (IOException e) {
			// Copy errors are only logged, and native creation below goes ahead regardless.
			e.printStackTrace();
		}

		nativeHandle = nativeCreateObject(width, height, 40, handModelPath);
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
