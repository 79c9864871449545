/*
 * Lets the single child of a ScrollView be dragged past the top or bottom edge and springs it back
 * on release. onLayout stores the child's laid-out bounds, and ACTION_DOWN and later moves check
 * whether the scroll position is at an edge. A drag away from that edge moves the child by half
 * the finger travel, and ACTION_UP or ACTION_CANCEL animates it back and resets the flags. Normal
 * ScrollView scrolling still runs, because every event is also passed to the superclass.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

/**
 * 使用说明: <br>
 * 在布局文件上编写布局, 不用嵌套ScrollView. 布局根元素(ViewGroup)后加ScrollView即可.
 * 示例:
 * <pre>
 * {@code
 * <com.galnovio.wonderfie.view.ReboundScrollView>
 *      <RelativeLayout>...已有布局...</RelativeLayout>
 * </com.galnovio.wonderfie.view.ReboundScrollView>
 * }
 * </pre>
 */
public class ReboundScrollView extends ScrollView {

    // 矩形(记录布局最初的状态)
    private Rect contentRect = new Rect();
    // 初始触控的Y坐标
    private float touchDownY;

    // 是否在顶部
    private boolean atTop = false;
    // 是否在底部
    private boolean atBottom = false;
    // 是否已拉动
    private boolean isPulled = false;

    // 根View
    private View contentView;


	public ReboundScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        if (getChildCount() > 0) {
            // Only the first child is tracked; with no child, onTouchEvent falls straight through
            // to the ScrollView.
            contentView = getChildAt(0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The recorded rectangle is the reference position: the pulled child is offset from it
        // while dragging and restored to it on release.
        if (contentView == null)
            return;

        // rect记录最初的位置
        this.contentRect
                .set(contentView.getLeft(), contentView.getTop(), contentView.getRight(),
                        contentView.getBottom());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (contentView == null) {
            // 如果子View没有,那么不拦截Touch事件,交给更深一层的View
            return super.onTouchEvent(event);
        }

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // 设置isAtTop,isAtBottom
                atTop = isAtTop();
                atBottom = isAtBottom();
                // 记录按下时的Y坐标
                touchDownY = event.getY();

                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // The animation starts from the child's current, pulled top, read before layout
                // snaps the child back to the recorded rectangle, so the child eases back over 300
                // ms.
                if (isPulled) {
                    // 动画
                    TranslateAnimation animation = new TranslateAnimation(
                            0, 0, contentView.getTop(), contentRect.top);
                    animation.setDuration(300);
                    contentView.startAnimation(animation);

                    // 执行
                    contentView.layout(contentRect.left, contentRect.top,
                            contentRect.right, contentRect.bottom);

                    // 初始化状态
                    atTop = false;
                    atBottom = false;
                    isPulled = false;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // If the down happened mid-content, each move re-reads the start Y and the edge
                // flags, so the rebound is measured from the point where scrolling reached an
                // edge.
                if (!atTop && !atBottom) {
                    // 重设isAtTop,isAtBottom
                    touchDownY = event.getY();
                    atTop = isAtTop();
                    atBottom = isAtBottom();
                } else {
                    int i = (int) (event.getY() - touchDownY);

                    // When the content is shorter than the view, both flags are true and a drag in
                    // either direction pulls. For example, at the top a 100 px drag down gives i =
                    // 50, shifting the child 50 px below its recorded position.
                    if ((atTop && i > 0) || (atBottom && i < 0)|| (atBottom && atTop)) {

                        // 调整系数
                        i = (int) (i * 0.5f);

                        // 根据手指上下拖动的移位, 调整View的位置
                        contentView.layout(contentRect.left,
                                contentRect.top + i, contentRect.right,
                                contentRect.bottom + i);

                        isPulled = true;
                    }
                }

                break;
            }
            default: {
                break;
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }


    /**
     * 是否在顶部 <br/>
     * <br>
     * <b>getScrollY()<b/>: 获取滚动条的Y坐标位移 <br>
     * <br>
     * <b>getHeight()<b/> : 返回ScrollView的View的高度
     *
     * @return 在顶部: true / 不在顶部: false <br>
     */
    private boolean isAtTop() {

        // getScrollY ScrollView滚过的内容高度(滚过的距离)
        // getScrollY==0，表示内容位于最上方，此时只要往上拉的话，就会“过度上拉”，也就是越界了，这是上拉情况下的一种边界情况
        // contentView.getHeight() < getHeight() + getScrollY()，这是contentView很小时的一种边界情况

        return getScrollY() == 0
                || (contentView.getHeight() < getHeight() + getScrollY());
    }


    /**
     * 是否在底部 <br>
     * <br>
     * <b>getScrollY()<b/>: 获取滚动条的Y坐标位移 <br>
     * <br>
     * <b>getHeight()<b/> : 返回ScrollView的View的高度
     *
     * @return 在底部: true / 不在底部: false <br>
     */
    private boolean isAtBottom() {
        // For example, content 1500 px tall in a 1000 px view counts as at the bottom once scrollY
        // reaches 500.
        return contentView.getHeight() <= getHeight() + getScrollY();
    }
}
