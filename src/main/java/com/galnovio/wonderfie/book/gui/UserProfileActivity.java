/*
 * Shows the profile of the User passed in the "user" intent extra: photo, name, book, like,
 * follower and following counts, a follow button, a chat button and a user_album fragment.
 * initViews binds the views and routes five of them to onClick. onResume first paints from
 * whatever the caches hold, then starts a background thread that refreshes the user cache, the
 * count cache and the follow list. When one of these steps reports success, the thread posts
 * refreshUserStats or updateFollowButtons back to the UI thread. onClick either toggles follow
 * state on a worker thread or opens another screen with this user attached.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.view.UserPhotoView;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.gui.UserFollowerActivity;
import com.galnovio.wonderfie.member.gui.UserFollowingActivity;
import com.galnovio.wonderfie.member.object.MemberStats;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.member.social.FollowApi;
import com.galnovio.wonderfie.member.social.UserCache;
import com.galnovio.wonderfie.member.social.UserCountCache;
import com.galnovio.wonderfiebook.R;

public class UserProfileActivity extends MemberLoginBaseActivity implements View.OnClickListener {

    private TextView followButton, nameView, bookCountView;
    private TextView likeCountView, followerCountView, followingCountView;
    private View chatButton, likeListButton, followingButton, followerButton;
    private UserPhotoView photoView;
    /**
     * Set from the "user" intent extra in initViews and read by every handler; a launch without
     * that extra fails in onResume when getUserName is called on null.
     */
    User user;

    @Override
    protected final String getTitleText() {
        return getString(R.string.wf_member_user_profile);
    }

    @Override
    protected final int getLayoutId() {
        return R.d.W;
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        this.user = getIntent().getParcelableExtra("user");
        this.photoView = (UserPhotoView) findViewById(R.c.as);
        // The photo is display-only here, so taps on it do nothing.
        this.photoView.setClickable(false);
        this.nameView = (TextView) findViewById(R.c.bT);
        this.followButton = (TextView) findViewById(R.c.bM);
        this.chatButton = findViewById(R.c.aE);
        this.bookCountView = (TextView) findViewById(R.c.bF);
        this.likeCountView = (TextView) findViewById(R.c.bQ);
        this.followerCountView = (TextView) findViewById(R.c.bO);
        this.followingCountView = (TextView) findViewById(R.c.bN);
        this.likeListButton = findViewById(R.c.av);
        this.followingButton = findViewById(R.c.E);
        this.followerButton = findViewById(R.c.D);
        this.followButton.setOnClickListener(this);
        this.chatButton.setOnClickListener(this);
        this.likeListButton.setOnClickListener(this);
        this.followingButton.setOnClickListener(this);
        this.followerButton.setOnClickListener(this);

        // Added only on first creation; after a configuration change the fragment manager restores
        // "user_album" itself, and replacing it again would discard the restored fragment.
        if (savedInstanceState == null) {
            UserAlbumFragment userAlbumFragment = new UserAlbumFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.c.aL, userAlbumFragment, "user_album")
                    .commit();
        }
    }

    /**
     * Hides both buttons when the logged-in member is viewing their own profile. Otherwise the
     * follow button always shows, with its text and background taken from FollowApi.isFollowed,
     * and chat is visible only while that user is followed. It touches views, so every caller runs
     * it on the UI thread.
     */
    final void updateFollowButtons() {
        if (MemberSession.getInstance().isLoggedIn() && MemberSession.getInstance().getUserNbr().equals(this.user.getUserId())) {
            this.followButton.setVisibility(View.GONE);
            this.chatButton.setVisibility(View.GONE);
        } else {
            FollowApi followApi = new FollowApi();
            if (followApi.isFollowed(this.user.getUserId())) {
                this.followButton.setText(R.string.wf_follow_ing);
                this.followButton.setBackgroundResource(R.drawable.user_btn_follow);
                this.chatButton.setVisibility(View.VISIBLE);
            } else {
                this.followButton.setText(R.string.wf_follow_add);
                this.followButton.setBackgroundResource(R.drawable.user_btn_not_follow);
                this.chatButton.setVisibility(View.GONE);
            }
            this.followButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paints immediately from cached data so the screen is filled before any network work
        // finishes.
        this.photoView.setUser(this.user);
        this.nameView.setText(this.user.getUserName());
        updateFollowButtons();
        refreshUserStats();
        // Refresh the cached profile, counters and follow list in the background.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                UserCache cache = new UserCache();
                // The network load happens only when the user is not cached yet. A failed load
                // shows a short toast.
                if (cache.getUser(UserProfileActivity.this.user.getUserId()) == null) {
                    if (!cache.loadUser(UserProfileActivity.this, UserProfileActivity.this.user)) {
                        // The load can finish after the user has left, so the toast is posted to
                        // the UI thread and skipped if the activity is finishing.
                        UserProfileActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                if (!UserProfileActivity.this.isFinishing()) {
                                    Toast.makeText(UserProfileActivity.this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
                new UserCountCache();
                // Stats are repainted only when fetchUserCount returns true; otherwise the values
                // painted at the start of onResume stay.
                if (UserCountCache.fetchUserCount(UserProfileActivity.this, UserProfileActivity.this.user.getUserId())) {
                    UserProfileActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            UserProfileActivity.this.refreshUserStats();
                        }
                    });
                }
                // The follow list is synced only for a logged-in session. Because of
                // short-circuiting, syncFollowList runs only while FollowApi.isFinished() returns
                // false, and the buttons repaint only when the sync returns true.
                if (MemberSession.getInstance().isLoggedIn()) {
                    new FollowApi();
                    new FollowApi();
                    if (!FollowApi.isFinished() && FollowApi.syncFollowList()) {
                        UserProfileActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                UserProfileActivity.this.updateFollowButtons();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * With no cached MemberStats for this user, the four count views keep their previous text.
     * This method sets view text, so it must run on the UI thread.
     */
    final void refreshUserStats() {
        MemberStats userStats = new UserCountCache().getUserCount(this.user.getUserId());
        if (userStats != null) {
            this.bookCountView.setText(String.valueOf(userStats.getBookCount()));
            this.followingCountView.setText(String.valueOf(userStats.getFollowingCount()));
            this.followerCountView.setText(String.valueOf(userStats.getFollowerCount()));
            this.likeCountView.setText(String.valueOf(userStats.getLikeCount()));
        }
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_user_profile);
    }

    @Override
    public void onClick(View v) {
        // Each branch below is chosen by the id of the clicked view. An id that matches none of
        // the branches, such as a chat tap that fails its login checks, does nothing.
        int id = v.getId();
        if (id == R.c.bM) {
            // A logged-out member gets the login dialog instead of a follow request.
            if (MemberSession.getInstance().isLoggedIn()) {
                WFApp.getInstance().showProgress(this, getString(R.string.wf_basic_loading), false);
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        // Reads the current follow state on the worker thread and does the
                        // opposite. The outcome of follow or unfollow is not checked; the UI
                        // simply re-reads state and counts afterwards.
                        if (new FollowApi().isFollowed(UserProfileActivity.this.user.getUserId())) {
                            new FollowApi().unfollow(UserProfileActivity.this, UserProfileActivity.this.user.getUserId());
                        } else {
                            new FollowApi();
                            FollowApi.follow(UserProfileActivity.this, UserProfileActivity.this.user.getUserId());
                        }
                        UserProfileActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                // Dismissed first, on the UI thread, whether or not the request
                                // succeeded.
                                WFApp.getInstance().dismissProgress();
                                UserProfileActivity.this.updateFollowButtons();
                                UserProfileActivity.this.refreshUserStats();
                            }
                        });
                    }
                }).start();
            } else {
                showLoginDialog();
            }
        } else if (id == R.c.E) {
            // The following and follower screens receive the whole User under the same "user" key
            // that this activity reads.
            LaunchRequest request = new LaunchRequest();
            Bundle bundle = new Bundle();
            bundle.putParcelable("user", this.user);
            request.setExtras(bundle);
            startWithOptionsClass(request, UserFollowingActivity.class);
        } else if (id == R.c.D) {
            LaunchRequest request = new LaunchRequest();
            Bundle bundle = new Bundle();
            bundle.putParcelable("user", this.user);
            request.setExtras(bundle);
            startWithOptionsClass(request, UserFollowerActivity.class);
        } else if (id == R.c.av) {
            // The member's own likes open BookLikeListActivity with no extras. Anyone else's likes
            // open UserBookLikeListActivity, which receives the user.
            if (MemberSession.getInstance().isLoggedIn() && MemberSession.getInstance().getUserNbr().equals(this.user.getUserId())) {
                startWithOptionsClass(null, BookLikeListActivity.class);
            } else {
                LaunchRequest request = new LaunchRequest();
                Bundle bundle = new Bundle();
                bundle.putParcelable("user", this.user);
                request.setExtras(bundle);
                startWithOptionsClass(request, UserBookLikeListActivity.class);
            }
        } else if (id == R.c.aE 
                && MemberSession.getInstance().isLoggedIn() 
                && !MemberSession.getInstance().getUserNbr().equals(this.user.getUserId())) {
            // Reached only for a logged-in member viewing someone else. The chat activity is
            // started by its class-name string and receives the user id under "ChatId".
            LaunchRequest request = new LaunchRequest();
            Bundle bundle = new Bundle();
            bundle.putString("ChatId", this.user.getUserId());
            request.setExtras(bundle);
            startWithOptionsName(request, "com.galnovio.wonderfiemsg.gui.ChatActivity");
        }
    }
}
