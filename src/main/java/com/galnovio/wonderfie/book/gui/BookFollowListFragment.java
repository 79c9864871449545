/*
 * Shows the books the user follows in a grid, filled by FollowBookStore through two LoadCallback
 * objects: refreshListener replaces the whole list, while loadMoreListener appends the next page.
 * Both write into the shared books list under its lock, copy cached counters onto the books, then
 * redraw through the one ShelfAdapter. Their onFinished fetches fresh counters on a background
 * thread and resets the refresh layout on the UI thread. A finished sync stores a timestamp in
 * SharedPreferences, and onResume compares it with FollowApi's local tick to decide whether to
 * reset the follow cache and reload. Tapping a book opens the reader when it is stored locally, or
 * else its detail page.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.c.a.b.d_2;
import com.c.a.b.f.c;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.adapter.ShelfAdapter;
import com.galnovio.wonderfie.book.cache.BookCounterCache;
import com.galnovio.wonderfie.book.cache.BookCounters;
import com.galnovio.wonderfie.book.cache.BookDao;
import com.galnovio.wonderfie.book.cache.FollowBookStore;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.member.social.FollowApi;
import com.galnovio.wonderfie.sync.LoadCallback;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import com.galnovio.wonderfie.view.GridViewWithHeaderAndFooter;
import com.galnovio.wonderfie.view.OnLoadMoreListener;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookFollowListFragment extends BaseFragment {

    /**
     * Created on the first callback that delivers books and wraps the books list itself, so every
     * later change to books needs only notifyDataSetChanged.
     */
    ShelfAdapter adapter;

    private View rootView;

    private GridViewWithHeaderAndFooter gridView;

    /**
     * Shown while books is non-empty; onSyncLoaded swaps it with swipeRefresh when the list is
     * empty. Both are bound to the same refresh listener, so a pull on either reloads.
     */
    CustomGridRefreshLayout refreshLayout;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Shared by both callbacks, onResume and the click handler; its indices match grid positions.
     * Writers lock on the list itself.
     */
    List<Book> books = new ArrayList<>();

    /**
     * Created with the fragment and passed to the loader through each callback's getHandler.
     */
    private Handler handler = new Handler();

    FollowBookStore followLoader;

    public static BookFollowListFragment newInstance() {
        return new BookFollowListFragment();
    }

    @Override
    protected final int getContentLayoutId() {
        return R.layout.wf_book_follow_list_fragment;
    }
    
    /**
     * Full reload: each batch replaces the current list rather than adding to it.
     */
    LoadCallback<Book> refreshListener = new LoadCallback<Book>() {

        // The latest batch, read by onFinished to know which books need fresh counters.
        private List<Book> lastBooks;

        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public void onCacheLoaded(List<Book> resultBooks) {
            // Only a finishing activity stops the update; a null activity passes this check.
            if (getActivity() != null && getActivity().isFinishing()) {
                return;
            }
            // Only the latest batch is kept, so onFinished fetches counters for this batch alone.
            lastBooks = resultBooks;
            synchronized(books) {
                books.clear();
            }
            synchronized(books) {
                if (resultBooks != null) {
                    books.addAll(resultBooks);
                }
                // Counters are copied from the local counter cache onto the new Book objects
                // before the redraw, so counts show at once. Fresher values come from the fetch in
                // onFinished.
                fillBookCounters();
                if (adapter == null) {
                    adapter = new ShelfAdapter(getActivity(), books);
                    gridView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onSyncLoaded(List<Book> resultBooks) {
            if (getActivity() != null && getActivity().isFinishing()) {
                return;
            }
            lastBooks = resultBooks;
            synchronized (books) {
                books.clear();
            }
            synchronized(books) {
                if (resultBooks != null) {
                    books.addAll(resultBooks);
                }
                fillBookCounters();
                if (adapter == null) {
                    adapter = new ShelfAdapter(getActivity(), books);
                    gridView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
            // An empty result hides the grid layout and shows the plain SwipeRefreshLayout, so the
            // screen still answers a pull.
            if (books.size() == 0) {
                swipeRefresh.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.GONE);
            } else {
                swipeRefresh.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
            }
            // 记录本次刷新时间
            WFApp.getInstance().getSharedPreferences("BookFollowList", Context.MODE_PRIVATE).edit()
                    .putLong("lastTick", System.currentTimeMillis()).commit();
        }

        @Override
        public void onFinished() {
            // Snapshot taken before the thread starts, so a later batch cannot change which list
            // this fetch works on.
            final List<Book> resultBooks = lastBooks;
            // Runs when the activity is null or still running; only a finishing activity skips the
            // counter fetch.
            if (getActivity() == null || !getActivity().isFinishing()) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // fetchCounters blocks, so it runs off the UI thread; the grid is redrawn
                        // only when it reports a change.
                        final boolean hasChange = BookCounters.fetchCounters((BaseActivity)BookFollowListFragment.this.getActivity(), resultBooks);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (hasChange && adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                    refreshLayout.setRefreshing(false);
                                    refreshLayout.setLoading(false);
                                    // Load-more stays enabled only while the store says more pages
                                    // remain.
                                    refreshLayout.setLoadMoreEnabled(followLoader.hasMore());
                                }
                            });
                        }
                    }
                }).start();
            }
            // Cleared right away, before the background counter fetch ends. onResume reads this
            // flag to decide whether a showing spinner belongs to a full refresh.
            loading = false;
        }

        @Override
        public void onSyncFailed() {
            // Only shows a toast; the refresh indicators are left to onFinished.
            if (getActivity() != null && !getActivity().isFinishing()) {
                Toast.makeText(getActivity(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
            }

        }
    };
    
    /**
     * Paging: each batch is added after the books already shown. Unlike refreshListener, it never
     * clears the list, switches layouts, stores the timestamp or touches loading.
     */
    LoadCallback<Book> loadMoreListener = new LoadCallback<Book>() {

        private List<Book> lastBooks;

        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public void onCacheLoaded(List<Book> resultBooks) {
            if (getActivity() != null && getActivity().isFinishing()) {
                return;
            }
            lastBooks = resultBooks;
            synchronized(books) {
                if (resultBooks != null) {
                    books.addAll(resultBooks);
                }
                fillBookCounters();
                if (adapter == null) {
                    adapter = new ShelfAdapter(getActivity(), books);
                    gridView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onSyncLoaded(List<Book> resultBooks) {
            if (getActivity() != null && getActivity().isFinishing()) {
                return;
            }
            lastBooks = resultBooks;
            synchronized(books) {
                if (resultBooks != null) {
                    books.addAll(resultBooks);
                }
                fillBookCounters();
                if (adapter == null) {
                    adapter = new ShelfAdapter(getActivity(), books);
                    gridView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Same counter fetch and indicator reset as the refresh path, but loading is left
        // unchanged.
        @Override
        public void onFinished() {
            final List<Book> resultBooks = lastBooks;
            if (getActivity() == null || !getActivity().isFinishing()) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        final boolean hasChange = BookCounters.fetchCounters((BaseActivity)BookFollowListFragment.this.getActivity(), resultBooks);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (hasChange && adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                    refreshLayout.setRefreshing(false);
                                    refreshLayout.setLoading(false);
                                    refreshLayout.setLoadMoreEnabled(followLoader.hasMore());
                                }
                            });
                        }
                    }
                }).start();
            }
        }

        @Override
        public void onSyncFailed() {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Toast.makeText(getActivity(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
            }

        }
    };

    /**
     * Makes the first onResume start a load unconditionally; later resumes reload only when
     * shouldRefresh reports stale data.
     */
    private boolean firstResume = true;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is kept across calls, so views, the store and the listeners are built once
        // per fragment instance.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            followLoader = new FollowBookStore();
            refreshLayout = (CustomGridRefreshLayout) rootView.findViewById(R.id.refreshLayout);
            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
            refreshLayout.setScrollListener(new c(d_2.a()));

            gridView = (GridViewWithHeaderAndFooter) rootView.findViewById(R.id.bookShelfGridView);
            refreshLayout.setGridView(gridView);

            SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    // Marks a full refresh in progress so onResume does not stop its spinner
                    // early.
                    loading = true;
                    followLoader.refreshFollowed(BookFollowListFragment.this.refreshListener);
                }
            };
            refreshLayout.setOnRefreshListener(refreshListener);
            swipeRefresh.setOnRefreshListener(refreshListener);

            refreshLayout.setLoadMoreListener(new OnLoadMoreListener() {

                @Override
                public void onLoadMore() {
                    followLoader.loadMoreFollowed(loadMoreListener);
                }
            });

            gridView.setSelection(0);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Bundle bundle = new Bundle();
                    // The click position indexes books directly, which holds while the grid has no
                    // header rows ahead of the items.
                    Book book = books.get(position);
                    LaunchRequest request = new LaunchRequest();
                    request.setExtras(bundle);

                    // 如果本地存在，直接跳载入界面
                    BookDao extBookDao = new BookDao();
                    // The album number serves as the book number, both for the local lookup and for
                    // the "album_nbr" extra.
                    if (extBookDao.hasBookWithNbr(book.getAlbumNbr())) {
                        bundle.putString("album_nbr", book.getAlbumNbr());
                        openPage(request, BookActivity.class);
                        return;
                    }

                    // 本地不存在，跳详细界面
                    bundle.putParcelable("bookExplore", book);
                    openPage(request, BookExploreDetailActivity.class);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // First resume: a stale cache is reset before loading. The refresh starts 200 ms later,
        // with both indicators turned on.
        if (firstResume) {
            if (shouldRefresh()) {
                followLoader.resetFollowCache();
            }
            firstResume = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    refreshLayout.setLoading(true);
                    loading = true;
                    followLoader.refreshFollowed(refreshListener);
                }
            }, 200);
        } else {
            // Later resumes copy counters from the local cache again, so counts changed on another
            // screen show without a reload.
            if (adapter != null) {
                synchronized (books) {
                    fillBookCounters();
                    adapter.notifyDataSetChanged();
                }
            }
            
            // No spinner showing: a stale cache is reset, and it is reloaded only if a list has
            // already been shown, since otherwise adapter is still null.
            if(!refreshLayout.isRefreshing()) {
                if (shouldRefresh()) {
                    followLoader.resetFollowCache();
                    if (adapter != null) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.setRefreshing(true);
                                refreshLayout.setLoading(true);
                                loading = true;
                                followLoader.refreshFollowed(refreshListener);
                            }
                        }, 200);
                    }
                }
            } else {
                // Spinner showing: a stale cache is still reset. If no full refresh is in progress
                // (for example only a load-more), the spinner is stopped.
                if (shouldRefresh()) {
                    followLoader.resetFollowCache();
                }
                if (!loading) {
                    refreshLayout.setRefreshing(false);
                }
            }
        }
    }

    /**
     * 当上次最小时间戳小于刷新时间，需要刷新
     */
    private static boolean shouldRefresh() {
        // Example: local tick 5000 and stored lastTick 4000 gives true; once a sync stores 6000,
        // it gives false. A tick of 0 or less gives false whatever is stored, and a missing
        // lastTick reads as 0.
        long tick = FollowApi.getLocalTick();
        if (tick > 0) {
            SharedPreferences sp = WFApp.getInstance().getSharedPreferences("BookFollowList", Context.MODE_PRIVATE);
            long lastTime = sp.getLong("lastTick", 0);
            if (lastTime < tick) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        d_2.a().e();
    }

    /**
     * Collects every book's album number, asks the counter cache for all of them in one call, then
     * sets each counter that was found. Books without an entry keep their current counter, and an
     * empty list does nothing. Callers hold the books lock.
     */
    private void fillBookCounters() {
        if (books != null) {
            int count = books.size();
            if (count > 0) {
                List<String> bookNbr = new ArrayList<>();
                for (Book book : books) {
                    bookNbr.add(book.getAlbumNbr());
                }
                
                BookCounterCache counterCache = new BookCounterCache();
                Map<String, BookCounter> counterMap = counterCache.getCounters(bookNbr, false);
                for (int i = 0; i < count; i++) {
                    Book book = books.get(i);
                    BookCounter counter = counterMap.get(book.getAlbumNbr());
                    if (counter != null) {
                        book.setCounter(counter);
                    }
                }
            }
        }
    }
    
    /**
     * Set when a full refresh is requested and cleared in its onFinished. Load-more never sets it.
     */
    boolean loading = false;
}
