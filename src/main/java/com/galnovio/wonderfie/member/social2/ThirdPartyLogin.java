/*
 * Signs a user into the member service through one of several social platforms and hands the
 * outcome back as a LoadResult. Each login method stores the caller's callback in a shared
 * listener field, then starts that platform's session or dialog. On success it shows a progress
 * dialog and fetches the profile on a new thread. It registers the profile with
 * MemberApi.registerFacebookUser, posts the progress dismissal to the UI thread and passes the
 * result to the listener. The host activity must forward onActivityResult and onGooglePlusEvent
 * here so the stored QQ, Weibo and Google Plus sessions can finish.
 */
package com.galnovio.wonderfie.member.social2;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.facebook.internal.ImageRequest;
import com.facebook.model.GraphUser;
import com.google.android.gms.plus.model.people.Person;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.AppCredentials;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.oauth.InstagramAuthDialog;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiemember.R;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.tauth.Tencent;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

import twitter4j.User;

public final class ThirdPartyLogin {
    /**
     * Used to start platform sessions and dialogs, and to post progress-dialog work onto the UI
     * thread.
     */
    private Activity activity;
    /**
     * Shared by all login flows and overwritten by each login call. A background thread reads it
     * only when its result is ready, so a result always goes to the most recently registered
     * callback.
     */
    private MessageHandler listener;
    /**
     * Kept in fields, unlike the Twitter and Instagram logins, so onActivityResult and
     * onGooglePlusEvent can reach these sessions after the platform's screen returns.
     */
    private QqSession qqLogin;
    private WeiboSession weiboLogin;
    private GooglePlusSession googlePlusLogin;

    public ThirdPartyLogin(Activity activity) {
        this.activity = activity;
    }

    /**
     * QQ flow: platform login, then a user-info request, then registration on a worker thread.
     * Failures are not turned into error results here; whatever registration returns is delivered.
     */
    public void loginQq(MessageHandler callback) {
        this.listener = callback;
        qqLogin = new QqSession();
        qqLogin.login(activity, new MessageHandler() {
            @Override
            public void handle(Message msg) {
                // The progress dialog appears only after the platform login succeeds, so it covers
                // only the profile fetch and registration.
                showLoadingDialog();
                qqLogin.getUserInfo(activity, new MessageHandler() {
                    @Override
                    public void handle(final Message msg) {
                        // Registration is a blocking network call, so it runs off the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject obj = (JSONObject) msg.obj;
                                AppLog.info(getClass(), "qq result:" + obj);
                                // The member id is the QQ type, then "#", then the open id taken
                                // from a new Tencent instance built with the app's QQ id. The
                                // gender is "F" only when the profile gender equals the fixed
                                // literal, ignoring case; an empty or any other value gives "M".
                                // Empty strings fill the fields QQ does not supply.
                                LoadResult result = MemberApi.registerFacebookUser
                                        (MemberSession.TYPE_QQ + "#" + Tencent.createInstance(AppCredentials.qqAppId, activity).getQQToken().getOpenId(),
                                                CommonUtils.optString(obj, "nickname", ""),
                                                "\u5973".equalsIgnoreCase(CommonUtils.optString(obj, "gender", "")) ? "F" : "M",
                                                "", "", CommonUtils.optString(obj, "figureurl_qq_2", ""),
                                                MemberSession.TYPE_QQ);
                                // Dismissal is only queued on the UI thread, so the listener below
                                // may run before the dialog is actually gone.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        WFApp.getInstance().dismissProgress();
                                    }
                                });
                                // The listener is called on this worker thread, not the UI thread.
                                // Callers must post any UI work themselves.
                                if (listener != null) {
                                    Message rspMsg = new Message();
                                    rspMsg.obj = result;
                                    listener.handle(rspMsg);
                                }
                            }
                        }).start();

                    }
                });
            }
        });
    }

    /**
     * Weibo flow with three outcomes, and each outcome dismisses the progress dialog and notifies
     * the listener. A profile gives the registration result. A missing or malformed field gives a
     * generic error. A null profile gives the network-error message.
     */
    public void loginWeibo(final MessageHandler callback) {
        AppLog.warn(getClass(), "loginSina");
        this.listener = callback;
        weiboLogin = new WeiboSession();
        weiboLogin.login(activity, new MessageHandler() {
            @Override
            public void handle(Message msg) {
                showLoadingDialog();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the worker thread, because fetching the profile needs the
                        // network after the login completes.
                        JSONObject obj = weiboLogin.fetchUserProfile();
                        if (obj != null) {
                            try {
                                // getString throws JSONException if id, name, gender or
                                // avatar_large is missing, which sends control to the generic
                                // error branch. The gender is uppercased as-is, so "m" becomes
                                // "M".
                                LoadResult loadRs = MemberApi.registerFacebookUser(MemberSession.TYPE_SINA + "#" + obj.getString("id"),
                                        obj.getString("name"), obj.getString("gender").toUpperCase(),
                                        "", "", obj.getString("avatar_large"), MemberSession.TYPE_SINA);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        WFApp.getInstance().dismissProgress();
                                    }
                                });
                                if (listener != null) {
                                    Message rspMsg = new Message();
                                    rspMsg.obj = loadRs;
                                    listener.handle(rspMsg);
                                }
                            } catch (Exception e) {
                                // Any exception from registration also lands here, and the caller
                                // gets only the generic error result.
                                e.printStackTrace();
                                LoadResult result = ApiClient.errorResult();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        WFApp.getInstance().dismissProgress();
                                    }
                                });
                                if (listener != null) {
                                    Message rspMsg = new Message();
                                    rspMsg.obj = result;
                                    listener.handle(rspMsg);
                                }
                            }
                        } else {
                            // A null profile is reported as a network error, using the app's
                            // string resource.
                            LoadResult result = ApiClient.errorResult(WFApp.getInstance().getString(R.string.wf_basic_network_error));
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WFApp.getInstance().dismissProgress();
                                }
                            });
                            if (listener != null) {
                                Message rspMsg = new Message();
                                rspMsg.obj = result;
                                listener.handle(rspMsg);
                            }
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Twitter flow. TwitterLogin.login calls back at once when a saved token exists, otherwise
     * after the auth dialog succeeds. The user is then looked up with the saved token.
     */
    public void loginTwitter(final MessageHandler callback) {
        this.listener = callback;
        final TwitterLogin twitterLogin = new TwitterLogin();
        twitterLogin.login(activity, new MessageHandler() {
            @Override
            public void handle(Message msg) {
                showLoadingDialog();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Returns null when the lookup fails for any reason, for example an empty
                        // or revoked token.
                        User currentUser = twitterLogin.getCurrentUser();
                        if (currentUser != null) {
                            LoadResult result = MemberApi.registerFacebookUser(MemberSession.TYPE_TWITTER + "#" + currentUser.getId(),
                                    currentUser.getName(), "", "", "", currentUser.getProfileImageURL(), MemberSession.TYPE_TWITTER);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WFApp.getInstance().dismissProgress();
                                }
                            });
                            if (listener != null) {
                                Message rspMsg = new Message();
                                rspMsg.obj = result;
                                listener.handle(rspMsg);
                            }
                        } else {
                            LoadResult result = ApiClient.errorResult("can not get the current person");
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WFApp.getInstance().dismissProgress();
                                }
                            });
                            if (listener != null) {
                                Message rspMsg = new Message();
                                rspMsg.obj = result;
                                listener.handle(rspMsg);
                            }
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Unlike the other flows, this one starts no platform login. The caller supplies an already
     * fetched Graph user, and registration starts immediately.
     */
    public void loginFacebook(final MessageHandler callback, final GraphUser user) {
        this.listener = callback;
        showLoadingDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String m_url = "";
                try {
                    // Requests a 200 by 200 profile picture URL. If building it throws, m_url
                    // stays empty and registration proceeds without an avatar.
                    URI uri = ImageRequest.getProfilePictureUrl(user.getId(), 200, 200);
                    if (uri != null) {
                        // The URL is rebuilt from only the scheme, host, raw path and raw query.
                        // Any port, user info or fragment is dropped, and "?" is added only when a
                        // query exists.
                        m_url = uri.getScheme() + "://" + uri.getHost() + uri.getRawPath();
                        if (!TextUtils.isEmpty(uri.getRawQuery())) {
                            m_url += "?" + uri.getRawQuery();
                        }
                        AppLog.info(getClass(), "m_url:" + m_url);
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

                // Only the exact string "female" maps to "F". A null, missing or any other value
                // yields "M".
                String gender = (String) user.getProperty("gender");
                AppLog.info(getClass(), "gender:" + gender);
                //genderType M:男,F:女
                String genderType = "female".equals(gender) ? "F" : "M";
                LoadResult result = MemberApi.registerFacebookUser(MemberSession.TYPE_FACEBOOK + "#" + user.getId(),
                        user.getName(), genderType, "", "", m_url, MemberSession.TYPE_FACEBOOK);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WFApp.getInstance().dismissProgress();
                    }
                });
                if (listener != null) {
                    Message rspMsg = new Message();
                    rspMsg.obj = result;
                    listener.handle(rspMsg);
                }
            }
        }).start();
    }

    /**
     * Google Plus flow. The session is kept in a field, because its permission and activity
     * results must be forwarded through onGooglePlusEvent and onActivityResult before the login
     * callback fires.
     */
    public void loginGooglePlus(final MessageHandler callback) {
        this.listener = callback;

        googlePlusLogin = new GooglePlusSession();
        googlePlusLogin.login(activity, new MessageHandler() {
            @Override
            public void handle(Message msg) {
                showLoadingDialog();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Makes blocking calls, including registration, so it is called here only
                        // on the worker thread.
                        LoadResult result = buildGooglePlusResult(googlePlusLogin);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                WFApp.getInstance().dismissProgress();
                            }
                        });
                        if (listener != null) {
                            Message rspMsg = new Message();
                            rspMsg.obj = result;
                            listener.handle(rspMsg);
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Builds the member record from the session's current person, or returns an error result when
     * there is none. It blocks on the network, so it must not run on the UI thread.
     */
    public LoadResult buildGooglePlusResult(GooglePlusSession login) {
        Person person = login.getCurrentPerson();
        AppLog.info(getClass(), "person:" + person);
        if (person != null) {
            String memberId = MemberSession.TYPE_GOOGLEPLUS + "#" + person.getId();
            String nick = person.getDisplayName();
            // Only Person.Gender.MALE gives "M"; any other value, including an unspecified gender,
            // gives "F".
            String gender = person.getGender() == Person.Gender.MALE ? "M" : "F";
            // An absent image gives an empty avatar URL rather than a null.
            String image = person.getImage() != null ? person.getImage().getUrl() : "";
            String birth = person.getBirthday();
            // This is the only flow that passes an account name and a birthday. The birthday comes
            // straight from the person and may be null.
            return MemberApi.registerFacebookUser(memberId, nick, gender, login.getAccountName(), birth, image, MemberSession.TYPE_GOOGLEPLUS);
        } else {
            return ApiClient.errorResult("can not get the current person");
        }
    }

    /**
     * Only sends the WeChat auth request. Nothing is returned and the listener is neither set nor
     * called here, so the outcome is handled outside this class.
     */
    public void loginWeChat() {
        // registerWeChat sets the static WeChatShare.wxApi used on the next lines. When WeChat is
        // missing or unsupported it shows a dialog and returns false, and nothing is sent.
        if (new WeChatShare().registerWeChat(activity)) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "fiedora_wechat_login";
            WeChatShare.wxApi.sendReq(req);
        }
    }

    /**
     * Instagram flow. The auth dialog calls the handler after authorization, and the handler then
     * fetches and registers the user on a worker thread.
     */
    public void loginInstagram(MessageHandler callback){
        this.listener = callback;
        InstagramSession session = new InstagramSession();
        MessageHandler handler = new MessageHandler() {
            @Override
            public void handle(Message msg) {
                showLoadingDialog();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A static call, so it does not depend on the session created above.
                        JSONObject obj = InstagramSession.fetchUserInfo();
                        if (obj != null) {
                            try {
                                if(obj.has("meta")){
                                    // Registration happens only when meta.code is 200. It reads
                                    // data.id, data.username and data.profile_picture, and a
                                    // missing key throws into the generic error branch.
                                    if(obj.getJSONObject("meta").getInt("code") == 200){
                                        JSONObject dataObj = obj.getJSONObject("data");
                                        LoadResult loadRs = MemberApi.registerFacebookUser(MemberSession.TYPE_INSTAGRAM + "#" + dataObj.getString("id"),
                                                dataObj.getString("username"), "",
                                                "", "", dataObj.getString("profile_picture"), MemberSession.TYPE_INSTAGRAM);
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                WFApp.getInstance().dismissProgress();
                                            }
                                        });
                                        if (listener != null) {
                                            Message rspMsg = new Message();
                                            rspMsg.obj = loadRs;
                                            listener.handle(rspMsg);
                                        }
                                    }else{
                                        // Any other meta code reports the top-level error_message.
                                        // If that key is absent, getString throws and the generic
                                        // error is delivered instead.
                                        LoadResult result = ApiClient.errorResult(obj.getString("error_message"));
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                WFApp.getInstance().dismissProgress();
                                            }
                                        });
                                        if (listener != null) {
                                            Message rspMsg = new Message();
                                            rspMsg.obj = result;
                                            listener.handle(rspMsg);
                                        }
                                    }
                                }else{
                                    // A response without a meta object is treated the same way,
                                    // using its error_message.
                                    LoadResult result = ApiClient.errorResult(obj.getString("error_message"));
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            WFApp.getInstance().dismissProgress();
                                        }
                                    });
                                    if (listener != null) {
                                        Message rspMsg = new Message();
                                        rspMsg.obj = result;
                                        listener.handle(rspMsg);
                                    }
                                }
                            } catch (Exception e) {
                                // Covers JSON errors and registration failures alike, so the
                                // caller sees only the generic error result.
                                e.printStackTrace();
                                LoadResult result = ApiClient.errorResult();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        WFApp.getInstance().dismissProgress();
                                    }
                                });
                                if (listener != null) {
                                    Message rspMsg = new Message();
                                    rspMsg.obj = result;
                                    listener.handle(rspMsg);
                                }
                            }
                        } else {
                            // A null response is reported as a network error.
                            LoadResult result = ApiClient.errorResult(WFApp.getInstance().getString(R.string.wf_basic_network_error));
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    WFApp.getInstance().dismissProgress();
                                }
                            });
                            if (listener != null) {
                                Message rspMsg = new Message();
                                rspMsg.obj = result;
                                listener.handle(rspMsg);
                            }
                        }
                    }
                }).start();
            }
        };
        // The dialog owns the web authorization and calls the handler when it finishes.
        InstagramAuthDialog dialog = new InstagramAuthDialog(activity, handler);
        dialog.show();
    }

    /**
     * Safe to call from any thread, because it always posts to the UI thread. The progress dialog
     * is shown with an empty message and cannot be cancelled.
     */
    public void showLoadingDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WFApp.getInstance().showProgress(activity, "", false);
            }
        });
    }

    /**
     * Does nothing unless loginGooglePlus ran earlier on this instance.
     */
    public void onGooglePlusEvent(int request) {
        if (googlePlusLogin != null) {
            googlePlusLogin.onPermissionGranted(request);
        }
    }

    /**
     * Forwards the result to every session this instance has created. Each session must itself
     * ignore request codes that are not its own.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (qqLogin != null) {
            qqLogin.onActivityResult(requestCode, resultCode, data);
        }
        if (weiboLogin != null) {
            weiboLogin.onActivityResult(requestCode, resultCode, data);
        }
        if (googlePlusLogin != null) {
            googlePlusLogin.onActivityResult(requestCode, resultCode);
        }
    }

    /**
     * Ends the stored platform session for the saved login type, matched without regard to case.
     * Only the Facebook branch calls the listener, with a null message. The other branches clear
     * their platform state without notifying it.
     */
    public static void logoutSavedPlatform(MessageHandler listener) {
        MemberSession session = MemberSession.getInstance();
        String type = session.getLoginType();
        if (type.equalsIgnoreCase(MemberSession.TYPE_FACEBOOK)) {
            listener.handle(null);
        } else if (type.equalsIgnoreCase(MemberSession.TYPE_GOOGLEPLUS)) {
            GooglePlusSession googlePlusSession = new GooglePlusSession();
        } else if (type.equalsIgnoreCase(MemberSession.TYPE_QQ)) {
            QqSession qqSession = new QqSession();
            qqSession.logout();
        } else if (type.equalsIgnoreCase(MemberSession.TYPE_SINA)) {
            WeiboSession weiboSession = new WeiboSession();
            weiboSession.logout();
        } else if (type.equalsIgnoreCase(MemberSession.TYPE_TWITTER)) {
            TwitterLogin twitterLogin = new TwitterLogin();
            // Removes the saved token pair, so the next Twitter login opens the auth dialog again.
            twitterLogin.clearAccessToken();
        } else if (type.equalsIgnoreCase(MemberSession.TYPE_INSTAGRAM)) {
            InstagramSession instagramSession = new InstagramSession();
            instagramSession.logout();
        } else if (type.equalsIgnoreCase(MemberSession.TYPE_WECHAT)) {
        }
    }

}
