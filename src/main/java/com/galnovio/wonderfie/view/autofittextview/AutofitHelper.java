package com.galnovio.wonderfie.view.autofittextview;

import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;

/**
 * Text size sums for fitting text into a box.
 */
public final class AutofitHelper {
    private AutofitHelper() {
    }

    /**
     * The text size whose line (top to bottom) is as tall as height.
     */
    public static float computeTextSize(Paint paint, float height) {
        Paint probe = new Paint(paint);
        probe.setTextSize(100f);
        Paint.FontMetrics fm = probe.getFontMetrics();
        float lineHeight = fm.bottom - fm.top;
        if (lineHeight <= 0) {
            return height;
        }
        return height * 100f / lineHeight;
    }

    /**
     * The largest size between low and high (to within precision) at which text fits in
     * targetWidth on at most maxLines lines.
     */
    public static float calcFitTextSize(CharSequence text, TextPaint paint, float targetWidth, int maxLines,
                                        float low, float high, float precision, DisplayMetrics displayMetrics) {
        TextPaint probe = new TextPaint(paint);
        while (high - low > precision) {
            float mid = (low + high) / 2;
            probe.setTextSize(mid);
            if (fits(text, probe, targetWidth, maxLines)) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return low;
    }

    static boolean fits(CharSequence text, TextPaint paint, float targetWidth, int maxLines) {
        if (maxLines == 1) {
            return paint.measureText(text, 0, text.length()) <= targetWidth;
        }
        StaticLayout layout = new StaticLayout(text, paint, (int) targetWidth, Layout.Alignment.ALIGN_NORMAL,
                1f, 0f, true);
        return layout.getLineCount() <= maxLines;
    }
}
