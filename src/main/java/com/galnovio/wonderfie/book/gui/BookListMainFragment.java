/*
 * Shows the user's book shelf for one tag: a child BookListFragment holds the books, while this
 * fragment owns the tag title, the login box, a message entry and a multi-select action bar. The
 * current tag is read from BookTagSync into tagSeq and tagName by loadTagState, and refreshTag
 * pushes that pair to the title and the child list. Login, logout, broadcast actions and the tag
 * picker result all change the tag through that same path. When the child enters multi-select, a
 * temporary TitleBar replaces the title, and four action views are enabled from the selected
 * books. onActivityCreated sets bookListFragment, titleView and msgEntry, which the later
 * callbacks read.
 */
package com.galnovio.wonderfie.book.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.galnovio.wonderfie.book.action.BookCommandHandler;
import com.galnovio.wonderfie.book.cache.BookMsgCache;
import com.galnovio.wonderfie.book.cache.BookTagCache;
import com.galnovio.wonderfie.book.cache.PresetBookCache;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookTagSync;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.gui.TitleButton;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.source.mag.MagazineTemplateActivity;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 书本主页面
 * 包括标签栏、标签菜单、书本列表
 */
public class BookListMainFragment extends BaseFragment implements View.OnClickListener {
    /**
     * 当前标签id
     * -1认为是全部标签，是它的一个特例
     */
    private int tagSeq;
    /**
     * 当前标签名
     */
    private String tagName;
    /**
     * 当前标签文本
     */
    private TextView titleView;
    /**
     * 消息列表入口
     */
    private RelativeLayout msgEntry;
    /**
     * 消息列表入口是否因为标题栏而被隐藏
     */
    private boolean bannerHidden = false;

    /**
     * The fragment listens for login and logout; the login box below still covers the logged-out
     * case when the host allows it.
     */
    @Override
    protected final boolean wantsAccountEvents() {
        return true;
    }

    @Override
    protected final int getContentLayoutId() {
        return R.d.z;
    }

    @Override
    protected final boolean hasLeftIcon() {
        return true;
    }

    @Override
    protected final boolean hasCustomTitleBar() {
        return true;
    }

    @Override
    protected final void initState() {
        // The config value must equal the exact string "enable"; then only button 0 is added,
        // otherwise buttons 1 and 2, so onTitleButtonClick never sees 0 together with 1 or 2.
        if("enable".equals(ConfigManager.getInstance().getString("WonderfieBook", "myBookToExplore"))) {
            addTitleButton(new TitleButton(0, getString(R.string.wf_book_explore), 0));
        } else {
            addTitleButton(new TitleButton(1, "", R.drawable.basic_menu_feedback));
            addTitleButton(new TitleButton(2, "", R.drawable.book_menu_add));
        }
    }

    @Override
    protected final void onTitleButtonClick(int buttonId) {
        if(0 == buttonId) {
            openPage(null, BookExplore2Activity.class);
            reportResourceEvent(R.string.ga_bookbasic_bookexplore);
        } else if(1 == buttonId) {
            // Logged-out users get the login dialog instead; the host activity is cast to
            // MemberLoginBaseActivity, so this branch relies on the fragment being hosted by one.
            if(MemberSession.getInstance().isLoggedIn()) {
                try {
                    // The feedback page is found by class name at run time; if the class cannot be
                    // loaded, the exception is only printed and no page opens.
                    Class<?> feedbackClass = Class.forName("com.galnovio.wonderfie.gui.FeedBackActivity");
                    openPage(null, feedbackClass);
                    reportResourceEvent(R.string.ga_home_feedback);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                ((MemberLoginBaseActivity) getActivity()).showLoginDialog();
                reportResourceEvent(R.string.ga_member_login);
            }
        } else if(2 == buttonId) {
            openPage(null, MagazineTemplateActivity.class);
            reportResourceEvent(R.string.ga_make);
        }
    }

    @Override
    protected final View.OnClickListener getTitleClickListener() {
        return new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The tag picker does not open while the multi-select title bar is shown.
                if(bookListFragment != null && isTitleBarShown()) {
                    return;
                }

                Bundle bundle = new Bundle();
                bundle.putInt("tag_seq", BookTagSync.getSelectedSeq());
                LaunchRequest launchRequest = new LaunchRequest();
                launchRequest.setExtras(bundle);
                // Request code 14109 routes the picked tag back to the first branch of
                // onActivityResult.
                launchRequest.setRequestCode(14109);
                openPage(launchRequest, BookTagActivity.class);
            }
        };
    }

    private PresetBookCache shelfStore;
    /**
     * 书本列表Fragment
     */
    BookListFragment bookListFragment;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        shelfStore = new PresetBookCache();

        // This must run before the child list is built, because tagSeq is passed to it as the
        // tag_seq argument and read by updateBookList.
        loadTagState();

        LinearLayout loginBox = (LinearLayout) getView().findViewById(R.c.aQ);
        // The login box shows only when the user is logged out and disableMyBookLogin is not
        // exactly "true"; a missing value counts as not "true".
        if (!MemberSession.getInstance().isLoggedIn() && !"true".equals(ConfigManager.getInstance().getString("WonderfieBook", "disableMyBookLogin"))) {
            loginBox.setVisibility(View.VISIBLE);
        } else {
            loginBox.setVisibility(View.GONE);
        }
        Button loginButton = (Button) getView().findViewById(R.c.n);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ((MemberLoginBaseActivity) getActivity()).showLoginDialog();
                reportResourceEvent(R.string.ga_member_login);
            }
        });

        // On first creation the child list is added under the tag "albummine". After recreation
        // the fragment manager has already restored it, so it is looked up by the same tag instead
        // of being replaced, which keeps its state.
        if (savedInstanceState == null) {
            bookListFragment = new BookListFragment();
            Bundle arguments = new Bundle();
            arguments.putInt("tag_seq", tagSeq);
            arguments.putBoolean("need_add", true);
            bookListFragment.setArguments(arguments);
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.c.aO, bookListFragment, "albummine")
                    .commit();
        } else {
            bookListFragment = (BookListFragment) getChildFragmentManager()
                    .findFragmentByTag("albummine");
        }

        // If the lookup finds nothing, everything below is skipped: no callbacks, no title text,
        // no action listeners, and msgEntry stays unset.
        if (null == bookListFragment) {
            return;
        }

        updateBookList();

        // 设置书本进入多选状态的回调
        bookListFragment.setMessageHandler(new MessageHandler() {
            @Override
            public final void handle(Message msg) {
                // 编辑模式顶部标题栏
                TitleBar selectTitleBar = new TitleBar() {
                    @Override
                    public final void buildButtons() {
                        addTitleButton(new TitleButton(100, getString(R.string.wf_basic_select_all), 0));
                    }

                    @Override
                    public final void onButtonClick(int id) {
                        // 全选
                        if(id == 100) {
                            reportResourceEvent(R.string.ga_select_all);

                            // The count and button states below are read after selectAll,
                            // from getSelectedBooks.
                            bookListFragment.selectAll();
                            TitleBar titleBar = getTitleBar();
                            if (titleBar == null) {
                                return;
                            }
                            List<MyBook> books = bookListFragment.getSelectedBooks();
                            int size = 0;
                            if (books != null) {
                                size = books.size();
                            }
                            titleBar.setTitle(getString(R.string.wf_basic_selected, size));

                            if (getTitleBar() == null) {
                                return;
                            }
                            // Enabling rule used by all three handlers. hasData is true once any
                            // book is selected; canShare turns false if any selected id is
                            // negative or the list is null. R.c.t, R.c.q and R.c.m need both
                            // flags, while R.c.l needs only hasData. Example: ids 5 and -2 give
                            // canShare false, so only R.c.l stays enabled.
                            boolean canShare = true;
                            boolean hasData = false;
                            books = bookListFragment.getSelectedBooks();
                            if (books != null) {
                                for (Iterator<MyBook> ite = books.iterator(); ite.hasNext(); ) {
                                    hasData = true;
                                    if (ite.next().getId() < 0) {
                                        canShare = false;
                                        break;
                                    }
                                }
                            } else {
                                canShare = false;
                            }
                            if ((!canShare) || (!hasData)) {
                                getView().findViewById(R.c.t)
                                        .setEnabled(false);
                                getView().findViewById(R.c.q)
                                        .setEnabled(false);
                                getView().findViewById(R.c.m)
                                        .setEnabled(false);
                            } else {
                                getView().findViewById(R.c.t)
                                        .setEnabled(true);
                                getView().findViewById(R.c.q)
                                        .setEnabled(true);
                                getView().findViewById(R.c.m)
                                        .setEnabled(true);
                            }
                            getView().findViewById(R.c.l)
                                    .setEnabled(hasData);
                        }
                    }

                    @Override
                    public final void onBack() {
                        if (bookListFragment != null) {
                            bookListFragment.resetSelection();
                        }
                    }
                };
                selectTitleBar.setRightIcon(R.drawable.basic_ic_title_close);
                showTitleBar(selectTitleBar);
                // R.c.j is shown together with the select bar and hidden again in hideTitleBar.
                getView().findViewById(R.c.j)
                        .setVisibility(View.VISIBLE);
                // The message entry is hidden while the select bar is up; bannerHidden records
                // this so hideTitleBar can show it again.
                if (msgEntry.getVisibility() == View.VISIBLE) {
                    bannerHidden = true;
                    msgEntry.setVisibility(View.GONE);
                }

                TitleBar titleBar = getTitleBar();
                if (titleBar == null) {
                    return;
                }
                // The title starts from the books already selected when the mode opens, and shows
                // 0 if getSelectedBooks returns null.
                List<MyBook> books = bookListFragment.getSelectedBooks();
                int size = 0;
                if (books != null) {
                    size = books.size();
                }
                titleBar.setTitle(getString(R.string.wf_basic_selected, size));

                if (getTitleBar() == null) {
                    return;
                }
                boolean canShare = true;
                boolean hasData = false;
                books = bookListFragment.getSelectedBooks();
                if (books != null) {
                    for (Iterator<MyBook> ite = books.iterator(); ite.hasNext(); ) {
                        hasData = true;
                        if (ite.next().getId() < 0) {
                            canShare = false;
                            break;
                        }
                    }
                } else {
                    canShare = false;
                }
                if ((!canShare) || (!hasData)) {
                    getView().findViewById(R.c.t)
                            .setEnabled(false);
                    getView().findViewById(R.c.q)
                            .setEnabled(false);
                    getView().findViewById(R.c.m)
                            .setEnabled(false);
                } else {
                    getView().findViewById(R.c.t)
                            .setEnabled(true);
                    getView().findViewById(R.c.q)
                            .setEnabled(true);
                    getView().findViewById(R.c.m)
                            .setEnabled(true);
                }
                getView().findViewById(R.c.l)
                        .setEnabled(hasData);
            }
        });
        // 多选模式下选定/取消选定书本时，更新标题与按钮的可用情况
        bookListFragment.setPickCallback(new MessageHandler() {
            @Override
            public final void handle(Message msg) {
                // Runs on each pick or unpick: the title is updated to the new count, and the
                // action views are re-enabled by the same rule as in the select-all handler.
                TitleBar titleBar = getTitleBar();
                if (titleBar != null) {
                    List<MyBook> books = bookListFragment.getSelectedBooks();
                    int size = 0;
                    if (books != null) {
                        size = books.size();
                    }
                    titleBar.setTitle(getString(R.string.wf_basic_selected, size));
                }

                if (getTitleBar() == null) {
                    return;
                }
                boolean canShare = true;
                boolean hasData = false;
                List<MyBook> books = bookListFragment.getSelectedBooks();
                if (books != null) {
                    for (Iterator<MyBook> ite = books.iterator(); ite.hasNext(); ) {
                        hasData = true;
                        if (ite.next().getId() < 0) {
                            canShare = false;
                            break;
                        }
                    }
                } else {
                    canShare = false;
                }
                if ((!canShare) || (!hasData)) {
                    getView().findViewById(R.c.t)
                            .setEnabled(false);
                    getView().findViewById(R.c.q)
                            .setEnabled(false);
                    getView().findViewById(R.c.m)
                            .setEnabled(false);
                } else {
                    getView().findViewById(R.c.t)
                            .setEnabled(true);
                    getView().findViewById(R.c.q)
                            .setEnabled(true);
                    getView().findViewById(R.c.m)
                            .setEnabled(true);
                }
                getView().findViewById(R.c.l)
                        .setEnabled(hasData);
            }
        });

        titleView = getTitleView();
        // Shows the name that loadTagState looked up for the current seq.
        titleView.setText(tagName);

        // These four views and msgEntry are all dispatched by id in this fragment's onClick.
        getView().findViewById(R.c.t).setOnClickListener(this);
        getView().findViewById(R.c.q).setOnClickListener(this);
        getView().findViewById(R.c.m).setOnClickListener(this);
        getView().findViewById(R.c.l).setOnClickListener(this);

        msgEntry = (RelativeLayout) getView().findViewById(R.c.bx);
        msgEntry.setOnClickListener(this);

        // Sets the message entry's starting visibility from the unread state.
        updateMsgBanner();
    }

    @Override
    public final void onLogin() {
        // Login resets the selected tag to -1, the all-books case, then reloads the name and
        // refreshes both the title and the list.
        BookTagSync.setSelectedSeq(-1);
        getView().findViewById(R.c.aQ).setVisibility(View.GONE);
        loadTagState();
        refreshTag();
    }

    @Override
    public final void onLogout() {
        BookTagSync.setSelectedSeq(-1);
        // After logout the login box shows again unless disableMyBookLogin is exactly "true", the
        // same check used in onActivityCreated.
        getView().findViewById(R.c.aQ).setVisibility("true".equals(ConfigManager.getInstance().getString("WonderfieBook", "disableMyBookLogin")) ? View.GONE : View.VISIBLE);
        loadTagState();
        refreshTag();
    }

    private void loadTagState() {
        tagSeq = BookTagSync.getSelectedSeq();
        // The name comes from BookTagCache for the seq stored in BookTagSync, so the two fields
        // always change together.
        tagName = new BookTagCache().getTagName(tagSeq);
    }

    private void refreshTag() {
        if (titleView != null) {
            titleView.setText(tagName);
        }
        // The child gets the prepended books for the new tag first, and then the tag seq itself
        // through restoreTagSeq.
        if (bookListFragment != null) {
            updateBookList();
            bookListFragment.restoreTagSeq(tagSeq);
        }
    }

    /**
     * 更新显示的书本列表，通常用于切换标签时刷新书本列表
     */
    private void updateBookList() {
        // Any tag other than -1 passes null, which clears the prepended books.
        if(-1 == tagSeq) {
            // “全部”标签下显示畅读书
            bookListFragment.setPrependedBooks((List) PresetBookCache.getVisibleLocalBooks());
        } else {
            bookListFragment.setPrependedBooks((List) null);
        }
    }

    /**
     * 根据最新数据，隐藏或显示消息入口
     */
    private void updateMsgBanner() {
        // For logged-out users msgEntry keeps whatever visibility it already has.
        if(!MemberSession.getInstance().isLoggedIn()) return;
        if (BookMsgCache.hasUnreadAlbumMessages()) {
            // While the select bar is shown, an unread message only sets bannerHidden, and
            // hideTitleBar reveals the entry later.
            if (this.isTitleBarShown()) {
                bannerHidden = true;
            } else {
                msgEntry.setVisibility(View.VISIBLE);
            }
        } else {
            // With nothing unread the entry is hidden and the deferred flag cleared, so
            // hideTitleBar will not show it.
            bannerHidden = false;
            msgEntry.setVisibility(View.GONE);
        }
    }

    @Override
    public final void hideTitleBar() {
        super.hideTitleBar();
        // Leaving multi-select hides R.c.j and restores the message entry only if it was hidden on
        // account of the select bar.
        getView().findViewById(R.c.j).setVisibility(View.GONE);
        if (bannerHidden) {
            bannerHidden = false;
            msgEntry.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the title's tag picker (14109): the picked name and seq become current and are
        // saved to BookTagSync before the refresh.
        if (requestCode == 14109
                && resultCode == Activity.RESULT_OK) {
            if (titleView == null) {
                return;
            }

            if (data == null) {
                return;
            }

            Bundle extras = data.getExtras();
            if (extras == null) {
                return;
            }
            tagName = extras.getString("name");
            tagSeq = extras.getInt("tag_seq");
            BookTagSync.setSelectedSeq(tagSeq);
            reportResourceEventWithExtra(R.string.ga_bookbasic_bookshelf_switchtag, tagName);

            refreshTag();
        } else if (requestCode == 14001 && resultCode == Activity.RESULT_OK) {
            if (bookListFragment == null) {
                return;
            }

            tagName = data.getExtras().getString("name");
            tagSeq = data.getExtras().getInt("tag_seq");
            updateBookList();
            bookListFragment.requestTagAssignment(tagSeq, new MessageHandler() {
                @Override
                public final void handle(Message msg) {
                    hideTitleBar();
                    // The toast uses the tag name that came back in the result extras.
                    Toast.makeText(getActivity(), getString(R.string.wf_book_tag_addbook_finish, tagName), Toast.LENGTH_SHORT).show();
                    BookTagSync.setSelectedSeq(tagSeq);  // 让标签页切换到这个子标签
                    refreshTag();  // 将刚刚加的书本显示在这个子标签页
                }
            });
        }
    }

    @Override
    protected final void onActionReceived(Context context, Intent intent) {
        String action = intent.getAction();
        // Add and delete reload the tag from BookTagSync and refresh the whole list. Update hands
        // the parcelled books to the child, and msg only rechecks the banner.
        if ("com.galnovio.wonderfie.action.book.add".equals(action)
                || "com.galnovio.wonderfie.action.book.delete".equals(action)) {
            loadTagState();
            refreshTag();
        } else if ("com.galnovio.wonderfie.action.book.update".equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // If the extras lack the "books" key this is null, and it is passed on unchanged.
                ArrayList<MyBook> books = extras
                        .getParcelableArrayList("books");
                if (null != bookListFragment) {
                    bookListFragment.syncBooks(books);
                }
            }
        } else if ("com.galnovio.wonderfie.action.book.msg".equals(action)) {
            updateMsgBanner();
        }
    }

    @Override
    protected final void registerActions(IntentFilter intentFilter) {
        // These are exactly the four actions that onActionReceived handles.
        addAction("com.galnovio.wonderfie.action.book.add", intentFilter);
        addAction("com.galnovio.wonderfie.action.book.delete", intentFilter);
        addAction("com.galnovio.wonderfie.action.book.update", intentFilter);
        addAction("com.galnovio.wonderfie.action.book.msg", intentFilter);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.c.t || id == R.c.q) {
            // R.c.t and R.c.q both send load 2014 style request 2015040801 with the selected
            // books; only sharePublic differs, true for R.c.t and false for R.c.q.
            boolean share = (id == R.c.t);
            List<MyBook> books = bookListFragment.getSelectedBooks();
            // Nothing is sent when no book is selected.
            if (books != null && books.size() > 0) {
                Map<String, Object> payload = new HashMap<>();
                payload.put("sharePublic", share);
                payload.put("books", books);
                LoadRequest loadRequest = new LoadRequest(payload);
                loadRequest.setShowProgress(true);
                loadRequest.setForce(true);
                // A final copy of the flag, so the callback can include it in the report.
                final boolean shareFlag = share;
                new BookCommandHandler(getActivity()).load(2015040801,
                        loadRequest, new ResponseCallback() {
                            @Override
                            public void onResult(LoadResult result) {
                                // On success only the result message is shown. Otherwise the
                                // select bar closes, the child redraws, and the event is reported
                                // with the flag.
                                if (result.isSuccess()) {
                                    Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                                } else {
                                    hideTitleBar();
                                    if (bookListFragment != null) {
                                        bookListFragment.notifyDataChanged();
                                    }
                                    reportResourceEventWithExtra(R.string.ga_bookbasic_sharepublic, "isShare:" + shareFlag);
                                }
                            }
                        });
            }
        } else if (id == R.c.m) {
            List<MyBook> books = bookListFragment.getSelectedBooks();
            if (books != null && books.size() > 0) {
                Bundle bundle = new Bundle();
                // The picker opens with tag_seq -1 and request code 14001; onActivityResult
                // applies its result to the current selection.
                bundle.putInt("tag_seq", -1);
                LaunchRequest launchRequest = new LaunchRequest();
                launchRequest.setExtras(bundle);
                launchRequest.setRequestCode(14001);
                openPage(launchRequest, BookTagSelectActivity.class);
                reportResourceEvent(R.string.ga_bookbasic_booktag);
            }
        } else if (id == R.c.l) {
            if (bookListFragment != null) {
                // The child shows its own delete confirmation. Once it calls back, the prepended
                // books are refreshed and multi-select closes.
                bookListFragment.confirmDelete(new MessageHandler() {
                    @Override
                    public final void handle(Message msg) {
                        updateBookList();
                        hideTitleBar();
                    }
                });
            }
        } else if (id == R.c.bx) {
            openPage(null, BookMsgListActivity.class);
        }
    }

    @Override
    public final boolean canGoBack() {
        // Back first closes the multi-select bar and is consumed; the default handling runs only
        // when no select bar is shown.
        if (isTitleBarShown()) {
            hideTitleBar();
            return true;
        }
        return super.canGoBack();
    }
}
