/*
 * Drives the strip under a book's pages. It shows the owner's name and photo, a follow toggle,
 * like and comment counts, a preview of the latest comments, and a comment input with an emoji
 * panel. Views are found in onActivityCreated. The book is then applied by loadBook, either called
 * directly or, after markPending, at the end of onActivityCreated. loadBook sets albumNbr, which
 * every like, counter, comment and cache call keys on. Requests go through a lazily made
 * BookActionHandler with numeric request codes or through plain threads that post back with
 * runOnUiThread.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.emoji.EmojiPanel;
import com.galnovio.emoji.EmojiUtils;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.base.result.ActionResult;
import com.galnovio.wonderfie.book.action.BookActionHandler;
import com.galnovio.wonderfie.book.adapter.MsgAdapter;
import com.galnovio.wonderfie.book.cache.BookCounterCache;
import com.galnovio.wonderfie.book.cache.BookCounters;
import com.galnovio.wonderfie.book.cache.BookLikeTable;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookComment;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.book.view.UserPhotoView;
import com.galnovio.wonderfie.dialog.AppDownloadDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.member.social.FollowApi;
import com.galnovio.wonderfie.member.social.UserCache;
import com.galnovio.wonderfie.sync.LoadCallback;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 相册最底部，包括跳转到评论列表、发送评论、点赞等布局
 * Layout id:
 * <li>{@link R.c#aB}
 * <li>{@link R.c#bc}
 * <li>{@link R.c#z}
 * <li>{@link R.c#s}
 * <li>{@link R.c#C}
 * <li>{@link R.c#aG}
 * <li>{@link R.c#ac}
 */
public class BookBottomFragment extends BaseFragment implements View.OnClickListener {
  private ProgressBar loadingBar;
  private LinearLayout bottomLayout;
  private TextView userNameView;
  private UserPhotoView userPhotoView;
  private TextView followView;
  private View commentContainer;
  private ListView commentListView;
  private MsgAdapter commentAdapter;
  /**
   * Backs the preview adapter. showComments clears and refills this same list rather than
   * replacing it, so the adapter built on it stays valid.
   */
  private List<BookComment> comments;
  EditText commentInput;
  private Button sendButton;
  private ImageView emojiSwitchButton;
  private FrameLayout emojiPanel;
  TextView likeCountView;
  TextView commentCountView;
  ImageView likeButton;

  /**
   * When true, counts come from BookCounters' cache and then a forced load; when false, only from
   * the book's own counter. It defaults to true, so setUseLocalCounter must run before loadBook to
   * change the source.
   */
  private boolean useLocalCounter = true;
  Book book;
  String albumNbr;
  /**
   * Like state read from BookLikeTable in loadLikeState; the like click compares it with the
   * server answer to decide whether the shown count moves up or down.
   */
  boolean liked;
  /**
   * Last counter passed to showCounter; it stays null until a non-null counter arrives.
   */
  BookCounter counter;
  private BookActionHandler requester;
  /**
   * This instance serves only to call loadLatestComments and loadFirstPage for albumNbr.
   */
  private BookComment commentStore = new BookComment();
  /**
   * Set by markPending when a book is given before the views exist; onActivityCreated then calls
   * loadBook with the book stored by setBook.
   */
  private boolean bookPending = false;
  private boolean loaded = false;
  /**
   * Set by the comment refresh action and consumed once by the next onResume.
   */
  private boolean needsRefresh = false;
  /**
   * Guards populating the emoji panel so it happens only on the first emoji-button click.
   */
  private boolean emojiLoaded = false;

  @Override
  protected final int getContentLayoutId() {
    return R.d.j;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // The loading bar and comment container come from this fragment's own view, the rest from the
    // hosting activity's layout, so the activity must contain those ids. A pending book is loaded
    // only after every view field is set, since loadBook writes to them.
    super.onActivityCreated(savedInstanceState);
    loadingBar = (ProgressBar) getView().findViewById(R.c.bh);
    bottomLayout = (LinearLayout) getActivity().findViewById(R.c.aB);
    userNameView = (TextView) getActivity().findViewById(R.c.cb);
    userPhotoView = (UserPhotoView) getActivity().findViewById(R.c.at);
    followView = (TextView) getActivity().findViewById(R.c.bM);
    followView.setOnClickListener(this);
    commentContainer = getView().findViewById(R.c.aI);
    commentListView = (ListView) getActivity().findViewById(R.c.bc);
    // Tapping any preview row opens the full comment page rather than acting on that one comment.
    commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openComments();
      }
    });
    commentInput = (EditText) getActivity().findViewById(R.c.z);
    // Returning false lets the EditText still handle the touch, so its normal focus and keyboard
    // behaviour continue. With login disabled, the download dialog is shown for each touch event
    // received, not only on release.
    commentInput.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        if (MemberUtils.isLoginDisabled()) {
          new AppDownloadDialog(getActivity()).show();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
          // On release, a visible emoji panel is hidden and the switch icon reset to the emoji
          // image.
          if (emojiPanel.getVisibility() == View.VISIBLE) {
            emojiPanel.setVisibility(View.GONE);
            emojiSwitchButton.setImageResource(R.drawable.emoji_switch_emoji);
          }
        }
        return false;
      }
    });
    sendButton = (Button) getActivity().findViewById(R.c.s);
    sendButton.setOnClickListener(this);
    emojiSwitchButton = (ImageView) getActivity().findViewById(R.c.Y);
    emojiSwitchButton.setOnClickListener(this);
    emojiPanel = (FrameLayout) getActivity().findViewById(R.c.C);
    likeCountView = (TextView) getActivity().findViewById(R.c.bR);
    commentCountView = (TextView) getActivity().findViewById(R.c.bJ);
    likeButton = (ImageView) getActivity().findViewById(R.c.ac);
    // The aG view and the like button both report to onClick, which dispatches by view id; aG
    // opens the comment page.
    getActivity().findViewById(R.c.aG).setOnClickListener(this);
    getActivity().findViewById(R.c.ac).setOnClickListener(this);
    if (bookPending) {
      loadBook(book);
    }
  }

  /**
   * Only stores the book. Use it with markPending before the views exist, or call loadBook once
   * they do.
   */
  public final void setBook(Book book) {
    this.book = book;
  }

  public final void markPending() {
    bookPending = true;
  }

  /**
   * Returns null until onActivityCreated has run.
   */
  public final View getBottomLayout() {
    return bottomLayout;
  }

  /**
   * A null book or an empty album number returns early and leaves isLoaded() false. The album
   * number becomes albumNbr, the key for likes, counters and comments, so it must be set before
   * the loads below.
   */
  public final void loadBook(Book book) {
    this.book = book;
    if (this.book == null || TextUtils.isEmpty(this.book.getAlbumNbr())) {
      return;
    }
    loaded = true;
    albumNbr = this.book.getAlbumNbr();
    ((TextView) getActivity().findViewById(R.c.bL)).setText(WFApp.formatRelativeTime(new Date(this.book.getCreateTime())));
    // These loads rely on albumNbr having been set above; refreshFollowButton reads the book's
    // owner directly.
    loadUser();
    loadLikeState();
    loadComments();
    refreshFollowButton();
  }

  public final boolean isLoaded() {
    return loaded;
  }

  /**
   * The owner stored in the book is shown at once, then UserCache.loadUser runs on a background
   * thread. If it returns true and the fragment is still attached, the same User object is shown
   * again on the UI thread.
   */
  private void loadUser() {
    if (book.getOwner() == null) {
      return;
    }
    final UserCache userCache = new UserCache();
    final User user = book.getOwner();
    showUser(user);
    new Thread(new Runnable() {
      @Override
      public void run() {
        if (userCache.loadUser((BaseActivity) getActivity(), user)) {
          if (getActivity() != null && !isDetached()) {
            getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                showUser(user);
              }
            });
          }
        }
      }
    }).start();
  }

  private void showUser(User user) {
    if (user == null) {
      return;
    }
    userNameView.setText(user.getUserName());
    userPhotoView.setUser(user);
  }

  public final void setUseLocalCounter(boolean useLocalCounter) {
    this.useLocalCounter = useLocalCounter;
  }

  /**
   * The like icon comes only from the local BookLikeTable. Counts come from the book when
   * useLocalCounter is false. Otherwise the cached counter is shown first, then a forced load with
   * request code 2015092801 and albumNbr may replace it.
   */
  private void loadLikeState() {
    BookLikeTable table = new BookLikeTable();
    liked = table.isLiked(albumNbr);
    if (liked) {
      likeButton.setImageResource(R.drawable.book_ic_like);
    } else {
      likeButton.setImageResource(R.drawable.book_ic_dislike);
    }
    if (!useLocalCounter) {
      showCounter(book.getCounter());
      return;
    }
    BookCounter counter = BookCounters.getCachedCounter(albumNbr);
    showCounter(counter);
    LoadRequest request = new LoadRequest(albumNbr);
    request.setForce(true);
    getRequester().load(2015092801, request, new ResponseCallback() {
      @Override
      public void onResult(LoadResult result) {
        if (result.isSuccess()) {
          return;
        }
        showCounter((BookCounter) result.getData());
      }
    });
  }

  /**
   * A null counter leaves the shown numbers untouched. Otherwise the counter is remembered and
   * both counts written to the text views. saveCounter then reads those texts back into
   * BookCounterCache, so the views are what gets cached.
   */
  private void showCounter(BookCounter counter) {
    if (counter == null) {
      return;
    }
    this.counter = counter;
    likeCountView.setText(String.valueOf(this.counter.getLikeCount()));
    commentCountView.setText(String.valueOf(this.counter.getCommentCount()));
    saveCounter();
  }

  /**
   * The comment page receives only the album number, under the key albumNbr.
   */
  private void openComments() {
    Bundle data = new Bundle();
    data.putString("albumNbr", albumNbr);
    LaunchRequest request = new LaunchRequest();
    request.setExtras(data);
    openPage(request, BookCommentActivity.class);
  }

  private void loadComments() {
    // Handler() binds to the looper of the calling thread, the UI thread here, and this instance
    // is what getHandler returns to the store.
    final Handler handler = new Handler();
    commentStore.loadLatestComments(albumNbr, new LoadCallback<BookComment>() {
      @Override
      public void onSyncLoaded(List<BookComment> comments) {
        // Each callback checks that the fragment is still attached, since it can arrive after the
        // activity is gone. Cached and synced lists both go through showComments, so whichever
        // arrives last is what is shown.
        if (getActivity() != null && !isDetached()) {
          showComments(comments);
        }
      }

      @Override
      public void onCacheLoaded(List<BookComment> comments) {
        if (getActivity() != null && !isDetached()) {
          showComments(comments);
        }
      }

      @Override
      public void onFinished() {
        if (getActivity() != null && !isDetached()) {
          return;
        }
      }

      @Override
      public void onSyncFailed() {
        if (getActivity() != null && !isDetached()) {
          Toast.makeText(getActivity(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
        }
      }

      @Override
      public Handler getHandler() {
        return handler;
      }
    });
  }

  /**
   * Shows at most two comments; for a list of 5, subList(0, 2) keeps the first two. A null or
   * empty list hides both the container and the list view. The adapter is built once on the first
   * call and only notified afterwards. The loading bar is hidden after the first result of any
   * size.
   */
  private void showComments(List<BookComment> comments) {
    if (this.comments == null) {
      this.comments = new ArrayList<BookComment>();
    } else {
      this.comments.clear();
    }
    if (comments != null) {
      List<BookComment> listToShow;
      if (comments.size() > 2) {
        // subList is a view over the caller's list, but addAll copies its elements, so
        // this.comments does not depend on that list afterwards.
        listToShow = comments.subList(0, 2);
      } else {
        listToShow = comments;
      }
      this.comments.addAll(listToShow);
    }
    if (commentAdapter == null) {
      commentAdapter = new MsgAdapter(this.comments);
      commentAdapter.setLayoutId(R.d.o);
      commentListView.setAdapter(commentAdapter);
    } else {
      commentAdapter.notifyDataSetChanged();
    }
    if (loadingBar.getVisibility() == View.VISIBLE) {
      loadingBar.setVisibility(View.GONE);
    }
    if (this.comments.size() == 0) {
      commentContainer.setVisibility(View.GONE);
      commentListView.setVisibility(View.GONE);
    } else {
      commentContainer.setVisibility(View.VISIBLE);
      commentListView.setVisibility(View.VISIBLE);
    }
    CommonUtils.setListViewHeight(commentListView);
  }

  @Override
  public void onClick(View v) {
    // Like, send and follow each require a logged-in session. Without one they cast the hosting
    // activity to MemberLoginBaseActivity and show its login dialog, so the host must be of that
    // type.
    int id = v.getId();
    if (id == R.c.ac) {
      if (!MemberSession.getInstance().isLoggedIn()) {
        MemberLoginBaseActivity form = (MemberLoginBaseActivity) getActivity();
        form.showLoginDialog();
        return;
      }
      // The animation starts before the request, so it plays whatever the outcome.
      Animation anim = AnimationUtils.loadAnimation(getActivity(), R.a.a);
      likeButton.startAnimation(anim);
      LoadRequest request = new LoadRequest(book);
      request.setForce(true);
      getRequester().load(2015092803, request, new ResponseCallback() {
        @Override
        public void onResult(LoadResult result) {
          if (result.isSuccess()) {
            Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
            return;
          }
          boolean like = (Boolean) result.getData();
          // The count starts from the remembered counter's like count, or 0 without one. With
          // liked false and the answer true it rises, 7 to 8. With liked true and the answer false
          // it falls, 7 to 6. When they agree it stays. The result is written to the view and
          // cached by saveCounter.
          int count = 0;
          if (counter != null) {
            count = counter.getLikeCount();
          } else if (!like && liked) {
            // without a counter, an undone like starts from the user's own like
            count = 1;
          }
          if (like) {
            likeButton.setImageResource(R.drawable.book_ic_like);
            if (!liked) {
              count++;
            }
          } else {
            likeButton.setImageResource(R.drawable.book_ic_dislike);
            if (liked) {
              count--;
            }
          }
          likeCountView.setText(String.valueOf(count));
          saveCounter();
        }
      });
    } else if (id == R.c.aG) {
      openComments();
    } else if (id == R.c.s) {
      if (!MemberSession.getInstance().isLoggedIn()) {
        MemberLoginBaseActivity form = (MemberLoginBaseActivity) getActivity();
        form.showLoginDialog();
        return;
      }
      // Empty input sends nothing and shows no feedback.
      String commentStr = commentInput.getText().toString();
      if (!TextUtils.isEmpty(commentStr)) {
        // Request code 2015092802 carries the album number and raw text under albumNbr and
        // comment. It is forced and shows progress.
        LoadRequest commentDataRequest = new LoadRequest();
        commentDataRequest.setForce(true);
        commentDataRequest.setShowProgress(true);
        Bundle payload = new Bundle();
        payload.putString("albumNbr", albumNbr);
        payload.putString("comment", commentStr);
        commentDataRequest.setPayload(payload);
        getRequester().load(2015092802, commentDataRequest, new ResponseCallback() {
          @Override
          public void onResult(LoadResult result) {
            if (result.isSuccess()) {
              Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
              return;
            }
            // After a send, the comment count is the cached counter's count plus one, or the shown
            // number plus one without a cache entry, e.g. 4 becomes 5. Integer.valueOf throws
            // NumberFormatException if the view holds non-numeric text.
            commentInput.setText("");
            BookCounter counter = BookCounters.getCachedCounter(albumNbr);
            if (counter != null) {
              commentCountView.setText(String.valueOf(counter.getCommentCount() + 1));
            } else {
              int commentCount = Integer.valueOf(commentCountView.getText().toString()) + 1;
              commentCountView.setText(commentCount + "");
            }
            saveCounter();
            // The result data is taken as the new comment list and replaces the preview.
            showComments((List<BookComment>) result.getData());
          }
        });
      }
    } else if (id == R.c.bM) {
      // With login disabled, the download dialog is shown before any other check; a book without
      // an owner does nothing.
      if (MemberUtils.isLoginDisabled()) {
        new AppDownloadDialog(getActivity()).show();
        return;
      }
      if (book == null || book.getOwner() == null) {
        return;
      }
      if (!MemberSession.getInstance().isLoggedIn()) {
        MemberLoginBaseActivity form = (MemberLoginBaseActivity) getActivity();
        form.showLoginDialog();
        return;
      }
      // Progress is shown while a background thread asks isFollowed and then calls the opposite
      // action. The UI thread then refreshes the button and dismisses the progress.
      WFApp.getInstance().showProgress(getActivity(), getString(R.string.wf_basic_loading), false);
      new Thread(new Runnable() {
        public void run() {
          User owner = book.getOwner();
          FollowApi followApi = new FollowApi();
          if (followApi.isFollowed(owner.getUserId())) {
            new FollowApi().unfollow((BaseActivity) getActivity(), owner.getUserId());
          } else {
            new FollowApi().follow((BaseActivity) getActivity(), owner.getUserId());
          }
          if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                refreshFollowButton();
                WFApp.getInstance().dismissProgress();
              }
            });
          }
        }
      }).start();
    } else if (id == R.c.Y) {
      if (MemberUtils.isLoginDisabled()) {
        new AppDownloadDialog(getActivity()).show();
        return;
      }
      if (!emojiLoaded) {
        emojiLoaded = true;
        EmojiPanel.populatePanel(emojiPanel, new EmojiPanel.OnEmojiClickListener() {
          @Override
          public void onEmojiSelected(CharSequence emoji) {
            // With no selection, getSelectionStart returns -1 and the emoji is appended; otherwise
            // it is inserted at the cursor. The cursor is read again after insertion, which moves
            // it past the emoji, then restored after applyEmoji runs on the field.
            int selStart = commentInput.getSelectionStart();
            Editable editableText = commentInput.getEditableText();
            if (selStart < 0) {
              editableText.append(emoji);
            } else {
              editableText.insert(selStart, emoji);
            }
            selStart = commentInput.getSelectionStart();
            EmojiUtils.applyEmoji(commentInput);
            commentInput.setSelection(selStart);
          }

          @Override
          public void onDelete() {
            // Delete is sent as a KEYCODE_DEL key press so the field removes text before the
            // cursor as a keyboard delete would.
            KeyEvent evt = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            commentInput.onKeyDown(KeyEvent.KEYCODE_DEL, evt);
          }
        });
      }
      // When the panel is visible, it is hidden, focus returns to the input, the icon becomes the
      // emoji image and the keyboard is toggled. Otherwise the panel is shown, the keyboard hidden
      // via bottomLayout and the icon switched to the keyboard image.
      if (emojiPanel.getVisibility() == View.VISIBLE) {
        emojiPanel.setVisibility(View.GONE);
        commentInput.setFocusable(true);
        commentInput.setFocusableInTouchMode(true);
        commentInput.requestFocus();
        emojiSwitchButton.setImageResource(R.drawable.emoji_switch_emoji);
        DeviceInfo.toggleKeyboard();
      } else {
        emojiPanel.setVisibility(View.VISIBLE);
        DeviceInfo.hideKeyboard(bottomLayout);
        emojiSwitchButton.setImageResource(R.drawable.emoji_switch_kb);
      }
    }
  }

  /**
   * Reads both counts back from the text views, so those views must already hold numbers;
   * Integer.parseInt throws on empty or non-numeric text. The values are stored under albumNbr.
   */
  final void saveCounter() {
    BookCounterCache cache = new BookCounterCache();
    int like = Integer.parseInt(likeCountView.getText().toString());
    int comment = Integer.parseInt(commentCountView.getText().toString());
    cache.updateLikeAndComment(albumNbr, like, comment);
  }

  /**
   * Created once with the current activity and reused for every request code.
   */
  private BookActionHandler getRequester() {
    if (requester == null) {
      requester = new BookActionHandler(getActivity());
    }
    return requester;
  }

  @Override
  protected final void onActionReceived(Context context, Intent intent) {
    super.onActionReceived(context, intent);
    String action = intent.getAction();
    AppLog.info(getClass(), action);
    // The refresh action only sets needsRefresh, leaving the reload to onResume.
    if (action.equals("com.galnovio.wonderfie.action.book.comment.refresh")) {
      needsRefresh = true;
      return;
    }
    if (ActionResult.SUCCESS.equals(action)) {
      // nbrs and list are parallel: nbrs[i] is the album number for list[i]. If nbrs is [a, b] and
      // this book is b, list.get(1) is shown; a missing number gives -1 and nothing changes.
      List<String> nbrs = intent.getStringArrayListExtra("nbrs");
      List<BookCounter> list = intent.getParcelableArrayListExtra("list");
      // The book's album number is the same key as albumNbr.
      int nbrIndex = nbrs.indexOf(book.getAlbumNbr());
      if (nbrIndex >= 0) {
        showCounter(list.get(nbrIndex));
      }
    }
  }

  @Override
  protected final void registerActions(IntentFilter filter) {
    super.registerActions(filter);
    // These two actions are added to whatever the base class registers, and both arrive in
    // onActionReceived.
    addAction("com.galnovio.wonderfie.action.book.comment.refresh", filter);
    addAction(ActionResult.SUCCESS, filter);
  }

  @Override
  public void onResume() {
    super.onResume();
    // After a refresh action, counters are reloaded from the book or BookCounters' cache,
    // depending on useLocalCounter, and comments from the store's first page. The follow button is
    // refreshed on every resume, so a change made elsewhere shows on return.
    if (needsRefresh) {
      needsRefresh = false;
      if (!useLocalCounter) {
        if (book != null) {
          showCounter(book.getCounter());
        }
      } else {
        BookCounter counter = BookCounters.getCachedCounter(albumNbr);
        showCounter(counter);
      }
      List<BookComment> comments = commentStore.loadFirstPage(albumNbr);
      showComments(comments);
    }
    refreshFollowButton();
  }

  /**
   * Does nothing before onActivityCreated. Hiding drops the keyboard, plays R.a.d and sets GONE
   * only when the animation ends, so the strip stays visible while it runs. Showing sets VISIBLE
   * first so R.a.c can be seen.
   */
  public final void toggleBottomLayout() {
    if (bottomLayout == null) {
      return;
    }
    if (bottomLayout.getVisibility() == View.VISIBLE) {
      DeviceInfo.hideKeyboard(bottomLayout);
      Animation anim = AnimationUtils.loadAnimation(getActivity(), R.a.d);
      anim.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          bottomLayout.setVisibility(View.GONE);
        }
      });
      bottomLayout.startAnimation(anim);
    } else {
      bottomLayout.setVisibility(View.VISIBLE);
      Animation anim = AnimationUtils.loadAnimation(getActivity(), R.a.c);
      bottomLayout.startAnimation(anim);
    }
  }

  /**
   * Hidden without an owner. Otherwise the label, colour and background follow
   * FollowApi.isFollowed for the owner's id. The button is hidden again when the logged-in user's
   * number equals that id, so it never shows on the user's own book.
   */
  final void refreshFollowButton() {
    if (book == null || book.getOwner() == null) {
      followView.setVisibility(View.GONE);
    } else {
      followView.setVisibility(View.VISIBLE);
      User owner = book.getOwner();
      FollowApi followApi = new FollowApi();
      if (followApi.isFollowed(owner.getUserId())) {
        followView.setText(R.string.wf_follow_ing);
        followView.setTextColor(getActivity().getResources().getColor(R.b.b));
        followView.setBackgroundResource(R.drawable.user_list_btn_follow);
      } else {
        followView.setText(R.string.wf_follow_add);
        followView.setTextColor(getActivity().getResources().getColor(R.b.c));
        followView.setBackgroundResource(R.drawable.user_list_btn_not_follow);
      }
      if (MemberSession.getInstance().isLoggedIn()
          && MemberSession.getInstance().getUserNbr().equals(owner.getUserId())) {
        followView.setVisibility(View.GONE);
      }
    }
  }
}
