// Stand-in: the ZBar sample's JNI decoder (native library "zbar", not served by any registry);
// decode(...) reads the QR code in the luminance data with the served ZXing core (com.google.zxing:core).
package com.zbar.lib;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class ZbarManager {

    /** The text of the code found in the (cropped) image, or null when none is found. */
    public String decode(byte[] data, int width, int height, boolean isCrop, int x, int y, int cwidth, int cheight) {
        PlanarYUVLuminanceSource source = isCrop
                ? new PlanarYUVLuminanceSource(data, width, height, x, y, cwidth, cheight, false)
                : new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
