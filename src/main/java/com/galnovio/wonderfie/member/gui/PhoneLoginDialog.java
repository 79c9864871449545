/*
 * Shows a phone-number login dialog that uses SMS verification codes, plus shortcut icons for some
 * third-party providers. show inflates the layout into a Dialog at 80% of the activity width,
 * pre-fills the phone field from the session and wires three actions. Send code calls
 * SmsRequestHandler and may start a 60-second countdown thread on the send button. Log in submits
 * number and code through the same handler and may call closeDialog to dismiss and log the session
 * in, while clickListener handles the provider icons. Listeners, the countdown thread and its
 * UI-thread runnables all share the dialog, input and thread fields.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.request.SmsRequestHandler;
import com.galnovio.wonderfie.member.social2.ThirdPartyLogin;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiemember.R;

public final class PhoneLoginDialog extends BaseLoginDialog {

	Activity activity;
	
	Dialog dialog;
	EditText phoneInput;
	EditText codeInput;
	TextView sendCodeView;
	/**
	 * Non-null while a countdown runs; the thread clears it itself when time runs out, and the
	 * send-code result checks it so a second countdown is not started alongside an active one.
	 */
	Thread countdownThread;

	private LinearLayout container;

	/**
	 * Passed to ThirdPartyLogin for the Google+ shortcut; Facebook uses the inherited callback
	 * instead.
	 */
	private MessageHandler handler;

	private ThirdPartyLogin thirdPartyLogin;
	
	PhoneLoginDialog(Activity activity, MessageHandler callback) {
		this.activity = activity;
		this.handler = callback;
		this.thirdPartyLogin = new ThirdPartyLogin(activity);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The host must forward results here for a provider login started from the shortcut icons
		// to finish.
		if (thirdPartyLogin != null) {
			thirdPartyLogin.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public final void onPermissionResult(int requestCode) {
		if (thirdPartyLogin != null) {
			thirdPartyLogin.onGooglePlusEvent(requestCode);
		}
	}

	@Override
	public final void show() {
		dialog = new Dialog(activity, R.style.MemberDialog);
		container = new LinearLayout(activity);
		dialog.setContentView(container,
				new ViewGroup.LayoutParams((int) (0.8d * DeviceInfo.getActivityScreenWidth(activity)), ViewGroup.LayoutParams.WRAP_CONTENT));
		container.removeAllViews();

		// Inflated against the container with attachToRoot false so its layout params resolve,
		// then added explicitly on the next line.
		View options = LayoutInflater.from(activity).inflate(R.layout.member_dialog_login_phone, container, false);
		container.addView(options, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		phoneInput = (EditText) options.findViewById(R.id.et_mobile);
		codeInput = (EditText) options.findViewById(R.id.et_sms_code);
		sendCodeView = (TextView) options.findViewById(R.id.tv_send_code);
		
		// Auto-fill phone number
		String phoneNum = MemberSession.getInstance().getSystemMemberId();
		// An empty stored id leaves the field blank; otherwise the cursor goes to the end of the
		// pre-filled number.
		if (!TextUtils.isEmpty(phoneNum)){
			phoneInput.setText(phoneNum);
			phoneInput.setSelection(phoneNum.length());
		}
		
		sendCodeView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				String phone = phoneInput.getText().toString();
				// An empty number does nothing; otherwise the button is disabled and relabelled
				// before the request so it cannot be tapped again while sending.
				if (!TextUtils.isEmpty(phone)){
					Bundle b = new Bundle();
					b.putString("mobile", phone);
					LoadRequest request = new LoadRequest(b);
					// Forced and with progress shown, then sent as request id 2015112601; the
					// login uses id 2015112603 with the same handler class.
					request.setForce(true);
					request.setShowProgress(true);
					
					sendCodeView.setEnabled(false);
					sendCodeView.setText(R.string.wf_verify_code_sending);
					
					new SmsRequestHandler(activity).load(2015112601, request, new ResponseCallback() {
						@Override
						public void onResult(LoadResult result) {
							if (result.isSuccess()){
								Toast.makeText(WFApp.getInstance(), result.getMessage(), Toast.LENGTH_SHORT).show();
								sendCodeView.setText(R.string.wf_verify_code_resend);
								sendCodeView.setEnabled(true);
							}else{
								// Countdown length in seconds; the label shows the full value at
								// once, before the thread's first tick.
								final int COUNTDOWN = 60;
								sendCodeView.setText(activity.getString(R.string.wf_verify_code_sent, COUNTDOWN));
								if (countdownThread == null){
									// End time is measured from this moment, not from when the
									// thread starts running.
									final long startTime = System.currentTimeMillis();
									countdownThread = new Thread(new Runnable(){
										@Override
										public void run() {
											// update countdown numbers on button till time out
											while (true){
												// Milliseconds left, e.g. 2500 ms after start gives
												// 60000 - 2500 = 57500, shown as 57 because integer
												// division truncates.
												long waitingTime = COUNTDOWN*1000 - System.currentTimeMillis() + startTime;
												final int secondsLeft = (int) (waitingTime / 1000);
												// While time remains, the label is updated on the UI
												// thread and the loop sleeps about a second; an
												// interrupt is only logged and the loop goes on.
												if (waitingTime > 0){
													activity.runOnUiThread(new Runnable(){
														@Override
														public void run() {
															sendCodeView.setText(activity.getString(R.string.wf_verify_code_sent, secondsLeft));
														}
													});
													try {
														Thread.sleep(1000);
													} catch (InterruptedException e) {
														AppLog.error(getClass(), "Thread sleep interrupted.");
													}
												}else{
													// Time is up: the button is re-enabled with the
													// resend label, then the field is cleared so a later
													// result can start a fresh countdown.
													activity.runOnUiThread(new Runnable(){
														@Override
														public void run() {
															sendCodeView.setEnabled(true);
															sendCodeView.setText(R.string.wf_verify_code_resend);
														}
													});
													countdownThread = null;
													return;
												}
											}
										}
									});
									countdownThread.start();
								}
							}
						}
					});
				}
			}
		});
		
		options.findViewById(R.id.btn_close).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dialog != null) {
							// Close cancels rather than dismisses and skips closeDialog, so the
							// session login call is not made.
							dialog.cancel();
							dialog = null;
						}
					}
				});

		options.findViewById(R.id.btn_login)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String phone = phoneInput.getText().toString();
						String verifyCode = codeInput.getText().toString();
						// A missing number, or a code that is not exactly six characters, returns
						// silently with no message.
						if (TextUtils.isEmpty(phone)){
							return;
						}
						if (TextUtils.isEmpty(verifyCode) || verifyCode.length() != 6){
							return;
						}
						Bundle b = new Bundle();
						b.putString("mobile", phone);
						b.putString("smscode", verifyCode);
						LoadRequest request = new LoadRequest(b);
						request.setForce(true);
						request.setShowProgress(true);
						
						new SmsRequestHandler(activity).load(2015112603, request, new ResponseCallback() {
							@Override
							public void onResult(LoadResult result) {
								if (result.isSuccess()){
									String errInfo = result.getMessage();
									if (TextUtils.isEmpty(errInfo)){
										errInfo = WFApp.getInstance().getString(R.string.wf_member_login_failed);
									}
									Toast.makeText(WFApp.getInstance(), errInfo, Toast.LENGTH_LONG).show();
								}else{
									// closeDialog both dismisses the dialog and triggers the
									// session login.
									closeDialog();
								}
							}
						});
					}
				});
		
		// Each shortcut icon is wired to clickListener when its provider is available and hidden
		// otherwise; unlike LoginOptionDialog, there is no locale check here.
		setOptionVisible(options, R.id.iv_facebook, MemberUtils.isFacebookAvailable());
		setOptionVisible(options, R.id.iv_googleplus, MemberUtils.isGooglePlusAvailable());
		setOptionVisible(options, R.id.iv_wechat, MemberUtils.isWeChatAvailable());
		
		dialog.show();
	}

	/**
	 * Tolerates a layout that lacks the id: a null view is skipped.
	 */
	private void setOptionVisible(View options, int id, boolean isEnable){
		View view = options.findViewById(id);
		if (view != null){
			if (isEnable){
				view.setOnClickListener(clickListener);	
			}else{
				view.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Dismisses the dialog if it is still open, then calls MemberSession login, which runs even
	 * when the dialog was already gone.
	 */
	public final void closeDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		MemberSession.getInstance().login();
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Closes the dialog before starting the chosen provider; as in LoginOptionDialog,
			// Facebook goes to the inherited callback only when one is set.
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			
			int id = v.getId();
			if (id == R.id.iv_facebook) {
				if (callback != null) {
					logEvent(MemberSession.TYPE_FACEBOOK, "");
					callback.handle(null);
				}
			} else if (id == R.id.iv_googleplus) {
				logEvent(MemberSession.TYPE_GOOGLEPLUS, "");
				thirdPartyLogin.loginGooglePlus(handler);
			} else if (id == R.id.iv_wechat) {
				logEvent(MemberSession.TYPE_WECHAT, "");
				thirdPartyLogin.loginWeChat();
			}
		}
	};
}
