/*
 * Lists every book from BookDao by title in a plain ListView and returns the tapped book's id as
 * the album_seq extra with RESULT_OK. Leaving without a tap sets no result, so the caller sees
 * Android's default RESULT_CANCELED.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galnovio.wonderfie.book.cache.BookDao;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择一本作品（桌面小工具用）；返回 album_seq。
 */
public class BookSingleSelectActivity extends BaseActivity {

    private ListView listView;
    /**
     * Kept so a tapped list position maps back to its book.
     */
    private List<MyBook> books;

    @Override
    protected final int getLayoutId() {
        // No layout id is given; the content view is the ListView built in createContentView.
        return -1;
    }

    @Override
    protected final View createContentView() {
        listView = new ListView(this);
        return listView;
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.wf_book_single_select);
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_bookbasic_appwidget_setting);
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        books = new BookDao().getBooks();
        List<String> names = new ArrayList<String>();
        // Names are added in the same order as books, so list position i always shows
        // books.get(i); an empty store gives an empty list and nothing to pick.
        for (MyBook book : books) {
            names.add(book.getTitle());
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The book's getId() value is what callers read as album_seq.
                data.putExtra("album_seq", books.get(position).getId());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
