/*
 * Shows a list of PanelItem rows inside a root overlay view whose content is 70% as wide as the
 * screen's shorter side. show wires the close button and touch handling once, then rebuilds the
 * rows through populate on every call, so each showing gets fresh views from createView. hide and
 * a tap outside the content hide the root and notify the PanelListener. replaceItems swaps the
 * item list under a lock on that list, releasing the old items first.
 */
package com.torrodor.control;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torrodor.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 选项面板
 */
public final class OptionPanel {
    /** 上下文 */
    private Context context;
    /** 面板容器视图 */
    private ViewGroup root;
    /** 面板显示/隐藏监听器 */
    private PanelListener listener;
    /** 面板控制项集合 */
    private final List<PanelItem> items = new ArrayList<>();
    /** 控制项视图容器 */
    private LinearLayout container;
    /** 面板宽度 */
    private int panelWidth;

    /**
     * 创建选项面板
     *
     * @param context 上下文
     * @param root    面板容器视图
     * @param items   面板控制项
     */
    public OptionPanel(Context context, ViewGroup root, List<PanelItem> items) {
        this.context = context;
        this.root = root;

        if (items != null) {
            this.items.addAll(items);
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Uses the shorter side so the width does not depend on orientation; integer math, e.g.
        // 1080x1920 gives 1080*7/10 = 756 px.
        panelWidth = Math.min(metrics.widthPixels, metrics.heightPixels) * 7 / 10;
    }

    public final void setListener(PanelListener listener) {
        this.listener = listener;
    }

    /**
     * Old items are released before being dropped, which lets a PopupChoiceItem remove a popup
     * still open; the new rows appear on the next populate.
     */
    public final void replaceItems(List<PanelItem> items) {
        synchronized (this.items) {
            for (PanelItem item : this.items) {
                item.release();
            }
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
        }
    }

    /**
     * 将面板的可变部分重新摆放
     */
    public final void populate() {
        // Needs container, which is set only in show; old row views are discarded and rebuilt,
        // with a 1 px divider above every row including the first.
        container.removeAllViews();

        synchronized (items) {
            for (PanelItem item : items) {
                View view = new View(context);
                Resources res = context.getResources();
                view.setBackgroundColor(res.getColor(R.color.panel_divider));
                container.addView(view, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1));
                container.addView(item.createView(container));
            }
        }
    }

    /**
     * 显示面板
     */
    public final void show() {
        // One-time setup keyed on container being null, so later shows do not attach the listeners
        // again.
        if (container == null) {
            container = root.findViewById(R.id.panel_items);

            root.findViewById(R.id.panel_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });

            View panel = root.findViewById(R.id.panel_content);
            ViewGroup.LayoutParams params = panel.getLayoutParams();
            params.width = panelWidth;

            // 拦截面板的触摸消息，避免透传到下层视图
            panel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    return true;
                }
            });
            // 拦截根容器上的触摸事件，用来处理点击事件时隐藏面板
            root.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    hide();
                    return true;
                }
            });
        }

        // Runs on every show, so a row's state must live in the item's fields, as
        // SwitchItem.checked does, not in its last view.
        populate();

        root.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onShow();
        }
    }

    /**
     * 隐藏面板
     */
    public final void hide() {
        root.setVisibility(View.GONE);
        if (listener != null) {
            listener.onHide();
        }
    }

    /**
     * 获取面板显示状态
     *
     * @return true - 已显示；false - 未显示
     */
    public final boolean isShowing() {
        // False before a root is known, and when the root is invisible or gone.
        return root != null && root.getVisibility() == View.VISIBLE;
    }

    /**
     * 旋转面板中的视图
     *
     * @param rotation 旋转角度
     */
    public final void rotateButton(int rotation) {
        if (root != null) {
            root.findViewById(R.id.panel_rotate_view).setRotation(rotation);
            for (PanelItem item : items) {
            }
        }
    }

    public interface PanelListener {
        void onShow();

        void onHide();
    }
}
