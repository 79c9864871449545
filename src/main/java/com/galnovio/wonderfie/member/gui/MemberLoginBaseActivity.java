/*
 * Base activity that signs a member in, either through a Facebook helper built lazily on a
 * background thread, or through a login dialog or full-screen login page chosen by config.
 * initData stores the saved state and starts the helper build. startLogin waits for that build
 * behind a progress indicator, then hands the Facebook user to ThirdPartyLogin. Lifecycle
 * callbacks and activity results are forwarded to the helper and to the open login dialog. The
 * login handler and the full-screen page both end in completeLogin, and initLock lets only one
 * thread create the helper.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.facebook.model.GraphUser;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.AppDownloadDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.AppCredentials;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.social2.FacebookSharer;
import com.galnovio.wonderfie.member.social2.ThirdPartyLogin;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiemember.R;

public class MemberLoginBaseActivity extends BaseActivity {
    /**
     * Created by startFacebookInit's worker thread under initLock and read without the lock on the
     * UI thread. It is null until then, or when the build is skipped, so each use checks for null
     * first.
     */
    private FacebookSharer facebookLogin;
    /**
     * Serialises the init threads so that two concurrent requests create one helper; the later
     * thread finds it non-null and only signals its handler.
     */
    private Object initLock = new Object();
    /**
     * Saved state kept from initData and passed to the helper's constructor when the worker builds
     * it.
     */
    private Bundle initialState;
    /**
     * Dialog shown by showLoginDialog. It receives permission and activity results and is cleared
     * as soon as the login handler fires.
     */
    private BaseLoginDialog resultListener;
    /**
     * Set by startLogin and the share methods so that the next activity result other than 14117 is
     * forwarded to the helper exactly once.
     */
    private boolean loginRequested = false;

    @Override
    protected final void initData(Bundle bundle) {
        initialState = bundle;
        startFacebookInit(null);
    }

    /**
     * Builds the Facebook helper off the UI thread. messageHandler is called when this call
     * creates the instance or finds one already created. If the login condition rejects it, the
     * handler is never called.
     */
    private void startFacebookInit(final MessageHandler messageHandler) {
        // When Facebook is unavailable no thread starts and messageHandler is not called.
        if (MemberUtils.isFacebookAvailable()) {
            new Thread(new Runnable() {
                public final void run() {
                    synchronized (initLock) {
                        if (facebookLogin != null) {
                            if (messageHandler != null) {
                                messageHandler.handle(null);
                            }
                            return;
                        }
                        // The helper is built when no member is logged in, when the member logged
                        // in through Facebook, or when a subclass's shouldInitFacebook returns
                        // true. A member logged in by another type skips the build.
                        if (!(MemberSession.getInstance().isLoggedIn() && !MemberSession.getInstance().getLoginType().equalsIgnoreCase(
                                MemberSession.TYPE_FACEBOOK)) || shouldInitFacebook()) {
                            AppLog.info(getClass(), "start init fb");
                            // Constructed on this worker thread, so the handler also runs here;
                            // callers that touch views must post back to the UI thread, as
                            // startLogin does.
                            facebookLogin = new FacebookSharer(MemberLoginBaseActivity.this, initialState);
                            AppLog.info(getClass(), "end init fb");
                            if (messageHandler != null) {
                                messageHandler.handle(null);
                            }
                        }
                    }
                }
            }).start();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (resultListener != null) {
            // Only the request code reaches the dialog; the permissions and grant results are not
            // passed on.
            resultListener.onPermissionResult(requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // 14117: result of the full-screen login page
        if (requestCode == 14117) {
            if (responseCode == Activity.RESULT_OK) {
                completeLogin();
            }
        } else {
            // Facebook gets the result only once after startLogin, shareFacebookFeed or
            // shareFacebookPhoto set the flag. The flag is cleared first so that later unrelated results
            // are not routed to it.
            if (facebookLogin != null && loginRequested) {
                loginRequested = false;
                facebookLogin.onActivityResult(requestCode, responseCode, intent);
            }
            if (resultListener != null) {
                // The dialog sees every result except 14117, including one that was just given to
                // the Facebook helper.
                resultListener.onActivityResult(requestCode, responseCode, intent);
            }
        }
    }

    /**
     * Subclass hook: returning true builds the helper even when a member is logged in by another
     * type.
     */
    protected boolean shouldInitFacebook() {
        return false;
    }

    @Override
    protected String getPageName() {
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (facebookLogin != null) {
            facebookLogin.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (facebookLogin != null) {
            facebookLogin.onPause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (facebookLogin != null) {
            facebookLogin.onSaveInstanceState(bundle);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (facebookLogin != null) {
            facebookLogin.onDestroy();
        }
    }

    protected MessageHandler createLoginHandler() {
        return new MessageHandler() {
            @Override
            public final void handle(final Message message) {
                // The dialog is dropped before the result is handled, so later permission and
                // activity results no longer reach it.
                resultListener = null;
                runOnUiThread(new Runnable() {
                    public final void run() {
                        // A null message does nothing. Otherwise the LoadResult in obj decides:
                        // when isSuccess is true its message is shown as a login-failed toast, and
                        // when it is false completeLogin runs on the UI thread.
                        if (message != null) {
                            LoadResult loadResult = (LoadResult) message.obj;
                            if (loadResult.isSuccess()) {
                                MemberLoginBaseActivity.showLoginError(loadResult.getMessage());
                            } else {
                                completeLogin();
                            }
                        }
                    }
                });
            }
        };
    }

    public static void showLoginFailedToast(String message) {
        // A null or empty message falls back to the generic login-failed string.
        if (TextUtils.isEmpty(message)) {
            message = WFApp.getInstance().getString(R.string.wf_member_login_failed);
        }
        Toast.makeText(WFApp.getInstance(), message, Toast.LENGTH_LONG).show();
    }

    protected static void showLoginError(String message) {
        showLoginFailedToast(message);
    }

    public final void startLogin() {
        // Set before the helper exists so that the Facebook activity result arriving after the
        // deferred login is still routed to it.
        loginRequested = true;
        if (facebookLogin == null) {
            // Shown while the worker builds the helper, and dismissed on the UI thread just before
            // the login continues.
            WFApp.getInstance().showProgress(this, getString(R.string.wf_basic_loading), false);
            startFacebookInit(new MessageHandler() {
                @Override
                public final void handle(Message message) {
                    MemberLoginBaseActivity.this.runOnUiThread(new Runnable() {
                        public final void run() {
                            WFApp.getInstance().dismissProgress();
                            loginWithFacebook();
                        }
                    });
                }
            });
            return;
        }
        loginWithFacebook();
    }

    private void loginWithFacebook() {
        if (facebookLogin != null) {
            facebookLogin.setResultHandler(new MessageHandler() {
                @Override
                public final void handle(Message message) {
                    // The subclass hook runs on every Facebook result, before any member login is
                    // attempted.
                    onFacebookLoginDone();
                    // ThirdPartyLogin runs only when the helper's static loginRequested flag is
                    // clear and no member is logged in yet. In that case message.obj is taken as
                    // the Facebook GraphUser.
                    if (!FacebookSharer.loginRequested) {
                        if (!MemberSession.getInstance().isLoggedIn()) {
                            new ThirdPartyLogin(MemberLoginBaseActivity.this).loginFacebook(createLoginHandler(), (GraphUser) message.obj);
                        }
                    }
                }
            });
            facebookLogin.login();
        }
    }

    protected void onFacebookLoginDone() {
    }

    public final void shareFacebookFeed(Bundle bundle) {
        loginRequested = true;
        if (facebookLogin != null) {
            facebookLogin.shareFeed(bundle);
        }
    }

    public final void shareFacebookPhoto(Bitmap bitmap) {
        loginRequested = true;
        if (facebookLogin != null) {
            facebookLogin.sharePhoto(bitmap);
        }
    }

    public final void showLoginDialog() {
        // There are three routes. Login disabled shows the app-download dialog. A
        // Member/popLoginDialog config of "false", in any case, opens the full-screen page.
        // Anything else shows a dialog.
        if (MemberUtils.isLoginDisabled()) {
            new AppDownloadDialog(this).show();
        } else if ("false".equalsIgnoreCase(ConfigManager.getInstance().getString("Member", "popLoginDialog"))) {
            // Request code 14117 is handled in onActivityResult, which calls completeLogin on
            // RESULT_OK.
            startActivityForResult2(MemberLoginActivity.class, 14117);
        } else {
            // Mobile login mode picks the phone dialog and any other mode the option dialog. Both
            // report through createLoginHandler, and their callback starts the Facebook login.
            if ("mobile".equals(AppCredentials.loginMode)) {
                resultListener = new PhoneLoginDialog(this, createLoginHandler());
            } else {
                resultListener = new LoginOptionDialog(this, createLoginHandler());
            }
            resultListener.setCallback(new MessageHandler() {
                @Override
                public final void handle(Message message) {
                    startLogin();
                }
            });
            resultListener.show();
        }
    }

    public final void logoutFacebook() {
        if (facebookLogin != null) {
            facebookLogin.logout();
        }
    }

    protected void completeLogin() {
        MemberSession.getInstance().login();
        // In mobile login mode a member logged in without a bound mobile is asked to bind one.
        if ("mobile".equals(AppCredentials.loginMode) && !MemberSession.getInstance().hasBindMobile()) {
            new BindMobileDialog(this).show();
        }
    }

    /**
     * Given to ThirdPartyLogin.logoutSavedPlatform on sign-out; for a Facebook login it closes
     * the Facebook session of the activity.
     */
    public static final class AccountLoginCallback implements MessageHandler {
        private final MemberLoginBaseActivity activity;

        public AccountLoginCallback(MemberLoginBaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void handle(Message message) {
            // Only the Facebook session is closed; nothing happens when the helper was never
            // built.
            activity.logoutFacebook();
        }
    }
}
