/*
 * Runnable that writes a JPEG frame to the camera directory, shows a thumbnail of it in
 * detectIcon, and queues the file with ImageProcessor at the screen's width and height. The file
 * name carries the current time in milliseconds. The bitmap is loaded on the thread running this
 * task; only the view update goes through runOnUiThread.
 */
package com.torrodor.integration;

import android.graphics.Bitmap;
import android.view.View;

import com.galnovio.wonderfie.imageprocess.ImageProcessor;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.FileStorage;

import java.io.File;

final class SaveFrameTask implements Runnable {
    final Main main;
    final byte[] data;
    final boolean rotate;

    SaveFrameTask(Main main, byte[] data, boolean rotate) {
        this.main = main;
        this.data = data;
        this.rotate = rotate;
    }

    @Override
    public final void run() {
        String fileName = FileStorage.getCameraDirPath() + File.separator + "fiebot_" + System.currentTimeMillis() + ".jpg";
        main.cameraView.writePhotoFile(data, fileName, rotate, true);
        try {
            // detectIcon is checked again on the UI thread because the field can change between
            // the two reads.
            if (main.detectIcon != null) {
                final Bitmap bitmap = main.imageLoader.loadBitmapWithOptions(fileName, new com.c.a.b.a.e(main.previewSize, main.previewSize));
                main.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (main.detectIcon != null) {
                            main.detectIcon.setImageBitmap(bitmap);
                            main.detectIcon.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Queuing has its own try block, so a failed thumbnail does not stop the file from being
        // queued.
        try {
            ImageProcessor.getInstance().enqueue(fileName, DeviceInfo.getActivityScreenWidth(main), DeviceInfo.getScreenHeight(main));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
