/*
 * Hosts MyLiveFragment as the only content of its layout and lets the fragment handle the back key
 * first.
 */
package com.galnovio.wonderfie.member.live;

import android.os.Bundle;

import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfiemember.R;

public class MyLiveActivity extends MemberLoginBaseActivity {

    private MyLiveFragment fragment;

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_live_record);
    }

    @Override
    protected final int getLayoutId() {
        return R.d.a;
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.wf_live_videos);
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        // On a recreated activity the fragment manager has already restored the fragment, so it is
        // looked up by tag instead of adding a second one.
        if (savedInstanceState == null) {
            this.fragment = new MyLiveFragment();
            getSupportFragmentManager().beginTransaction().replace(R.c.W, fragment, "mylive").commit();
        } else {
            this.fragment = (MyLiveFragment) getSupportFragmentManager().findFragmentByTag("mylive");
        }
    }

    @Override
    public void onBackPressed() {
        // When the fragment handles back, such as by hiding its selection title bar, the activity
        // stays open.
        if (this.fragment != null && this.fragment.canGoBack()) {
            return;
        }
        super.onBackPressed();
    }
}
