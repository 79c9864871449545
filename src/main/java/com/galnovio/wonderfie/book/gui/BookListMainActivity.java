/*
 * Hosts a single BookListMainFragment in a container, creating it on first launch and finding the
 * restored instance by its tag after recreation. A back press is first offered to that fragment
 * through canGoBack.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;

import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfiebook.R;

public class BookListMainActivity extends MemberLoginBaseActivity {

    private BookListMainFragment mainFragment;

    @Override
    protected final int getLayoutId() {
        return R.d.N;
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        // A null savedInstanceState means a fresh start. Otherwise the fragment manager has
        // already restored the fragment, and replacing it would create a duplicate.
        if (savedInstanceState == null) {
            mainFragment = new BookListMainFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.c.aL, mainFragment, "booklistmain").commit();
        } else {
            mainFragment = (BookListMainFragment) getSupportFragmentManager()
                    .findFragmentByTag("booklistmain");
        }
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_bookbasic_bookshelf);
    }

    @Override
    public void onBackPressed() {
        // When the fragment reports that it handled the back step, the activity stays open.
        if (mainFragment != null && mainFragment.canGoBack()) {
            return;
        }
        super.onBackPressed();
    }
}
