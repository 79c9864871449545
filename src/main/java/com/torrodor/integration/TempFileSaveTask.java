/*
 * Runnable that writes photo data to a temp .jpg in the external cache and gives the path to
 * liveStreamer as its thumbnail. On any exception while live mode is on, it sets
 * liveThumbnailPending and resumes the camera preview; otherwise the failure is dropped.
 */
package com.torrodor.integration;

import java.io.File;

final class TempFileSaveTask implements Runnable {
    final Main main;
    final byte[] data;

    TempFileSaveTask(Main main, byte[] data) {
        this.main = main;
        this.data = data;
    }

    @Override
    public final void run() {
        try {
            File temp = File.createTempFile("345", ".jpg", main.getExternalCacheDir());
            String path = temp.getAbsolutePath();
            main.cameraView.writePhotoFile(data, path, true, false);
            if (main.liveStreamer != null) {
                main.liveStreamer.setThumbnailPath(path);
            }
        } catch (Exception e) {
            if (main.liveActive) {
                main.liveThumbnailPending = true;
                main.cameraView.resumePreview();
            }
        }
    }
}
