/*
 * Fragment for email-and-password sign-in, with links to password recovery and registration.
 * onActivityCreated binds the fields and fills the email with the session's last member id.
 * onClick sends the credentials through AccountRequestHandler, then either shows the returned
 * message in a dialog or finishes the host activity with RESULT_OK. A registration started from
 * here that returns RESULT_OK finishes the host the same way.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.request.AccountRequestHandler;
import com.galnovio.wonderfiemember.R;

public class MemberLoginEmailFragment extends BaseFragment implements View.OnClickListener {
    @Override
    protected final int getContentLayoutId() {
        return R.layout.fragment_member_login_email;
    }

    /**
     * Bound in onActivityCreated, and cleared in onDestroy only when the host activity is
     * finishing.
     */
    private EditText emailField;
    private EditText passwordField;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        emailField = (EditText) getView().findViewById(R.id.et_email);
        passwordField = (EditText) getView().findViewById(R.id.et_password);
        // Prefills the last member id and puts the cursor after it; an empty id leaves the field
        // blank.
        String lastAccount = MemberSession.getInstance().getSystemMemberId();
        if (!TextUtils.isEmpty(lastAccount)) {
            emailField.setText(lastAccount);
            emailField.setSelection(lastAccount.length());
        }
        getView().findViewById(R.id.btn_register).setOnClickListener(this);
        getView().findViewById(R.id.btn_login).setOnClickListener(this);
        getView().findViewById(R.id.btn_forgot_password).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 14118 is the request code btn_register uses, so a completed registration also closes
        // this login screen with success.
        if (requestCode == 14118 && resultCode == Activity.RESULT_OK) {
            finishWithResult();
        }
    }

    /**
     * Does nothing when the fragment is detached; otherwise the host reports RESULT_OK to whatever
     * started it for a result.
     */
    final void finishWithResult() {
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.btn_login) {
            String userId = emailField.getText().toString();
            String password = passwordField.getText().toString();
            // Both fields must be non-empty, or the tap does nothing and shows no message.
            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(password)) {
                Bundle data = new Bundle();
                data.putString("userid", userId);
                data.putString("passwd", password);
                LoadRequest request = new LoadRequest(data);
                request.setForce(true);
                request.setShowProgress(true);
                if (getActivity() != null) {
                    new AccountRequestHandler(getActivity()).load(2014111801, request, new ResponseCallback() {
                        @Override
                        public final void onResult(LoadResult loadResult) {
                            // When isSuccess is true, the result's message is resolved through
                            // MemberUtils.getStringByName and shown in a dialog with an OK button.
                            // When it is false, the host finishes with RESULT_OK.
                            if (loadResult.isSuccess()) {
                                if (getActivity() != null) {
                                    ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
                                    confirmDialog.setMessageText(MemberUtils.getStringByName(loadResult.getMessage()));
                                    confirmDialog.addConfirmButton(android.R.string.ok, null);
                                    confirmDialog.show();
                                }
                            } else {
                                finishWithResult();
                            }
                        }
                    });
                }
            }
        } else if (viewId == R.id.btn_forgot_password) {
            Bundle args = new Bundle();
            // The typed email, even when empty, goes to the recovery page under the key userId.
            args.putString("userId", emailField.getText().toString());
            LaunchRequest launchRequest = new LaunchRequest();
            launchRequest.setExtras(args);
            openPage(launchRequest, MemberForgotPwdActivity.class);
        } else if (viewId == R.id.btn_register) {
            String clzName = MemberRegisterActivity.class.getName();
            Intent intent = new Intent();
            intent.setClassName(getActivity(), clzName);
            // Started from the fragment rather than the activity, so the result comes back to this
            // fragment's onActivityResult with 14118.
            startActivityForResult(intent, 14118);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Views are released only when the host is really finishing, not when it is destroyed for
        // a configuration change.
        if (getActivity() != null && getActivity().isFinishing()) {
            emailField = null;
            passwordField = null;
        }
    }
}
