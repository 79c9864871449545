/*
 * Shows a user's albums in a paged grid with pull-to-refresh and load-more. onActivityCreated
 * reads the "user" extra, binds both refresh layouts and the load-more listener to AlbumLoader,
 * and starts the first loadLatest 200 ms later. Two LoadCallback objects share the books list and
 * the adapter: refreshCallback replaces the list's contents, while loadMoreCallback appends to it.
 * Each onFinished fetches counters for the last page it received on a worker thread, then turns
 * off the indicators on the UI thread. onResume reapplies cached counters to every listed book,
 * and a tapped item opens either the local book or its explore page.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.c.a.b.d_2;
import com.c.a.b.f.c;
import com.galnovio.wonderfie.book.adapter.ShelfAdapter;
import com.galnovio.wonderfie.book.cache.AlbumLoader;
import com.galnovio.wonderfie.book.cache.BookCounterCache;
import com.galnovio.wonderfie.book.cache.BookCounters;
import com.galnovio.wonderfie.book.cache.BookDao;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.sync.LoadCallback;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import com.galnovio.wonderfie.view.GridViewWithHeaderAndFooter;
import com.galnovio.wonderfie.view.OnLoadMoreListener;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 用户个人页面-绘本。
 */
public class UserAlbumFragment extends BaseFragment {
    /**
     * Shown in place of refreshLayout only when a refresh returns no books. It shares
     * refreshLayout's refresh listener, so pulling on the empty view reloads the first page.
     */
    private SwipeRefreshLayout swipeRefresh;
    CustomGridRefreshLayout refreshLayout;
    // 加载绘本数据
    AlbumLoader albumLoader = new AlbumLoader();
    // grid view
    private GridViewWithHeaderAndFooter gridView;
    /**
     * Taken from the hosting activity's intent. When it is null, every load is skipped and the
     * grid stays empty.
     */
    private User user;
    // 绘本adapter
    ShelfAdapter adapter;
    // 绘本数据
    private List<Book> books = new ArrayList<>();
    /**
     * Returned from getHandler by both callbacks, so both loads give AlbumLoader the same Handler.
     */
    private Handler handler = new Handler();

    @Override
    protected int getContentLayoutId() {
        return R.d.F;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        user = getActivity().getIntent().getParcelableExtra("user");

        refreshLayout = (CustomGridRefreshLayout) getView().findViewById(R.c.bj);
        swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.c.bk);

        refreshLayout.setScrollListener(new c(d_2.a()));
        gridView = (GridViewWithHeaderAndFooter) getView().findViewById(R.c.F);
        refreshLayout.setGridView(gridView);
        // One listener serves both layouts. A pull on either one reloads the newest page through
        // refreshCallback, which replaces the list.
        SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (user != null) {
                    albumLoader.loadLatest(user.getUserId(), refreshCallback);
                }
            }
        };
        // 设置刷新事件
        refreshLayout.setOnRefreshListener(onRefreshListener);
        swipeRefresh.setOnRefreshListener(onRefreshListener);
        // 设置加载更多事件
        refreshLayout.setLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (user != null) {
                    // Older pages go to loadMoreCallback, which appends to the list instead of
                    // clearing it.
                    albumLoader.loadOlder(user.getUserId(), loadMoreCallback);
                }
            }
        });

        gridView.setSelection(0);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Bundle b = new Bundle();
                // The tapped position indexes books directly, so the grid order must match the
                // list order.
                Book book = books.get(position);
                LaunchRequest request = new LaunchRequest();
                request.setExtras(b);
                // 数据库中存在绘本,打开书架绘本
                if (new BookDao().hasBookWithNbr(book.getAlbumNbr())) {
                    // The album number serves both for the local lookup and for
                    // the BookActivity extra.
                    b.putString("album_nbr", book.getAlbumNbr());
                    openPage(request, BookActivity.class);
                } else { // 不存在,打开『发现』上对应绘本
                    b.putParcelable("bookExplore", book);
                    openPage(request, BookExploreDetailActivity.class);
                }
            }
        });


        // Waits 200 ms before the first load. Both indicators are set on so that onFinished
        // can turn them off again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                refreshLayout.setLoading(true);
                if (user != null) {
                    albumLoader.loadLatest(user.getUserId(), refreshCallback);
                }
            }
        }, 200);
    }

    /**
     * Both onCacheLoaded and onSyncLoaded clear books and refill it with the delivered page, so
     * whichever runs later decides what is shown. Only onSyncLoaded switches between the empty
     * view and the grid. loaded keeps the latest page for onFinished.
     */
    private LoadCallback<Book> refreshCallback = new LoadCallback<Book>() {
        // The last page delivered. onFinished fetches counters only for these books.
        private List<Book> loaded;

        @Override
        public void onCacheLoaded(List<Book> data) {
            // Skips the update once the hosting activity is finishing. A null activity passes this
            // check and the update goes ahead.
            if (getActivity() != null &&
                    getActivity().isFinishing()) {
                return;
            }
            loaded = data;
            synchronized (books) {
                books.clear();
            }
            synchronized (books) {
                if (data != null) {
                    books.addAll(data);
                }
                // The adapter is created on the first page delivered, by either callback. After
                // that the list is only changed in place and the adapter notified. hideUserPhoto
                // is applied once, when the adapter is created.
                if (adapter == null) {
                    adapter = new ShelfAdapter(getActivity(), books);
                    adapter.hideUserPhoto();
                    gridView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onSyncLoaded(List<Book> data) {
            // The same guard as onCacheLoaded: skip only while the hosting activity is finishing.
            if (getActivity() != null &&
                    getActivity().isFinishing()) {
                return;
            }
            loaded = data;
            synchronized (books) {
                books.clear();
            }
            synchronized (books) {
                if (data != null) {
                    books.addAll(data);
                }
                if (adapter == null) {
                    adapter = new ShelfAdapter(getActivity(), books);
                    adapter.hideUserPhoto();
                    gridView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }

            // 无记录显示加载结果
            if (books.size() == 0) {
                // For example, a sync that returns 0 books shows swipeRefresh and hides the grid,
                // and a sync that returns 12 books does the reverse. A later non-empty refresh
                // switches back.
                swipeRefresh.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.GONE);
            } else {
                swipeRefresh.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onFinished() {
            if (getActivity() != null &&
                    getActivity().isFinishing()) {
                return;
            }
            // 重建计数器
            final List<Book> data = loaded;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Read on the worker thread. If the fragment is no longer attached, this is
                    // null, and neither the counters nor the indicators are updated.
                    final BaseActivity activity = (BaseActivity) getActivity();
                    if (activity != null) {
                        // fetchCounters runs off the UI thread with only this page's books. The
                        // boolean it returns decides whether the grid is redrawn.
                        final boolean changed = BookCounters.fetchCounters(activity, data);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (changed && adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                // Every indicator is turned off here, including the one on the
                                // empty view. Load-more stays enabled only while the loader
                                // reports more pages; for example, after the last page it is
                                // disabled and onLoadMore no longer fires.
                                refreshLayout.setRefreshing(false);
                                swipeRefresh.setRefreshing(false);
                                refreshLayout.setLoading(false);
                                refreshLayout.setLoadMoreEnabled(albumLoader.isMoreAvailable());
                            }
                        });
                    }
                }
            }).start();
        }

        @Override
        public void onSyncFailed() {
            if (getActivity() == null ||
                    getActivity().isFinishing()) {
                return;
            }
            // Only shows a toast. The indicators are reset by onFinished, not here.
            Toast.makeText(getActivity(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public Handler getHandler() {
            return handler;
        }
    };

    /**
     * Appends each delivered page to books. For example, 20 listed books plus a page of 20 older
     * ones give 40. It never clears the list or switches the empty view.
     */
    private LoadCallback<Book> loadMoreCallback = new LoadCallback<Book>() {
        private List<Book> loaded;

        @Override
        public void onCacheLoaded(List<Book> data) {
            if (getActivity() != null &&
                    getActivity().isFinishing()) {
                return;
            }
            loaded = data;
            synchronized (books) {
                if (data != null) {
                    books.addAll(data);
                }
                if (adapter == null) {
                    adapter = new ShelfAdapter(getActivity(), books);
                    adapter.hideUserPhoto();
                    gridView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onSyncLoaded(List<Book> data) {
            if (getActivity() != null &&
                    getActivity().isFinishing()) {
                return;
            }
            loaded = data;
            synchronized (books) {
                if (data != null) {
                    books.addAll(data);
                }
                if (adapter == null) {
                    adapter = new ShelfAdapter(getActivity(), books);
                    adapter.hideUserPhoto();
                    gridView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onFinished() {
            if (getActivity() != null &&
                    getActivity().isFinishing()) {
                return;
            }
            // 重建计数器
            final List<Book> data = loaded;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final BaseActivity activity = (BaseActivity) getActivity();
                    if (activity != null) {
                        final boolean changed = BookCounters.fetchCounters(activity, data);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (changed && adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                // Unlike refreshCallback, this does not reset swipeRefresh,
                                // because the load-more path only ever shows refreshLayout's
                                // indicators.
                                refreshLayout.setRefreshing(false);
                                refreshLayout.setLoading(false);
                                refreshLayout.setLoadMoreEnabled(albumLoader.isMoreAvailable());
                            }
                        });
                    }
                }
            }).start();
        }

        @Override
        public void onSyncFailed() {
            if (getActivity() == null ||
                    getActivity().isFinishing()) {
                return;
            }
            Toast.makeText(getActivity(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public Handler getHandler() {
            return handler;
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null until the first page arrives, so a resume before any data skips the
        // counter pass.
        if (adapter != null) {
            // 重建计数器
            synchronized (books) {
                if (books != null) {
                    int size = books.size();
                    if (size > 0) {
                        List<String> nbrList = new ArrayList<>();
                        for (Book book : books) {
                            nbrList.add(book.getAlbumNbr());
                        }
                        // Counters come from the local cache only, keyed by album number. A book
                        // with no cached counter keeps its current one.
                        Map<String, BookCounter> map = new BookCounterCache().getCounters(nbrList, false);
                        Book book;
                        BookCounter counter;
                        // Walks by index while holding the books lock, so no callback can add or
                        // remove items during the pass.
                        for (int i = 0; i < size; i++) {
                            book = books.get(i);
                            counter = map.get(book.getAlbumNbr());
                            if (counter != null) {
                                book.setCounter(counter);
                            }
                        }
                    }
                }
                // Redraws even when no cached counter matched, so the grid always reflects the
                // current list after a resume.
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        d_2.a().e();
    }

}
