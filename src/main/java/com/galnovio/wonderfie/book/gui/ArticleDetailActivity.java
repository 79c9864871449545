/*
 * Shows an article's text read-only and closes the page on a quick tap. The article arrives as a
 * parcelable extra under the LayerExtraArticle canonical class name, the key createArguments
 * writes. initViews reads it once, fills the text view, makes web addresses and phone numbers
 * clickable and applies the article's alignment. The touch and click listeners both call finish,
 * which adds a custom exit animation.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.textlink.LinkClickMovement;
import com.galnovio.wonderfie.util.ImagePicker;
import com.galnovio.wonderfie.util.LinkifyHelper;
import com.galnovio.wonderfiebook.R;

public class ArticleDetailActivity extends BaseActivity {
    private LayerExtraArticle article;

    /**
     * initViews reads the article from the intent extras under this same key, so this bundle must
     * end up as the launching intent's extras.
     */
    public static Bundle createArguments(LayerExtraArticle article) {
        Bundle args = new Bundle();
        args.putParcelable(LayerExtraArticle.class.getCanonicalName(), article);
        return args;
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.wf_book_article_detail);
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_article_detail;
    }

    @Override
    protected final void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        Intent intent = getIntent();
        // The key must match createArguments; a launch without this extra leaves article null.
        article = intent.getParcelableExtra(LayerExtraArticle.class.getCanonicalName());
        TextView textView = (TextView) findViewById(R.id.article_text);
        textView.setText(article.getText());

        LinkifyHelper.linkifyUrls(textView, new LinkifyHelper.LinkClickListener() {

            @Override
            public void onLinkClick(String url) {
                if (!TextUtils.isEmpty(url)) {
                    if (URLUtil.isNetworkUrl(url)) {
                        ImagePicker.openUrl(ArticleDetailActivity.this, url);
                    } else if (url.substring(0, 4).equalsIgnoreCase("www.")) {
                        ImagePicker.openUrl(ArticleDetailActivity.this, "http://" + url);
                    } else {
                        Uri uriUrl = Uri.parse(url);
                        Context context = ArticleDetailActivity.this;
                        Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
                        // EXTRA_APPLICATION_ID lets a browser reuse one window for all links
                        // coming from this package.
                        intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // addLinks returns true only when it found at least one phone number. Link spans only
        // receive taps once a link movement method is set, so it is installed just in that case.
        if (Linkify.addLinks(textView, Linkify.PHONE_NUMBERS)) {
            textView.setLinksClickable(true);
            textView.setMovementMethod(LinkClickMovement.getInstance());
        }


        // The comparison ignores case, and any value other than center or right falls back to left
        // alignment.
        String text_align = article.getAlign();
        if (text_align.equalsIgnoreCase("center")) {
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        } else if (text_align.equalsIgnoreCase("right")) {
            textView.setGravity(Gravity.TOP | Gravity.RIGHT);
        } else {
            textView.setGravity(Gravity.LEFT | Gravity.TOP);
        }

        // A down/up pair under 100 ms with under 0.05 px of movement on both axes counts as a tap
        // and closes the page. Returning false leaves the event unconsumed, so the child views
        // still handle it.
        findViewById(R.id.article_root).setOnTouchListener(new View.OnTouchListener() {

            private float downX;
            private float downY;
            private long downTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // The down event's time and position are kept in the listener's fields for
                        // the comparison on the matching up event.
                        downTime = System.currentTimeMillis();
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP: {
                        if (System.currentTimeMillis() - downTime < 100) {
                            float deltaX = Math.abs(downX - event.getX());
                            float deltaY = Math.abs(downY - event.getY());
                            if (deltaX < 0.05 && deltaY < 0.05) {
                                finish();
                            }
                        }
                    }
                    break;
                }
                return false;
            }
        });

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.article_exit);
    }
}
