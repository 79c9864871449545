// Stand-in: OpenCV's Imgcodecs, imwrite through the JDK's ImageIO (gray, BGR or BGRA bytes); nothing is read.
package org.opencv.imgcodecs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.opencv.core.Mat;

public class Imgcodecs {

    // The format follows the file name's ending
    public static boolean imwrite(String filename, Mat img) {
        if (img.b()) {
            return false;
        }
        int w = img.a();
        int h = img.d();
        byte[] bytes = new byte[w * h * 4];
        int n = img.get(0, 0, bytes) / (w * h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < w * h; i++) {
            int b = bytes[i * n] & 0xff;
            int g = n >= 3 ? bytes[i * n + 1] & 0xff : b;
            int r = n >= 3 ? bytes[i * n + 2] & 0xff : b;
            image.setRGB(i % w, i / w, (r << 16) | (g << 8) | b);
        }
        String name = filename.toLowerCase();
        try {
            return ImageIO.write(image, name.endsWith(".png") ? "png" : "jpg", new File(filename));
        } catch (IOException e) {
            return false;
        }
    }

    // An empty Mat: nothing is read
    public static Mat imread(String filename, int flags) {
        return new Mat();
    }
}
