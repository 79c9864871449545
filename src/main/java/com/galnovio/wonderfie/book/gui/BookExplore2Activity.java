/*
 * Explore screen that loads the book category list with request 2016022001 and turns it into a row
 * of tabs over a ViewPager. The same load runs on first display, posted to refreshLayout, and on
 * pull-to-refresh. When data arrives it swaps in the book_explore_content layout, builds one tab
 * per entry in categories, and backs the pages with CategoryPagerAdapter, which reads that same
 * list. Tab taps move the pager and page changes move the highlight through highlightTab.
 * BookStatistics.begin and BookStatistics.end bracket the activity between initViews and
 * onDestroy.
 */
package com.galnovio.wonderfie.book.gui;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.SparseArrayCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.galnovio.wonderfie.book.action.BookExploreHandler;
import com.galnovio.wonderfie.book.object.BookExpCg;
import com.galnovio.wonderfie.book.store.BookStatistics;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.social.FollowApi;
import com.galnovio.wonderfiebook.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class BookExplore2Activity extends BaseActivity {
    /**
     * Created by whichever load runs first and reused by later loads.
     */
    private BookExploreHandler loader;

    SwipeRefreshLayout refreshLayout;
    TextView emptyView;
    CategoryPagerAdapter pagerAdapter;
    LinearLayout headerLayout, tabContainer;
    ViewPager viewPager;

    /**
     * Pages and tabs both index into this list, so position i is tab i and page i.
     */
    List<BookExpCg> categories = new ArrayList<BookExpCg>();

    @Override
    protected String getPageName() {
        return getString(R.string.ga_bookbasic_bookexplore);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.book_explore2_activity;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_book_explore);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // Paired with BookStatistics.end() in onDestroy.
        BookStatistics.begin();

        headerLayout = (LinearLayout) findViewById(R.id.header_layout);
        // Loading layout shown in the header until category data arrives.
        View headerView = LayoutInflater.from(this).inflate(R.layout.book_explore_loading, headerLayout, false);
        headerLayout.addView(headerView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        emptyView = (TextView) findViewById(R.id.empty_view);

        refreshLayout.setColorSchemeColors(Color.parseColor("#679c00"));
        // Pull-to-refresh repeats the initial load further down, with the same request and the
        // same result handling.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                emptyView.setVisibility(View.GONE);
                if (loader == null) {
                    loader = new BookExploreHandler(BookExplore2Activity.this);
                }
                LoadRequest loadRequest = new LoadRequest();
                loadRequest.setForce(true);
                loader.load(2016022001, loadRequest, new ResponseCallback() {
                    @Override
                    public void onResult(LoadResult result) {
                        if (isFinishing())
                            return;
                        if (result.isSuccess()) {
                            refreshLayout.setRefreshing(false);
                            emptyView.setVisibility(View.VISIBLE);
                            Toast.makeText(BookExplore2Activity.this, result.getMessage(), Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }
                        // An empty list ends in the empty view only for guests; a logged-in member
                        // continues and may get only the following tab, or no tabs at all.
                        List<BookExpCg> list = (List<BookExpCg>) result.getData();
                        if (list.size() == 0 && !MemberSession.getInstance().isLoggedIn()) {
                            refreshLayout.setRefreshing(false);
                            emptyView.setVisibility(View.VISIBLE);
                            return;
                        }

                        // The list is rebuilt from scratch each time: the optional following entry
                        // first, then the categories in the order returned.
                        categories.clear();
                        // a null entry stands for the "following" tab
                        if (MemberSession.getInstance().isLoggedIn() && new FollowApi().getFollowList().size() > 0) {
                            categories.add(null);
                        }

                        categories.addAll(list);
                        headerLayout.removeAllViews();
                        View headerView = LayoutInflater.from(BookExplore2Activity.this).inflate(R.layout.book_explore_content,
                                headerLayout, false);
                        headerLayout.addView(headerView);
                        // Replaces the whole activity content with book_explore_content, so
                        // tabContainer and viewPager are looked up in the new layout just below.
                        setContentView(R.layout.book_explore_content);

                        tabContainer = (LinearLayout) findViewById(R.id.tab_container);
                        viewPager = (ViewPager) findViewById(R.id.view_pager);
                        LayoutInflater inflater = LayoutInflater.from(BookExplore2Activity.this);
                        int sz = categories.size();
                        // One tab per entry. A category's tab shows its description, with the
                        // divider visible only for marked categories; the null entry gets the
                        // following label and no divider. finalI captures the loop index so each
                        // tab's click selects its own page.
                        for (int i = 0; i < sz; ++i) {
                            BookExpCg cat = categories.get(i);
                            View child = inflater.inflate(R.layout.book_explore_tab, tabContainer, false);
                            TextView textView = (TextView) child.findViewById(R.id.tab_title);
                            View divider = child.findViewById(R.id.tab_divider);
                            if (cat != null) {
                                textView.setText(cat.getDescription());
                                if (cat.isMarked()) {
                                    divider.setVisibility(View.VISIBLE);
                                } else {
                                    divider.setVisibility(View.GONE);
                                }
                            } else {
                                textView.setText(R.string.wf_follow_following);
                                divider.setVisibility(View.GONE);
                            }
                            tabContainer.addView(child);
                            final int finalI = i;
                            child.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    viewPager.setCurrentItem(finalI, true);
                                }
                            });
                        }
                        pagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager());
                        viewPager.setAdapter(pagerAdapter);
                        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            }

                            @Override
                            public void onPageSelected(int position) {
                                highlightTab(position);
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {
                            }
                        });
                        // The pager starts on page 0, and onPageSelected is not called for that
                        // initial page, so the first tab is highlighted by hand.
                        highlightTab(0);

                        // Splits the screen width evenly across the tabs by integer division: 1080
                        // px over 4 tabs gives 270 each, and over 7 tabs gives 154 each with 2 px
                        // left over. The count > 0 guard avoids dividing by zero when no tabs were
                        // built. The cast holds because each tab was inflated with tabContainer as
                        // its parent.
                        DisplayMetrics metrics = new DisplayMetrics();
                        BookExplore2Activity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        int count = tabContainer.getChildCount();
                        if (count > 0) {
                            int width = (metrics.widthPixels / count);
                            for (int i = 0; i < count; ++i) {
                                View v = tabContainer.getChildAt(i);
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
                                params.width = width;
                            }
                        }
                    }
                });
            }
        });
        // First load, posted so the refresh spinner can show once the layout is attached; the body
        // matches the refresh listener above.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                emptyView.setVisibility(View.GONE);
                if (loader == null) {
                    loader = new BookExploreHandler(BookExplore2Activity.this);
                }

                LoadRequest loadRequest = new LoadRequest();
                loadRequest.setForce(true);
                loader.load(2016022001, loadRequest, new ResponseCallback() {
                    @Override
                    public void onResult(LoadResult result) {
                        if (isFinishing())
                            return;
                        if (result.isSuccess()) {
                            refreshLayout.setRefreshing(false);
                            emptyView.setVisibility(View.VISIBLE);
                            Toast.makeText(BookExplore2Activity.this, result.getMessage(), Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }
                        List<BookExpCg> list = (List<BookExpCg>) result.getData();
                        if (list.size() == 0 && !MemberSession.getInstance().isLoggedIn()) {
                            refreshLayout.setRefreshing(false);
                            emptyView.setVisibility(View.VISIBLE);
                            return;
                        }

                        categories.clear();
                        // a null entry stands for the "following" tab
                        if (MemberSession.getInstance().isLoggedIn() && new FollowApi().getFollowList().size() > 0) {
                            categories.add(null);
                        }

                        categories.addAll(list);
                        headerLayout.removeAllViews();
                        View headerView = LayoutInflater.from(BookExplore2Activity.this).inflate(R.layout.book_explore_content,
                                headerLayout, false);
                        headerLayout.addView(headerView);
                        setContentView(R.layout.book_explore_content);

                        tabContainer = (LinearLayout) findViewById(R.id.tab_container);
                        viewPager = (ViewPager) findViewById(R.id.view_pager);
                        LayoutInflater inflater = LayoutInflater.from(BookExplore2Activity.this);
                        int sz = categories.size();
                        for (int i = 0; i < sz; ++i) {
                            BookExpCg cat = categories.get(i);
                            View child = inflater.inflate(R.layout.book_explore_tab, tabContainer, false);
                            TextView textView = (TextView) child.findViewById(R.id.tab_title);
                            View divider = child.findViewById(R.id.tab_divider);
                            if (cat != null) {
                                textView.setText(cat.getDescription());
                                if (cat.isMarked()) {
                                    divider.setVisibility(View.VISIBLE);
                                } else {
                                    divider.setVisibility(View.GONE);
                                }
                            } else {
                                textView.setText(R.string.wf_follow_following);
                                divider.setVisibility(View.GONE);
                            }
                            tabContainer.addView(child);
                            final int finalI = i;
                            child.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    viewPager.setCurrentItem(finalI, true);
                                }
                            });
                        }
                        pagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager());
                        viewPager.setAdapter(pagerAdapter);
                        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            }

                            @Override
                            public void onPageSelected(int position) {
                                highlightTab(position);
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {
                            }
                        });
                        highlightTab(0);

                        DisplayMetrics metrics = new DisplayMetrics();
                        BookExplore2Activity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        int count = tabContainer.getChildCount();
                        if (count > 0) {
                            int width = (metrics.widthPixels / count);
                            for (int i = 0; i < count; ++i) {
                                View v = tabContainer.getChildAt(i);
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
                                params.width = width;
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Marks only the tab at position as selected and clears all the others; a position outside 0
     * to count-1 leaves none selected.
     */
    private void highlightTab(int position) {
        int count = tabContainer.getChildCount();
        for (int i = 0; i < count; ++i) {
            View v = tabContainer.getChildAt(i);
            v.setSelected(position == i);
        }
    }

    /**
     * The page count follows categories.size(), so the list must not change while this adapter is
     * attached; each load refills the list before building a fresh adapter.
     */
    private final class CategoryPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Soft references keyed by page position let getItem return a fragment already built for
         * that position for as long as memory allows.
         */
        SparseArrayCompat<SoftReference<Fragment>> pageCache = new SparseArrayCompat<SoftReference<Fragment>>();

        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            Fragment fragment = null;
            SoftReference<Fragment> sr = pageCache.get(position);
            if (sr != null) {
                fragment = sr.get();
            }
            if (fragment == null) {
                // A null entry gets the following-list fragment; any other entry gets a fragment
                // for that category.
                if (categories.get(position) == null) {
                    fragment = BookFollowListFragment.newInstance();
                } else {
                    fragment = BookExploreByCgFragment.newInstance(categories.get(position));
                }
            }
            // The entry is stored again on every call, including when a cached fragment is reused.
            pageCache.put(position, new SoftReference<Fragment>(fragment));
            return fragment;
        }

        @Override
        public int getCount() {
            return categories.size();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BookStatistics.end();
        // Drops the view references and swaps the content for an empty View after
        // super.onDestroy(), detaching the inflated hierarchy from the window.
        refreshLayout = null;
        emptyView = null;
        setContentView(new View(this));
    }
}
