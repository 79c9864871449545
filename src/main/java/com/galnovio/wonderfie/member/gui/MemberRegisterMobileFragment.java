/*
 * Runs registration by mobile number as two pages inside one FrameLayout. On the form page a name
 * and number are entered and a code is requested; on the verification page the six-digit SMS code
 * is entered and submitted. All three actions go through SmsRequestHandler. On the non-success
 * branch of a send, the second page slides in and a background thread counts the resend button
 * down from 60 seconds. That thread shares lastSendTime and countdownThread with the UI thread
 * under the fragment's monitor. The hosting activity calls handleBackKey, which slides the form
 * page back in and reports whether the key was consumed.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.request.SmsRequestHandler;
import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfiemember.R;

public class MemberRegisterMobileFragment extends BaseFragment {
    /**
     * Switching pages means adding and removing page views on this container, not toggling their
     * visibility. Whether a page has a parent is how the rest of the class tells which page is
     * showing.
     */
    FrameLayout formContainer;
    View firstPage;
    View secondPage;
    TextView sentHintText;
    EditText nameEdit;
    EditText mobileEdit;
    EditText smsCodeEdit;
    Button sendCodeButton;
    Button resendButton;

    private Button submitButton;
    private TextView agreementText;
    private Handler handler;
    /**
     * Non-null while a countdown thread owns the resend button. It is only assigned when null,
     * under the fragment's monitor, and the thread itself sets it back to null, also under the
     * monitor, just before it stops counting.
     */
    Thread countdownThread;
    /**
     * Wall-clock milliseconds of the latest code request that reached the countdown branch. A
     * further send while a countdown runs only moves this forward, and the running thread picks up
     * the new value on its next pass, so no second thread is started.
     */
    long lastSendTime;

    private final class PrivacySpan extends ClickableSpan {
        private PrivacySpan() {
        }

        @Override
        public final void onClick(View widget) {
            openPage(null, MemberPrivacyActivity.class);
        }
    }

    @Override
    protected final int getContentLayoutId() {
        return R.layout.member_register_mobile_fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created on the main thread, so the Handler is bound to the main looper.
        this.handler = new Handler();
        this.formContainer = (FrameLayout) getView().findViewById(R.id.form_container);
        // The pages are taken by position, so the layout must keep the form as child 0 and the
        // verification page as child 1.
        this.firstPage = this.formContainer.getChildAt(0);
        this.secondPage = this.formContainer.getChildAt(1);
        this.nameEdit = (EditText) getView().findViewById(R.id.name_edit);
        this.mobileEdit = (EditText) getView().findViewById(R.id.mobile_edit);
        this.smsCodeEdit = (EditText) getView().findViewById(R.id.sms_code_edit);
        this.submitButton = (Button) getView().findViewById(R.id.submit_button);
        this.sendCodeButton = (Button) getView().findViewById(R.id.send_code_button);
        this.resendButton = (Button) getView().findViewById(R.id.resend_button);
        this.agreementText = (TextView) getView().findViewById(R.id.agreement_text);
        this.sentHintText = (TextView) getView().findViewById(R.id.sent_hint_text);
        setupAgreementText();
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                String userName = MemberRegisterMobileFragment.this.nameEdit.getText().toString();
                String mobile = MemberRegisterMobileFragment.this.mobileEdit.getText().toString();
                String smscode = MemberRegisterMobileFragment.this.smsCodeEdit.getText().toString();
                // Submitting needs a name, a number and a code of exactly six characters. For
                // example, "12345" has length 5, so nothing is sent and no message appears.
                if (!(TextUtils.isEmpty(userName) || TextUtils.isEmpty(mobile) || TextUtils.isEmpty(smscode) || smscode.length() != 6)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("name", userName);
                    bundle.putString("smscode", smscode);
                    bundle.putString("mobile", mobile);
                    LoadRequest request = new LoadRequest(bundle);
                    request.setForce(true);
                    request.setShowProgress(true);
                    request.setProgressMessage(MemberRegisterMobileFragment.this.getString(R.string.wf_basic_loading));
                    // Both branches of this callback work the same way as the email fragment's
                    // submit: a success-flagged result shows its message in a dialog and the
                    // screen stays open.
                    new SmsRequestHandler(MemberRegisterMobileFragment.this.getActivity()).load(2015112604, request, new ResponseCallback() {
                        @Override
                        public final void onResult(LoadResult result) {
                            if (result.isSuccess()) {
                                String response = MemberUtils.getStringByName(result.getMessage());
                                if (MemberRegisterMobileFragment.this.getActivity() != null) {
                                    ConfirmDialog dialog = new ConfirmDialog(MemberRegisterMobileFragment.this.getActivity());
                                    dialog.setMessageText(response);
                                    dialog.addConfirmButton(android.R.string.ok, null);
                                    dialog.show();
                                    return;
                                }
                                return;
                            } else if (MemberRegisterMobileFragment.this.getActivity() != null) {
                                MemberRegisterMobileFragment.this.getActivity().setResult(Activity.RESULT_OK);
                                MemberRegisterMobileFragment.this.getActivity().finish();
                            }
                        }
                    });
                }
            }
        });
        this.sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                String userName = MemberRegisterMobileFragment.this.nameEdit.getText().toString();
                // final because the callback below reuses the number for the hint text after the
                // request returns.
                final String mobile = MemberRegisterMobileFragment.this.mobileEdit.getText().toString();
                if (!(TextUtils.isEmpty(userName) || TextUtils.isEmpty(mobile))) {
                    Bundle bundle = new Bundle();
                    bundle.putString("mobile", mobile);
                    LoadRequest request = new LoadRequest(bundle);
                    request.setForce(true);
                    request.setShowProgress(true);
                    // Both buttons are disabled and the resend button reads as sending while the
                    // request runs, so the code cannot be requested twice meanwhile.
                    MemberRegisterMobileFragment.this.sendCodeButton.setEnabled(false);
                    MemberRegisterMobileFragment.this.resendButton.setEnabled(false);
                    MemberRegisterMobileFragment.this.resendButton.setText(R.string.wf_verify_code_sending);
                    new SmsRequestHandler(MemberRegisterMobileFragment.this.getActivity()).load(2015112602, request, new ResponseCallback() {
                        @Override
                        public final void onResult(LoadResult result) {
                            // The send button is re-enabled in either branch. The resend button
                            // stays disabled on the countdown branch until the countdown thread
                            // finishes.
                            MemberRegisterMobileFragment.this.sendCodeButton.setEnabled(true);
                            if (result.isSuccess()) {
                                String response = MemberUtils.getStringByName(result.getMessage());
                                if (MemberRegisterMobileFragment.this.getActivity() != null) {
                                    ConfirmDialog dialog = new ConfirmDialog(MemberRegisterMobileFragment.this.getActivity());
                                    dialog.setMessageText(response);
                                    dialog.addConfirmButton(android.R.string.ok, null);
                                    dialog.show();
                                }
                                // On this branch the resend button is restored at once: no
                                // countdown starts and the page does not change.
                                MemberRegisterMobileFragment.this.resendButton.setText(R.string.wf_verify_code_resend);
                                MemberRegisterMobileFragment.this.resendButton.setEnabled(true);
                                return;
                            }
                            // If the fragment was detached while the request ran, no hint,
                            // countdown or page switch happens.
                            if (MemberRegisterMobileFragment.this.getActivity() == null) {
                                return;
                            }
                            // The number is HTML-escaped before it goes into the markup, so
                            // characters such as < or & typed by the user show as text instead of
                            // being parsed as tags.
                            MemberRegisterMobileFragment.this.sentHintText.setText(Html.fromHtml(MemberRegisterMobileFragment.this.getString(R.string.wf_verify_code_sent_mobile, "<font color=\"#3c7af2\">" + TextUtils.htmlEncode(mobile) + "</font>")));
                            // The label shows the full 60 seconds straight away, before the
                            // countdown thread's first tick posts its own value.
                            MemberRegisterMobileFragment.this.resendButton.setText(MemberRegisterMobileFragment.this.getString(R.string.wf_verify_code_sent, 60));
                            // Updating lastSendTime and checking countdownThread under one lock
                            // keeps this check from interleaving with the thread's decision to
                            // stop. Either the running thread sees the new time and carries on, or
                            // it has already cleared the field and a new thread starts here.
                            synchronized (MemberRegisterMobileFragment.this) {
                            MemberRegisterMobileFragment.this.lastSendTime = System.currentTimeMillis();
                            if (MemberRegisterMobileFragment.this.countdownThread == null) {
                                MemberRegisterMobileFragment.this.countdownThread = new Thread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Counts down the 60 second resend delay on the resend button
                                        while (true) {
                                            long sendTime = MemberRegisterMobileFragment.this.lastSendTime;
                                            // Seconds left come from elapsed time with integer
                                            // division. For example, 2,500 ms after sending gives
                                            // (60000 - 2500) / 1000 = 57, and 59,500 ms gives 500
                                            // / 1000 = 0, which ends the countdown.
                                            int time = (int) ((60000 - (System.currentTimeMillis() - sendTime)) / 1000);
                                            if (time <= 0 || MemberRegisterMobileFragment.this.getActivity() == null) {
                                                synchronized (MemberRegisterMobileFragment.this) {
                                                    // Before stopping, the thread checks under the lock
                                                    // that lastSendTime is still the value it read. If a
                                                    // newer send moved it, the thread loops again and
                                                    // counts down from the new time; a missing activity
                                                    // stops it either way.
                                                    if (sendTime == MemberRegisterMobileFragment.this.lastSendTime || MemberRegisterMobileFragment.this.getActivity() == null) {
                                                        MemberRegisterMobileFragment.this.countdownThread = null;
                                                        break;
                                                    }
                                                }
                                                // Loops again without sleeping, so the remaining
                                                // time is recomputed right away from the newer
                                                // lastSendTime.
                                                continue;
                                            }
                                            final int secondsLeft = time;
                                            // View changes must happen on the UI thread, so each
                                            // tick's label is posted there instead of being set
                                            // from this background thread.
                                            MemberRegisterMobileFragment.this.getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    MemberRegisterMobileFragment.this.resendButton.setText(MemberRegisterMobileFragment.this.getString(R.string.wf_verify_code_sent, secondsLeft));
                                                }
                                            });
                                            try {
                                                // One tick per second. An interrupt is only logged
                                                // and the loop keeps counting.
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                AppLog.error(getClass(), "Thread sleep interrupted.");
                                            }
                                        }
                                        if (MemberRegisterMobileFragment.this.getActivity() != null) {
                                            MemberRegisterMobileFragment.this.getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    // A non-null countdownThread here means a later send
                                                    // has already started a fresh thread that now owns
                                                    // the button, so this reset is skipped.
                                                    if (MemberRegisterMobileFragment.this.countdownThread != null) {
                                                        return;
                                                    }
                                                    MemberRegisterMobileFragment.this.resendButton.setEnabled(true);
                                                    MemberRegisterMobileFragment.this.resendButton.setText(R.string.wf_verify_code_resend);
                                                }
                                            });
                                        }
                                    }
                                });
                                MemberRegisterMobileFragment.this.countdownThread.start();
                            }
                            }
                            // The second page is added only if it is detached, so a send made
                            // while it is already showing does not add it twice.
                            if (MemberRegisterMobileFragment.this.secondPage.getParent() == null) {
                                MemberRegisterMobileFragment.this.formContainer.addView(MemberRegisterMobileFragment.this.secondPage);
                                // Without an activity no animation is loaded, and the first page
                                // stays attached under the newly added second page.
                                if (MemberRegisterMobileFragment.this.getActivity() != null) {
                                    Animation inAnimation = AnimationUtils.loadAnimation(MemberRegisterMobileFragment.this.getActivity(), R.anim.page_enter);
                                    inAnimation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public final void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public final void onAnimationEnd(Animation animation) {
                                            // The form page is detached only after the slide-in
                                            // ends, so it stays visible behind the entering page
                                            // during the animation.
                                            MemberRegisterMobileFragment.this.formContainer.removeView(MemberRegisterMobileFragment.this.firstPage);
                                        }

                                        @Override
                                        public final void onAnimationRepeat(Animation animation) {
                                        }
                                    });
                                    // setAnimation makes the animation start when the just-added
                                    // page is next drawn.
                                    MemberRegisterMobileFragment.this.secondPage.setAnimation(inAnimation);
                                }
                            }
                        }
                    });
                }
            }
        });
        // Resending sends the same request, with the same code and the same callback handling, as
        // the send button. A resend made while a countdown runs only moves lastSendTime forward,
        // and the running thread then counts from 60 again.
        this.resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                String userName = MemberRegisterMobileFragment.this.nameEdit.getText().toString();
                final String mobile = MemberRegisterMobileFragment.this.mobileEdit.getText().toString();
                if (!(TextUtils.isEmpty(userName) || TextUtils.isEmpty(mobile))) {
                    Bundle bundle = new Bundle();
                    bundle.putString("mobile", mobile);
                    LoadRequest request = new LoadRequest(bundle);
                    request.setForce(true);
                    request.setShowProgress(true);
                    MemberRegisterMobileFragment.this.sendCodeButton.setEnabled(false);
                    MemberRegisterMobileFragment.this.resendButton.setEnabled(false);
                    MemberRegisterMobileFragment.this.resendButton.setText(R.string.wf_verify_code_sending);
                    new SmsRequestHandler(MemberRegisterMobileFragment.this.getActivity()).load(2015112602, request, new ResponseCallback() {
                        @Override
                        public final void onResult(LoadResult result) {
                            MemberRegisterMobileFragment.this.sendCodeButton.setEnabled(true);
                            if (result.isSuccess()) {
                                String response = MemberUtils.getStringByName(result.getMessage());
                                if (MemberRegisterMobileFragment.this.getActivity() != null) {
                                    ConfirmDialog dialog = new ConfirmDialog(MemberRegisterMobileFragment.this.getActivity());
                                    dialog.setMessageText(response);
                                    dialog.addConfirmButton(android.R.string.ok, null);
                                    dialog.show();
                                }
                                MemberRegisterMobileFragment.this.resendButton.setText(R.string.wf_verify_code_resend);
                                MemberRegisterMobileFragment.this.resendButton.setEnabled(true);
                                return;
                            }
                            if (MemberRegisterMobileFragment.this.getActivity() == null) {
                                return;
                            }
                            MemberRegisterMobileFragment.this.sentHintText.setText(Html.fromHtml(MemberRegisterMobileFragment.this.getString(R.string.wf_verify_code_sent_mobile, "<font color=\"#3c7af2\">" + TextUtils.htmlEncode(mobile) + "</font>")));
                            MemberRegisterMobileFragment.this.resendButton.setText(MemberRegisterMobileFragment.this.getString(R.string.wf_verify_code_sent, 60));
                            synchronized (MemberRegisterMobileFragment.this) {
                            // Moving lastSendTime here is what restarts an already running
                            // countdown. With no thread running, a new one is created just below.
                            MemberRegisterMobileFragment.this.lastSendTime = System.currentTimeMillis();
                            if (MemberRegisterMobileFragment.this.countdownThread == null) {
                                MemberRegisterMobileFragment.this.countdownThread = new Thread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Counts down the 60 second resend delay on the resend button
                                        while (true) {
                                            long sendTime = MemberRegisterMobileFragment.this.lastSendTime;
                                            int time = (int) ((60000 - (System.currentTimeMillis() - sendTime)) / 1000);
                                            if (time <= 0 || MemberRegisterMobileFragment.this.getActivity() == null) {
                                                synchronized (MemberRegisterMobileFragment.this) {
                                                    if (sendTime == MemberRegisterMobileFragment.this.lastSendTime || MemberRegisterMobileFragment.this.getActivity() == null) {
                                                        MemberRegisterMobileFragment.this.countdownThread = null;
                                                        break;
                                                    }
                                                }
                                                continue;
                                            }
                                            final int secondsLeft = time;
                                            MemberRegisterMobileFragment.this.getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    MemberRegisterMobileFragment.this.resendButton.setText(MemberRegisterMobileFragment.this.getString(R.string.wf_verify_code_sent, secondsLeft));
                                                }
                                            });
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                AppLog.error(getClass(), "Thread sleep interrupted.");
                                            }
                                        }
                                        if (MemberRegisterMobileFragment.this.getActivity() != null) {
                                            MemberRegisterMobileFragment.this.getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    if (MemberRegisterMobileFragment.this.countdownThread != null) {
                                                        return;
                                                    }
                                                    MemberRegisterMobileFragment.this.resendButton.setEnabled(true);
                                                    MemberRegisterMobileFragment.this.resendButton.setText(R.string.wf_verify_code_resend);
                                                }
                                            });
                                        }
                                    }
                                });
                                MemberRegisterMobileFragment.this.countdownThread.start();
                            }
                            }
                            // On a resend the second page is normally already attached, so this
                            // block is skipped and the page stays as it is.
                            if (MemberRegisterMobileFragment.this.secondPage.getParent() == null) {
                                MemberRegisterMobileFragment.this.formContainer.addView(MemberRegisterMobileFragment.this.secondPage);
                                if (MemberRegisterMobileFragment.this.getActivity() != null) {
                                    Animation inAnimation = AnimationUtils.loadAnimation(MemberRegisterMobileFragment.this.getActivity(), R.anim.page_enter);
                                    inAnimation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public final void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public final void onAnimationEnd(Animation animation) {
                                            MemberRegisterMobileFragment.this.formContainer.removeView(MemberRegisterMobileFragment.this.firstPage);
                                        }

                                        @Override
                                        public final void onAnimationRepeat(Animation animation) {
                                        }
                                    });
                                    MemberRegisterMobileFragment.this.secondPage.setAnimation(inAnimation);
                                }
                            }
                        }
                    });
                }
            }
        });
        // The second page is detached after the listeners are set up, so the screen starts on the
        // form page. The view is kept in secondPage so it can be added back later.
        this.formContainer.removeView(this.secondPage);
    }

    /**
     * Builds the same clickable agreement link as the email form. Here the anchor is passed as a
     * format argument, so the string resource decides where the link sits in the sentence.
     */
    private void setupAgreementText() {
        this.agreementText.setText(Html.fromHtml(getString(R.string.wf_member_register_agree_auto, "<a href=\"\"><u>" + getString(R.string.wf_member_register_agreement) + "</u></a>")));
        this.agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = this.agreementText.getText();
        // Replace the placeholder links with spans that open the privacy page
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) this.agreementText.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            // As in the email form, the copied spans are cleared and PrivacySpans are laid over
            // the original URLSpan ranges, read from sp because style no longer has any spans.
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            style.clearSpans();
            for (URLSpan url : urls) {
                style.setSpan(new PrivacySpan(), sp.getSpanStart(url), sp.getSpanEnd(url), 33);
            }
            this.agreementText.setText(style);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view references are cleared only when there is no activity or it is finishing, not
        // when the activity is being recreated.
        if (getActivity() == null || getActivity().isFinishing()) {
            this.nameEdit = null;
            this.mobileEdit = null;
            this.submitButton = null;
            this.agreementText = null;
        }
    }

    // The back key returns from the verification page to the form page
    public final boolean handleBackKey(int keyCode) {
        // Returns false, leaving the key to the activity, when the
        // form page is already showing.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.secondPage.getParent() == null) {
            return false;
        }
        // After the forward animation ends, the form page has no parent. It is added back at index
        // 0 so it lies under the verification page while that page slides out.
        if (this.firstPage.getParent() == null) {
            this.formContainer.addView(this.firstPage, 0);
        }
        // Without an activity no exit animation runs, the second page stays attached, and the key
        // is still reported as handled.
        if (getActivity() != null) {
            Animation outAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.page_exit);
            outAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public final void onAnimationStart(Animation animation) {
                }

                @Override
                public final void onAnimationEnd(Animation animation) {
                    // Removing the second page at the end of the animation makes the next back
                    // press return false and reach the activity.
                    MemberRegisterMobileFragment.this.formContainer.removeView(MemberRegisterMobileFragment.this.secondPage);
                }

                @Override
                public final void onAnimationRepeat(Animation animation) {
                }
            });
            this.secondPage.setAnimation(outAnimation);
        }
        // Returning true consumes the key, and MemberRegisterActivity.onKeyDown then returns
        // without calling its superclass.
        return true;
    }
}
