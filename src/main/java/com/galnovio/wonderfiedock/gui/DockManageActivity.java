/*
 * Hosts one DockManageFragment and forwards the caller's "isEnd" extra to it; getEndPageExtras
 * builds that extra for the add page.
 */
package com.galnovio.wonderfiedock.gui;

import android.os.Bundle;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiedock.R;

public class DockManageActivity extends BaseActivity {
    @Override protected final int getLayoutId() {
        return R.b.a;
    }
    @Override protected final String getPageName() {
        return getString(R.string.ga_dock_mine);
    }
    /**
     * Extras with "isEnd" true, which make the fragment leave out its add button.
     */
    public static Bundle getEndPageExtras() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isEnd", true);
        return bundle;
    }
    @Override protected final void initViews(Bundle savedInstanceState) {
        // Builds the fragment only on first creation; after a restore the fragment manager brings
        // back the tagged "manage" fragment.
        if (savedInstanceState == null) {
            DockManageFragment fragment = new DockManageFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isEnd", getIntent().getBooleanExtra("isEnd", false));
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.a.g, fragment, "manage").commit();
        }
    }
}
