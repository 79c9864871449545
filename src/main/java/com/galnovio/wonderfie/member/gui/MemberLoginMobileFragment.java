/*
 * Fragment for sign-in by mobile number and a six-digit SMS code. btn_send_code asks
 * SmsRequestHandler for a code and disables the button meanwhile. Depending on the result it
 * either shows the message and re-enables the button, or starts a background thread that counts
 * down 60 seconds on the button text. btn_login sends the number and code through the same
 * handler, then either shows the returned message or finishes the host activity with RESULT_OK.
 * countdownThread is shared between the UI thread and the worker, and its null check keeps a
 * second countdown from starting while one is running.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.request.SmsRequestHandler;
import com.galnovio.wonderfiemember.R;

public class MemberLoginMobileFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Updated by the countdown worker, which changes its text and enabled state only through
     * runOnUiThread.
     */
    Button sendCodeButton;
    private EditText phoneField;
    private EditText smsCodeField;
    /**
     * Non-null while a countdown runs; the worker sets it back to null as its last step.
     */
    Thread countdownThread;

    @Override
    protected final int getContentLayoutId() {
        return R.layout.fragment_member_login_mobile;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        phoneField = (EditText) getView().findViewById(R.id.et_mobile);
        smsCodeField = (EditText) getView().findViewById(R.id.et_sms_code);
        sendCodeButton = (Button) getView().findViewById(R.id.btn_send_code);
        // Prefills the last member id with the cursor at the end; an empty id leaves the field
        // blank.
        String lastAccount = MemberSession.getInstance().getSystemMemberId();
        if (!TextUtils.isEmpty(lastAccount)) {
            phoneField.setText(lastAccount);
            phoneField.setSelection(lastAccount.length());
        }

        getView().findViewById(R.id.btn_send_code).setOnClickListener(this);
        getView().findViewById(R.id.btn_login).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK for request code 14118 closes this screen and reports success to the host's
        // caller.
        if (requestCode == 14118 && resultCode == Activity.RESULT_OK) {
            finishWithResult();
        }
    }

    /**
     * Does nothing when the fragment is already detached.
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
            String mobile = phoneField.getText().toString();
            String smscode = smsCodeField.getText().toString();
            // Login needs a non-empty number and a code of exactly six characters. For example,
            // "12345" or "1234567" makes the tap do nothing, and shows no message.
            if (!TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(smscode) && smscode.length() == 6) {
                Bundle data = new Bundle();
                data.putString("mobile", mobile);
                data.putString("smscode", smscode);
                LoadRequest request = new LoadRequest(data);
                request.setForce(true);
                request.setShowProgress(true);
                if (getActivity() != null) {
                    new SmsRequestHandler(getActivity()).load(2015112603, request, new ResponseCallback() {
                        @Override
                        public final void onResult(LoadResult loadResult) {
                            // When isSuccess is true, the message is resolved by
                            // MemberUtils.getStringByName and shown in a dialog. When it is false,
                            // the host finishes with RESULT_OK.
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
        } else if (viewId == R.id.btn_send_code) {
            String mobile = phoneField.getText().toString();
            // An empty number ignores the tap and leaves the button as it was.
            if (!TextUtils.isEmpty(mobile)) {
                Bundle data = new Bundle();
                data.putString("mobile", mobile);
                LoadRequest request = new LoadRequest(data);
                request.setForce(true);
                request.setShowProgress(true);
                // Disabled before the request so that repeated taps cannot send several codes.
                // Each result path re-enables it, either at once or when a countdown ends.
                sendCodeButton.setEnabled(false);
                sendCodeButton.setText(R.string.wf_verify_code_sending);
                if (getActivity() != null) {
                    new SmsRequestHandler(getActivity()).load(2015112601, request, new ResponseCallback() {
                        @Override
                        public final void onResult(LoadResult loadResult) {
                            // Full countdown length in seconds, written on the button at once,
                            // before the worker's first tick.
                            int i = 60;
                            // When isSuccess is true, the message is shown and the button goes
                            // straight back to resend, with no countdown.
                            if (loadResult.isSuccess()) {
                                if (getActivity() != null) {
                                    ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
                                    confirmDialog.setMessageText(MemberUtils.getStringByName(loadResult.getMessage()));
                                    confirmDialog.addConfirmButton(android.R.string.ok, null);
                                    confirmDialog.show();
                                }
                                sendCodeButton.setText(R.string.wf_verify_code_resend);
                                sendCodeButton.setEnabled(true);
                                return;
                            }
                            sendCodeButton.setText(getString(R.string.wf_verify_code_sent, Integer.valueOf(i)));
                            // Counts down 60 seconds on the button before a new code can be requested
                            if (countdownThread == null) {
                                // Remaining time is measured from this wall-clock start instead of
                                // by counting sleeps, so a late wake-up does not stretch the 60
                                // seconds.
                                final long startAt = System.currentTimeMillis();
                                countdownThread = new Thread(new Runnable() {
                                    public void run() {
                                        while (true) {
                                            // For example, 2,500 ms after the start leftTime is
                                            // 57,500 and seconds is 57. The loop ends once
                                            // leftTime is zero or below.
                                            long leftTime = (60000 - System.currentTimeMillis()) + startAt;
                                            final int seconds = (int) (leftTime / 1000);
                                            if (leftTime <= 0) {
                                                break;
                                            } else if (getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        sendCodeButton.setText(getString(R.string.wf_verify_code_sent, seconds));
                                                    }
                                                });
                                                try {
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException e) {
                                                    // An interrupt is only logged. The loop goes on and
                                                    // still ends when the time runs out.
                                                    AppLog.error(getClass(), "Thread sleep interrupted.");
                                                }
                                            } else {
                                                // A detached fragment has no activity to post to, so
                                                // the countdown stops early.
                                                break;
                                            }
                                        }
                                        // Restores the resend state unless the fragment has been
                                        // detached by then.
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    sendCodeButton.setEnabled(true);
                                                    sendCodeButton.setText(R.string.wf_verify_code_resend);
                                                }
                                            });
                                        }
                                        // Cleared last, so a later send can start a fresh
                                        // countdown.
                                        countdownThread = null;
                                    }
                                });
                                countdownThread.start();
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Views are released only when the host activity is finishing, not on a configuration
        // change.
        if (getActivity() != null && getActivity().isFinishing()) {
            phoneField = null;
            smsCodeField = null;
        }
    }
}
