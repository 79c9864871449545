/*
 * Hosts FreeCombMagEditFragment, passing the launching intent's extras unchanged as its arguments,
 * and forwards every activity result to it.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.os.Bundle;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiebook.R;

/**
 * 阅读器中编辑单页：以启动参数（fromReader、temp_seq、fillInPic、magDetailList、index）承载
 * FreeCombMagEditFragment，编辑结果由该 Fragment 以 setResult 返回。
 */
public class FreeCombMagEditActivity extends BaseActivity {

    private FreeCombMagEditFragment editFragment;

    @Override
    protected final int getLayoutId() {
        return R.layout.free_comb_mag_edit_activity;
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_freecombmag);
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        // Only the first creation adds the fragment; after a recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            editFragment = new FreeCombMagEditFragment();
            editFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.free_comb_mag_edit_container, editFragment, "freecombEdit").commit();
        } else {
            // Found by the same "freecombEdit" tag used in the replace above, so both branches
            // must keep that tag.
            editFragment = (FreeCombMagEditFragment) getSupportFragmentManager().findFragmentByTag("freecombEdit");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null when no fragment with that tag was restored; results are then dropped.
        if (editFragment != null) {
            editFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
