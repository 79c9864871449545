/*
 * Base for native detectors: loading the class loads the opencv_java3, openblas and HvObjDetect
 * native libraries before any subclass native call. Subclasses call resetModelIfNeeded, then
 * copyAssetToFile per model file. Because copying skips existing files, the reset is what lets new
 * model files replace old ones of the same name. detect and release do nothing here and are
 * overridden.
 */
package com.galnovio.objectdetect;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.opencv.core.Mat;
import org.opencv.core.b;

import com.galnovio.common.util.NativeLibLoader;

public class BaseNativeDetector {

	static {
		NativeLibLoader.loadLibrary("opencv_java3");
		NativeLibLoader.loadLibrary("openblas");
		NativeLibLoader.loadLibrary("HvObjDetect");
	}

	/**
	 * 如果模型版本和当前版本不一致，重置模型
	 * @param context context
	 * @param modelVersionKey 保存版本号key
	 * @param modelPath 模型目录
	 */
	protected final void resetModelIfNeeded(Context context, String modelVersionKey, String modelPath) {
		SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// A missing key reads as -1, so the first run deletes whatever is at the path and then
		// records 1. commit writes synchronously, before any model copy starts.
		int version = sp.getInt(modelVersionKey, -1);
		if (1 != version) {
			File faceModelDir = new File(modelPath);
			if (faceModelDir.exists()) {
				if (faceModelDir.isFile()) {
					deleteFile(modelPath);
				}
				else {
					deleteDirectory(modelPath);
				}
			}

			sp.edit().putInt(modelVersionKey, 1).commit();
		}
	}

	protected static void copyAssetToFile(Context context, String targetDir, String fileDir, String fileName)
			throws IOException {
		File dir = new File(targetDir);
		// mkdir creates only the last directory level, so the parent must already exist.
		if (!dir.exists()) {
			dir.mkdir();
		}
		String filePath = targetDir + "/" + fileName;
		File file = new File(filePath);
		// An existing file is kept as is, with no size or content check.
		if (file.exists()) {
			return;
		}
		OutputStream myOutput = new FileOutputStream(filePath);
		InputStream myInput = null;
		boolean copied = false;
		try {
			// open the asset as the input stream
			myInput = context.getAssets().open(fileDir + "/" + fileName);
			// transfer byte to inputfile to outputfile
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
			copied = true;
		} finally {
			// Close the streams
			try {
				if (myInput != null) {
					myInput.close();
				}
			} finally {
				try {
					myOutput.close();
				} finally {
					// A failed or partial copy deletes the target, so the existence check above
					// won't later accept a truncated file. The nested finally blocks close the
					// output even if closing the input throws.
					if (!copied) {
						file.delete();
					}
				}
			}
		}
	}

	private static boolean deleteFile(String filePath){
		File file = new File(filePath);
		if(file.isFile() && file.exists()){
			return file.delete();
		}
		return false;
	}

	private boolean deleteDirectory(String filePath){
		if(!filePath.endsWith(File.separator)){
			filePath = filePath + File.separator;
		}
		File file = new File(filePath);
		if(!(file.exists() && file.isDirectory())){
			return false;
		}
		boolean deleted = true;
		File[] files = file.listFiles();
		// Children are removed depth first, and the loop stops at the first failure, leaving the
		// directory in place. An empty directory skips the loop and is deleted directly.
		for(int i = 0; i < files.length; i++){
			if(files[i].isFile()){
				deleted = deleteFile(files[i].getAbsolutePath());
				if(!deleted){
					break;
				}
			}else{
				deleted = deleteDirectory(files[i].getAbsolutePath());
				if(!deleted){
					break;
				}
			}
		}
		if(!deleted){
			return false;
		}
		if(file.delete()){
			return true;
		}else{
			return false;
		}
	}

	public void detect(Mat mat, b result){

	}

	public void release() {

	}
}
