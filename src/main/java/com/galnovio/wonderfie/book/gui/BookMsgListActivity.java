/*
 * Lists book notice messages in a pull-to-refresh list with load-more paging, and each row opens
 * BookActivity for its message's book. msgPager fetches pages and reports them through two
 * LoadCallback instances built by common: refreshCallback replaces msgs, and loadMoreCallback
 * appends to it. Both callbacks share msgs and a single MessageAdapter, which is created on the
 * first delivered page and only notified after that. A first refresh starts automatically from a
 * post on the layout.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.adapter.MessageAdapter;
import com.galnovio.wonderfie.book.cache.BookMsgCache;
import com.galnovio.wonderfie.book.object.BookItem;
import com.galnovio.wonderfie.account.ActivityStack;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.sync.LoadCallback;
import com.galnovio.wonderfie.view.CustomRefreshLayout;
import com.galnovio.wonderfie.view.OnLoadMoreListener;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 书本的通告消息列表页面
 */
public class BookMsgListActivity extends BaseActivity {
    /**
     * 列表组件
     */
    private ListView msgListView;
    /**
     * 通告消息容器
     */
    private List<BookItem> msgs;
    /**
     * 列表适配器
     */
    private MessageAdapter msgAdapter;
    /**
     * 通告消息表
     */
    private BookItem msgPager = new BookItem();
    /**
     * The callbacks hand this out through getHandler; new Handler() binds to the looper of the
     * thread that constructs the activity.
     */
    private Handler uiHandler = new Handler();
    private CustomRefreshLayout refreshLayout;

    public BookMsgListActivity() {
        msgs = new ArrayList<>();
    }

    @Override
    protected final int getLayoutId() {
        return R.d.B;
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.wf_book_newmsg);
    }

    @Override
    protected final void initViews(Bundle state) {
        refreshLayout = (CustomRefreshLayout) findViewById(R.c.bn);
        msgListView = (ListView) findViewById(R.c.be);
        msgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                // The row position indexes msgs, and BookActivity receives that message book's
                // album_nbr.
                BookItem msg = msgs.get(position);
                Bundle bundle = new Bundle();
                LaunchRequest launchRequest = new LaunchRequest();
                launchRequest.setExtras(bundle);
                bundle.putString("album_nbr", msg.getBook().getAlbumNbr());
                startWithOptionsClass(launchRequest, BookActivity.class);
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                msgPager.loadNewMessages(refreshCallback);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public final void onLoadMore() {
                msgPager.loadOlderMessages(loadMoreCallback);
            }
        });

        // The post runs the first refresh from the view's message queue after initViews returns.
        // The spinner is set by hand because no pull gesture started it.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                msgPager.loadNewMessages(refreshCallback);
            }
        });
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_bookbasic_msg);
    }

    @Override
    public void onBackPressed() {
        // super runs first, so the activity is already finishing; the home page is then started
        // only when ActivityStack does not hold it.
        super.onBackPressed();
        // 首页不在任务栈中时，返回首页
        if(!ActivityStack.getInstance().hasActivity(WFApp.getInstance().getHomeActivityClass())) {
            startWithOptionsClass(null, WFApp.getInstance().getHomeActivityClass());
        }
    }

    /**
     * Two callbacks are built once by common; the flag decides between replacing and appending,
     * and which spinner onFinished stops.
     */
    private LoadCallback<BookItem> refreshCallback = common(true);

    private LoadCallback<BookItem> loadMoreCallback = common(false);

    /**
     * 下拉刷新（refresh为true）或加载更多时的回调
     */
    private LoadCallback<BookItem> common(final boolean refresh) {
        return new LoadCallback<BookItem>() {
            @Override
            public final Handler getHandler() {
                return uiHandler;
            }

            @Override
            public final void onCacheLoaded(List<BookItem> pager) {
                // Each callback checks isFinishing, so late results leave a closing activity
                // untouched.
                if (isFinishing()) {
                    return;
                }
                // A refresh clears msgs first, so its page replaces the list, while load-more
                // appends. Example: with 20 rows shown, a load-more page of 20 gives 40, but a
                // refresh page of 20 gives 20.
                if (refresh) {
                    msgs.clear();
                }
                if (pager != null) {
                    msgs.addAll(pager);
                }
                // The adapter is created on the first page, whichever callback delivers it.
                if (msgAdapter == null) {
                    msgAdapter = new MessageAdapter(msgs);
                    msgListView.setAdapter(msgAdapter);
                } else {
                    msgAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public final void onSyncLoaded(List<BookItem> pager) {
                if (isFinishing()) {
                    return;
                }
                if (refresh) {
                    // Only a refresh that brings updated data marks all messages read; onCacheLoaded
                    // does not.
                    BookMsgCache.markAllRead();
                    msgs.clear();
                }
                if (pager != null) {
                    msgs.addAll(pager);
                }
                if (msgAdapter == null) {
                    msgAdapter = new MessageAdapter(msgs);
                    msgListView.setAdapter(msgAdapter);
                } else {
                    msgAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public final void onSyncFailed() {
                // A failed sync only shows a network error toast, and only when the activity is
                // not finishing.
                if (!isFinishing()) {
                    Toast.makeText(BookMsgListActivity.this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public final void onFinished() {
                if (isFinishing()) {
                    return;
                }
                // In both paths, load-more stays enabled only while msgPager.hasMoreMessages() is
                // true.
                if (refresh) {
                    // A refresh stops the pull spinner, and load-more stops the loading footer.
                    refreshLayout.setRefreshing(false);
                    AppLog.info(this.getClass(),
                            "canloadMore:" + msgPager.hasMoreMessages());
                    refreshLayout.setLoadMoreEnabled(msgPager.hasMoreMessages());
                } else {
                    refreshLayout.setLoading(false);
                    refreshLayout.setLoadMoreEnabled(msgPager.hasMoreMessages());
                }
            }
        };
    }
}
