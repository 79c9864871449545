/*
 * Builds a paged emoji keyboard inside a given FrameLayout. It sizes a grid from the parent's
 * width and the container's height, then splits the fixed emoji list into pages whose last cell is
 * a delete key. The pages go into a ViewPager, with a strip of indicator bars along the bottom.
 * Tapping an emoji calls the listener with its string, and tapping the delete key calls onDelete.
 * Pages are built lazily and cached by position. Call it after layout: before layout the parent's
 * width is 0, which gives no columns, so nothing is built.
 */
package com.galnovio.emoji;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public final class EmojiPanel {

    /**
     * 表情点击监听
     */
    public interface OnEmojiClickListener {
        /**
         * 点击表情
         */
        void onEmojiSelected(CharSequence emoji);

        /**
         * 按下删除
         */
        void onDelete();
    }

    // 表情编码
    private static final String[] EMOJIS = {
            "\uD83D\uDE04", "\uD83D\uDE0A", "\uD83D\uDE03", "\u263A", "\uD83D\uDE09",
            "\uD83D\uDE0D", "\uD83D\uDE18", "\uD83D\uDE1A", "\uD83D\uDE33", "\uD83D\uDE06",
            "\uD83D\uDE01", "\uD83D\uDE1C", "\uD83D\uDE1D", "\uD83D\uDE12", "\uD83D\uDE0F",
            "\uD83D\uDE13", "\uD83D\uDE14", "\uD83D\uDE1E", "\uD83D\uDE16", "\uD83D\uDE25",
            "\uD83D\uDE30", "\uD83D\uDE28", "\uD83D\uDE23", "\uD83D\uDE22",
            "\uD83D\uDE2D", "\uD83D\uDE02", "\uD83D\uDE32", "\uD83D\uDE31", "\uD83D\uDE20",
            "\uD83D\uDE21", "\uD83D\uDE2A", "\uD83D\uDE37", "\uD83D\uDC7F", "\uD83D\uDC7D",
            "\uD83D\uDC94", "\uD83D\uDC93", "\uD83D\uDC98", "\u2728", "\u2B50",
            "\uD83D\uDCA2", "\u2753", "\u2757", "\uD83D\uDCA4", "\uD83D\uDCA8",
            "\uD83D\uDCA6", "\uD83C\uDFB6", "\uD83C\uDFB5", "\uD83D\uDD25",
            "\uD83D\uDCA9", "\uD83D\uDC4D", "\uD83D\uDC4E", "\uD83D\uDC4C", "\uD83D\uDC4A",
            "\u270A", "\uD83D\uDC4B", "\uD83D\uDE4B", "\uD83D\uDC50", "\uD83D\uDC46",
            "\uD83D\uDC47", "\uD83D\uDC49", "\uD83D\uDC48", "\uD83D\uDE4C", "\uD83D\uDE4F",
            "\u261D", "\uD83D\uDC4F", "\uD83D\uDCAA", "\uD83D\uDC6B", "\uD83D\uDC83",
            "\uD83D\uDE46", "\uD83D\uDE45", "\uD83D\uDC81", "\uD83D\uDC86",
            "\uD83D\uDC87", "\uD83D\uDC85", "\uD83D\uDC91", "\uD83D\uDC8F", "\uD83D\uDC8B",
            "\uD83D\uDE47", "\uD83D\uDC80", "\uD83D\uDC7C", "\uD83D\uDC78", "\uD83D\uDC75",
            "\uD83D\uDC74",
    };

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; for example, 5dp at density 1.5
     * gives 7.5 + 0.5, which is 8.
     */
    private static int dpToPx(final Context context, final float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void populatePanel(FrameLayout panelContainer, final OnEmojiClickListener listener) {
        // Clears earlier content so that calling this again rebuilds the panel instead of stacking
        // a second pager.
        panelContainer.removeAllViews();
        final Context context = panelContainer.getContext();
        ViewGroup father = (ViewGroup) panelContainer.getParent();
        // Needs a concrete pixel height; MATCH_PARENT or WRAP_CONTENT is negative here, which
        // makes rows non-positive and triggers the early return below.
        int onePageHeight = panelContainer.getLayoutParams().height;
        int maxWidth = father.getWidth();

        int iconPaddingTop = dpToPx(context, 5);
        int tabHeight = dpToPx(context, 25);//底部导航高度

        int padding = dpToPx(context, 5);
        int colWidth = dpToPx(context, 48);
        int rowHeight = dpToPx(context, 48);
        final int emojiSize = dpToPx(context, 28);

        // Example at density 3 with a 1080px parent and a 700px container: cols = (1080 - 30) /
        // 144 = 7 and rows = (700 - 15 - 75) / 144 = 4, so a page has 28 cells.
        int cols = (maxWidth - padding - padding) / colWidth;
        int rows = (onePageHeight - iconPaddingTop - tabHeight) / rowHeight;

        final int iconPadding = (colWidth - emojiSize) / 2;
        final int onePageSize = rows * cols;

        // Centres the grid horizontally; in the example, (1080 - 7 * 144) / 2 = 36px on each side.
        final int paddingLeft = (maxWidth - colWidth * cols) / 2;
        final int paddingTop = iconPaddingTop;

        // A page needs at least three cells. Below that the container is left empty and its height
        // unchanged.
        if (onePageSize <= 2) { //一页无法显示
            return;
        }

        // Shrinks the container to whole rows; in the example, 75 + 15 + 4 * 144 = 666px.
        panelContainer.getLayoutParams().height = tabHeight + iconPaddingTop + rows * rowHeight;

        ViewPager emojiPanel = new ViewPager(context);
        panelContainer.addView(emojiPanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.TOP));

        LinearLayout tabPanel = new LinearLayout(context);
        tabPanel.setOrientation(LinearLayout.HORIZONTAL);
        // A 33dp indicator strip overlays the bottom of the pager, which fills the whole
        // container.
        panelContainer.addView(tabPanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(context, 33),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        List<List<String>> datas = new ArrayList<>();

        int count = EMOJIS.length;
        List<String> emojiList = null;
        // Every page's last cell gets null, which marks the delete key. count grows by one for
        // each null, so i covers all emojis plus the inserted nulls, and n counts those nulls so
        // that EMOJIS[i - n] is the next unplaced emoji. With 28 cells, i = 27 adds null to page 0
        // and i = 28 starts page 1 with EMOJIS[27]. Because a page holds at least three cells, rem
        // 0 comes before the null slot, so emojiList is set before it is used.
        for (int i = 0, n = 0; i < count; i++) {
            int rem = i % onePageSize;

            if (rem == onePageSize - 1) {
                emojiList.add(null);
                count++;
                n++;
            } else {
                if (rem == 0) {
                    emojiList = new ArrayList<>();
                    datas.add(emojiList);
                }
                emojiList.add(EMOJIS[i - n]);
            }
        }

        // Fills the last page with "" blanks up to its final cell, which becomes null, so that the
        // last page also ends with the delete key.
        if (datas.size() > 0) {
            List<String> lastPage = datas.get(datas.size() - 1);
            while (lastPage.size() < onePageSize) {
                if (lastPage.size() == onePageSize - 1) {
                    lastPage.add(null);
                } else {
                    lastPage.add("");
                }
            }
        }

        emojiPanel.setAdapter(new PagerAdapter() {

            // Built pages stay cached for the adapter's lifetime; destroyItem only detaches a
            // page, and instantiateItem re-adds the same instance.
            SparseArray<FrameLayout> cache = new SparseArray<>();

            @Override
            public int getCount() {
                return datas.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(cache.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                FrameLayout page = cache.get(position);
                if (page == null) {
                    page = new FrameLayout(context);
                    // Only left and top padding are set, because each cell is placed by its own
                    // margins.
                    page.setPadding(paddingLeft, paddingTop, 0, 0);

                    List<String> list = datas.get(position);
                    int size = list.size();

                    for (int j = 0; j < size; j++) {
                        String code = list.get(j);
                        FrameLayout.LayoutParams params
                                = new FrameLayout.LayoutParams(colWidth, rowHeight);
                        // Cell j goes to column j % cols and row j / cols. With 7 columns, j = 27
                        // lands in column 6, row 3, the bottom-right cell, where the delete key
                        // sits.
                        params.setMargins(
                                colWidth * (j % cols),
                                rowHeight * (j / cols),
                                0, 0
                        );

                        View view;
                        if (code != null) {

                            // A "" blank becomes an empty View, which holds the grid slot without
                            // a click handler.
                            if (!"".equals(code)) {
                                TextView emojiView = new TextView(context);
                                view = emojiView;
                                emojiView.setText(code);
                                // Pixel text size equal to emojiSize; applyEmoji below reads it
                                // back to size the emoji span.
                                emojiView.setTextSize(TypedValue.COMPLEX_UNIT_PX, emojiSize);
                                emojiView.setGravity(Gravity.CENTER);

                                emojiView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        listener.onEmojiSelected(code);
                                    }
                                });

                                // Returning false leaves the long press unconsumed, so releasing
                                // still delivers the normal click.
                                emojiView.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        return false;
                                    }
                                });
                                EmojiUtils.applyEmoji(emojiView);
                            } else {
                                view = new View(context);
                            }
                        } else {
                            // A null cell is the delete key. Equal side padding centres the icon
                            // in its column: at density 3, (144 - 84) / 2 = 30px.
                            ImageView delView = new ImageView(context);
                            view = delView;
                            delView.setImageResource(com.galnovio.wonderfiebasic.R.drawable.emoji_del);
                            delView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    listener.onDelete();
                                }
                            });
                            delView.setPadding(iconPadding, 0, iconPadding, 0);
                        }
                        page.addView(view, params);
                    }
                    cache.put(position, page);
                }
                // Re-adding the cached page relies on destroyItem having removed it from the
                // container first.
                container.addView(page, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                return page;
            }

            @Override
            public boolean isViewFromObject(final View view, final Object object) {
                // instantiateItem returns the page view itself, so the view and its key object are
                // the same instance.
                return view == object;
            }
        });

        final int normalColor = Color.parseColor("#eeeeee");
        final int selectColor = Color.parseColor("#cccccc");
        int dotHeight = dpToPx(context, 2);
        int dotWidth = dpToPx(context, 7);
        LinearLayout.LayoutParams dotParam = new LinearLayout.LayoutParams(dotWidth, dotHeight);
        // Each 7dp by 2dp bar gets side margins equal to its height.
        dotParam.setMargins(dotHeight, 0, dotHeight, 0);
        dotParam.gravity = Gravity.CENTER;

        for (int i = 0, n = datas.size(); i < n; i++) {
            View dotView = new View(context);
            // The first bar starts highlighted to match the pager's initial page 0.
            dotView.setBackgroundColor(i == 0 ? selectColor : normalColor);
            tabPanel.addView(dotView, dotParam);
        }

        emojiPanel.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                // Recolours every bar so that only the bar for the selected page is highlighted;
                // there is one bar per page.
                for (int i = 0, n = tabPanel.getChildCount(); i < n; i++) {
                    View dotView = tabPanel.getChildAt(i);
                    dotView.setBackgroundColor(i == page ? selectColor : normalColor);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

}
