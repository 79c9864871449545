/*
 * A scan screen built on CaptureActivity that accepts scanned text only when it contains the
 * filter string from the BookTextInputParam in the launching Intent. Accepted text goes back to
 * the caller as the "result" extra with RESULT_OK. Rejected text brings up a confirm dialog that
 * cannot be cancelled. handleScanResult reads textInputParam, which initViews sets.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import com.galnovio.wonderfie.book.object.BookTextInputParam;
import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfiebook.R;
import com.zbar.lib.CaptureActivity;

public class ArticleTextInputActivity extends CaptureActivity {

	private BookTextInputParam textInputParam;

	/**
	 * Stores the parameter under the class's canonical name, the same key initViews reads with
	 * getParcelableExtra, so its contents arrive only when put into the launching Intent's extras.
	 */
	public static Bundle buildArguments(BookTextInputParam param) {
		Bundle args = new Bundle();
		args.putParcelable(BookTextInputParam.class.getCanonicalName(), param);
		return args;
	}

    /**
     * 处理扫描结果：内容符合要求时返回结果并结束当前activity，否则弹出提示
     *
     * @param text 扫描到的内容
     * @return 始终返回 true
     */
    @Override
    protected final boolean handleScanResult(String text) {

        boolean invalid;
        String regex = textInputParam.getUrlFilter();
        // The check is a plain substring test, and a null or empty filter accepts any text; with
        // filter "book", "abc-book-1" passes and "abc-page-1" is rejected.
        if (!TextUtils.isEmpty(regex) && !text.contains(regex)) {
            invalid = true;
        } else {
            invalid = false;
        }

        if (!invalid) {
            Intent data = new Intent();
            data.putExtra("result", text);
            setResult(RESULT_OK, data);
            // Finishing after setResult hands the "result" extra back to the activity that started
            // this one for a result.
            finish();
        } else {
            final String message = getString(R.string.wf_article_text_input_invalid_qrcode);
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setMessageText(message);
            dialog.addConfirmButton(android.R.string.ok, new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 500);

                }
            });
            // Back and outside touches do not close the dialog, so only the OK button dismisses
            // it.
            dialog.setCancelable(false);
            dialog.show();
        }

        // Returns true whether the text was accepted or rejected.
        return true;
    }

	@Override
	protected final String getPageName() {
		return getString(R.string.wf_article_text_input_title);
	}

	@Override
	protected final String getTitleText() {
		return getString(R.string.wf_article_text_input_title);
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.wf_article_text_input;
	}

	@Override
	protected final void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);

		// Expects this extra to be present, because the tip text below and handleScanResult both
		// dereference it; the tip puts getTextUrl() between line breaks in yellow.
		textInputParam = (BookTextInputParam) (getIntent().getParcelableExtra(BookTextInputParam.class.getCanonicalName()));

		// 设置提示信息
		((TextView) findViewById(android.R.id.text2)).setText(Html.fromHtml(getString(R.string.wf_article_text_input_tip_2, "<br/><font color=\"#fff000\">" + textInputParam.getTextUrl() + "</font><br/>")));
	}

}
