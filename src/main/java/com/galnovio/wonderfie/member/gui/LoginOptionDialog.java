/*
 * Shows the member login choice dialog and starts whichever login the user taps. show builds a
 * Dialog at 70% of the activity width. When the session already holds a third-party login, it
 * first shows a cached-profile panel whose quick-login button re-registers on a background thread;
 * otherwise, or after "other login", showLoginOptions fills the same container with provider
 * buttons. onClick dismisses the dialog and routes by view id: Facebook goes to the callback from
 * setCallback, other providers go through ThirdPartyLogin with the constructor handler, and the
 * member button opens MemberLoginActivity. The host must forward activity and permission results
 * so ThirdPartyLogin can finish its flows.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.social2.ThirdPartyLogin;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfiemember.R;

public final class LoginOptionDialog extends BaseLoginDialog implements View.OnClickListener {

	/**
	 * Built anew by each show call and set to null when the first click dismisses it, so a later
	 * click does not dismiss again.
	 */
	private Dialog dialog;
	/**
	 * The dialog's only child; showLoginOptions clears it and swaps in the options layout, so the
	 * profile panel can turn into the full list without a new dialog.
	 */
	private LinearLayout container;

	private Activity activity;

	/**
	 * Created once per dialog and kept after dismissal, because onActivityResult and
	 * onPermissionResult still need it to finish a provider login.
	 */
	private ThirdPartyLogin thirdPartyLogin;
	/**
	 * Receives results of the ThirdPartyLogin flows and of the cached quick login; it is separate
	 * from the inherited callback, which only the Facebook button uses.
	 */
	private MessageHandler handler;

	public LoginOptionDialog(Activity activity, MessageHandler handler) {
		this.activity = activity;
		this.handler = handler;
		this.thirdPartyLogin = new ThirdPartyLogin(activity);
	}

	@Override
	public final void show() {
		dialog = new Dialog(activity, R.style.MemberDialog);
		container = new LinearLayout(activity);
		// Width is 70% of the activity screen width, e.g. 1080 px gives 756 px; height wraps the
		// content.
		dialog.setContentView(container,
				new ViewGroup.LayoutParams((int) (0.7d * DeviceInfo.getActivityScreenWidth(activity)), ViewGroup.LayoutParams.WRAP_CONTENT));
		// A saved third-party login gets a profile panel first, offering one-tap login with that
		// account or a switch to the full options.
		if (MemberSession.getInstance().isThirdPartyLogin()) {
			container.removeAllViews();
			View profile = LayoutInflater.from(activity).inflate(R.layout.member_dialog_login_cached, null);
			container.addView(profile, ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			profile.findViewById(R.id.btn_close).setOnClickListener(this);

			MyImageView avatar = (MyImageView) profile.findViewById(R.id.iv_avatar);
			// A 100 dp radius on all four corners rounds the avatar; dpToPx converts it so the
			// shape matches across screen densities.
			float r = CommonUtils.dpToPx(activity, 100.0f);
			avatar.setCornerRadii(r, r, r, r);
			MemberUtils.loadPhotoIfNotTagged(avatar);
			
			// Provider icon is picked by a case-insensitive match on the saved login type; a type
			// matching none of the seven leaves the layout's default image.
			String value = MemberSession.getInstance().getLoginType();
			ImageView type = (ImageView) profile.findViewById(R.id.iv_login_type);
			if (value.equalsIgnoreCase(MemberSession.TYPE_FACEBOOK)) {
				type.setImageResource(R.drawable.member_ic_login_sfb);
			} else if (value.equalsIgnoreCase(MemberSession.TYPE_GOOGLEPLUS)) {
				type.setImageResource(R.drawable.member_ic_login_sgplus);
			} else if (value.equalsIgnoreCase(MemberSession.TYPE_QQ)) {
				type.setImageResource(R.drawable.member_ic_login_sqq);
			} else if (value.equalsIgnoreCase(MemberSession.TYPE_SINA)) {
				type.setImageResource(R.drawable.member_ic_login_ssina);
			} else if (value.equalsIgnoreCase(MemberSession.TYPE_TWITTER)) {
				type.setImageResource(R.drawable.member_ic_login_stw);
			} else if (value.equalsIgnoreCase(MemberSession.TYPE_INSTAGRAM)) {
				type.setImageResource(R.drawable.member_ic_login_sinstagram);
			} else if (value.equalsIgnoreCase(MemberSession.TYPE_WECHAT)) {
				type.setImageResource(R.drawable.member_ic_login_swechat);
			}

			TextView name = (TextView) profile.findViewById(R.id.tv_name);
			name.setText(MemberSession.getInstance().getMemInfoValue(
					"name"));

			profile.findViewById(R.id.btn_cache_login).setOnClickListener(this);
			// Replaces the profile panel with the options inside the same dialog, which stays
			// open.
			profile.findViewById(R.id.btn_other_login).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showLoginOptions();
						}
					});
		} else {
			showLoginOptions();
		}
		// Shown only after the content is built, in both branches.
		dialog.show();
	}
	/**
	 * Rebuilds the container with the provider options; each button is wired to onClick only when
	 * its checks pass and is hidden otherwise.
	 */
	void showLoginOptions() {
		container.removeAllViews();

		View options = LayoutInflater.from(activity).inflate(R.layout.member_dialog_login, null);
		container.addView(options, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		options.findViewById(R.id.btn_close).setOnClickListener(this);
		options.findViewById(R.id.btn_login).setOnClickListener(this);

		// Locale splits the providers: under a Chinese locale Facebook, Google+, Instagram and
		// Twitter are hidden while QQ and Sina may show, and elsewhere the reverse; WeChat depends
		// only on its own check.
		boolean isCN = DeviceInfo.isChineseLocale();

		if (isCN || !MemberUtils.isFacebookAvailable()){
			options.findViewById(R.id.btn_facebook).setVisibility(View.GONE);
		}else{
			options.findViewById(R.id.btn_facebook).setOnClickListener(this);
		}

		if (isCN || !MemberUtils.isGooglePlusAvailable()) {
			options.findViewById(R.id.btn_googleplus).setVisibility(View.GONE);
		} else {
			options.findViewById(R.id.btn_googleplus).setOnClickListener(this);
		}

		// Instagram is gated on isAppKeyConfigured rather than on a provider-specific availability
		// check.
		if (isCN || !MemberUtils.isAppKeyConfigured()) {
			options.findViewById(R.id.btn_instagram).setVisibility(View.GONE);
		} else {
			options.findViewById(R.id.btn_instagram).setOnClickListener(this);
		}

		if (!isCN || !MemberUtils.isQqAvailable()) {
			options.findViewById(R.id.btn_qq).setVisibility(View.GONE);
		} else {
			options.findViewById(R.id.btn_qq).setOnClickListener(this);
		}

		if (!isCN || !MemberUtils.isSinaLoginAvailable()) {
			options.findViewById(R.id.btn_sina).setVisibility(View.GONE);
		} else {
			options.findViewById(R.id.btn_sina).setOnClickListener(this);
		}

		if (isCN || !MemberUtils.isTwitterAvailable()) {
			options.findViewById(R.id.btn_twitter).setVisibility(View.GONE);
		} else {
			options.findViewById(R.id.btn_twitter).setOnClickListener(this);
		}
		
		if (!MemberUtils.isWeChatAvailable()) {
			options.findViewById(R.id.btn_wechat).setVisibility(View.GONE);
		} else {
			options.findViewById(R.id.btn_wechat).setOnClickListener(this);
		}
		
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards results so a provider flow started from onClick can complete; the host activity
		// has to call this.
		if (thirdPartyLogin != null) {
			thirdPartyLogin.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public final void onPermissionResult(int requestCode) {
		// Permission results go only to the Google+ handling in ThirdPartyLogin.
		if (thirdPartyLogin != null) {
			thirdPartyLogin.onGooglePlusEvent(requestCode);
		}
	}

	@Override
	public final void onClick(View v) {
		// Every click, close included, dismisses the dialog first; the null check makes a repeat
		// call a no-op.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		int id = v.getId();
		if (id == R.id.btn_facebook) {
			// Facebook login is left to the setCallback handler, which receives a null message;
			// with no callback set, the tap only closes the dialog and logs nothing.
			if (callback != null) {
				logEvent(MemberSession.TYPE_FACEBOOK, "");
				callback.handle(null);
			}
		} else if (id == R.id.btn_twitter) {
			logEvent(MemberSession.TYPE_TWITTER, "");
			thirdPartyLogin.loginTwitter(handler);
		} else if (id == R.id.btn_googleplus) {
			logEvent(MemberSession.TYPE_GOOGLEPLUS, "");
			thirdPartyLogin.loginGooglePlus(handler);
		} else if (id == R.id.btn_sina) {
			logEvent(MemberSession.TYPE_SINA, "");
			thirdPartyLogin.loginWeibo(handler);
		} else if (id == R.id.btn_qq) {
			logEvent(MemberSession.TYPE_QQ, "");
			thirdPartyLogin.loginQq(handler);
		} else if (id == R.id.btn_instagram) {
			logEvent(MemberSession.TYPE_INSTAGRAM, "");
			thirdPartyLogin.loginInstagram(handler);
		} else if (id == R.id.btn_wechat) {
			logEvent(MemberSession.TYPE_WECHAT, "");
			// WeChat is started without a handler, unlike the other providers.
			thirdPartyLogin.loginWeChat();
		} else if (id == R.id.btn_login) {
			// Opens the member's own login screen with request code 14117; the cast requires the
			// activity to be a BaseActivity.
			logEvent("wonderfieMember", "");
			((BaseActivity) activity).startActivityForResult2(MemberLoginActivity.class, 14117);
		} else if (id == R.id.btn_cache_login) {
			// Quick login for third party account
			logEvent("cacheLogin", MemberSession.getInstance().getLoginType());
			
			// Quick login shows a progress indicator, then runs the network call on a new thread;
			// the result travels in Message.obj to the handler on that background thread, not the
			// UI thread.
			WFApp.getInstance().showProgress(activity, "", false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					LoadResult result = MemberApi.registerSavedFacebookUser();
					WFApp.getInstance().dismissProgress();
					if (handler != null) {
						Message m = new Message();
						m.obj = result;
						handler.handle(m);
					}
				}
			}).start();
		}
	}
	
	
}
