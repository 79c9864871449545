/*
 * Records one preview frame as a capture point. When filterList exists and the preview format is
 * NV21 or YUY2, the frame is compressed to JPEG at quality 100, saved to a temp file in the
 * external cache through savePhotoAdjusted, and the path is put in info.text. Whatever happened
 * before, info then goes to onPointCaptured, the add-point button is removed or re-enabled, and
 * the progress dialog is dismissed.
 */
package com.torrodor.integration;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import com.torrodor.analytics.AppConfig;
import com.galnovio.wonderfie.WFApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

final class PreviewSnapshotCallback implements android.hardware.Camera.PreviewCallback {
    final Main main;
    final Main.ConnectionInfo info;

    @Override
    public final void onPreviewFrame(byte[] data, Camera c) {
        if (main.filterList != null) {
            android.hardware.Camera.Parameters parameters = c.getParameters();
            int format = parameters.getPreviewFormat();
            // YuvImage accepts only NV21 and YUY2. For any other format no snapshot is made,
            // info.text stays unchanged, and the point is still recorded below.
            if (format == ImageFormat.NV21 || format == ImageFormat.YUY2) {
                int width = parameters.getPreviewSize().width;
                int height = parameters.getPreviewSize().height;
                YuvImage yuvImage = new YuvImage(data, format, width, height, null);
                Rect rect = new Rect(0, 0, width, height);
                ByteArrayOutputStream buff = new ByteArrayOutputStream();
                yuvImage.compressToJpeg(rect, 100, buff);
                byte[] bytes = buff.toByteArray();

                try {
                    // If creating or writing the file throws IOException, info.text keeps its old
                    // value and the point is still recorded below.
                    File file = File.createTempFile("345", "", main.getExternalCacheDir());
                    String path = file.getAbsolutePath();
                    main.cameraView.savePhotoAdjusted(bytes, path, false);
                    info.text = path;
                } catch (IOException e) {
                }
            }
        }

        main.onPointCaptured(info);
        // Example: with a configured maximum of 5, a segments.size() of 5 removes the add-point
        // footer from filterList, while a size of 4 re-enables the button.
        if (main.segments.size() >= AppConfig.getInstance().getVideoMoveFastPointMax()) {
            if (main.filterList != null) {
                main.filterList.removeFooterView(main.addPointButton);
            }
        } else {
            main.addPointButton.setEnabled(true);
        }

        WFApp.getInstance().dismissProgress();
    }

    PreviewSnapshotCallback(Main main, Main.ConnectionInfo info) {
        this.main = main;
        this.info = info;
    }
}
