/*
 * Lets the user choose which books belong to one tag and then saves the choice. The tag seq and
 * name come from the intent extras. A BookListFragment with tag_seq -1 and mode 2 lists the books,
 * with those already in the tag preselected. The menu item R.c.a sends the tag seq and the
 * selected books as load 2014101301.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.galnovio.wonderfie.book.action.BookCommandHandler;
import com.galnovio.wonderfie.book.cache.BookTagCache;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfiebook.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookSelectActivity extends BaseActivity {

    private BookListFragment listFragment;
    private int tagSeq;

    @Override
    protected final int getLayoutId() {
        return R.d.D;
    }

    @Override
    protected final String getTitleText() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String tagName = extras.getString("name");
            // Without extras the title is empty; if the extras lack "name", tagName is null and
            // Java string concatenation appends "null".
            return getString(R.string.wf_book_shelf_addto) + tagName;
        } else {
            return "";
        }
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_bookbasic_appwidget_setting);
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            tagSeq = extras.getInt("tag_seq");
        }

        // The books already in the tag are queried first. setSelectedIds then runs on both new and
        // restored fragments, so the preselection is reapplied after recreation.
        List<Integer> albumNbrs = new BookTagCache().queryBookSeqs(tagSeq);
        if (savedInstanceState == null) {
            listFragment = new BookListFragment();
            Bundle args = new Bundle();
            args.putInt("tag_seq", -1);
            args.putInt("mode", 2);
            listFragment.setArguments(args);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.c.aL, listFragment, "bookselect")
                    .commit();
        } else {
            listFragment = (BookListFragment) getSupportFragmentManager()
                    .findFragmentByTag("bookselect");
        }
        if (listFragment != null) {
            // A null fragment, meaning no match for "bookselect" after restore, gets no
            // preselection.
            listFragment.setSelectedIds(albumNbrs);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.e.c, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.c.a) {
            LoadRequest loadRequest = new LoadRequest();
            loadRequest.setForce(true);
            loadRequest.setShowProgress(true);
            Map<String, Object> payload = new HashMap<>();
            payload.put("tag_seq", tagSeq);
            payload.put("list", listFragment.getSelectedBooks());
            loadRequest.setPayload(payload);
            new BookCommandHandler(this).load(2014101301,
                    loadRequest, new ResponseCallback() {
                        @Override
                        public void onResult(LoadResult result) {
                            // The activity returns RESULT_OK and finishes whatever the result
                            // reports.
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
            reportResourceEvent(R.string.ga_save);
        }
        // Every item, R.c.a included, also passes on to the base handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reference is dropped only when the activity is really closing, not when a
        // configuration change recreates it.
        if (isFinishing()) {
            listFragment = null;
        }
    }
}
