// Stand-in: the panorama_stitcher library behind Stitcher's native methods, in plain Java: the shots side by side.
package stubnative;

import com.torrodor.panorama.Stitcher;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.opencv.core.Mat;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each shot is scaled to the height of the lowest one and put right of the one before; the result
 * is BGR, as the library gives it. With no seams to blend there is no border to crop.
 */
@Implements(Stitcher.class)
public class ShadowStitcher {

    @Implementation
    protected static void crop(long matAddress) {
    }

    @Implementation
    protected static int stitch(long matAddress, String[] filePaths, int gridSize) {
        Mat mat = Mat.at(matAddress);
        List<BufferedImage> shots = new ArrayList<>();
        int h = Integer.MAX_VALUE;
        for (String path : filePaths) {
            try {
                BufferedImage shot = ImageIO.read(new File(path));
                if (shot != null) {
                    shots.add(shot);
                    h = Math.min(h, shot.getHeight());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mat == null || shots.isEmpty()) {
            return 0;
        }
        int w = 0;
        for (BufferedImage shot : shots) {
            w += shot.getWidth() * h / shot.getHeight();
        }
        byte[] bgr = new byte[w * h * 3];
        int left = 0;
        for (BufferedImage shot : shots) {
            int sw = shot.getWidth() * h / shot.getHeight();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < sw; x++) {
                    int c = shot.getRGB(x * shot.getWidth() / sw, y * shot.getHeight() / h);
                    int i = (y * w + left + x) * 3;
                    bgr[i] = (byte) c;
                    bgr[i + 1] = (byte) (c >> 8);
                    bgr[i + 2] = (byte) (c >> 16);
                }
            }
            left += sw;
        }
        new Mat(h, w, org.opencv.core.a.c).a(mat);
        mat.a(bgr);
        return 1;
    }
}
