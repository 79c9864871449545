/*
 * RelativeLayout that paints its own background as a rounded rectangle filled with bubbleColor,
 * with a triangular arrow hanging into a bottom strip of height arrowHeight. The arrow comes from
 * arrowStartX/arrowEndX when start < end. Otherwise it is centered on arrowX with width
 * arrowWidth, and then it is drawn only if it fits inside edgeMargin on both sides. All geometry
 * comes from XML attributes in pixels.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;

import com.galnovio.wonderfiebasic.R;

public class BubbleLayout extends RelativeLayout {
    //气泡箭头底部距离底部的高度
    private float arrowHeight = 0;
    //气泡箭头底部起始点的x坐标
    private float arrowStartX = 0;
    //气泡箭头底部结束点的x坐标
    private float arrowEndX = 0;

    //箭头中心点x坐标
    private float arrowX = 0;
    //箭头宽度
    private float arrowWidth = 0;

    private int edgeMargin = 0;

    private Paint fillPaint = new Paint();

    private Paint borderPaint = new Paint();

    /**
     * Stays 0, a fully transparent color, if bubbleColor is not set in XML.
     */
    private @ColorInt
    int fillColor;

    public BubbleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Only attributes actually present in XML are visited, so absent ones keep their field
        // defaults.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleLayout, defStyle, 0);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);

            if (attr == R.styleable.BubbleLayout_arrowHeight) {
                arrowHeight = a.getDimension(attr, 0);
            } else if (attr == R.styleable.BubbleLayout_arrowStartX) {
                arrowStartX = a.getDimension(attr, 0);
            } else if (attr == R.styleable.BubbleLayout_arrowEndX) {
                arrowEndX = a.getDimension(attr, 0);
            } else if (attr == R.styleable.BubbleLayout_bubbleColor) {
                fillColor = a.getColor(attr, Color.BLACK);
            } else if (attr == R.styleable.BubbleLayout_arrowX) {
                arrowX = a.getDimension(attr, 0);
            } else if (attr == R.styleable.BubbleLayout_arrowWidth) {
                arrowWidth = a.getDimension(attr, 0);
            }
        }
        a.recycle();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(fillColor);
        // ViewGroups skip onDraw by default; this makes the bubble background draw.
        setWillNotDraw(false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Hands the superclass a bottom edge raised by arrowHeight, the same strip onDraw keeps
        // for the arrow.
        super.onLayout(changed, left, top, right, (int)(bottom - arrowHeight));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int bubbleHeight = (int) (getHeight() - arrowHeight);
        int width = getWidth();
        RectF bubbleRect = new RectF(0, 0, width, bubbleHeight);
        // Corner radius is a fixed 30 px, not density-scaled.
        canvas.drawRoundRect(bubbleRect, 30, 30, fillPaint);

        Path arrowPath = new Path();
        if (arrowHeight > 0) {
            // Example: start 40, end 80, arrowHeight 20, view height 120 give bubbleHeight 100 and
            // a triangle (40,100), (60,120), (80,100).
            if (arrowStartX < arrowEndX) {
                arrowPath.moveTo(0 + arrowStartX, 0 + bubbleHeight);
                arrowPath.lineTo(0 + arrowStartX + (arrowEndX - arrowStartX) / 2, 0 + bubbleHeight + arrowHeight);
                arrowPath.lineTo(0 + arrowEndX, 0 + bubbleHeight);
            } else {
                // A zero arrowX or arrowWidth means no arrow. With edgeMargin 0, width 300, arrowX
                // 150 and arrowWidth 40 span 130 to 170, strictly inside, so it is drawn.
                if (arrowWidth != 0 && arrowX != 0) {
                    int leftMarginLimit = edgeMargin;
                    int rightMarginLimit = width - edgeMargin;
                    if (arrowX - arrowWidth / 2 > leftMarginLimit && arrowX + arrowWidth / 2 < rightMarginLimit) {
                        arrowPath.moveTo(arrowX - arrowWidth / 2, bubbleHeight);
                        arrowPath.lineTo(arrowX, bubbleHeight + arrowHeight);
                        arrowPath.lineTo(arrowX + arrowWidth / 2, bubbleHeight);
                    }
                }
            }
            // If neither branch added points, the path is empty and nothing extra is painted.
            canvas.drawPath(arrowPath, fillPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
