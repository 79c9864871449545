/*
 * Updates the reading screen's download progress line from progress messages. Once the page count
 * in a message reaches the book's total, it hides the progress row, opens the book and stops
 * tracking.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiebook.R;

// 下载进度回调
final class BookActivityDownloadProgressHandler implements MessageHandler {
    final TextView progressText;
    final LinearLayout progressLayout;
    final BookActivity activity;

    BookActivityDownloadProgressHandler(BookActivity bookActivity, TextView textView, LinearLayout linearLayout) {
        this.activity = bookActivity;
        this.progressText = textView;
        this.progressLayout = linearLayout;
    }

    @Override
    public final void handle(Message message) {
        // Messages that arrive after the activity starts finishing are ignored, so no views of a
        // closing screen are touched.
        if (!this.activity.isFinishing()) {
            // While offline the text shows a network error instead of a count, and the completion
            // check is skipped until a message arrives while connected.
            if (!DeviceInfo.isNetworkConnected()) {
                this.progressText.setText(R.string.wf_basic_network_error);
                return;
            }
            int donePages = message.arg1;
            this.progressText.setText(this.activity.getString(R.string.wf_book_shelf_download_progress, new Object[]{Integer.valueOf(donePages), Integer.valueOf(this.activity.pages.length())}));
            // arg1 is pages done; e.g. 10 of 10 hides the bar, then opens the book and stops tracking.
            if (donePages == this.activity.pages.length()) {
                this.progressLayout.setVisibility(View.GONE);
                this.activity.openBook();
                this.activity.stopDownloadTracking();
            }
        }
    }
}
