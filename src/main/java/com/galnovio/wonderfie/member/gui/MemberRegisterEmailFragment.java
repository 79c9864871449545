/*
 * Collects a user name, password and email address and sends them as one registration request
 * through AccountRequestHandler. The outcome is either a message dialog or a RESULT_OK finish of
 * the host activity. It also turns the link inside the agreement sentence into a span that opens
 * the in-app privacy page. The views are looked up in onActivityCreated before the submit listener
 * that reads them is attached. onDestroy drops the view references only when the activity is gone
 * or finishing.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.request.AccountRequestHandler;
import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfiemember.R;

public class MemberRegisterEmailFragment extends BaseFragment {
    EditText nameEdit;
    EditText passwordEdit;
    EditText emailEdit;
    CheckBox agreeCheckBox;
    private Button registerButton;
    private TextView agreementText;

    /**
     * Used in place of the URLSpan that Html.fromHtml creates for the anchor, so a tap opens
     * MemberPrivacyActivity through openPage instead of following the anchor's address.
     */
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
        return R.layout.member_register_email_fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.nameEdit = (EditText) getView().findViewById(R.id.name_edit);
        this.passwordEdit = (EditText) getView().findViewById(R.id.password_edit);
        this.emailEdit = (EditText) getView().findViewById(R.id.email_edit);
        this.agreeCheckBox = (CheckBox) getView().findViewById(R.id.agree_check);
        this.registerButton = (Button) getView().findViewById(R.id.submit_button);
        this.agreementText = (TextView) getView().findViewById(R.id.agreement_text);
        // The agreement wording is wrapped in an anchor so that Html.fromHtml marks exactly those
        // characters with a URLSpan. That span's range is what gets made clickable below, while
        // the surrounding brackets stay plain text.
        this.agreementText.setText(Html.fromHtml(getString(R.string.wf_member_register_agree) + "《<a href=\"\"><u>" + getString(R.string.wf_member_register_agreement) + "</u></a>》"));
        // A TextView passes taps to ClickableSpans only when it has LinkMovementMethod. Without
        // this line PrivacySpan.onClick would never fire.
        this.agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = this.agreementText.getText();
        // Replace the placeholder links with spans that open the privacy page
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) this.agreementText.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            // The builder copies both the characters and the spans, and clearSpans then drops
            // every copied span, the underline included. The only spans left are the PrivacySpans
            // added next, and ClickableSpan draws its own link colour and underline.
            style.clearSpans();
            for (URLSpan url : urls) {
                // Span positions are read from sp, the original text, because style has no spans
                // after clearSpans. The offsets still line up because style holds the same
                // characters.
                style.setSpan(new PrivacySpan(), sp.getSpanStart(url), sp.getSpanEnd(url), 33);
            }
            this.agreementText.setText(style);
        }
        this.registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Nothing is sent until the agreement box is ticked; an unticked box only shows a
                // short toast.
                if (!MemberRegisterEmailFragment.this.agreeCheckBox.isChecked()) {
                    Toast.makeText(MemberRegisterEmailFragment.this.getActivity(), R.string.wf_member_register_disagree, Toast.LENGTH_SHORT).show();
                    return;
                }
                String userName = MemberRegisterEmailFragment.this.nameEdit.getText().toString();
                String password = MemberRegisterEmailFragment.this.passwordEdit.getText().toString();
                String email = MemberRegisterEmailFragment.this.emailEdit.getText().toString();
                // All three fields must be non-empty. If any is empty, the click does nothing and
                // shows no message.
                if (!(TextUtils.isEmpty(userName) || TextUtils.isEmpty(password) || TextUtils.isEmpty(email))) {
                    Bundle bundle = new Bundle();
                    bundle.putString("name", userName);
                    bundle.putString("passwd", password);
                    bundle.putString("email", email);
                    LoadRequest request = new LoadRequest(bundle);
                    request.setForce(true);
                    request.setShowProgress(true);
                    request.setProgressMessage(MemberRegisterEmailFragment.this.getString(R.string.wf_basic_loading));
                    new AccountRequestHandler(MemberRegisterEmailFragment.this.getActivity()).load(2014111802, request, new ResponseCallback() {
                        @Override
                        public final void onResult(LoadResult result) {
                            // A result flagged as success has its message resolved through
                            // MemberUtils.getStringByName and shown in an OK-only dialog, and the
                            // screen stays open. Every getActivity check covers the fragment
                            // having been detached while the request was running.
                            if (result.isSuccess()) {
                                String response = MemberUtils.getStringByName(result.getMessage());
                                if (MemberRegisterEmailFragment.this.getActivity() != null) {
                                    ConfirmDialog dialog = new ConfirmDialog(MemberRegisterEmailFragment.this.getActivity());
                                    dialog.setMessageText(response);
                                    dialog.addConfirmButton(android.R.string.ok, null);
                                    dialog.show();
                                    return;
                                }
                                return;
                            } else if (MemberRegisterEmailFragment.this.getActivity() != null) {
                                MemberRegisterEmailFragment.this.getActivity().setResult(Activity.RESULT_OK);
                                MemberRegisterEmailFragment.this.getActivity().finish();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A destroy while the activity carries on, such as during a configuration change, keeps
        // the references. They are cleared only when there is no activity or it is finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            this.nameEdit = null;
            this.passwordEdit = null;
            this.emailEdit = null;
            this.agreeCheckBox = null;
            this.registerButton = null;
            this.agreementText = null;
        }
    }
}
