/*
 * Decodes each preview frame sent to it with R.id.decode, which carries the frame bytes in obj and
 * its width and height in arg1 and arg2. It rotates the luminance plane, decodes the activity's
 * crop area with ZbarManager, can save that cropped area as a JPEG, and reports to the activity's
 * handler as decode_succeeded with the text or as decode_failed. An R.id.quit message stops the
 * looper of the thread it runs on.
 */
package com.zbar.lib.decode;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zbar.lib.CaptureActivity;
import com.zbar.lib.R;
import com.zbar.lib.ZbarManager;
import com.zbar.lib.bitmap.PlanarYUVLuminanceSource;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 在解码线程中旋转预览数据并交给ZbarManager解码
 */
final class ImageDecodeHandler extends Handler {
    CaptureActivity captureActivity = null;

    ImageDecodeHandler(CaptureActivity activity) {
        captureActivity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.decode) {
            byte[] src = (byte[]) message.obj;
            int frameWidth = message.arg1;
            int frameHeight = message.arg2;
            // The copy has src's length, but the loop writes only the first frameWidth*frameHeight
            // bytes; any bytes past those stay zero.
            byte[] nv21 = new byte[src.length];
            // 将预览数据顺时针旋转90度
            for (int y = 0; y < frameHeight; y++) {
                for (int x = 0; x < frameWidth; x++) {
                    // Pixel (x, y) moves to row x, column frameHeight-1-y. For example, with
                    // frameWidth=4 and frameHeight=2, (0,0) goes to index 1 and (3,1) goes to index 6.
                    nv21[x * frameHeight + frameHeight - y - 1] = src[x + y * frameWidth];
                }
            }
            byte[] dst = nv21;
            ZbarManager zbarManager = new ZbarManager();
            // The rotated image is frameHeight wide and frameWidth tall, so width and height are
            // passed swapped. The crop is taken in rotated coordinates.
            String result = zbarManager.decode(dst, frameHeight, frameWidth, true, captureActivity.getCropX(),
                    captureActivity.getCropY(), captureActivity.getCropWidth(),
                    captureActivity.getCropHeight());

            if (result != null) {
                if (captureActivity.isNeedCapture()) {
                    // When the activity asks for a capture, the cropped area of the rotated frame
                    // is rendered as greyscale and written to Qrcode/Qrcode.jpg under external
                    // storage, replacing any earlier file.
                    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(dst, frameHeight, frameWidth,
                            captureActivity.getCropX(), captureActivity.getCropY(),
                            captureActivity.getCropWidth(), captureActivity.getCropHeight());
                    int[] pixels = source.renderCroppedGreyscaleBitmap();
                    // The bitmap is half the source's width and height, and width is used as both
                    // the stride and the row length of the pixel array.
                    int width = source.getWidth() / 2;
                    int height = source.getHeight() / 2;
                    Bitmap bitmap = Bitmap.createBitmap(pixels, 0, width, width, height,
                            Bitmap.Config.ARGB_8888);
                    try {
                        String fullPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                                + "/Qrcode/";

                        File directory = new File(fullPath);
                        if (!directory.exists()) {
                            directory.mkdirs();
                        }

                        String filePath = fullPath + "Qrcode.jpg";
                        File file = new File(filePath);
                        if (file.exists()) {
                            file.delete();
                        }
                        file.createNewFile();
                        FileOutputStream out = new FileOutputStream(file);
                        try {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                        } finally {
                            out.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Results are dropped when the activity has no handler; otherwise success carries
                // the decoded string in obj and a null result counts as failure.
                if (captureActivity.getHandler() != null) {
                    Message msg = new Message();
                    msg.obj = result;
                    msg.what = R.id.decode_succeeded;
                    captureActivity.getHandler().sendMessage(msg);
                }
            } else {

                if (captureActivity.getHandler() != null) {
                    captureActivity.getHandler().sendEmptyMessage(R.id.decode_failed);
                }
            }
        } else if (message.what == R.id.quit) {
            // Quitting the current looper ends this thread's message loop, and messages still
            // queued are not handled.
            Looper.myLooper().quit();
        }
    }
}
