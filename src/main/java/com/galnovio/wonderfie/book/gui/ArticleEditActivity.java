/*
 * Lets the user edit an article's text, styled with its alignment and colours, and returns it to
 * the caller as the "result" extra. onResume fetches a text-input parameter in the background and
 * saves it. The text-input button opens ArticleTextInputActivity with that parameter, and the code
 * it returns drives connectSyncClient, which builds a SyncClient for the parameter's websocket
 * address. SyncClient builds a login JSON holding that code and the Base64 editor text. Incoming
 * stat messages mark syncing or replace the editor text, with UI changes posted through handler.
 * Its b and c callbacks clear the shared syncClient field under clientLock.
 */
package com.galnovio.wonderfie.book.gui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovio.wonderfie.book.cache.BookTextInputs;
import com.galnovio.wonderfie.book.object.BookTextInputParam;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfiebook.R;

import java.net.URI;
import java.util.concurrent.Executors;

import org.a.b.c;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleEditActivity extends BaseActivity implements View.OnClickListener {
    private EditText editor;
    private TextView statusView;
    private Handler handler;
    /**
     * Written by the connect thread, the onDestroy thread and SyncClient's b and c. It is volatile
     * so each sees the latest reference. The loop's assignment and the end callbacks' clearing go
     * through clientLock, so an ending client clears the field only while it is still the current
     * one.
     */
    private volatile SyncClient syncClient;
    private final Object clientLock = new Object();
    /**
     * True from a stat 1 message until b or c runs. While true, the text-input button does nothing
     * and the status shows the in-progress text.
     */
    private boolean syncing = false;
    /**
     * The code returned by ArticleTextInputActivity, sent as "Code" in the login JSON; it stays
     * empty until that screen returns RESULT_OK.
     */
    private String articleCode = "";

    /**
     * Null until a saved or fetched parameter exists. While null, the text-input button is inert
     * and the status view is blank and disabled.
     */
    private BookTextInputParam inputParam;

    /**
     * The same key is read back by getParcelableExtra in initViews.
     */
    public static Bundle createArguments(LayerExtraArticle article) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(LayerExtraArticle.class.getCanonicalName(), article);
        return arguments;
    }

    /**
     * @return 返回当前页面的名字
     */
    @Override
    protected final String getPageName() {
        return getString(R.string.wf_article_text);
    }

    /**
     * @return 返回此Activity的自定义的layout
     */
    @Override
    protected final int getLayoutId() {
        return R.layout.activity_article_edit;
    }

    /**
     * 初始化Views, 在此方法中进行所有UI层的相关初始化操作
     *
     * @param savedInstanceState 同onCreate中的参数
     */
    @Override
    protected final void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        handler = new Handler();
        LayerExtraArticle article = getIntent().getParcelableExtra(LayerExtraArticle.class.getCanonicalName());
        editor = (EditText) findViewById(android.R.id.input);
        editor.setText(article.getText());
        // Puts the cursor after the last character of the loaded text.
        editor.setSelection(editor.getText().length());
        /* 文字对齐 */
        String text_align = article.getAlign();
        if (text_align.equalsIgnoreCase("center")) {
            editor.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        } else if (text_align.equalsIgnoreCase("right")) {
            editor.setGravity(Gravity.TOP | Gravity.RIGHT);
        } else {
            editor.setGravity(Gravity.LEFT | Gravity.TOP);
        }
        // Any exception from parseColor, including a missing or malformed colour string, keeps
        // black text on a white background.
        int textColor = Color.BLACK;
        try {
            textColor = Color.parseColor(article.getColor());
        } catch (Exception ignore) {
        }
        int bgColor = Color.WHITE;
        try {
            bgColor = Color.parseColor(article.getBgColor());
        } catch (Exception ignore) {
        }
        /* 字体颜色 */
        editor.setTextColor(textColor);
        // The cursor gets the same colour as the text.
        CommonUtils.setCursorColor(editor, textColor);
        /* 背景颜色 */
        editor.setBackgroundColor(bgColor);

        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_done).setOnClickListener(this);
        findViewById(R.id.btn_text_input).setOnClickListener(this);
        findViewById(R.id.btn_clear).setOnClickListener(this);
		statusView = (TextView) findViewById(R.id.text_input_status);

        /* Load the saved text input params */
        inputParam = BookTextInputs.loadSavedTextInput();
        // Shows the saved parameter's state at once, before onResume's fetch completes.
        updateStatusView();
    }

    /**
     * a callback called when a view is clicked
     *
     * @param v 被点击的view
     */
    @Override
    public void onClick(View v) {
        // Cancel finishes without setResult, so the caller receives the default RESULT_CANCELED.
        // Done returns the edited text under "result".
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            finish();
        } else if (id == R.id.btn_done) {
            Intent intent = new Intent();
            intent.putExtra("result", editor.getText().toString());
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if (id == R.id.btn_text_input) {
            // Ignored while a sync session is active or no parameter is loaded. The request code
            // must match the check in onActivityResult.
            if (!syncing && inputParam != null) {
                LaunchRequest request = new LaunchRequest();
                request.setExtras(ArticleTextInputActivity.buildArguments(inputParam));
                request.setRequestCode(16323);
                startWithOptionsClass(request, ArticleTextInputActivity.class);
            }
        } else if (id == R.id.btn_clear) {
            editor.setText("");
        }
    }

    /**
     * Non-null while a fetch runs or after one has succeeded, so onResume starts at most one fetch
     * at a time and none after a success. It goes back to null when the fetch yields null or is
     * cancelled, so the next onResume tries again.
     */
    private AsyncTask loadParamTask;

    @Override
    protected void onResume() {
        super.onResume();
        if (loadParamTask == null) {
            loadParamTask = new AsyncTask() {
                @Override
                protected void onPostExecute(Object o) {
                    // Runs on the UI thread. A non-null parameter replaces the current one and is
                    // saved so the next loadSavedTextInput returns it.
                    BookTextInputParam param = (BookTextInputParam) o;
                    super.onPostExecute(param);
                    if (param != null) {
                        inputParam = param;
                        BookTextInputs.saveTextInput(inputParam);
                        updateStatusView();
                    } else {
                        loadParamTask = null;
                    }
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    loadParamTask = null;
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    return BookTextInputs.fetchTextInputParam(ArticleEditActivity.this);
                }
            };
            // Each fetch runs on a new cached thread pool rather than AsyncTask's default
            // executor.
            loadParamTask.executeOnExecutor(Executors.newCachedThreadPool());
        }
    }

    /**
     * Three states in priority order: syncing, ready (a parameter is present) and unavailable.
     * Every caller runs it on the UI thread, either directly or through handler.
     */
    private void updateStatusView() {
        if (syncing) {
            statusView.setText(R.string.wf_article_text_input_ing);
            statusView.setEnabled(true);
        } else if (inputParam != null) {
            statusView.setText(R.string.wf_article_text_input_start);
            statusView.setEnabled(true);
        } else {
            statusView.setText("");
            statusView.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is the intent the text-input screen returned with RESULT_OK. Its "result" string
        // becomes the login code before any client is built.
        if (requestCode == 16323 && resultCode == Activity.RESULT_OK) {
            articleCode = data.getStringExtra("result");
            // Runs off the UI thread because connectSyncClient sleeps 5 s per attempt.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    connectSyncClient();
                }
            }).start();
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown runs on its own thread so super.onDestroy is not held up. It calls k on a
        // client for which m or l is true, then drops the reference.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (syncClient != null) {
                    if (syncClient.m() || syncClient.l()) {
                        syncClient.k();
                    }
                    syncClient = null;
                }
            }
        }).start();
        super.onDestroy();
    }

    /**
     * Synchronized on the activity, so two results cannot run connect loops in parallel. A client
     * for which neither m nor l is true is discarded; if one remains, nothing new is built.
     * Otherwise each of up to 5 attempts calls k on the previous client, publishes a new one under
     * clientLock, calls j on it and sleeps 5 s. The loop stops early once the field is null (as
     * after b or c) or l is true.
     */
    private void connectSyncClient() {
        synchronized(ArticleEditActivity.this) {
            if (syncClient != null && !syncClient.m() && !syncClient.l()) {
                syncClient = null;
            }
            if (syncClient == null) {
                String url = inputParam.getTextWebSocket();
                if (!url.startsWith("ws://") && !url.startsWith("wss://")) {
                    url = "ws://" + url;
                }
                // i-- > 0 starting at 5 runs the body at most 5 times, up to 25 s of sleeping in
                // total.
                int i = 5;
                while (i-- > 0) {
                    SyncClient previous = syncClient;
                    if (previous != null) {
                        previous.k();
                    }
                    SyncClient next = new SyncClient(URI.create(url), new c());
                    synchronized (clientLock) {
                        syncClient = next;
                    }
                    next.j();
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (syncClient == null || syncClient.l()) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * An inner class, so its callbacks read articleCode and editor and write syncing and
     * syncClient directly. UI updates in a(String), b and c are posted through handler, which was
     * created on the UI thread in initViews.
     */
    private final class SyncClient extends org.a.a.a {
        /**
         * Ensures the login JSON is built and passed to c at most once per client instance, even
         * if a() runs again.
         */
        private boolean sent;

        public SyncClient(URI serverUri, org.a.b.a aDraft) {
            super(serverUri, aDraft);
        }

        /**
         * Builds {op: "login", Code, Text}, where Text is the editor content's bytes in the
         * platform default charset, Base64-encoded. For example "hi" becomes "aGk=" plus a
         * trailing newline, because Base64.DEFAULT adds line breaks. A JSONException is only
         * logged, and the partly filled object is still passed to c.
         */
        @Override
        public void a() {
            if (!sent) {
                sent = true;
                JSONObject obj = new JSONObject();
                try {
                    obj.put("op", "login");
                    obj.put("Code", articleCode);
                    String text = editor.getText().toString();
                    String data = new String(Base64.encode(text.getBytes(), Base64.DEFAULT));
                    obj.put("Text", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                c(obj.toString());
            }
        }

        @Override
        public void a(String s) {
            try {
                JSONObject obj = new JSONObject(s);
                int op = CommonUtils.optInt(obj, "stat", 0);
                if (op == 1) {
                    CommonUtils.optString(obj, "sid", null);
                    syncing = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateStatusView();
                        }
                    });
                } else if (op == 2) {
                    final String encodedText = CommonUtils.optString(obj, "Text", null);
                    if (encodedText == null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                editor.setText("");
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                editor.setText(new String(Base64.decode(encodedText, Base64.DEFAULT)));
                                /* 光标移动到末尾 */
                                editor.setSelection(editor.getText().length());
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void b() {
            syncing = false;
            synchronized (clientLock) {
                if (syncClient == this) {
                    syncClient = null;
                }
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateStatusView();
                }
            });
        }

        @Override
        public void c() {
            syncing = false;
            synchronized (clientLock) {
                if (syncClient == this) {
                    syncClient = null;
                }
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateStatusView();
                }
            });
        }
    }
}
