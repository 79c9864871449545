// Stand-in: the HvJni beauty routines behind BeautyJni's native methods, in plain Java on the pixels.
package stubnative;

import android.graphics.ColorMatrix;
import android.graphics.Rect;

import com.galnovio.graphlibray.jni.BeautyJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The face is the bounding box of the skin-toned pixels; its corners are the feature points the
 * history keeps. Levels run 0..100, colour values 0..255 with 127 as no change.
 */
@Implements(BeautyJni.class)
public class ShadowBeautyJni {
    private Rect face;
    private float[] featureTmp;
    private float[] features;
    private int dealType;
    private Pixels heightenSource;

    @Implementation
    protected boolean detectFace(long matAddr, String cascadePath) {
        Pixels p = Pixels.of(matAddr);
        face = null;
        if (p == null) {
            return false;
        }
        Rect box = null;
        int count = 0;
        for (int y = 0; y < p.h; y++) {
            for (int x = 0; x < p.w; x++) {
                if (Pixels.isSkin(p.argb[y * p.w + x])) {
                    count++;
                    if (box == null) {
                        box = new Rect(x, y, x + 1, y + 1);
                    } else {
                        box.union(x, y, x + 1, y + 1);
                    }
                }
            }
        }
        // a face covers at least 2% of the picture
        if (box == null || count * 50 < p.w * p.h) {
            return false;
        }
        face = box;
        features = new float[]{box.left, box.top, box.right, box.bottom};
        featureTmp = features.clone();
        return true;
    }

    @Implementation
    protected void setDealType(int dealType) {
        this.dealType = dealType;
    }

    @Implementation
    protected void setFeatureTmp(float[] features) {
        featureTmp = features == null ? null : features.clone();
    }

    // Before any face is found the points are all zero
    @Implementation
    protected float[] getFeatureTmp() {
        return featureTmp == null ? new float[4] : featureTmp.clone();
    }

    @Implementation
    protected void commitFeatureTmp() {
        features = featureTmp == null ? null : featureTmp.clone();
    }

    @Implementation
    protected void resetFeatureTmp() {
        featureTmp = features == null ? null : features.clone();
    }

    // Whiten, smooth and acne work on the skin; slim narrows the face, enlarge widens the eyes
    @Implementation
    protected void dealAuto(long srcAddr, long dstAddr, int whiten, int smooth, int acne, int slim, int enlarge) {
        Pixels p = Pixels.of(srcAddr);
        if (p == null) {
            return;
        }
        p = p.beautify(Math.min(100, smooth + acne / 2), whiten);
        if (face != null && slim > 0) {
            int r = face.height() / 2;
            int shift = face.width() * slim / 400;
            p = p.push(face.left, face.centerY(), face.left + shift, face.centerY(), r)
                    .push(face.right, face.centerY(), face.right - shift, face.centerY(), r);
        }
        if (face != null && enlarge > 0) {
            int eyeY = face.top + face.height() * 2 / 5;
            int r = Math.max(2, face.width() / 6);
            float k = enlarge / 300f;
            p = p.bulge(face.left + face.width() * 3 / 10, eyeY, r, k).bulge(face.right - face.width() * 3 / 10, eyeY, r, k);
        }
        p.to(dstAddr);
    }

    // Brightness, contrast, saturation and hue as one colour matrix; FilterType lists only Original,
    // which adds nothing
    @Implementation
    protected void dealFilter(long srcAddr, long dstAddr, int luminance, int contrast, int saturation, int hue, int filterType) {
        Pixels p = Pixels.of(srcAddr);
        if (p == null) {
            return;
        }
        double angle = Math.toRadians((hue - 127) * 180.0 / 127.0);
        float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(saturation / 127f);
        m.postConcat(new ColorMatrix(new float[]{
                0.213f + cos * 0.787f - sin * 0.213f, 0.715f - cos * 0.715f - sin * 0.715f, 0.072f - cos * 0.072f + sin * 0.928f, 0, 0,
                0.213f - cos * 0.213f + sin * 0.143f, 0.715f + cos * 0.285f + sin * 0.140f, 0.072f - cos * 0.072f - sin * 0.283f, 0, 0,
                0.213f - cos * 0.213f - sin * 0.787f, 0.715f - cos * 0.715f + sin * 0.715f, 0.072f + cos * 0.928f + sin * 0.072f, 0, 0,
                0, 0, 0, 1, 0}));
        float c = contrast / 127f;
        float t = (1 - c) * 128 + (luminance - 127);
        m.postConcat(new ColorMatrix(new float[]{c, 0, 0, 0, t, 0, c, 0, 0, t, 0, 0, c, 0, t, 0, 0, 0, 1, 0}));
        p.colorMatrix(m.getArray());
        p.to(dstAddr);
    }

    @Implementation
    protected void acne(long matAddr, int x, int y, int radius) {
        Pixels p = Pixels.of(matAddr);
        if (p == null || radius <= 0) {
            return;
        }
        Pixels blurred = p.blur(Math.max(1, radius / 2));
        for (int j = Math.max(0, y - radius); j < Math.min(p.h, y + radius); j++) {
            for (int i = Math.max(0, x - radius); i < Math.min(p.w, x + radius); i++) {
                if ((i - x) * (i - x) + (j - y) * (j - y) < radius * radius) {
                    p.argb[j * p.w + i] = blurred.argb[j * p.w + i];
                }
            }
        }
        p.to(matAddr);
    }

    @Implementation
    protected void beautySkin(long srcAddr, long dstAddr, int smoothLevel, int whitenLevel, int mode) {
        Pixels p = Pixels.of(srcAddr);
        if (p != null) {
            p.beautify(smoothLevel, whitenLevel).to(dstAddr);
        }
    }

    // Two circles, each magnified by the level
    @Implementation
    protected void breast(long srcAddr, long dstAddr, int x1, int y1, int r1, int x2, int y2, int r2, int level) {
        Pixels p = Pixels.of(srcAddr);
        if (p != null) {
            p.bulge(x1, y1, r1, level / 200f).bulge(x2, y2, r2, level / 200f).to(dstAddr);
        }
    }

    @Implementation
    protected void enlarger(long srcAddr, long dstAddr, int x, int y, int radius) {
        Pixels p = Pixels.of(srcAddr);
        if (p != null) {
            p.bulge(x, y, radius, 0.3f).to(dstAddr);
        }
    }

    // The band between the rows top and bottom is stretched by offset rows; later passes start again
    // from the picture of the first
    @Implementation
    protected void heighten(long srcAddr, long dstAddr, int top, int bottom, int offset, boolean first) {
        if (first || heightenSource == null) {
            heightenSource = Pixels.of(srcAddr);
        }
        Pixels p = heightenSource;
        if (p == null) {
            return;
        }
        top = Math.max(0, Math.min(p.h, top));
        bottom = Math.max(top, Math.min(p.h, bottom));
        int band = Math.max(1, bottom - top + offset);
        Pixels out = new Pixels(p.w, p.h - (bottom - top) + band);
        for (int y = 0; y < out.h; y++) {
            int sy = y < top ? y : y < top + band ? top + (y - top) * (bottom - top) / band : y - band + (bottom - top);
            System.arraycopy(p.argb, Math.min(p.h - 1, sy) * p.w, out.argb, y * p.w, p.w);
        }
        out.to(dstAddr);
    }

    @Implementation
    protected void slimming(long srcAddr, long dstAddr, int sx, int sy, int ex, int ey, int radius) {
        Pixels p = Pixels.of(srcAddr);
        if (p != null) {
            p.push(sx, sy, ex, ey, Math.max(1, radius)).to(dstAddr);
        }
    }

    @Implementation
    protected void releaseHeighten() {
        heightenSource = null;
    }
}
