/*
 * A login screen that hosts either a mobile or an email login fragment, chosen by
 * AppCredentials.LOGIN_TYPE, above a row of third-party login buttons. Those buttons go through a
 * ThirdPartyLogin helper built in initViews. Provider results come back through onActivityResult,
 * onRequestPermissionsResult, a MessageHandler from createLoginHandler or, for WeChat only, a
 * broadcast registered in onRegisterActions. In mobile mode a menu item opens the register screen
 * with request code 16718. Every path that completes a login ends in finishLoggedIn, which returns
 * RESULT_OK to the caller.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.MenuItemCompat;

import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.AppCredentials;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.social2.ThirdPartyLogin;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiemember.R;

public class MemberLoginActivity extends MemberLoginBaseActivity implements View.OnClickListener {

    /**
     * Created in initViews and cleared in onDestroy once finishing, so every use outside onClick
     * is null-checked.
     */
    private ThirdPartyLogin loginHelper;
    private BaseFragment currentFragment;

    @Override
    protected final int getLayoutId() {
        return R.layout.member_login;
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.wf_member_login);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt only in mobile mode; otherwise the menu passed in is left untouched,
        // and returning true still lets it show.
        if ("mobile".equals(AppCredentials.LOGIN_TYPE)) {
            menu.clear();
            // Group 1 and item id 0 are the values onOptionsItemSelected matches to recognise this
            // entry.
            MenuItem register = menu.add(1, 0, 0, R.string.wf_member_register);
            MenuItemCompat.setShowAsAction(register, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == 1) {
            switch (item.getItemId()) {
                case 0:
                    // 16718 is the request code onActivityResult checks to treat a successful
                    // registration as a login.
                    startActivityForResult2(MemberRegisterActivity.class, 16718);
                    return true;
            }
        }

        // Items outside group 1 go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        if ("mobile".equals(AppCredentials.LOGIN_TYPE)) {
            findViewById(R.id.layout_root).setBackgroundColor(Color.parseColor("#f2f5f8"));
            // On first creation the fragment is added under a tag. After recreation the fragment
            // manager has already restored it, so it is looked up by that tag instead of adding a
            // second copy.
            if (savedInstanceState == null) {
                currentFragment = new MemberLoginMobileFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, currentFragment, "memberloginmobile").commit();
            } else {
                currentFragment = (MemberLoginMobileFragment) getSupportFragmentManager().findFragmentByTag("memberloginmobile");
            }
        } else {
            findViewById(R.id.layout_root).setBackgroundColor(Color.parseColor("#f2f5f8"));
            if (savedInstanceState == null) {
                currentFragment = new MemberLoginEmailFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, currentFragment, "memberloginemail").commit();
            } else {
                currentFragment = (MemberLoginEmailFragment) getSupportFragmentManager().findFragmentByTag("memberloginemail");
            }
        }
        // Built before the buttons are wired, because onClick calls it directly for most
        // providers.
        loginHelper = new ThirdPartyLogin(this);

        // Only the value "false" (any case) hides the third-party area; any other value, including
        // a null result, shows it.
        String thirdPartyValue = ConfigManager.getInstance().getString("Member", "thirdpartlogin");
        if ("false".equalsIgnoreCase(thirdPartyValue)) {
            findViewById(R.id.layout_third_party).setVisibility(View.GONE);
            findViewById(R.id.third_party_label).setVisibility(View.GONE);
        } else {
            // Each provider button is either routed to this activity's onClick or hidden, so
            // onClick only receives clicks from buttons that are shown.
            if (MemberUtils.isFacebookAvailable()) {
                findViewById(R.id.btn_facebook).setOnClickListener(this);
            } else {
                findViewById(R.id.btn_facebook).setVisibility(View.GONE);
            }
            if (MemberUtils.isTwitterAvailable()) {
                findViewById(R.id.btn_twitter).setOnClickListener(this);
            } else {
                findViewById(R.id.btn_twitter).setVisibility(View.GONE);
            }
            if (MemberUtils.isGooglePlusAvailable()) {
                findViewById(R.id.btn_googleplus).setOnClickListener(this);
            } else {
                findViewById(R.id.btn_googleplus).setVisibility(View.GONE);
            }
            if (MemberUtils.isQqAvailable()) {
                findViewById(R.id.btn_qq).setOnClickListener(this);
            } else {
                findViewById(R.id.btn_qq).setVisibility(View.GONE);
            }
            if (MemberUtils.isSinaLoginAvailable()) {
                findViewById(R.id.btn_weibo).setOnClickListener(this);
            } else {
                findViewById(R.id.btn_weibo).setVisibility(View.GONE);
            }
            if (MemberUtils.isAppKeyConfigured()) {
                findViewById(R.id.btn_instagram).setOnClickListener(this);
            } else {
                findViewById(R.id.btn_instagram).setVisibility(View.GONE);
            }
            if (MemberUtils.isWeChatAvailable()) {
                findViewById(R.id.btn_wechat).setOnClickListener(this);
            } else {
                findViewById(R.id.btn_wechat).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the register screen ends this screen. Every other result,
        // including a cancelled registration, is passed to the helper so that provider sign-in
        // flows get their activity results.
        if (requestCode == 16718 && resultCode == Activity.RESULT_OK) {
            finishLoggedIn();
        } else {
            if (loginHelper != null) {
                loginHelper.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The Google+ login waits for the accounts permission it asked for.
        if (loginHelper != null) {
            // The helper receives only the request code; the grant results are not passed on.
            loginHelper.onGooglePlusEvent(requestCode);
        }
    }

    private void finishLoggedIn() {
        // The result is set before finish so that the calling activity sees RESULT_OK.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected final MessageHandler createLoginHandler() {
        // Each call returns a new handler. Its handle method posts to the UI thread, so the
        // provider code may call it from any thread, and a null message is ignored.
        return new MessageHandler() {
            @Override
            public void handle(final Message msg) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (msg != null) {
                            // The message's obj is cast to LoadResult without a type check.
                            LoadResult result = (LoadResult) msg.obj;
                            if (result.isSuccess()) {
                                showLoginFailedToast(result.getMessage());
                            } else {
                                finishLoggedIn();
                            }
                        }
                    }
                });
            }
        };
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Every branch reports the provider type before starting. Facebook uses startLogin from
        // the base class rather than the helper.
        if (id == R.id.btn_facebook) {
            reportEvent(MemberSession.TYPE_FACEBOOK);
            startLogin();
            return;
        } else if (id == R.id.btn_twitter) {
            reportEvent(MemberSession.TYPE_TWITTER);
            loginHelper.loginTwitter(createLoginHandler());
            return;
        } else if (id == R.id.btn_googleplus) {
            reportEvent(MemberSession.TYPE_GOOGLEPLUS);
            loginHelper.loginGooglePlus(createLoginHandler());
            return;
        } else if (id == R.id.btn_weibo) {
            reportEvent(MemberSession.TYPE_SINA);
            loginHelper.loginWeibo(createLoginHandler());
            return;
        } else if (id == R.id.btn_qq) {
            reportEvent(MemberSession.TYPE_QQ);
            loginHelper.loginQq(createLoginHandler());
            return;
        } else if (id == R.id.btn_instagram) {
            reportEvent(MemberSession.TYPE_INSTAGRAM);
            loginHelper.loginInstagram(createLoginHandler());
            return;
        } else if (id == R.id.btn_wechat) {
            reportEvent(MemberSession.TYPE_WECHAT);
            // WeChat gets no handler; its completion arrives as the broadcast handled in
            // onIntentReceived.
            loginHelper.loginWeChat();
            return;
        }
    }


    @Override
    protected final void onIntentReceived(Context context, Intent intent) {
        String action = intent.getAction();
        // Only the WeChat login action finishes the screen; other received actions are ignored.
        if ("com.galnovio.wonderfie.action.member.wechat.login".equals(action)) {
            finishLoggedIn();
        }
    }

    @Override
    protected final void onRegisterActions(IntentFilter intentFilter) {
        // Registering this action is what lets onIntentReceived see the WeChat result.
        addAction("com.galnovio.wonderfie.action.member.wechat.login", intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper is dropped only when the activity is finishing, which the null checks in
        // onActivityResult and onRequestPermissionsResult rely on.
        if (isFinishing()) {
            loginHelper = null;
        }
    };

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_member_login);
    }
}
