/*
 * Shows the tag list loaded through TagCommandHandler and lets the user pick a tag or manage tags.
 * In normal mode (0) a tapped row returns its tag_seq and name; the edit button switches to mode
 * 1, where taps return nothing and the adapter's listener opens a delete dialog instead. editTag
 * opens BookSelectActivity with request code 14110, and a successful result from it, like a
 * finished delete, reloads the list. tagSeq holds the selected tag, starting from the incoming
 * extra, and is sent with every load.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.wonderfie.book.action.TagCommandHandler;
import com.galnovio.wonderfie.book.adapter.BookTagAdapter;
import com.galnovio.wonderfie.book.object.BookMeta;
import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiebook.R;

import java.util.List;
import java.util.Map;

/**
 * 标签列表：选择书架显示的标签，编辑模式下可给标签选书或删除标签。
 * 返回 tag_seq 和 name。
 */
public class BookTagActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView;
    private TextView editButton;
    /**
     * Null until the first load answers, which is why onClick checks it.
     */
    private BookTagAdapter adapter;
    private TagCommandHandler tagHandler;
    /**
     * -1 when no tag_seq extra is given or when the selected tag was deleted.
     */
    private int tagSeq = -1;
    /**
     * 0 is pick mode, 1 is edit mode; the value survives reloads because each new adapter is given
     * it.
     */
    private int mode = 0;

    @Override
    protected final int getLayoutId() {
        return R.layout.book_tag_activity;
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.wf_book_tag_title);
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_bookbasic_booktag);
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            tagSeq = extras.getInt("tag_seq", -1);
        }
        tagHandler = new TagCommandHandler(this);
        listView = (ListView) findViewById(R.id.book_tag_list);
        editButton = (TextView) findViewById(R.id.book_tag_edit);
        editButton.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 编辑模式下点击不返回
                if (mode == 1) {
                    return;
                }
                // The row object comes from the adapter, so positions match the list the handler
                // returned.
                BookMeta tag = (BookMeta) adapter.getItem(position);
                Intent data = new Intent();
                data.putExtra("tag_seq", tag.getTagSeq());
                data.putExtra("name", tag.getTagName());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        loadTags();
    }

    /** 读取标签列表及各标签的书本数 */
    private void loadTags() {
        // The payload is just the current tagSeq; the result's map carries the rows under "list"
        // and the position to mark under "index".
        LoadRequest request = new LoadRequest(Integer.valueOf(tagSeq));
        request.setForce(true);
        tagHandler.load(2014101301, request, new ResponseCallback() {
            @Override
            public void onResult(LoadResult result) {
                // A finishing activity or a null result leaves the old list as it was.
                if (isFinishing() || result == null) {
                    return;
                }
                Map<String, Object> data = (Map<String, Object>) result.getData();
                List<BookMeta> tags = (List<BookMeta>) data.get("list");
                // Each load builds a fresh adapter rather than updating the old one.
                adapter = new BookTagAdapter(BookTagActivity.this, tags);
                adapter.setSelectedPosition((Integer) data.get("index"));
                adapter.setMode(mode);
                // The adapter hands over the tag to delete as msg.obj of the message it sends.
                adapter.setListener(new MessageHandler() {
                    @Override
                    public void handle(Message msg) {
                        confirmDelete((BookMeta) msg.obj);
                    }
                });
                listView.setAdapter(adapter);
            }
        });
    }

    /** 编辑标签：选择该标签下的书本 */
    public final void editTag(BookMeta tag) {
        // The chosen tag's seq and name go to the book picker as extras.
        Bundle bundle = new Bundle();
        bundle.putInt("tag_seq", tag.getTagSeq());
        bundle.putString("name", tag.getTagName());
        LaunchRequest request = new LaunchRequest();
        request.setExtras(bundle);
        // 14110 is the same code onActivityResult checks before reloading.
        request.setRequestCode(14110);
        startWithOptionsClass(request, BookSelectActivity.class);
    }

    /** 删除标签，可同时删除标签下的书本 */
    private void confirmDelete(final BookMeta tag) {
        ConfirmDialog dialog = new ConfirmDialog(this);
        // The check box lives inside the dialog; its state is read only when OK is pressed.
        final CheckBox deleteBooks = new CheckBox(this);
        deleteBooks.setText(R.string.wf_book_tag_delete_books);
        dialog.setMessageText(getString(R.string.wf_book_tag_delete_confirm, tag.getTagName()));
        dialog.setCustomView(deleteBooks);
        dialog.setCancelButton(android.R.string.cancel, null);
        dialog.addConfirmButton(android.R.string.ok, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // Tag and the delete-books choice go together as one map payload.
                Map<String, Object> payload = new java.util.HashMap<String, Object>();
                payload.put("tag", tag);
                payload.put("deleteBooks", Boolean.valueOf(deleteBooks.isChecked()));
                LoadRequest request = new LoadRequest(payload);
                request.setForce(true);
                tagHandler.load(2014101302, request, new ResponseCallback() {
                    @Override
                    public void onResult(LoadResult result) {
                        // The result's content is not inspected; any answer leads to a reload
                        // unless the activity is closing.
                        if (isFinishing()) {
                            return;
                        }
                        // 删除的是当前标签时回到全部
                        if (tag.getTagSeq() == tagSeq) {
                            tagSeq = -1;
                        }
                        loadTags();
                    }
                });
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.book_tag_edit) {
            // Flips between 0 and 1 and relabels the button to match.
            mode = mode == 0 ? 1 : 0;
            editButton.setText(mode == 0 ? R.string.wf_book_tag_edit : R.string.wf_book_tag_done);
            // Before the first load there is no adapter; the later load applies the current mode
            // itself.
            if (adapter != null) {
                adapter.setMode(mode);
                // Needed so existing rows redraw in the new mode.
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 选书之后刷新数量
        if (requestCode == 14110 && resultCode == RESULT_OK) {
            // Refreshes the list so the counts reflect the books just chosen.
            loadTags();
        }
    }
}
