/*
 * A screen that sends a password-reset request for an account name, then swaps its form for a
 * confirmation message. initViews fills the field from the launching intent's "userId" extra. The
 * submit button sends the entered text through AccountRequestHandler with request code 2014122501.
 * The callback either shows the returned message in a dialog, or hides the input, shows a message
 * naming the address and relabels the button. The succeeded flag links the two steps: once it is
 * set, the same button only finishes the activity.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.request.AccountRequestHandler;
import com.galnovio.wonderfiemember.R;

public class MemberForgotPwdActivity extends BaseActivity {
	/**
	 * Whether the password reset request has succeeded
	 */
	boolean succeeded = false;
	@Override
	protected final int getLayoutId() {
		return R.layout.member_forgot_pwd;
	}
	@Override
	protected final String getTitleText() {
		return getString(R.string.wf_member_pwd_forgot);
	}
	
	@Override
	protected final void initViews(Bundle savedInstanceState) {
		final EditText emailEditText = (EditText)findViewById(R.id.et_account);
		
		Bundle extras = getIntent().getExtras();
        String acountName = extras.getString("userId");
        if(!TextUtils.isEmpty(acountName)){
            emailEditText.setText(acountName);
            // Puts the cursor after the prefilled name; for "abc" the selection is at index 3, so
            // typing continues at the end.
            emailEditText.setSelection(acountName.length());
        }

		findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!succeeded) {
					final String email = emailEditText.getText().toString();
					// Empty input is ignored silently, and no request is sent.
					if(TextUtils.isEmpty(email))
						return;
					
					LoadRequest loadRequest = new LoadRequest(email);
					loadRequest.setForce(true);
					loadRequest.setShowProgress(true);
					
					AccountRequestHandler handler = new AccountRequestHandler(MemberForgotPwdActivity.this);
					// The request code selects the reset call inside AccountRequestHandler, and
					// the result comes back through onResult below.
					handler.load(2014122501, loadRequest,
							new ResponseCallback() {
								
								@Override
								public void onResult(LoadResult loadResult) {
									if(loadResult.isSuccess()) {
										ConfirmDialog dialog = new ConfirmDialog(MemberForgotPwdActivity.this);
										dialog.setMessageText(MemberUtils.getStringByName(loadResult.getMessage()));
										dialog.addConfirmButton(android.R.string.ok, null);
										dialog.show();
									} else {
										succeeded = true;
										findViewById(R.id.layout_input).setVisibility(View.GONE);
										
										TextView forgotPwdSucceedView = (TextView)findViewById(R.id.tv_succeed);
										forgotPwdSucceedView.setVisibility(View.VISIBLE);
										// email was captured when the button was pressed, so the
										// message names the address that was submitted even if the
										// field has changed since.
										forgotPwdSucceedView.setText(getString(R.string.wf_member_forgot_pwd_succeed, email));
										
										((Button)findViewById(R.id.btn_submit)).setText(R.string.wf_basic_back);
									}
								}
							});
				} else {
					// Once succeeded is set, the button has been relabelled to "back", and a press
					// just closes the screen.
					finish();
				}
			}
		});
	}
	@Override
	protected final String getPageName() {
		return getString(R.string.ga_member_forgotpwd);
	}
	
}
