/*
 * Shows the comment thread of one album, identified by the "albumNbr" intent extra, under a header
 * row that holds the comment count. initViews wires everything: cached counters and a forced
 * counter load (request 2015092801) fill the header, the swipe layout drives
 * loader.loadLatestComments through refreshCallback and loader.loadOlderComments through
 * loadMoreCallback, and the send button posts request 2015092802. Every path changes the single
 * comments list wrapped by MsgAdapter, clearing it for refresh and send and appending to it for
 * load-more, then notifies the adapter. The emoji panel and the soft keyboard take turns under
 * emojiSwitch, and ActionResult.SUCCESS broadcasts update the count while the screen is open.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galnovio.emoji.EmojiPanel;
import com.galnovio.emoji.EmojiPanel.OnEmojiClickListener;
import com.galnovio.emoji.EmojiUtils;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.base.result.ActionResult;
import com.galnovio.wonderfie.book.action.BookActionHandler;
import com.galnovio.wonderfie.book.adapter.MsgAdapter;
import com.galnovio.wonderfie.book.cache.BookCounterCache;
import com.galnovio.wonderfie.book.cache.BookCounters;
import com.galnovio.wonderfie.book.object.BookComment;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.dialog.AppDownloadDialog;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.sync.LoadCallback;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.view.CustomRefreshLayout;
import com.galnovio.wonderfie.view.OnLoadMoreListener;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;

public class BookCommentActivity extends MemberLoginBaseActivity {
    /**
     * Paging loader shared by both callbacks; after each load, hasMoreComments() decides whether
     * load-more stays enabled.
     */
    private BookComment loader = new BookComment();
    /**
     * Created on the thread that builds the activity and returned from both callbacks'
     * getHandler().
     */
    private Handler handler = new Handler();

    String albumNbr;

    private CustomRefreshLayout refreshLayout;
    ListView listView;
    /**
     * Backing list handed to MsgAdapter once; the callbacks change its contents in place rather
     * than replacing it, so the adapter keeps seeing the same list object.
     */
    List<BookComment> comments = new ArrayList<>();
    MsgAdapter adapter;
    TextView countView;
    EditText commentInput;
    FrameLayout emojiPanel;
    ImageView emojiSwitch;
    private Button sendButton;

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_book_explore_cmt);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.book_comment_activity;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // Key for every load, payload and broadcast match on this screen; getStringExtra gives
        // null if the extra is absent.
        albumNbr = getIntent().getStringExtra("albumNbr");

        refreshLayout = (CustomRefreshLayout) findViewById(R.id.refresh_layout);
        listView = (ListView) findViewById(R.id.list_view);

        // Header row built in code: a 20dp square comment icon followed by the count text, padded
        // 10dp on all sides. It is added as a ListView header before any adapter is set, which
        // older platform versions require, and it takes list position 0.
        LinearLayout titleLayout = new LinearLayout(this);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        int margin = CommonUtils.dpToPx(this, 10.0F);
        titleLayout.setPadding(margin, margin, margin, margin);
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.book_ic_comment);
        countView = new TextView(this);
        countView.setTextColor(Color.BLACK);
        countView.setPadding(CommonUtils.dpToPx(this, 5.0F), 0, 0, 0);
        int iv_margin = CommonUtils.dpToPx(this, 20.0F);
        titleLayout.addView(imageView, iv_margin, iv_margin);
        titleLayout.addView(countView);
        listView.addHeaderView(titleLayout);
        // Shows the cached count at once; with no cache entry the text stays empty until a load or
        // broadcast supplies a counter.
        updateCommentCount(BookCounters.getCachedCounter(albumNbr));

        // Forced counter load for this album; its callback hands the result data to
        // updateCommentCount, which ignores a null counter.
        LoadRequest request = new LoadRequest(albumNbr);
        request.setForce(true);
        BookActionHandler action = new BookActionHandler(this);
        action.load(2015092801, request, new ResponseCallback() {
            @Override
            public void onResult(LoadResult result) {
                if (!result.isSuccess()) {
                    BookCounter cts = (BookCounter) result.getData();
                    updateCommentCount(cts);
                }
            }
        });

        // Pull-to-refresh fetches the newest page through refreshCallback, which replaces the
        // whole list.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loader.loadLatestComments(albumNbr, refreshCallback);
            }
        });

        // Load-more fetches older comments through loadMoreCallback, which appends to the list.
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loader.loadOlderComments(albumNbr, loadMoreCallback);
            }
        });

        // Posted so it runs once the layout is attached; the spinner is turned on by hand because
        // a load started from code does not pass through onRefresh.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loader.loadLatestComments(albumNbr, refreshCallback);
            }
        });

        commentInput = (EditText) findViewById(R.id.comment_input);
        // On finger-up while the emoji panel is open, this hides the panel and restores the emoji
        // icon, or shows the download dialog when login is disabled. Returning false lets the
        // EditText still handle the touch, so it gains focus and places the cursor as usual.
        // emojiPanel is assigned at the end of initViews, before any touch can arrive.
        commentInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (emojiPanel.getVisibility() == View.VISIBLE) {
                        if (MemberUtils.isLoginDisabled()) {
                            new AppDownloadDialog(BookCommentActivity.this).show();
                        } else {
                            emojiPanel.setVisibility(View.GONE);
                            emojiSwitch.setImageResource(R.drawable.emoji_switch_emoji);
                        }
                    }
                }
                return false;
            }
        });

        sendButton = (Button) findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Guests get the login dialog and nothing is sent; empty text is dropped silently.
                if (!MemberSession.getInstance().isLoggedIn()) {
                    showLoginDialog();
                    return;
                }

                final String content = commentInput.getText().toString();
                if (TextUtils.isEmpty(content)) {
                    return;
                }

                // Forced request with a progress indicator, carrying the album number and the
                // comment text in its payload Bundle.
                LoadRequest loadRequest = new LoadRequest();
                loadRequest.setForce(true);
                loadRequest.setShowProgress(true);
                Bundle payload = new Bundle();
                payload.putString("albumNbr", albumNbr);
                payload.putString("comment", content);
                loadRequest.setPayload(payload);
                BookActionHandler action = new BookActionHandler(BookCommentActivity.this);
                action.load(2015092802, loadRequest, new ResponseCallback() {
                    @Override
                    public void onResult(LoadResult result) {
                        if (result.isSuccess()) {
                            Toast.makeText(BookCommentActivity.this, result.getMessage(), Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }
                        WFApp.getInstance().sendAppBroadcast("com.galnovio.wonderfie.action.book.comment.refresh", null);
                        // Clear comment input
                        commentInput.setText("");
                        // The new count is the cached count plus one when a cache entry exists,
                        // otherwise the shown text plus one with empty text read as 0. For
                        // example, cached 7 shows 8, and no cache with an empty header shows 1.
                        BookCounter ct = BookCounters.getCachedCounter(albumNbr);
                        if (ct != null) {
                            countView.setText(String.valueOf(ct.getCommentCount() + 1));
                        } else {
                            String shown = countView.getText().toString();
                            countView.setText(String.valueOf((TextUtils.isEmpty(shown) ? 0 : Integer.parseInt(shown)) + 1));
                        }
                        // The result data replaces the list just as a refresh does; a null result
                        // leaves the list empty.
                        comments.clear();
                        List<BookComment> loaded = (List<BookComment>) result.getData();
                        if (loaded != null) {
                            comments.addAll(loaded);
                        }
                        if (adapter == null) {
                            adapter = new MsgAdapter(comments);
                            listView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        // Scrolls back to the header row; the header text was set to a number just
                        // above, so parsing it for the cache update gets that number.
                        listView.setSelection(0);
                        // update the cached comment count
                        new BookCounterCache().updateCommentCount(albumNbr, Integer.parseInt(countView.getText()
                                .toString()));
                    }
                });

            }
        });

        emojiSwitch = (ImageView) findViewById(R.id.emoji_switch);
        emojiSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MemberUtils.isLoginDisabled()) {
                    AppDownloadDialog dlg = new AppDownloadDialog(BookCommentActivity.this);
                    dlg.show();
                    return;
                }

                // The panel is populated on the first tap only; emojiInitialized keeps later taps
                // from building it again.
                if (!emojiInitialized) {
                    emojiInitialized = true;
                    EmojiPanel.populatePanel(emojiPanel, new OnEmojiClickListener() {
                        @Override
                        public void onEmojiSelected(final CharSequence emoji) {
                            // Inserts at the cursor, or appends when there is no selection and
                            // getSelectionStart returns -1.
                            int index = commentInput.getSelectionStart();
                            Editable editable = commentInput.getEditableText();
                            if (index < 0) {
                                editable.append(emoji);
                            } else {
                                editable.insert(index, emoji);
                            }

                            // The cursor position after the insertion is read before applyEmoji
                            // runs over the field, and put back afterwards.
                            int cursor = commentInput.getSelectionStart();
                            EmojiUtils.applyEmoji(commentInput);
                            commentInput.setSelection(cursor);
                        }

                        @Override
                        public void onDelete() {
                            // Sends a synthetic DEL key-down so deletion goes through the
                            // EditText's own key handling, as a backspace press would.
                            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                            commentInput.onKeyDown(KeyEvent.KEYCODE_DEL, event);
                        }

                    });
                }
                // The same button toggles between the two modes depending on whether the panel is
                // currently visible.
                if (emojiPanel.getVisibility() == View.VISIBLE) {
                    switchToKeyboard();
                } else {
                    showEmojiPanel();
                }
            }
        });
        emojiPanel = (FrameLayout) findViewById(R.id.emoji_panel);
    }

    /**
     * A null counter leaves the current text untouched.
     */
    private void updateCommentCount(BookCounter cts) {
        if (cts == null)
            return;
        countView.setText("" + cts.getCommentCount());
    }

    @Override
    protected String getPageName() {
        return getString(R.string.ga_comment);
    }

    @Override
    protected void onIntentReceived(Context context, Intent intent) {
        super.onIntentReceived(context, intent);
        String action = intent.getAction();
        // The broadcast carries parallel lists: "nbrs" holds album numbers and "list" holds the
        // counters at the same indices. With nbrs [A, B] and albumNbr B, ind is 1 and
        // counters.get(1) is shown; an album that is not listed gives -1 and no change.
        if (ActionResult.SUCCESS.equals(action)) {
            List<String> nbrs = intent.getStringArrayListExtra("nbrs");
            List<BookCounter> counters = intent.getParcelableArrayListExtra("list");
            int ind = nbrs.indexOf(albumNbr);
            if (ind >= 0) {
                updateCommentCount(counters.get(ind));
            }
        }
    }

    @Override
    protected void onRegisterActions(IntentFilter intentFilter) {
        super.onRegisterActions(intentFilter);
        // Adds ActionResult.SUCCESS to the filter the base class builds, so onIntentReceived
        // receives those broadcasts.
        addAction(ActionResult.SUCCESS, intentFilter);
    }

    /**
     * Used for first load and pull-to-refresh. Both onCacheLoaded and onSyncLoaded replace the whole
     * list. Every method returns early once the activity is finishing, so a late result never
     * touches a closing screen.
     */
    private LoadCallback<BookComment> refreshCallback = new LoadCallback<BookComment>() {
        @Override
        public void onCacheLoaded(List<BookComment> list) {
            if (isFinishing())
                return;

            comments.clear();
            if (list != null) {
                comments.addAll(list);
            }
            if (adapter == null) {
                adapter = new MsgAdapter(comments);
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onSyncLoaded(List<BookComment> list) {
            if (isFinishing())
                return;

            comments.clear();
            if (list != null) {
                comments.addAll(list);
            }
            if (adapter == null) {
                adapter = new MsgAdapter(comments);
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onFinished() {
            if (isFinishing())
                return;

            refreshLayout.setRefreshing(false);
            AppLog.info(getClass(), "canloadMore:" + loader.hasMoreComments());
            // Re-evaluated after every refresh. Load-more stays available only while the loader
            // reports hasMoreComments().
            refreshLayout.setLoadMoreEnabled(loader.hasMoreComments());

        }

        @Override
        public void onSyncFailed() {
            if (isFinishing())
                return;

            Toast.makeText(BookCommentActivity.this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public Handler getHandler() {
            return handler;
        }
    };

    /**
     * Used for load-more: both load methods append to the existing list instead of clearing it, so
     * older comments follow the ones already shown. onFinished ends the footer loading state and
     * re-checks hasMoreComments().
     */
    private LoadCallback<BookComment> loadMoreCallback = new LoadCallback<BookComment>() {
        @Override
        public void onCacheLoaded(List<BookComment> list) {
            if (isFinishing())
                return;

            if (list != null) {
                comments.addAll(list);
            }
            if (adapter == null) {
                adapter = new MsgAdapter(comments);
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onSyncLoaded(List<BookComment> list) {
            if (isFinishing())
                return;

            if (list != null) {
                comments.addAll(list);
            }
            if (adapter == null) {
                adapter = new MsgAdapter(comments);
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onFinished() {
            if (isFinishing())
                return;

            refreshLayout.setLoading(false);
            refreshLayout.setLoadMoreEnabled(loader.hasMoreComments());
        }

        @Override
        public void onSyncFailed() {
            if (isFinishing())
                return;

            Toast.makeText(BookCommentActivity.this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public Handler getHandler() {
            return handler;
        }
    };

    /**
     * Set on the first emoji-switch tap, once the panel has been populated.
     */
    boolean emojiInitialized = false;

    /**
     * Shows the panel, hides the soft keyboard and swaps the switch to the keyboard icon, so the
     * icon names what the next tap brings up.
     */
    private void showEmojiPanel() {
        emojiPanel.setVisibility(View.VISIBLE);
        DeviceInfo.hideKeyboard(commentInput);
        emojiSwitch.setImageResource(R.drawable.emoji_switch_kb);
    }

    /**
     * The reverse of showEmojiPanel: hides the panel, makes the input focusable and focused,
     * restores the emoji icon, then toggles the soft keyboard through DeviceInfo.
     */
    private void switchToKeyboard() {
        emojiPanel.setVisibility(View.GONE);
        commentInput.setFocusable(true);
        commentInput.setFocusableInTouchMode(true);
        commentInput.requestFocus();
        emojiSwitch.setImageResource(R.drawable.emoji_switch_emoji);
        DeviceInfo.toggleKeyboard();
    }
}
