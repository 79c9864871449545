/*
 * Shows the followers of the user passed in the "user" intent extra as a pull-to-refresh list,
 * backed by a FollowStore for that user's id. A header pull calls refreshFollowers with
 * refreshCallback, which clears the shared users list and refills it from cached and then synced
 * results; a footer pull calls loadMoreFollowers with loadMoreCallback, which appends. Both paths
 * feed updateList, which builds the adapter over users on first use, and onLoadFinished, which
 * enables pulling up and shows the footer when the store reports more pages. Tapping a row opens
 * the member profile for the logged-in user's own entry and the user profile screen for anyone
 * else.
 */
package com.galnovio.wonderfie.member.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.c.a.b.d_2;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.adapter.UserListAdapter;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.member.social.FollowStore;
import com.galnovio.wonderfie.sync.LoadCallback;
import com.galnovio.wonderfie.view.PullToRefreshView;
import com.galnovio.wonderfiemember.R;

import java.util.ArrayList;
import java.util.List;

/**
 * User's follower list.
 */

public class UserFollowerActivity extends MemberLoginBaseActivity {

    private View emptyView;
    private PullToRefreshView refreshView;
    private ListView listView;
    private UserListAdapter adapter;

    /**
     * Shared by both callbacks and handed to the adapter; every clear and append runs in a block
     * synchronized on this list.
     */
    private List<User> users = new ArrayList<>();
    private User user;
    private FollowStore followStore;
    /**
     * Created while the activity is constructed, so it is bound to that thread's looper; both
     * callbacks return it from getHandler.
     */
    private Handler handler = new Handler();

    /**
     * Header-refresh callback: each delivery replaces the listed rows instead of appending to
     * them.
     */
    private LoadCallback<User> refreshCallback = new LoadCallback<User>() {
        private List<User> result;
        // Cached rows are shown first; the empty view is left as it is until a sync result
        // arrives.
        @Override
        public void onCacheLoaded(List<User> result) {
            if (isFinishing()) {
                return;
            }
            this.result = result;
            synchronized (users) {
                users.clear();
            }
            updateList(result);
        }

        // Replaces the cached rows with the synced ones; zero users swaps the list for the empty
        // view, and any later non-empty sync swaps them back.
        @Override
        public void onSyncLoaded(List<User> result) {
            if (isFinishing()) {
                return;
            }
            this.result = result;
            synchronized (users) {
                users.clear();
            }
            updateList(result);
            if (users.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                refreshView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                refreshView.setVisibility(View.VISIBLE);
            }
        }

        // Ends the header's refresh state after onLoadFinished has updated the footer.
        @Override
        public void onFinished() {
            onLoadFinished();
            refreshView.onRefreshComplete();
        }

        @Override
        public void onSyncFailed() {
            showNetworkError();
        }

        @Override
        public Handler getHandler() {
            return handler;
        }
    };

    /**
     * Load-more callback: results are appended after the rows already listed, and neither the
     * empty view nor the header state is touched.
     */
    private LoadCallback<User> loadMoreCallback = new LoadCallback<User>() {
        private List<User> result;
        @Override
        public void onCacheLoaded(List<User> result) {
            if (isFinishing()) {
                return;
            }
            this.result = result;
            updateList(result);
        }

        @Override
        public void onSyncLoaded(List<User> result) {
            if (isFinishing()) {
                return;
            }
            this.result = result;
            updateList(result);
        }

        @Override
        public void onFinished() {
            onLoadFinished();
        }

        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public void onSyncFailed() {
            showNetworkError();
        }
    };

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_follow_follower);
    }

    @Override
    protected String getPageName() {
        return getString(R.string.wf_follow_follower);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.user_follow_list;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The store is keyed by the id of the user whose followers are listed, which need not be
        // the logged-in member.
        user = intent.getParcelableExtra("user");
        followStore = new FollowStore(user.getUserId());

        refreshView = (PullToRefreshView) findViewById(R.id.pull_refresh_view);
        emptyView = findViewById(R.id.empty_view);
        refreshView.setOnScrollListener(new com.c.a.b.f.c(d_2.a()));
        listView = (ListView) findViewById(android.R.id.list);
        // The footer stays hidden until onLoadFinished sees that more pages may follow.
        refreshView.hideFooter();
        refreshView.setOnRefreshListener(new PullToRefreshView.RefreshListener() {
            @Override
            public void onHeaderRefresh() {
                refreshData();
            }
            @Override
            public void onFooterRefresh() {
                loadMoreData();
            }
        });
        listView.setSelection(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                User user = (User) parent.getItemAtPosition(position);
                // The session's user number is compared with the tapped user's id only when logged
                // in; a match opens MemberProfileActivity, anything else launches the profile
                // screen by class name with the tapped user under "user".
                if (MemberSession.getInstance().isLoggedIn() && MemberSession.getInstance().getUserNbr()
                    .equals(user.getUserId())) {
                    startActivity2(MemberProfileActivity.class);
                } else {
                    Bundle extras = new Bundle();
                    LaunchRequest launchRequest = new LaunchRequest();
                    launchRequest.setExtras(extras);
                    extras.putParcelable("user", user);
                    startWithOptionsName(launchRequest, "com.galnovio.wonderfie.book.gui.UserProfileActivity");
                }
            }
        });
        // Starts the first header refresh 200 ms after setup, posted on a handler created here on
        // the activity's thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshView.startHeaderRefresh();
            }
        }, 200);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped before the first load has built the adapter; otherwise the adapter reloads its
        // following data and redraws the rows already shown.
        if (null != adapter) {
            adapter.reloadFollowing();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        d_2.a().e();
    }

    /**
     * Both loads do nothing when no user came with the intent.
     */
    private void refreshData() {
        if (user != null) {
            followStore.refreshFollowers(refreshCallback);
        }
    }

    private void loadMoreData() {
        if (user != null) {
            followStore.loadMoreFollowers(loadMoreCallback);
        }
    }

    /**
     * A null result adds no rows but still refreshes the adapter. The first call creates the
     * adapter over the shared users list and attaches it; later calls only notify it, so rows must
     * be in users before this runs.
     */
    private void updateList(List<User> result) {
        synchronized (users) {
            if (null != result) {
                users.addAll(result);
            }
            if (null == adapter) {
                adapter = new UserListAdapter(this, users);
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs after either kind of load; hasMore decides both whether pulling up is enabled and
     * whether the footer is shown.
     */
    private void onLoadFinished() {
        if (isFinishing()) {
            return;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // The footer is shown once the store reports that more pages may follow.
        boolean hasMore = followStore.hasMore();
        refreshView.setPullUpEnabled(hasMore);
        if (hasMore) {
            refreshView.showFooter();
        }
    }

    /**
     * A failure reported while the activity is finishing shows no toast.
     */
    private void showNetworkError() {
        if (isFinishing()) {
            return;
        }
        Toast.makeText(this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
    }

}
