/*
 * Copies text into a SpannableStringBuilder, passes it through EmojiHandler.addEmojis and returns
 * it. applyEmoji does this to a TextView's own text, using the view's pixel text size as both the
 * icon size and the view height. Empty text is left untouched.
 */
package com.galnovio.emoji;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.TextView;

public final class EmojiUtils {

    public static CharSequence buildEmojiText(Context context, CharSequence text, int iconSize,
            int viewHeight) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        EmojiHandler.addEmojis(context, spannableStringBuilder, viewHeight, iconSize);
        return spannableStringBuilder;
    }

    public static void applyEmoji(TextView targetView) {
        CharSequence text = targetView.getText();
        if (!TextUtils.isEmpty(text)) {
            Context context = targetView.getContext();
            int height = (int) targetView.getTextSize();
            targetView.setText(buildEmojiText(context, text, height, height));
        }
    }

}
