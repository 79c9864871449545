// Stand-in: the customised edmodo cropper's RotateImageView under its obfuscated member names; each turn or flip makes a new bitmap.
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotateImageView extends ImageView {
    private Bitmap bitmap;

    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    // rotate left
    public void a() {
        Matrix m = new Matrix();
        m.postRotate(-90);
        apply(m);
    }

    // rotate right
    public void b() {
        Matrix m = new Matrix();
        m.postRotate(90);
        apply(m);
    }

    // flip vertical
    public void c() {
        Matrix m = new Matrix();
        m.postScale(1, -1);
        apply(m);
    }

    // flip horizontal
    public void d() {
        Matrix m = new Matrix();
        m.postScale(-1, 1);
        apply(m);
    }

    // the bitmap as turned and flipped
    public Bitmap e() {
        return bitmap;
    }

    private void apply(Matrix m) {
        if (bitmap == null) {
            return;
        }
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true));
    }
}
