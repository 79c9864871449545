/*
 * Shows the member registration screen and picks one of two forms when it starts: the SMS-code
 * form when AppCredentials.registerType equals "mobile", and the email form otherwise. It forwards
 * key presses to the mobile fragment first, so that fragment can step back from its verification
 * page before the activity's default handling runs.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;
import android.view.KeyEvent;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.AppCredentials;
import com.galnovio.wonderfiemember.R;

public class MemberRegisterActivity extends BaseActivity {
    private MemberRegisterMobileFragment mobileFragment;
    private MemberRegisterEmailFragment emailFragment;

    @Override
    protected final int getLayoutId() {
        return R.layout.member_register_activity;
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.wf_member_register);
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        // Only the exact string "mobile" selects the mobile flow. Any other value, including null,
        // falls through to the email form.
        if ("mobile".equals(AppCredentials.registerType)) {
            if (savedInstanceState == null) {
                this.mobileFragment = new MemberRegisterMobileFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.register_container, this.mobileFragment, "memberregistermobile").commit();
            } else {
                this.mobileFragment = (MemberRegisterMobileFragment) getSupportFragmentManager().findFragmentByTag("memberregistermobile");
            }
            return;
        }
        if (savedInstanceState == null) {
            this.emailFragment = new MemberRegisterEmailFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.register_container, this.emailFragment, "memberregisteremail").commit();
        } else {
            this.emailFragment = (MemberRegisterEmailFragment) getSupportFragmentManager().findFragmentByTag("memberregisteremail");
        }
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_member_register);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // mobileFragment stays null in the email flow, so there every key goes straight to the
        // default handling.
        if (this.mobileFragment != null && this.mobileFragment.handleBackKey(keyCode)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
