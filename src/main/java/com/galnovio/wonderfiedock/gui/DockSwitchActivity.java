/*
 * Lets the user pick one of the dock items held by DockManager from a swipeable pager with a dot
 * indicator and a horizontal strip of thumbnail tabs, then records and launches the shown item
 * when the confirm view is clicked. The dockKeys list ties these views together: page, dot and tab
 * i all stand for the item stored under dockKeys.get(i). The pager holds the selection. Dot and
 * tab clicks only move the pager, and its page-change callback then updates the dots and, through
 * selectCurrentTab, the tab highlight and scroll. Tabs are built by a layout listener that is
 * attached in onResume and removed in onStop, once the scroll view has a width.
 */
package com.galnovio.wonderfiedock.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.Analytics;
import com.galnovio.wonderfie.adapter.RecyclingPagerAdapter;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.view.DotView;
import com.galnovio.wonderfiedock.R;
import com.galnovio.wonderfiedock.model.DockItem;
import com.galnovio.wonderfiedock.model.DockManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <b>功能描述</b>分镜切换
 *
 */

public class DockSwitchActivity extends BaseActivity {
    ViewPager viewPager;
    private DotView dotView;
    HorizontalScrollView tabScrollView;
    private LinearLayout tabContainer;
    private Handler scrollHandler;
    private Drawable placeholderDrawable;
    /**
     * An index into this list is the page, dot and tab index everywhere in this class, so items
     * are always looked up by key through it.
     */
    private List<String> dockKeys = new ArrayList<>();
    @Override
    protected final String getPageName() {
        return getString(R.string.wf_dock_select_model);
    }

    @Override
    protected final int getLayoutId() {
        return R.b.f;
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        // Keys follow the iteration order of the manager's item map. Cleared first so a repeat
        // call does not append duplicates.
        dockKeys.clear();
        for (Map.Entry<String, DockItem> entry : DockManager.getInstance().getItemMap().entrySet()) {
            dockKeys.add(entry.getKey());
        }
        // One drawable is shared by the pager pages and the tab icons. It is used whenever an
        // item's icon name resolves to a resource id that is not greater than 0.
        placeholderDrawable = new ColorDrawable(Color.parseColor("#e7e7e7"));
        viewPager = findViewById(R.a.r);
        viewPager.setAdapter(new DockPagerAdapter(this));
        dotView = findViewById(R.a.b);
        if (dotView != null) {
            dotView.setDotResource(R.drawable.wf_dock_switch_dot);
            // One dot per key keeps dot indices in line with page indices.
            dotView.setDotCount(dockKeys.size());
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (dotView != null) {
                    dotView.setCurrentIndex(position);
                }
                // This covers swipes as well as dot and tab clicks. Those only move the pager and
                // rely on this callback to refresh the tab highlight and scroll.
                selectCurrentTab();
            }
        });
        if (dotView != null) {
            // When this handler fires, the pager moves, animated, to the dot view's current index.
            // The page-change listener above then updates the dot and the tabs, so no tab work is
            // needed here.
            dotView.listener = new MessageHandler() {
                @Override
                public void handle(Message msg) {
                    viewPager.setCurrentItem(dotView.getCurrentIndex(), true);
                }
            };
        }
        tabScrollView = findViewById(R.a.s);
        if (tabScrollView != null) {
            tabContainer = tabScrollView.findViewById(R.a.u);
            // Scroll requests from selectCurrentTab arrive as messages with what 0 and the target
            // x in arg1, so the scroll runs on a later pass of the thread's loop, after the
            // measure that computed it. It is created in the same branch as tabContainer, so it
            // exists whenever tabContainer does.
            scrollHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0:
                            tabScrollView.smoothScrollTo(msg.arg1,0);
                            break;
                    }
                }
            };
        }
        findViewById(R.a.a).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the page currently shown. The name is added to my models before the dock is
                // applied. The item is looked up in the same map the keys came from.
                String name = dockKeys.get(viewPager.getCurrentItem());
                DockItem dockItem =  DockManager.getInstance().getItem(name);
                DockManager.getInstance().addMyModel(name);
                Analytics.getInstance().trackEvent(R.string.ga_dock_category_select, R.string.ga_dock_action_click, dockItem.getLabel());
                DockManager.getInstance().launchDockItem(DockSwitchActivity.this, dockItem);
            }
        });
        // The screen opens on the first saved model that is still a key here, or stays on page 0
        // if none is. Example: saved models [x, y] with keys [a, y, x] open page 2, because x
        // comes first in the saved list. No animation is used on entry.
        List<String> myModels = DockManager.getInstance().getMyModels();

        for (String item : myModels) {
            int index = dockKeys.indexOf(item);
            if (index >= 0) {
                viewPager.setCurrentItem(index, false);
                break;
            }
        }
    }

    /**
     * Rebuilds the whole tab strip each time the scroll view reports a positive width that differs
     * from the last width it built for. lastWidth makes later layout passes at the same width do
     * nothing, so the tabs are not re-inflated.
     */
    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {

        private int lastWidth;

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oleBottom) {
            int width = tabScrollView.getWidth();
            if (width > 0 && lastWidth != width) {
                lastWidth = width;
                if (tabContainer != null) {
                    tabContainer.removeAllViews();
                    int count = dockKeys.size();

                    int firstPadding = CommonUtils.dpToPx(DockSwitchActivity.this, 24);
                    int padding = CommonUtils.dpToPx(DockSwitchActivity.this, 16);
                    // Each tab is sized so that exactly three fit: the width minus two 24dp outer
                    // paddings and two 16dp gaps, divided by 3. h0 keeps a 348:455 width-to-height
                    // ratio. Example: 1080 px at density 3 gives 72 and 48, so w0 =
                    // (1080-144-96)/3 = 280 and h0 = 127400/348 = 366.
                    int w0 = (tabScrollView.getWidth() - firstPadding * 2 - padding * 2) / 3;
                    int h0 = 455 * w0 /  348;


                    // w is the width left over when all tabs and gaps fit. If it is positive, half
                    // of it goes to the outer margin, which centres a short strip. Example: two
                    // tabs at 1080 give w = 1080-(144+560+48) = 328, so firstPadding becomes
                    // 72+164 = 236. Three tabs give w = 0, so nothing changes.
                    int w = tabScrollView.getWidth() - (firstPadding * 2 + w0 * count + padding * (count - 1));
                    if (w > 0) {
                        firstPadding = firstPadding + w / 2;
                    }
                    for (int i = 0; i < count; i++) {
                        DockItem item = DockManager.getInstance().getItem(dockKeys.get(i));
                        View child = LayoutInflater.from(DockSwitchActivity.this).inflate(R.b.j, tabContainer, false);
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
                        lp.width = w0;
                        // The first tab gets the outer margin on its left. The last tab gets a gap
                        // on its left and the outer margin on its right. Middle tabs get only the
                        // gap. With a single item, only the first branch runs.
                        if (i == 0) {
                            lp.leftMargin = firstPadding;
                        } else if (i == count - 1) {
                            lp.leftMargin = padding;
                            lp.rightMargin = firstPadding;
                        } else {
                            lp.leftMargin = padding;
                        }
                        ImageView iconView = child.findViewById(R.a.t);
                        if (iconView != null) {
                            // Uses the same lookup and placeholder rule as the pager adapter, then
                            // forces the icon to w0 by h0.
                            int resId = WFApp.getInstance().getResourceId("drawable", item.getIcon());
                            if (resId > 0) {
                                iconView.setImageResource(resId);
                            } else {
                                iconView.setImageDrawable(placeholderDrawable);
                            }
                            iconView.getLayoutParams().width = w0;
                            iconView.getLayoutParams().height = h0;
                        }

                        View line = child.findViewById(R.a.w);
                        if(line != null) {
                            line.getLayoutParams().width = w0;
                        }

                        TextView iconLabel = child.findViewById(R.a.v);
                        if (iconLabel != null) {
                            String label = WFApp.getInstance().getStringByNameOrDefault(item.getName());
                            if (!TextUtils.isEmpty(label)) {
                                iconLabel.setVisibility(View.VISIBLE);
                                iconLabel.setText(label);
                            } else {
                                iconLabel.setVisibility(View.GONE);
                            }
                        }
                        // Each tab captures its own index. A click moves the pager, and the
                        // page-change callback then updates the highlight.
                        final int pos = i;
                        child.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                viewPager.setCurrentItem(pos);
                            }
                        });
                        tabContainer.addView(child);
                    }
                    // Freshly inflated tabs are all unselected, and no page change follows the
                    // rebuild, so the current tab is marked and scrolled to here.
                    selectCurrentTab();
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is attached only from onResume to onStop. lastWidth lives in the listener
        // object and survives detaching, so coming back at the same width keeps the existing tabs.
        if(tabScrollView != null){
            tabScrollView.addOnLayoutChangeListener(layoutChangeListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(tabScrollView != null){
            tabScrollView.removeOnLayoutChangeListener(layoutChangeListener);
        }
    }

    /**
     * Selects only the tab at the pager's current index. The container is then measured with
     * UNSPECIFIED specs, which gives its natural width regardless of the scroll view. Only if that
     * width exceeds the scroll view is the selected tab located and a scroll posted.
     */
    private void selectCurrentTab() {
        if (tabContainer != null) {
            int count = tabContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                tabContainer.getChildAt(i).setSelected(i == viewPager.getCurrentItem());
            }
            if (tabContainer != null) {
                tabContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                if (tabContainer.getMeasuredWidth() > tabScrollView.getWidth()) {
                    int left = 0;
                    count = tabContainer.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View child = tabContainer.getChildAt(i);
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
                        // left adds each tab's width and both margins, so after this step it is
                        // the right edge of the current tab, and x is the tab's centre. If that
                        // edge lies beyond one scroll-view width, x becomes the centre minus half
                        // the width, which centres the tab. Otherwise the zero or negative w is
                        // sent, and smoothScrollTo clamps it to the start. Example: width 1080,
                        // 280-wide tabs, first margin 72, gaps 48: the fourth tab ends at 1336, so
                        // w = 256 and its centre 1196 gives a scroll to 656.
                        int x = left + lp.leftMargin + child.getMeasuredWidth() / 2;
                        left = left + child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                        if (child.isSelected()) {
                            int w = left - tabScrollView.getWidth();
                            x = w > 0 ? x - tabScrollView.getWidth() / 2 : w;
                            Message msg = Message.obtain(scrollHandler);
                            msg.what = 0;
                            msg.arg1 = x;
                            scrollHandler.sendMessageDelayed(msg, 1);
                            break;
                        }
                    }
                }
            }
        }
    }


    /**
     * Kept in each page's tag, so a reused page does not need to look up its icon view again.
     */
    private static final class ImageHolder {
        ImageView icon;

        private ImageHolder() {
        }

    }
    /**
     * A page is inflated only when convertView is null. A reused view brings its ImageHolder in
     * the tag. Either way, the icon is rebound for the key at that position.
     */
    private final class DockPagerAdapter extends RecyclingPagerAdapter {
        private Context context;

        private DockPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            View view = null;
            ImageHolder holder;
            DockItem item = DockManager.getInstance().getItem(dockKeys.get(position));
            if (convertView == null) {
                holder = new ImageHolder();
                view = LayoutInflater.from(context).inflate(R.b.k, container, false);
                holder.icon = view.findViewById(android.R.id.icon);
                view.setTag(holder);
            } else {
                holder = (ImageHolder) convertView.getTag();
                view = convertView;
            }
            if (holder.icon != null) {
                int resId = WFApp.getInstance().getResourceId("drawable", item.getIcon());
                if (resId > 0) {
                    holder.icon.setImageResource(resId);
                } else {
                    holder.icon.setImageDrawable(placeholderDrawable);
                }
            }
            return view;
        }

        @Override
        public int getCount() {
            // The page count follows dockKeys, which initViews fills before it sets this adapter.
            return dockKeys.size();
        }

    }

}
