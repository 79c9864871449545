/*
 * Collects a mobile number and an SMS code in a dialog and submits them to bind the number. show
 * builds the dialog and wires its buttons. The send button goes through requestVerifyCode to
 * SmsRequestHandler, whose result either re-enables the button for a resend or starts a 60-second
 * countdown; the countdown runs on a background thread and writes the remaining seconds back to
 * the button through runOnUiThread. The bind button goes through bindMobile to
 * AccountRequestHandler, whose result either shows a toast or dismisses the dialog and sends the
 * bind-mobile broadcast. The dialog, input fields and button are assigned only in show, so every
 * other method depends on it having run.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.Analytics;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.request.AccountRequestHandler;
import com.galnovio.wonderfie.member.request.SmsRequestHandler;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfiemember.R;

/**
 * Dialog user binds the mobile.
 */
public final class BindMobileDialog {

    private Activity activity;
    private Dialog dialog;
    private LinearLayout container;
    /**
     * Non-null while a countdown runs; startCountdown returns early when it is set and the
     * countdown thread clears it on exit, so a second send result during a countdown does not
     * start another thread.
     */
    Thread countdownThread;

    EditText mobileInput;
    EditText codeInput;
    TextView sendCodeButton;

    private DialogInterface.OnCancelListener cancelListener;

    /**
     * Only keeps the activity; no dialog or view exists until show is called.
     */
    public BindMobileDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        // The content is 80% of the activity's screen width and wraps its height (-2 is
        // ViewGroup.LayoutParams.WRAP_CONTENT); on a 1080-pixel-wide screen the cast gives 864
        // pixels.
        dialog = new Dialog(activity, R.style.dialog);
        container = new LinearLayout(activity);
        dialog.setContentView(container, new ViewGroup.LayoutParams((int) (DeviceInfo.getActivityScreenWidth
            (activity) * 0.8), -2));
        container.removeAllViews();

        View scanContent = LayoutInflater.from(activity).inflate(R.layout.bind_mobile_dialog, container, false);
        // The inflated layout fills the container in both directions (-1 is MATCH_PARENT).
        container.addView(scanContent, -1, -1);
        MemberUtils.loadPhotoIfNotTagged((ImageView) scanContent.findViewById(R.id.photo));

        mobileInput = (EditText) scanContent.findViewById(R.id.mobile_input);
        codeInput = (EditText) scanContent.findViewById(R.id.code_input);
        sendCodeButton = (TextView) scanContent.findViewById(R.id.send_code);

        // Prefills the mobile field with the session's system member id when that is non-empty,
        // and puts the cursor after its last character.
        final String savedMobile = MemberSession.getInstance().getSystemMemberId();
        if (!TextUtils.isEmpty(savedMobile)) {
            mobileInput.setText(savedMobile);
            mobileInput.setSelection(savedMobile.length());
        }

        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVerifyCode();
            }
        });
        scanContent.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel rather than dismiss, so the OnCancelListener set below runs; clearing the
                // field afterwards also makes onBindDone skip its own dismiss.
                if (null != dialog) {
                    dialog.cancel();
                    dialog = null;
                }
            }
        });

        scanContent.findViewById(R.id.bind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is tracked before any input checks, so it is recorded even when
                // bindMobile returns early on empty or short input.
                Analytics.getInstance().trackEvent(activity.getString(R.string.ga_member_bind_mobile), "", "");
                bindMobile(mobileInput.getText().toString(), codeInput.getText().toString());
            }
        });
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
    }

    /**
     * Does nothing while the mobile field is empty; otherwise the button is disabled and shows the
     * sending text before the request, so further taps cannot send again while it is pending.
     */
    private void requestVerifyCode() {
        String mobile = mobileInput.getText().toString();
        if (TextUtils.isEmpty(mobile)) {
            return;
        }

        Bundle request = new Bundle();
        request.putString("mobile", mobile);
        LoadRequest loadRequest = new LoadRequest(request);
        loadRequest.setForce(true);
        loadRequest.setShowProgress(true);

        sendCodeButton.setEnabled(false);
        sendCodeButton.setText(R.string.wf_verify_code_sending);
        // One branch shows the returned message and re-enables the button for a resend; the other
        // shows the 60-second text at once and starts the countdown, which keeps the button
        // disabled until it ends.
        new SmsRequestHandler(activity).load(2015112601, loadRequest, new ResponseCallback
            () {
            @Override
            public void onResult(LoadResult loadResult) {
                if (loadResult.isSuccess()) {
                    Toast.makeText(WFApp.getInstance(), loadResult.getMessage(), Toast.LENGTH_SHORT).show();
                    sendCodeButton.setText(R.string.wf_verify_code_resend);
                    sendCodeButton.setEnabled(true);
                } else {
                    sendCodeButton.setText(activity.getString(R.string.wf_verify_code_sent, 60));
                    startCountdown();
                }
            }
        });
    }

    private void startCountdown() {
        if (null != countdownThread) {
            return;
        }
        // The countdown is measured against the wall clock at start, so sleeps that run long do
        // not stretch the 60-second total.
        final long startTime = System.currentTimeMillis();
        countdownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // Remaining milliseconds are 60000 minus the time elapsed since startTime;
                    // with 59,400 ms left, integer division gives 59 seconds, and the loop exits
                    // once the value is 0 or below.
                    long count = 60 * 1000 - System.currentTimeMillis() + startTime;
                    final int secondsLeft = (int) (count / 1000);
                    if (count <= 0) {
                        break;
                    }
                    // Views may only be changed on the UI thread, so each second's text update is
                    // posted there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendCodeButton.setText(activity.getString(R.string.wf_verify_code_sent, secondsLeft));
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        AppLog.error(getClass(), "Thread sleep interrupted.");
                    }
                }
                // After the loop the button is enabled again with the resend text.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendCodeButton.setEnabled(true);
                        sendCodeButton.setText(R.string.wf_verify_code_resend);
                    }
                });
                // Clearing the field lets a later send result start a fresh countdown.
                countdownThread = null;
            }
        });
        countdownThread.start();
    }

    /**
     * Sends nothing unless both fields are filled and the code is exactly six characters; a
     * five-digit code, for example, returns without any message or request.
     */
    private void bindMobile(String mobile, String smscode) {
        if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(smscode)) {
            return;
        }
        if (smscode.length() != 6) {
            return;
        }

        Bundle request = new Bundle();
        request.putString("mobile", mobile);
        request.putString("smscode", smscode);
        LoadRequest loadRequest = new LoadRequest(request);
        loadRequest.setForce(true);
        loadRequest.setShowProgress(true);
        // One branch passes the returned message to showBindMessage and leaves the dialog open;
        // the other closes it through onBindDone.
        new AccountRequestHandler(activity).load(2019051301, loadRequest, new
            ResponseCallback() {
            @Override
            public void onResult(LoadResult loadResult) {
                if (loadResult.isSuccess()) {
                    showBindMessage(loadResult.getMessage());
                } else {
                    onBindDone();
                }
            }
        });
    }

    /**
     * Falls back to the bind-failed string when the message is null or empty; the toast uses the
     * application context rather than the activity.
     */
    private void showBindMessage(String errorMessage) {
        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = activity.getString(R.string.wf_member_band_mobile_failed);
        }
        Toast.makeText(WFApp.getInstance(), errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Dismisses only when the dialog has not already been cancelled or dismissed, then broadcasts
     * the bind-mobile action with no extras through the application.
     */
    private void onBindDone() {
        if (null != dialog) {
            dialog.dismiss();
            dialog = null;
        }
        WFApp.getInstance().sendAppBroadcast("com.galnovio.wonderfie.action.bindmobile", null);
    }
}
