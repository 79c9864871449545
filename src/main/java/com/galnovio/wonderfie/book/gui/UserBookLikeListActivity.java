/*
 * Lists the books a user has liked, in a grid with pull-to-refresh and load-more, following the
 * same callback pattern as the album fragment. BookLikeLoader is bound to the user id in
 * initViews, so its loadLatest and loadOlder calls take only a callback. refreshCallback replaces
 * the list's contents, loadMoreCallback appends to it, and each onFinished fetches counters for
 * its last page on a worker thread before clearing the indicators on the UI thread. When the
 * logged-in member views their own list, onResume drops books that the local like table no longer
 * marks as liked.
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
import com.galnovio.wonderfie.book.cache.BookCounters;
import com.galnovio.wonderfie.book.cache.BookDao;
import com.galnovio.wonderfie.book.cache.BookLikeLoader;
import com.galnovio.wonderfie.book.cache.BookLikeTable;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.sync.LoadCallback;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import com.galnovio.wonderfie.view.GridViewWithHeaderAndFooter;
import com.galnovio.wonderfie.view.OnLoadMoreListener;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户个人页面-喜欢的绘本。
 */
public class UserBookLikeListActivity extends BaseActivity {

    /**
     * Taken from the intent in initViews. The listeners and the delayed first load skip loading
     * when it is null.
     */
    private User user;
    CustomGridRefreshLayout refreshLayout;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Created in initViews with the user's id, so it must not be used before initViews has run.
     */
    BookLikeLoader likeLoader;
    // grid view
    private GridViewWithHeaderAndFooter gridView;
    // 绘本数据
    private List<Book> books = new ArrayList<>();
    /**
     * Built over the same books instance on the first delivered page. Later changes edit the list
     * in place and then notify the adapter.
     */
    ShelfAdapter adapter;
    private Handler handler = new Handler();

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_book_like);
    }

    @Override
    protected String getPageName() {
        return getString(R.string.wf_book_like);
    }

    @Override
    protected int getLayoutId() {
        return R.d.F;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        user = getIntent().getParcelableExtra("user");
        likeLoader = new BookLikeLoader(user.getUserId());
        refreshLayout = (CustomGridRefreshLayout) findViewById(R.c.bj);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.c.bk);
        refreshLayout.setScrollListener(new c(d_2.a()));
        gridView = (GridViewWithHeaderAndFooter) findViewById(R.c.F);
        refreshLayout.setGridView(gridView);

        // Shared by the grid layout and the empty-state layout, so a pull on either one reloads
        // the newest page through refreshCallback.
        SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (user != null) {
                    likeLoader.loadLatest(refreshCallback);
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
                    likeLoader.loadOlder(loadMoreCallback);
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
                    // The album number serves both for the local lookup and
                    // for the BookActivity extra.
                    b.putString("album_nbr", book.getAlbumNbr());
                    startWithOptionsClass(request, BookActivity.class);
                } else { // 不存在,打开『发现』上对应绘本
                    b.putParcelable("bookExplore", book);
                    startWithOptionsClass(request, BookExploreDetailActivity.class);
                }
            }
        });

        // Starts the first load 200 ms after setup, with both indicators on so onFinished can
        // turn them off.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                refreshLayout.setLoading(true);
                if (user != null) {
                    likeLoader.loadLatest(refreshCallback);
                }
            }
        }, 200);
    }

    /**
     * Clears books and refills it from whichever delivery arrives, cache or sync; the later one
     * decides what is shown. Only onSyncLoaded switches the empty view. loaded keeps the page for
     * onFinished.
     */
    private LoadCallback<Book> refreshCallback = new LoadCallback<Book>() {
        // The last page delivered, used by onFinished to fetch counters for just those books.
        private List<Book> loaded;

        @Override
        public void onCacheLoaded(List<Book> data) {
            if (isFinishing()) {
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
                    // Unlike the album fragment, this does not call hideUserPhoto, so each book's
                    // user photo stays as the adapter shows it by default.
                    adapter = new ShelfAdapter(UserBookLikeListActivity.this, books);
                    gridView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onSyncLoaded(List<Book> data) {
            if (isFinishing()) {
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
                    adapter = new ShelfAdapter(UserBookLikeListActivity.this, books);
                    gridView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }

            // 无记录显示加载结果
            if (books.size() == 0) {
                // For example, 0 liked books show swipeRefresh and hide the grid, and 7 books show
                // the grid and hide swipeRefresh.
                swipeRefresh.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.GONE);
            } else {
                swipeRefresh.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onFinished() {
            if (isFinishing()) {
                return;
            }
            // 重建计数器
            final List<Book> data = loaded;
            // Counters are fetched off the UI thread for only the last delivered page. The
            // indicators are cleared only after that fetch returns.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The activity itself serves as the context, so this path has no null check,
                    // unlike the fragment's version.
                    final boolean changed = BookCounters.fetchCounters(UserBookLikeListActivity.this, data);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (changed && adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            refreshLayout.setRefreshing(false);
                            swipeRefresh.setRefreshing(false);
                            refreshLayout.setLoading(false);
                            // Load-more stays enabled only while the loader reports more pages.
                            refreshLayout.setLoadMoreEnabled(likeLoader.isMoreAvailable());
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onSyncFailed() {
            if (isFinishing()) {
                return;
            }
            // Only shows a toast. onFinished is what clears the indicators.
            Toast.makeText(UserBookLikeListActivity.this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public Handler getHandler() {
            return handler;
        }
    };

    /**
     * Appends each delivered page to books without clearing it, and never switches the empty view.
     * For example, 30 listed books plus 15 older ones give 45.
     */
    private LoadCallback<Book> loadMoreCallback = new LoadCallback<Book>() {

        private List<Book> loaded;

        @Override
        public void onCacheLoaded(List<Book> data) {
            if (isFinishing()) {
                return;
            }
            loaded = data;
            synchronized (books) {
                if (data != null) {
                    books.addAll(data);
                }
                if (adapter == null) {
                    adapter = new ShelfAdapter(UserBookLikeListActivity.this, books);
                    gridView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onSyncLoaded(List<Book> data) {
            if (isFinishing()) {
                return;
            }
            loaded = data;
            synchronized (books) {
                if (data != null) {
                    books.addAll(data);
                }
                if (adapter == null) {
                    adapter = new ShelfAdapter(UserBookLikeListActivity.this, books);
                    gridView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onFinished() {
            if (isFinishing()) {
                return;
            }
            // 重建计数器
            final List<Book> data = loaded;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final boolean changed = BookCounters.fetchCounters(UserBookLikeListActivity.this, data);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (changed && adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            // swipeRefresh is left alone here, because load-more runs only from
                            // refreshLayout.
                            refreshLayout.setRefreshing(false);
                            refreshLayout.setLoading(false);
                            refreshLayout.setLoadMoreEnabled(likeLoader.isMoreAvailable());
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onSyncFailed() {
            if (isFinishing()) {
                return;
            }
            Toast.makeText(UserBookLikeListActivity.this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public Handler getHandler() {
            return handler;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // A null adapter means no page has arrived yet, so there is nothing to filter or redraw.
        if (adapter != null) {
            // 仅在当前登录用户自己的页面检查
            if (MemberSession.getInstance().isLoggedIn()
                    && MemberSession.getInstance().getUserNbr().equals(user.getUserId())) {
                // 只保留本地仍标记为喜欢的绘本
                List<Book> extractBooks = new ArrayList<>();
                // Checks each listed book against the local like table. For example, if 2 of 6
                // books were unliked elsewhere, 4 remain.
                BookLikeTable bookLikeTable = new BookLikeTable();
                for (Book book : books) {
                    if (bookLikeTable.isLiked(book.getAlbumNbr())) {
                        extractBooks.add(book);
                    }
                }
                // The filtered books replace the list's contents in place, under the lock, so the
                // adapter keeps pointing at the same list.
                synchronized (books) {
                    books.clear();
                    books.addAll(extractBooks);
                    adapter.notifyDataSetChanged();
                }
            } else {
                // On another user's list no filtering is done; the grid is only redrawn.
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        d_2.a().e();
    }
}
