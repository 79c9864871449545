package com.galnovio.wonderfie.member.gui;

import android.content.Intent;
import android.os.Bundle;

import com.galnovio.wonderfiemember.R;

/**
 * The logged-in member's own profile page. It hosts MemberProfileFragment and hands it the
 * results of the gallery and crop pages, which are started from this activity.
 */
public class MemberProfileActivity extends MemberLoginBaseActivity {

    private MemberProfileFragment fragment;

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_member_profile);
    }

    @Override
    protected final int getLayoutId() {
        return R.d.a;
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.wf_member_profile);
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        // On recreation the fragment manager restores the fragment under the same tag.
        if (savedInstanceState == null) {
            this.fragment = new MemberProfileFragment();
            getSupportFragmentManager().beginTransaction().replace(R.c.W, fragment, "memberprofile").commit();
        } else {
            this.fragment = (MemberProfileFragment) getSupportFragmentManager().findFragmentByTag("memberprofile");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.fragment != null) {
            this.fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
