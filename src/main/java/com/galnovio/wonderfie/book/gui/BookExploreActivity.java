/*
 * Hosts the book explore list: initViews places a BookExploreFragment, tagged "explore", into
 * fl_explore_fragment and calls BookStatistics.begin, which onDestroy pairs with
 * BookStatistics.end so the two calls bracket the activity's lifetime.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;

import com.galnovio.wonderfie.book.store.BookStatistics;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiebook.R;

public class BookExploreActivity extends BaseActivity {
    @Override
    protected final int getLayoutId() {
        return R.layout.activity_book_explore;
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        BookStatistics.begin();
        // On re-creation the fragment manager restores the earlier fragment from saved state, so
        // the replace is done only on a fresh start.
        if (savedInstanceState == null) {
            BookExploreFragment exploreFragment = new BookExploreFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_explore_fragment, exploreFragment, "explore").commit();
        }
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.wf_book_explore);
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_bookbasic_bookexplore);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BookStatistics.end();
    }
}
