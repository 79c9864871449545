/*
 * LinearLayout counterpart of the bubble background: rounded rectangle with an 8 dp radius, plus a
 * bottom arrow in the same two modes. The start/end mode must stay at least 5 px from each side.
 * The centered mode needs a 4 dp edge margin. setArrowTarget stores arrowX as the target view's
 * on-screen center. onDraw shifts it into local coordinates only for the draw and then restores
 * it. applyArrowPadding reserves bottom padding for the arrow strip.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfiebasic.R;

public class BubbleLinearLayout extends LinearLayout {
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

    private float cornerRadius = 0;

    private Paint fillPaint = new Paint();

    private @ColorInt
    int fillColor;

    public BubbleLinearLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only attributes present in XML are visited; absent ones keep their zero defaults.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleLinearLayout, defStyleAttr, 0);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);

            if (attr == R.styleable.BubbleLinearLayout_arrowHeight) {
                arrowHeight = a.getDimension(attr, 0);
            } else if (attr == R.styleable.BubbleLinearLayout_arrowStartX) {
                arrowStartX = a.getDimension(attr, 0);
            } else if (attr == R.styleable.BubbleLinearLayout_arrowEndX) {
                arrowEndX = a.getDimension(attr, 0);
            } else if (attr == R.styleable.BubbleLayout_bubbleColor) {
                fillColor = a.getColor(attr, Color.BLACK);
            } else if (attr == R.styleable.BubbleLinearLayout_arrowX) {
                arrowX = a.getDimension(attr, 0);
            } else if (attr == R.styleable.BubbleLinearLayout_arrowWidth) {
                arrowWidth = a.getDimension(attr, 0);
            }
        }
        a.recycle();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setColor(fillColor);
        // Needed for a ViewGroup to run onDraw at all.
        this.setWillNotDraw(false);
        // Density-scaled values replace the field defaults of 0.
        this.edgeMargin = CommonUtils.dpToPx(context, 4);
        this.cornerRadius = CommonUtils.dpToPx(context, 8);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int bubbleHeight = (int) (getHeight() - this.arrowHeight);
        int width = getWidth();
        RectF bubbleRect = new RectF(0, 0, width, bubbleHeight);
        canvas.drawRoundRect(bubbleRect, this.cornerRadius, this.cornerRadius, this.fillPaint);

        Path arrowPath = new Path();


        Rect bubbleHostRect = new Rect();
        // This view's position on screen, used to convert the screen-based arrowX into local x.
        getGlobalVisibleRect(bubbleHostRect);

        // Example: target center at screen x 540 with this view's left at 100 gives local arrowX
        // 440. An XML arrowX is shifted the same way.
        arrowX = arrowX - bubbleHostRect.left;
        if (this.arrowHeight > 0) {
            if (this.arrowStartX < this.arrowEndX) {
                // Out-of-range start/end values produce no arrow; the bubble body is still drawn.
                if (this.arrowEndX > (width - 5) || this.arrowStartX < 5 || this.arrowStartX > this.arrowEndX) {//不合法的数据
                } else {
                    arrowPath.moveTo(0 + this.arrowStartX, 0 + bubbleHeight);
                    arrowPath.lineTo(0 + this.arrowStartX + (this.arrowEndX - this.arrowStartX) / 2, 0 + bubbleHeight + this.arrowHeight);
                    arrowPath.lineTo(0 + this.arrowEndX, 0 + bubbleHeight);
                }
            } else {
                // Tests the local arrowX, so a screen-based value equal to this view's left also
                // counts as zero.
                if (this.arrowWidth != 0 && this.arrowX != 0) {
                    int leftMarginLimit = this.edgeMargin;
                    int rightMarginLimit = width - this.edgeMargin;
                    // The arrow must end more than 4 dp inside each edge, or it is dropped.
                    if (this.arrowX - this.arrowWidth / 2 > leftMarginLimit && this.arrowX + this.arrowWidth / 2 < rightMarginLimit) {
                        arrowPath.moveTo(this.arrowX - this.arrowWidth / 2, bubbleHeight);
                        arrowPath.lineTo(this.arrowX, bubbleHeight + this.arrowHeight);
                        arrowPath.lineTo(this.arrowX + this.arrowWidth / 2, bubbleHeight);
                    }
                }
            }
            canvas.drawPath(arrowPath, this.fillPaint);
        }
        // Restores the screen-based value so repeated draws don't subtract the offset again.
        arrowX = arrowX + bubbleHostRect.left;
    }

    public final void setArrowTarget(View view) {
        Rect r = new Rect();
        view.getGlobalVisibleRect(r);
        if (!r.isEmpty()) {
            // Center by integer division: left 200 and right 300 give 250. An off-screen target,
            // with an empty rect, resets arrowX to 0.
            arrowX = r.left + (r.right - r.left) / 2;
        } else {
            arrowX = 0;
        }
        this.invalidate();
    }

    public final void applyArrowPadding() {
        this.setGravity(Gravity.CENTER);
        // Bottom padding equals arrowHeight truncated to int, keeping centered children above the
        // arrow strip.
        this.setPadding(this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingRight(), (int) (arrowHeight + 0));
    }
}
