/*
 * Turns URL-like parts of a TextView's text into clickable spans that pass the matched text to a
 * LinkClickListener, and installs LinkClickMovement so taps reach them; text with no match is left
 * as it was.
 */
package com.galnovio.wonderfie.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.galnovio.wonderfie.textlink.LinkClickMovement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LinkifyHelper {
    public static void linkifyUrls(TextView tv, final LinkClickListener listener) {
        CharSequence text = tv.getText();

        String regex = "(http://|https://|www\\.){1}([\\w-]+\\.)+[\\w-]+(/[\\w-./?%&=]*)?";
        Pattern url = Pattern.compile(regex);
        Matcher matcher = url.matcher(text);

        SpannableStringBuilder builder = null;
        while (matcher.find()) {
            final int start = matcher.start();
            final int end = matcher.end();
            final String url_str = matcher.group();

            if (null == builder) {
                // The builder is created only on the first match, and clearSpans drops every span
                // copied from the old text, including non-link styling.
                builder = new SpannableStringBuilder(text);
                builder.clearSpans(); // should clear prev clickablespan
            }

            ClickableSpan span = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.onLinkClick(url_str);
                }

            };
            // SPAN_EXCLUSIVE_INCLUSIVE lets text inserted right after a link join the span.
            builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        if (null != builder) {
            tv.setText(builder);
            tv.setLinksClickable(true);
            tv.setMovementMethod(LinkClickMovement.getInstance());
        }
    }

    public interface LinkClickListener {
        void onLinkClick(String link);
    }
}
