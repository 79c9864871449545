package com.galnovio.emoji;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds emoji in a text and covers each one with an {@link EmojiSpan} showing its picture. A
 * picture is the drawable R.drawable.emoji_&lt;hex code point&gt;, or emoji_&lt;hex&gt;_&lt;hex&gt; for a
 * pair such as a flag ('#' and digits only as keycaps); emoji without a picture stay as text.
 */
final class EmojiHandler {

    // drawable name (without "emoji_") -> resource id, read once from R.drawable
    private static Map<String, Integer> emojiIds;

    private static synchronized Map<String, Integer> ids() {
        if (emojiIds == null) {
            emojiIds = new HashMap<>();
            for (Field field : R.drawable.class.getFields()) {
                String name = field.getName();
                if (!name.startsWith("emoji_")) {
                    continue;
                }
                try {
                    emojiIds.put(name.substring("emoji_".length()), field.getInt(null));
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return emojiIds;
    }

    /**
     * @param containerHeight the line height the emoji is centred in
     * @param emojiSize the height the emoji is drawn at
     */
    static void addEmojis(Context context, Spannable text, int containerHeight, int emojiSize) {
        Map<String, Integer> ids = ids();
        int length = text.length();
        int i = 0;
        while (i < length) {
            int first = Character.codePointAt(text, i);
            int firstEnd = i + Character.charCount(first);
            Integer resId = null;
            int end = firstEnd;
            // A pair (flags and the like) wins over its first code point alone.
            if (firstEnd < length) {
                int second = Character.codePointAt(text, firstEnd);
                resId = ids.get(String.format("%04x_%04x", first, second));
                if (resId != null) {
                    end = firstEnd + Character.charCount(second);
                }
            }
            if (resId == null && first < 0x80) {
                // '#' and digits are pictures only as keycaps: followed by U+20E3, maybe after
                // U+FE0F.
                int k = firstEnd;
                if (k < length && text.charAt(k) == '\uFE0F') {
                    k++;
                }
                if (k < length && text.charAt(k) == '\u20E3') {
                    resId = ids.get(String.format("%04x", first));
                    end = k + 1;
                }
            } else if (resId == null) {
                resId = ids.get(String.format("%04x", first));
            }
            if (resId != null) {
                // A following variation selector is covered by the same span.
                if (end < length && text.charAt(end) == '\uFE0F') {
                    end++;
                }
                text.setSpan(new EmojiSpan(context, resId, emojiSize, containerHeight), i, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                i = end;
            } else {
                i = firstEnd;
            }
        }
    }
}
