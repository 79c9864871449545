/*
 * A span that draws an emoji drawable in place of text. The drawable's height is textSize, its
 * width keeps the drawable's aspect ratio, and it is centred vertically within the line.
 * getDrawable loads and sizes the drawable once and caches it. draw holds it through a weak
 * reference and calls getDrawable again only when that reference is empty.
 */
package com.galnovio.emoji;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

import java.lang.ref.WeakReference;

class EmojiSpan extends DynamicDrawableSpan {

    private final Context context;

    private final int resourceId;

    private Drawable drawable;

    private WeakReference<Drawable> drawableRef;

    private final int textSize;

    private int drawWidth;

    private int drawHeight;

    private final int containerHeight;

    private int verticalOffset;

    public EmojiSpan(Context context, int resourceId, int textSize, int containerHeight) {
        // ALIGN_BASELINE is the value that selects the centring branch in draw.
        super(ALIGN_BASELINE);
        this.context = context;
        this.resourceId = resourceId;
        this.textSize = textSize;
        this.drawHeight = textSize;
        this.drawWidth = textSize;
        this.containerHeight = containerHeight;
    }

    @Override
    public Drawable getDrawable() {
        if (drawable == null) {
            try {
                drawable = context.getResources().getDrawable(resourceId);
                drawHeight = textSize;
                // Integer arithmetic; for example, textSize 42 with a 64×48 drawable gives a width
                // of 42 * 64 / 48 = 56. A zero intrinsic height throws here and the exception is
                // swallowed, leaving the drawable cached with its bounds unset.
                drawWidth = drawHeight * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
                // Half the container height left over above the icon is built into the bounds'
                // top; draw subtracts it again.
                verticalOffset = (this.containerHeight - drawHeight) / 2;
                drawable.setBounds(0, verticalOffset, drawWidth, verticalOffset + drawHeight);
            } catch (Exception ignored) {
            }
        }
        return drawable;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
            int bottom, Paint paint) {
        if (drawableRef == null || drawableRef.get() == null) {
            drawableRef = new WeakReference<>(getDrawable());
        }
        Drawable b = drawableRef.get();
        canvas.save();
        int transY = 0;
        transY = bottom - b.getBounds().bottom;
        if (mVerticalAlignment == ALIGN_BASELINE) {
            // Places the icon's middle at the line's middle, and subtracting verticalOffset
            // cancels the offset stored in the bounds. For example, with top 0, bottom 60, height
            // 42 and offset 0, transY = 30 - 21 = 9.
            transY = top + (bottom - top) / 2 - (b.getBounds().bottom - b.getBounds().top) / 2 - verticalOffset;
        }
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }

}
