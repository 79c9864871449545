/*
 * Picks a random share message off the UI thread and stores it in the activity's shareText field
 * instead of returning it.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.galnovio.wonderfie.source.mag.MagDetailStore;
import com.galnovio.wonderfie.source.mag.MagazineRecord;
import com.galnovio.wonderfie.util.CommonUtils;

// 用于异步获取分享消息
final class BookActivityShareTextTask extends AsyncTask<Object, Object, Object> {
    final BookActivity activity;

    BookActivityShareTextTask(BookActivity bookActivity) {
        this.activity = bookActivity;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        MagazineRecord magazineRecord = null;
        // A missing book, or a template id of zero or less, skips the lookup of the book's own
        // magazine.
        int magazineId = this.activity.book != null ? this.activity.book.getTplSeq() : 0;
        String shareMessage = (magazineId <= 0 || (magazineRecord = MagDetailStore.fetchInfo(this.activity, magazineId)) == null) ? null : CommonUtils.randomJsonElement(magazineRecord.getShareMsgs());
        // An empty result falls back to magazine 1's messages unless 1 was already the id looked
        // up. shareText stays null when both lookups give nothing.
        if (TextUtils.isEmpty(shareMessage) && magazineId != 1 && (magazineRecord = MagDetailStore.fetchInfo(this.activity, 1)) != null) {
            shareMessage = CommonUtils.randomJsonElement(magazineRecord.getShareMsgs());
        }
        this.activity.shareText = shareMessage;
        return null;
    }
}
