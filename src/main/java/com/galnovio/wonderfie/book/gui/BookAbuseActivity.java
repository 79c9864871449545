/*
 * Reports a book: the user picks a reason from a radio group, or types one while the "other"
 * option is checked. The submit menu action sends that reason and the AlbumNbr extra of the
 * launching Intent through BookExploreHandler. The listener set in initViews shows the free-text
 * field only while "other" is checked. onOptionsItemSelected chooses between that field and the
 * checked button's label and builds the request. Its outcome is shown as a Toast.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.galnovio.wonderfie.book.action.BookExploreHandler;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfiebook.R;

import java.util.HashMap;
import java.util.Map;

public class BookAbuseActivity extends BaseActivity {

    private EditText reasonInput;
    private RadioGroup reasonGroup;

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_bookbasic_abuse);
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.wf_book_abuse;
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.wf_book_explore_abuse);
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        // Both views are looked up once here, and onOptionsItemSelected reads them later when the
        // user submits.
        reasonInput = (EditText) findViewById(R.id.et_reason);

        reasonGroup = (RadioGroup) findViewById(R.id.rg_reason);
        reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(RadioGroup group, int checkedId) {
                // 选择“其他”时显示自定义原因输入框
                if (checkedId == R.id.rb_other) {
                    reasonInput.setVisibility(View.VISIBLE);
                    reasonInput.requestFocus();
                } else {
                    // Hiding the field does not clear its text; typed text is used again only if
                    // "other" is checked again before submitting.
                    reasonInput.setVisibility(View.GONE);
                    reasonInput.clearFocus();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wf_book_abuse, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_submit) {
            int checkedId = reasonGroup.getCheckedRadioButtonId();
            String reason;
            // reason is assigned inside the condition, so the empty branch keeps the typed text.
            // In every other case, such as "other" with a blank field, reason is the label of the
            // checked button.
            if (checkedId == R.id.rb_other && !TextUtils.isEmpty((reason = reasonInput.getText().toString()))) {

            } else {
                RadioButton checkedButton = (RadioButton) findViewById(checkedId);
                reason = checkedButton.getText().toString();
            }
            // The value is copied into the request map unchecked, so a missing extra is sent as
            // null.
            String AlbumNbr = getIntent().getStringExtra("AlbumNbr");
            Map<String, String> requestParams = new HashMap<String, String>();
            requestParams.put("AlbumNbr", AlbumNbr);
            requestParams.put("Reason", reason);
            final LoadRequest request = new LoadRequest(requestParams);
            request.setForce(true);
            request.setShowProgress(true);
            BookExploreHandler handler = new BookExploreHandler(this);
            handler.load(2015021001, request, new ResponseCallback() {
                @Override
                public final void onResult(LoadResult result) {
                    // On success the result's own message is shown and the screen stays open;
                    // otherwise a fixed string resource is shown and the activity finishes.
                    if (result.isSuccess()) {
                        Toast.makeText(BookAbuseActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(BookAbuseActivity.this, R.string.wf_book_explore_abuse_success, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
        }
        // Every item, including submit, falls through to the base class, whose return value is
        // passed on.
        return super.onOptionsItemSelected(item);
    }

}
