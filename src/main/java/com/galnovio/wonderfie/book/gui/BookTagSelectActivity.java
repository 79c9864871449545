/*
 * Picks one tag from the list read directly from BookTagCache, or creates a new one, and returns
 * its tag_seq and name with RESULT_OK. The incoming tag_seq extra marks the current row, and the
 * name extra, when present, replaces the default screen title. Tapping a row and confirming a new
 * name both end in returnTag, which sets the result and closes the screen.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.galnovio.wonderfie.book.adapter.BookTagAdapter;
import com.galnovio.wonderfie.book.cache.BookTagCache;
import com.galnovio.wonderfie.book.object.BookMeta;
import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiebook.R;

import java.util.List;

/**
 * 选择一个标签，也可新建标签。extras: name（标题）、tag_seq（当前选中）；返回 tag_seq 和 name。
 */
public class BookTagSelectActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView;
    private BookTagAdapter adapter;
    /**
     * Same list and order the adapter shows, so a tapped position indexes it directly.
     */
    private List<BookMeta> tags;
    /**
     * Stays -1 when no tag_seq extra is passed.
     */
    private int tagSeq = -1;

    @Override
    protected final int getLayoutId() {
        return R.layout.book_tag_select_activity;
    }

    @Override
    protected final String getTitleText() {
        Bundle extras = getIntent().getExtras();
        // The name extra is used only when it is present and non-null; otherwise the default
        // select title is shown.
        if (extras != null && extras.getString("name") != null) {
            return extras.getString("name");
        }
        return getString(R.string.wf_book_tag_select);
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
        listView = (ListView) findViewById(R.id.book_tag_list);
        findViewById(R.id.book_tag_add).setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookMeta tag = tags.get(position);
                returnTag(tag.getTagSeq(), tag.getTagName());
            }
        });
        loadTags();
    }

    private void loadTags() {
        // The query runs synchronously here, on the calling thread.
        tags = new BookTagCache().queryTags();
        adapter = new BookTagAdapter(this, tags);
        // Every row whose seq equals tagSeq is marked, so with duplicates the last match wins;
        // with no match nothing is marked.
        for (int i = 0; i < tags.size(); i++) {
            if (tags.get(i).getTagSeq() == tagSeq) {
                adapter.setSelectedPosition(i);
            }
        }
        listView.setAdapter(adapter);
    }

    /**
     * Shared exit for picking an existing tag and for creating one.
     */
    private void returnTag(int seq, String name) {
        Intent data = new Intent();
        data.putExtra("tag_seq", seq);
        data.putExtra("name", name);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.book_tag_add) {
            // 新建标签并直接选中
            final EditText nameEdit = new EditText(this);
            nameEdit.setSingleLine(true);
            nameEdit.setHint(R.string.wf_book_tag_name_hint);
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setTitle(R.string.wf_book_tag_add);
            dialog.setCustomView(nameEdit);
            dialog.setCancelButton(android.R.string.cancel, null);
            dialog.addConfirmButton(android.R.string.ok, new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    // Surrounding spaces are trimmed; a name that is empty after trimming inserts
                    // nothing and does not close the screen.
                    String name = nameEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        return;
                    }
                    // The tag is stored with the current time in milliseconds, and the seq
                    // returned by the insert is what the caller receives.
                    int seq = new BookTagCache().insertTag(name, System.currentTimeMillis());
                    returnTag(seq, name);
                }
            });
            dialog.show();
        }
    }
}
