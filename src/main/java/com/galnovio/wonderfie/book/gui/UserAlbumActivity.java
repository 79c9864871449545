/*
 * Shows the user's works screen by placing a UserAlbumFragment in the layout, with the same string
 * used for the page name and the title.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiebook.R;

/**
 * 
 * User's album activity.
 */
public class UserAlbumActivity extends BaseActivity {

	@Override
    protected final String getPageName() {
        return getString(R.string.wf_book_works);
    }
	
	@Override
    protected final String getTitleText() {
        return getString(R.string.wf_book_works);
    }
	
	@Override
	protected final int getLayoutId() {
		return R.d.N;
	}
	
	@Override
	protected final void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
		// Added only on a fresh start; after recreation the fragment manager restores it under the
		// "user_album" tag.
		if (savedInstanceState == null) {
			UserAlbumFragment userAlbumFragment = new UserAlbumFragment();
			getSupportFragmentManager().beginTransaction().replace(R.c.aL, userAlbumFragment, "user_album").commit();
		}
	}
	

}
