/*
 * Shows the books of one tag in a grid with pull-to-refresh and lets the user open, select, delete
 * or re-tag them. onActivityCreated reads the arguments, wires both refresh layouts to loadBooks
 * and posts the first startRefresh. Each load result refills bookList with prependedBooks followed
 * by the loaded data, and the first result creates the adapter. Every server action goes through
 * getRequestSender().load with a request code and a ResponseCallback. selectAll,
 * requestTagAssignment, confirmDelete and resetSelection use the adapter without a null check, so
 * they should only be called after the first load result has arrived.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.c.a.b.d_2;
import com.c.a.b.f.c;
import com.galnovio.wonderfie.book.action.BookCommandHandler;
import com.galnovio.wonderfie.book.adapter.BookShelfAdapter;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.source.mag.MagazineTemplateActivity;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import com.galnovio.wonderfie.view.GridViewWithHeaderAndFooter;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays album list that can be loaded by specified tag
 */
public class BookListFragment extends BaseFragment {

    /**
     * Created by the first loadBooks result and set back to null in onDestroy, so it is null
     * before the first load and after destruction.
     */
    BookShelfAdapter adapter;
    /**
     * Stays -1 only when the fragment has no arguments; if arguments exist but lack "tag_seq",
     * Bundle.getInt gives 0. It is sent with every load, and restoreTagSeq replaces it.
     */
    int tagSeq = -1;
    /**
     * Mode 0 installs the click and long-click handlers. Mode 2 or 3 makes a newly created adapter
     * preselect selectedIds. The value is also handed to the adapter.
     */
    private int mode = 0;
    private CustomGridRefreshLayout gridRefreshLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private GridViewWithHeaderAndFooter gridView;
    private BookCommandHandler requestSender;
    /**
     * Reused across loads: it is cleared and refilled in place, and the adapter is built from it
     * only once.
     */
    private List<MyBook> bookList;
    /**
     * Placed ahead of the loaded books on every load, so a change takes effect on the next
     * refresh.
     */
    private List<MyBook> prependedBooks;
    /**
     * Read only when the adapter is first created in mode 2 or 3; use updateSelection to change
     * the selection afterwards.
     */
    private List<Integer> selectedIds;
    /** Used to control the add item in gridview */
    private boolean needAdd = false;
    /**
     * Receives one Message per long click, with arg1 set to tagSeq and obj set to the book.
     */
    MessageHandler messageHandler;
    /**
     * Given to the adapter as its listener, but only when the adapter is created.
     */
    private MessageHandler pickCallback;

    /**
     * When the field is null, a new BookCommandHandler bound to the current activity is built for
     * that call.
     */
    private BookCommandHandler getRequestSender() {
        return requestSender == null ? new BookCommandHandler(getActivity()) : requestSender;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return LayoutInflater.from(getActivity()).inflate(R.d.w, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            tagSeq = args.getInt("tag_seq");

            if (args.containsKey("mode")) {
                mode = args.getInt("mode");
            }
            if(args.containsKey("need_add")) {
                needAdd = args.getBoolean("need_add", false);
            }
        }

        gridRefreshLayout = (CustomGridRefreshLayout) getView().findViewById(R.c.bj);
        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.c.bk);
        // The grid is looked up in the activity rather than in this fragment's view, so it must be
        // in the activity's hierarchy when this runs.
        gridView = (GridViewWithHeaderAndFooter) getActivity().findViewById(R.c.I);

        gridRefreshLayout.attachGridView(gridView, true);
        gridRefreshLayout.setScrollListener(new c(d_2.a()));
        gridRefreshLayout.setLoadMoreEnabled(false);

        // One listener serves both layouts, so pulling either one reloads. The layout shows its
        // own indicator, so this calls loadBooks directly rather than startRefresh.
        SwipeRefreshLayout.OnRefreshListener pull2RefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadBooks();
            }
        };

        gridRefreshLayout.setOnRefreshListener(pull2RefreshListener);
        swipeRefreshLayout.setOnRefreshListener(pull2RefreshListener);

        // Posting defers the first load to the view's message queue, so setRefreshing runs after
        // the layout is attached.
        gridRefreshLayout.post(new Runnable() {

            @Override
            public void run() {
                startRefresh();
            }
        });

        // In modes other than 0, no item listeners are installed here; interaction goes through
        // the listener handed to the adapter.
        if (mode == 0) {
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A position whose item is null opens the template page instead of a book
                    // page.
                    if (adapter.getItem(position) != null) {
                        MyBook book = (MyBook) adapter.getItem(position);
                        if (book == null) return;
                        Bundle extras = new Bundle();
                        // The book's id is passed to BookActivity under the key "album_seq".
                        extras.putInt("album_seq", book.getId());
                        LaunchRequest request = new LaunchRequest();
                        request.setExtras(extras);
                        openPage(request, BookActivity.class);
                    } else {
                        openPage(null, MagazineTemplateActivity.class);
                        reportResourceEvent(R.string.ga_make);
                    }

                }
            });

            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // A long click marks the book selected, switches the adapter to mode 2 and
                    // informs messageHandler. Returning true consumes the event, so the normal
                    // click does not also fire.
                    Object obj = adapter.getItem(position);
                    if (obj != null) {
                        Message msg = new Message();
                        msg.arg1 = tagSeq;
                        MyBook book = (MyBook) obj;

                        adapter.addSelected(book);
                        adapter.setMode(2);
                        adapter.notifyDataSetChanged();

                        msg.obj = book;
                        if (messageHandler != null) {
                            messageHandler.handle(msg);
                        }
                    }

                    return true;
                }
            });
        }
    }

    public final void setPrependedBooks(List<MyBook> books) {
        prependedBooks = books;
    }

    public final void setMessageHandler(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    public final void setPickCallback(MessageHandler pickCallback) {
        this.pickCallback = pickCallback;
    }

    public final MessageHandler getPickCallback() {
        return pickCallback;
    }

    public final void selectAll() {
        adapter.selectAll();
        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing when no book is selected. The tagSeq parameter hides the field, so the target
     * tag comes from the caller.
     */
    public final void requestTagAssignment(final int tagSeq,
            final MessageHandler callback) {
        final List<MyBook> selectedBooks = adapter.getSelectedBooks();
        if (null == selectedBooks || selectedBooks.size() == 0) {
            return;
        }
        LoadRequest request = new LoadRequest();
        request.setShowProgress(true);
        request.setForce(true);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("list", selectedBooks);
        params.put("tag_seq", tagSeq);
        request.setPayload(params);
        getRequestSender().load(2014101101,
                request, new ResponseCallback() {

                    @Override
                    public void onResult(LoadResult response) {
                        // Skips the callback once the fragment has lost its activity or is
                        // detached, so callback.handle(null) runs after any result, failed or not,
                        // only while attached.
                        if (null == getActivity() || isDetached()) return;

                        AppLog.debug(getClass(), "do callback");
                        if (null != callback) {
                            callback.handle(null);
                        }
                    }
                });
    }

    /**
     * Delete confirmation dialog
     */
    public final void confirmDelete(final MessageHandler handler) {
        // Check if there're selected books
        final List<MyBook> books = adapter.getSelectedBooks();
        // Returns before any dialog is shown when nothing is selected.
        if (books == null || books.size() == 0) return;

        // Show the dialog
        final ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setMessageText(getString(R.string.wf_basic_delete_confirm));
        dialog.setCancelButton(android.R.string.cancel, null);
        dialog.addConfirmButton(R.string.wf_basic_delete, new ConfirmDialog.ConfirmCallback() {

            // Perform delete logic here
            @Override
            public void onConfirm() {
                // Runs only when the confirm button is pressed; the list captured when the dialog
                // opened is sent for deletion.
                LoadRequest request = new LoadRequest();
                request.setForce(true);
                request.setShowProgress(true);
                request.setPayload(books);
                getRequestSender().load(2014101102,
                        request, new ResponseCallback() {

                            @Override
                            public void onResult(LoadResult response) {
                                if (null == getActivity() || isDetached()) return;

                                reportResourceEvent(R.string.ga_bookbasic_bookshelf_delete_multi);
                                // The toast appears only on success, but handler.handle(null) and
                                // the reload run after any result, so handler must not be null.
                                if (response.isSuccess()) {
                                    Toast.makeText(getActivity(), response.getMessage(),
                                            Toast.LENGTH_SHORT).show();
                                }
                                handler.handle(null);

                                // Show loading Progress Bar to reload content
                                startRefresh();
                            }
                        });
            }
        });
        dialog.show();
    }

    /**
     * Returns the adapter to mode 0, redraws, then drops the selected books.
     */
    public final void resetSelection() {
        adapter.setMode(0);
        adapter.notifyDataSetChanged();
        adapter.clearSelected();
    }

    /**
     * Has no effect on an adapter that already exists; see updateSelection.
     */
    public final void setSelectedIds(List<Integer> ids) {
        selectedIds = ids;
    }

    /**
     * Returns null before the first load result and after onDestroy.
     */
    public final List<MyBook> getSelectedBooks() {
        if(adapter != null)
            return adapter.getSelectedBooks();
        else
            return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug(getClass(), "resume");
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Once the adapter is null, getSelectedBooks returns null, and notifyDataChanged,
        // updateSelection and syncBooks do nothing. swipeRefreshLayout and bookList are kept.
        adapter = null;
        gridView = null;
        requestSender = null;
        gridRefreshLayout = null;
    }

    /**
     * Shows the grid's refresh indicator, then loads. This is used for the first load, after a
     * delete and by restoreTagSeq.
     */
    public final void startRefresh() {
        if (gridRefreshLayout != null) gridRefreshLayout.setRefreshing(true);
        loadBooks();
    }

    final void loadBooks() {
        // setForce(true) is set on every load.
        LoadRequest request = new LoadRequest(tagSeq);
        request.setForce(true);
        getRequestSender().load(2014101302, request, new ResponseCallback() {
            @Override
            public void onResult(LoadResult response) {
                if (null == getActivity() || isDetached()) return;

                if (gridRefreshLayout != null) gridRefreshLayout.setRefreshing(false);
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);

                // Both layouts are enabled or disabled together according to whether the load
                // succeeded.
                if (!response.isSuccess()) {
                    swipeRefreshLayout.setEnabled(false);
                    gridRefreshLayout.setEnabled(false);
                } else {
                    swipeRefreshLayout.setEnabled(true);
                    gridRefreshLayout.setEnabled(true);
                    Toast.makeText(getActivity(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
                }

                // Initialize the list or clear its previous content
                if (bookList == null) {
                    bookList = new ArrayList<MyBook>();
                } else {
                    bookList.clear();
                }

                // Put prepended books if there're any
                if (prependedBooks != null) {
                    bookList.addAll(prependedBooks);
                }

                // The data is assumed to be a list of MyBook. For example, 2 prepended books plus
                // 5 loaded books give 7 entries, with the prepended ones first.
                @SuppressWarnings("unchecked")
                List<MyBook> list = (List<MyBook>) response.getData();
                if (list != null) {
                    bookList.addAll(list);
                }

                // Mode, preselection and pickCallback are applied only when the adapter is
                // created; later loads only update the footer flag and notify.
                if (adapter == null) {
                    adapter = new BookShelfAdapter(getActivity(), bookList);
                    adapter.setMode(mode);

                    if (mode == 2
                            || mode == 3) {
                        adapter.selectByIds(selectedIds);
                    }

                    adapter.setListener(getPickCallback());
                    adapter.setShowFooter(needAdd);

                    gridView.setAdapter(adapter);
                } else {
                    adapter.setShowFooter(needAdd);
                    adapter.notifyDataSetChanged();
                }

                // When needAdd is false, an empty result (0 books) hides the grid and shows the
                // swipe layout, and any books reverse this. When needAdd is true, visibility is
                // left unchanged.
                if (!needAdd) {
                    if(bookList.size() == 0) {
                        gridRefreshLayout.setVisibility(View.GONE);
                        swipeRefreshLayout.setVisibility(View.VISIBLE);
                    } else {
                        gridRefreshLayout.setVisibility(View.VISIBLE);
                        swipeRefreshLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Switches to another tag and reloads it immediately.
     */
    public final void restoreTagSeq(int tagSeq) {
        AppLog.debug(getClass(), "restore");
        this.tagSeq = tagSeq;
        startRefresh();
    }

    public final void notifyDataChanged() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing until the first load has created the adapter.
     */
    public final void updateSelection(List<Integer> selectedIds) {
        if (adapter != null) {
            adapter.selectByIds(selectedIds);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hands the loaded book list together with the given books to the request handler
     * and refreshes the grid once it is done.
     * @param books Books to reconcile the loaded list with
     */
    public final void syncBooks(ArrayList<MyBook> books) {
        // Requires a loaded list. The current bookList and the given books go out together, and
        // the grid is only redrawn on the result, whatever its outcome.
        if (adapter == null || bookList == null) return;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("list", bookList);
        params.put("books", books);

        LoadRequest request = new LoadRequest(params);
        request.setForce(true);
        getRequestSender().load(2014111901, request, new ResponseCallback() {
            @Override
            public void onResult(LoadResult response) {
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        });
    }
}
