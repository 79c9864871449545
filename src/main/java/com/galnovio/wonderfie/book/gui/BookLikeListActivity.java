/*
 * Shows the liked books of the signed-in user in a grid, loaded through BookLikeHandler. Two paths
 * run the same load and result handling: a refresh listener shared by both layouts, and a one-off
 * load posted 200 ms after initViews. Each result replaces likedBooks, creates or redraws the
 * single ShelfAdapter, and shows the grid layout or the plain SwipeRefreshLayout depending on
 * whether any books came back. onResume drops books that BookLikeTable no longer marks as liked. A
 * tap opens the reader when the book is stored locally, or else its detail page.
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
import com.galnovio.wonderfie.book.action.BookLikeHandler;
import com.galnovio.wonderfie.book.adapter.ShelfAdapter;
import com.galnovio.wonderfie.book.cache.BookDao;
import com.galnovio.wonderfie.book.cache.BookLikeTable;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import com.galnovio.wonderfie.view.GridViewWithHeaderAndFooter;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户喜欢的书列表界面
 */
public class BookLikeListActivity extends BaseActivity {

    /**
     * Created on the first result and wraps likedBooks directly, so later updates only notify it.
     */
    ShelfAdapter adapter;

    SwipeRefreshLayout swipeRefresh;

    CustomGridRefreshLayout refreshLayout;

    GridViewWithHeaderAndFooter gridView;

    /**
     * Its indices match grid positions; result handlers and onResume change it while holding its
     * own lock.
     */
    List<Book> likedBooks = new ArrayList<Book>();

    @Override
    protected final int getLayoutId() {
        return R.layout.wf_book_my_bookshelf_activity;
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.wf_book_my_likes);
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        refreshLayout = (CustomGridRefreshLayout) findViewById(R.id.refreshLayout);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        refreshLayout.setScrollListener(new c(d_2.a()));

        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.bookLikeGridView);
        // Paging is turned off; the list comes only from full loads.
        refreshLayout.setLoadMoreEnabled(false);

        SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LoadRequest request = new LoadRequest();
                request.setForce(true);
                BookLikeHandler handler = new BookLikeHandler(BookLikeListActivity.this);
                handler.load(2015100901, request, new ResponseCallback() {
                    @Override
                    public void onResult(LoadResult result) {
                        // A result arriving after the activity starts finishing is dropped.
                        if (isFinishing()) {
                            return;
                        }
                        // Both spinners are stopped, since the pull may have come from either
                        // layout.
                        refreshLayout.setRefreshing(false);
                        swipeRefresh.setRefreshing(false);
                        // A toast with the result's message shows only on success. The data is
                        // read either way, so a null result leaves the list empty.
                        if (result.isSuccess()) {
                            Toast.makeText(BookLikeListActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        List<Book> resultBooks = (List<Book>) result.getData();
                        synchronized (likedBooks) {
                            likedBooks.clear();
                            if (resultBooks != null) {
                                likedBooks.addAll(resultBooks);
                            }
                            if (adapter == null) {
                                adapter = new ShelfAdapter(BookLikeListActivity.this, likedBooks);
                                gridView.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                            if (likedBooks.size() == 0) {
                                swipeRefresh.setVisibility(View.VISIBLE);
                                refreshLayout.setVisibility(View.GONE);
                            } else {
                                swipeRefresh.setVisibility(View.GONE);
                                refreshLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        };
        refreshLayout.setOnRefreshListener(refreshListener);
        swipeRefresh.setOnRefreshListener(refreshListener);

        gridView.setSelection(0);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                Book book = likedBooks.get(position);
                LaunchRequest request = new LaunchRequest();
                request.setExtras(bundle);

                // 如果本地存在，直接跳载入界面
                BookDao extBookDao = new BookDao();
                if (extBookDao.hasBookWithNbr(book.getAlbumNbr())) {
                    bundle.putString("album_nbr", book.getAlbumNbr());
                    startWithOptionsClass(request, BookActivity.class);
                    return;
                }

                // 本地不存在，跳详细界面
                bundle.putParcelable("bookExplore", book);
                startWithOptionsClass(request, BookExploreDetailActivity.class);

            }
        });
        // Initial load after 200 ms. It matches the pull path, except that only refreshLayout's
        // spinner is turned on and off.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                LoadRequest request = new LoadRequest();
                request.setForce(true);
                BookLikeHandler handler = new BookLikeHandler(BookLikeListActivity.this);
                handler.load(2015100901, request, new ResponseCallback() {
                    @Override
                    public void onResult(LoadResult result) {
                        if (isFinishing()) {
                            return;
                        }
                        refreshLayout.setRefreshing(false);
                        if (result.isSuccess()) {
                            Toast.makeText(BookLikeListActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        List<Book> resultBooks = (List<Book>) result.getData();
                        synchronized (likedBooks) {
                            likedBooks.clear();
                            if (resultBooks != null) {
                                likedBooks.addAll(resultBooks);
                            }
                            if (adapter == null) {
                                adapter = new ShelfAdapter(BookLikeListActivity.this, likedBooks);
                                gridView.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                            if (likedBooks.size() == 0) {
                                swipeRefresh.setVisibility(View.VISIBLE);
                                refreshLayout.setVisibility(View.GONE);
                            } else {
                                swipeRefresh.setVisibility(View.GONE);
                                refreshLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        }, 200);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // adapter is null until the first load returns, so there is nothing to filter or redraw
        // before then.
        if (adapter != null) {
            if (MemberSession.getInstance().isLoggedIn()) {
                // The filtered copy is built outside the lock and then swapped in. Example: 3
                // books shown, one unliked on another screen, so 2 remain.
                List<Book> resultBooks = new ArrayList<Book>();
                BookLikeTable table = new BookLikeTable();
                for (Book book : likedBooks) {
                    if (table.isLiked(book.getAlbumNbr())) {
                        resultBooks.add(book);
                    }
                }
                synchronized (likedBooks) {
                    likedBooks.clear();
                    likedBooks.addAll(resultBooks);
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Signed out: the list is kept as it is and only redrawn.
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        d_2.a().e();
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_bookbasic_mylikes);
    }
}
