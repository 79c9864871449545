/*
 * Hosts one DockAddFragment, passing it a title flag and forwarding the caller's "isEnd" extra,
 * which getEndPageExtras builds for pages that open this one.
 */
package com.galnovio.wonderfiedock.gui;

import android.os.Bundle;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiedock.R;

public class DockAddActivity extends BaseActivity {
    @Override protected final int getLayoutId() {
        return R.b.a;
    }
    @Override protected final String getPageName() {
        return getString(R.string.ga_dock_add);
    }
    /**
     * Extras with "isEnd" true; the fragment then omits its manage button, so this page cannot
     * lead back to the manage page that opened it.
     */
    public static Bundle getEndPageExtras() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isEnd", true);
        return bundle;
    }
    @Override protected final void initViews(Bundle savedInstanceState) {
        // Builds the fragment only on first creation; after a restore the fragment manager brings
        // back the tagged "add" fragment with its arguments.
        if (savedInstanceState == null) {
            DockAddFragment fragment = new DockAddFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isTitle", true);
            bundle.putBoolean("isEnd", getIntent().getBooleanExtra("isEnd", false));
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.a.g, fragment, "add").commit();
        }
    }
}
