/*
 * Lets the user edit a piece of text and hands it back as the "result" extra with RESULT_OK.
 * Callers build the launch extras with createArguments, whose "text" key initViews reads to fill
 * the editor. Cancel closes with no result set, so the caller gets RESULT_CANCELED; clear empties
 * the field and keeps the screen open.
 */
package com.galnovio.wonderfie.book.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiebook.R;

/**
 * Edits a text widget's text and returns it as the "result" extra. Uses the article editor's
 * layout without its PC input row.
 */
public class BookTextEditActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Single key shared by createArguments and initViews, so both always agree.
     */
    private static final String EXTRA_TEXT = "text";

    private EditText editor;

    public static Bundle createArguments(String text) {
        Bundle arguments = new Bundle();
        arguments.putString(EXTRA_TEXT, text);
        return arguments;
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.wf_book_make_text_add);
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_article_edit;
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        editor = (EditText) findViewById(android.R.id.input);
        String text = getIntent().getStringExtra(EXTRA_TEXT);
        // A missing extra opens an empty editor instead of failing.
        editor.setText(text == null ? "" : text);
        // Puts the cursor after the last character.
        editor.setSelection(editor.getText().length());

        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_done).setOnClickListener(this);
        findViewById(R.id.btn_clear).setOnClickListener(this);
        // GONE removes the button and its space from the layout.
        findViewById(R.id.btn_text_input).setVisibility(View.GONE);
        // INVISIBLE hides the status but keeps its space, so the rows around it stay in place.
        findViewById(R.id.text_input_status).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            finish();
        } else if (id == R.id.btn_done) {
            Intent intent = new Intent();
            // The whole text is returned, including an empty string after a clear.
            intent.putExtra("result", editor.getText().toString());
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if (id == R.id.btn_clear) {
            editor.setText("");
        }
    }
}
