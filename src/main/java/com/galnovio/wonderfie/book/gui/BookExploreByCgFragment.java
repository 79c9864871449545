/*
 * Shows the explore books of one category as a grid with pull-to-refresh and load-more.
 * newInstance stores the BookExpCg as the "cg" argument. onCreateView builds the view once, fills
 * the grid from ExpBookPager's cache for that category, then asks BookExploreHandler for a fresh
 * first page. Every result goes through loadData, which edits the books list under its lock; the
 * same list backs the ShelfAdapter. The refreshing flag marks a pending reset request, so
 * onResume, which also refreshes counters from BookCounterCache, can clear a stuck spinner.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.c.a.b.d;
import com.c.a.b.f.c;
import com.galnovio.wonderfie.book.action.BookExploreHandler;
import com.galnovio.wonderfie.book.adapter.ShelfAdapter;
import com.galnovio.wonderfie.book.cache.BookCounterCache;
import com.galnovio.wonderfie.book.cache.BookDao;
import com.galnovio.wonderfie.book.cache.ExpBookPager;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.book.object.BookExpCg;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import com.galnovio.wonderfie.view.GridViewWithHeaderAndFooter;
import com.galnovio.wonderfie.view.OnLoadMoreListener;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookExploreByCgFragment extends BaseFragment {

    /**
     * onCreateView reads the category from the "cg" argument, so an instance made with the bare
     * constructor has no arguments to read it from.
     */
    public static BookExploreByCgFragment newInstance(BookExpCg cg) {
        BookExploreByCgFragment fragment = new BookExploreByCgFragment();
        Bundle args = new Bundle();
        args.putParcelable("cg", cg);
        fragment.setArguments(args);

        return fragment;
    }

    BookExpCg expCg;

    CustomGridRefreshLayout refreshLayout;
    GridViewWithHeaderAndFooter gridView;

    ShelfAdapter adapter;

    BookExploreHandler loader;

    /**
     * Same instance handed to ShelfAdapter, so changes show after notifyDataSetChanged; it is also
     * the lock for every read and write in loadData and onResume.
     */
    List<Book> books = new ArrayList<>();
    @Override
    protected final int getContentLayoutId() {
        return R.layout.fragment_book_explore;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView survives view re-creation, so the lookups, listeners and first load below run
        // once per fragment instance, and later calls return the same view.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);

            expCg = getArguments().getParcelable("cg");

            refreshLayout = (CustomGridRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
            gridView = (GridViewWithHeaderAndFooter) rootView.findViewById(R.id.grid);
            refreshLayout.setGridView(gridView);
            refreshLayout.setScrollListener(new c(d.a()));
            // Paging stays off until a server result reports hasNext as true.
            refreshLayout.setLoadMoreEnabled(false);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    // The flag is raised before the request, so onResume won't hide the spinner
                    // while this refresh is still pending.
                    refreshing = true;
                    loadServerData(true, true);
                }
            });
            refreshLayout.setLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public final void onLoadMore() {
                    loadServerData(false, false);
                }
            });
            // Posted so it runs once the layout is attached. The cached list replaces the grid
            // content at once, then the server's first page replaces it again when it arrives.
            refreshLayout.post(new Runnable() {
                @Override
                public final void run() {
                    refreshLayout.setRefreshing(true);
                    refreshing = true;
                    loadCachedData();
                    loadServerData(true, false);
                }
            });
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Bundle bundle = new Bundle();

                    final Book book = books.get(position);

                    LaunchRequest launchRequest = new LaunchRequest();
                    launchRequest.setExtras(bundle);

                    // A book already stored locally opens in BookActivity by its album number;
                    // otherwise the whole Book is passed as "bookExplore" to the detail screen.
                    if (new BookDao().hasBookWithNbr(book.getAlbumNbr())) {
                        bundle.putString("album_nbr", book.getAlbumNbr());
                        openPage(launchRequest, BookActivity.class);
                    } else {
                        bundle.putParcelable("bookExplore", book);
                        openPage(launchRequest, BookExploreDetailActivity.class);
                    }
                }
            });

        }

        return rootView;
    }

    /**
     * True from the start of a reset request until its callback, which clears it even if the
     * fragment has since been detached.
     */
    boolean refreshing = false;

    private void loadCachedData() {
        final List<Book> books = new ExpBookPager(expCg.getExpValue()).loadCached();
        loadData(books, true);
    }

    /**
     * When reset is true, the list is replaced and the pull spinner ends; when false, a further
     * page is appended and the footer loading state ends. handRefresh marks a user pull, and both
     * flags go to the handler along with the category number under "ExpNbr".
     */
    private void loadServerData(final boolean reset, final boolean handRefresh) {

        // One handler is created on first use and reused for all later requests.
        if (loader == null) {
            loader = new BookExploreHandler(getActivity());
        }

        Map<String, Object> map = new HashMap<>();
        map.put("ExpNbr", expCg.getExpValue());
        map.put("reset", reset);
        map.put("handRefresh", handRefresh);
        LoadRequest loadRequest = new LoadRequest(map);
        loadRequest.setForce(true);

        loader.load(2016022002, loadRequest, new ResponseCallback() {
            @Override
            public final void onResult(LoadResult result) {
                if (reset) {
                    refreshing = false;
                }

                // After detaching, the result is dropped without touching any view; the refreshing
                // flag was already cleared above.
                if (isDetached() || getActivity() == null) {
                    return;
                }

                if (reset) {
                    refreshLayout.setRefreshing(false);
                } else {
                    refreshLayout.setLoading(false);
                }

                if (result.isSuccess()) {
                    Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }

                final Map<String, Object> loadData = (Map<String, Object>) result.getData();
                // hasNext turns load-more on or off after each result, so the last page disables
                // paging until a later result says otherwise.
                boolean hasNext = (boolean) loadData.get("hasNext");
                if (!hasNext) {
                    refreshLayout.setLoadMoreEnabled(false);
                } else {
                    refreshLayout.setLoadMoreEnabled(true);
                }

                final List<Book> books = (List<Book>) loadData.get("list");
                // For example, with 20 books shown, a load-more result of 20 appends to make 40,
                // while a refresh result of 20 leaves 20.
                loadData(books, reset);
            }
        });
    }

    private void loadData(final List<Book> books, final boolean reset) {
            // With reset, the list is cleared even when the new list is null, which leaves an
            // empty grid.
            synchronized (this.books) {
                if (reset) {
                    this.books.clear();
                }

                if (books != null) {
                    this.books.addAll(books);
                }

                // The adapter is created on the first call and attached to the grid; the category
                // flags hide the user photo and counters only at this point.
                if (adapter == null) {
                    adapter = new ShelfAdapter(getActivity(), this.books);

                    if (!expCg.isUserListed()) {
                        adapter.hideUserPhoto();
                    }
                    if (!expCg.isLikesListed()) {
                        adapter.hideFirstCounter();
                    }
                    if (!expCg.isCommentsListed()) {
                        adapter.hideSecondCounter();
                    }

                    gridView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }

            }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once the grid has an adapter, counters for all shown books are looked up in
        // BookCounterCache by album number and set on matching books. Books with no cached counter
        // keep their old one, and the grid is redrawn either way.
        if (adapter != null) {
            synchronized (books) {
                if (books != null) {
                    int size = books.size();
                    if (size > 0) {
                        List<String> nbrs = new ArrayList<>();
                        for(Book book : books) {
                            nbrs.add(book.getAlbumNbr());
                        }
                        Map<String, BookCounter> counters = new BookCounterCache().getCounters(nbrs, false);
                        for (int i = 0; i < size; ++i) {
                            Book book = books.get(i);
                            BookCounter counter = counters.get(book.getAlbumNbr());
                            if (counter != null) {
                                book.setCounter(counter);
                            }
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
        // If the spinner still shows though no reset request is pending, it is hidden here.
        if (refreshLayout.isRefreshing() && !refreshing) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        d.a().e();
    }

    private View rootView;
}
