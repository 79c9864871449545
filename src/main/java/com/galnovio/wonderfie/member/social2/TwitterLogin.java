/*
 * Handles Twitter sign-in, posting and profile lookup through twitter4j, using an access token
 * pair saved in the app's "data" preferences. login skips the auth dialog when both halves of the
 * saved pair are present. postStatus and getCurrentUser each build a fresh client from the app's
 * consumer credentials and the saved pair. clearAccessToken removes the pair, so the next login
 * asks the user again.
 */
package com.galnovio.wonderfie.member.social2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.AppCredentials;
import com.galnovio.wonderfie.member.oauth.TwitterAuthDialog;
import com.galnovio.wonderfie.member.oauth.WebAuthDialog;
import com.galnovio.wonderfie.util.MessageHandler;

import java.io.File;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public final class TwitterLogin {
    /**
     * The listener gets a null message whether the saved token is reused or the dialog succeeds.
     * No call is made on failure or cancellation.
     */
    public void login(Activity activity, final MessageHandler listener) {
        AccessToken token = loadAccessToken();
        //若保存了accesstoken直接用
        if (!TextUtils.isEmpty(token.getToken()) && !TextUtils.isEmpty(token.getTokenSecret())) {
            // Both the token and the secret must be non-empty, so a partly saved pair still opens
            // the dialog.
            listener.handle(null);
            return;
        }
        WebAuthDialog.AuthCallback callback = new WebAuthDialog.AuthCallback() {
            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.handle(null);
                }
            }
        };
        TwitterAuthDialog authDialog = new TwitterAuthDialog(activity, callback);
        authDialog.show();

    }

    /**
     * Missing keys read as empty strings, so a user who never signed in gets an AccessToken built
     * from two empty strings.
     */
    private static AccessToken loadAccessToken() {
        SharedPreferences settings = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
        String token = settings.getString("twitter_Token", "");
        String tokenSecret = settings.getString("twitter_TokenSecret", "");
        return new AccessToken(token, tokenSecret);
    }

    public static void clearAccessToken() {
        SharedPreferences settings = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("twitter_Token");
        editor.remove("twitter_TokenSecret");
        // commit writes synchronously, so the removal is on disk before this method returns.
        editor.commit();
    }

    /**
     * Blocks on the network, so it must run off the UI thread. success and fail run on the calling
     * thread. A null status or a TwitterException calls fail, and the image is attached only when
     * imgPath is non-empty.
     */
    public void postStatus(String message, String imgPath, MessageHandler success, MessageHandler fail) {
        String oauthConsumerKey = AppCredentials.twitterConsumerKey;
        String oauthConsumerSecret = AppCredentials.twitterConsumerSecret;
        AccessToken accessToken = loadAccessToken();

        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setOAuthConsumerKey(oauthConsumerKey);
        cb.setOAuthConsumerSecret(oauthConsumerSecret);
        cb.setOAuthAccessToken(accessToken.getToken());
        cb.setOAuthAccessTokenSecret(accessToken.getTokenSecret());
        Configuration conf = cb.build();

        TwitterFactory factory = new TwitterFactory(conf);
        Twitter twitter = factory.getInstance();

        try {
            StatusUpdate update = new StatusUpdate(message);
            if (!TextUtils.isEmpty(imgPath)) {
                update.media(new File(imgPath));
            }
            Status status = twitter.updateStatus(update);
            if (status != null) {
                success.handle(null);
            } else {
                fail.handle(null);
            }
        } catch (TwitterException e) {
            fail.handle(null);
            e.printStackTrace();
        }
    }

    /**
     * getId and showUser are both network calls made with the saved token. Any exception, such as
     * an empty or rejected token, is logged and gives null, which callers treat as a failed
     * lookup.
     */
    public User getCurrentUser() {
        String oauthConsumerKey = AppCredentials.twitterConsumerKey;
        String oauthConsumerSecret = AppCredentials.twitterConsumerSecret;
        AccessToken accessToken = loadAccessToken();

        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setOAuthConsumerKey(oauthConsumerKey);
        cb.setOAuthConsumerSecret(oauthConsumerSecret);
        cb.setOAuthAccessToken(accessToken.getToken());
        cb.setOAuthAccessTokenSecret(accessToken.getTokenSecret());
        Configuration conf = cb.build();

        TwitterFactory factory = new TwitterFactory(conf);
        Twitter mTwitter = factory.getInstance();

        try {
            return mTwitter.showUser(mTwitter.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
