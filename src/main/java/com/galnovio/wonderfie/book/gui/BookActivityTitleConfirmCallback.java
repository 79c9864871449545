/*
 * Handles the confirm button of a dialog that edits a book's title and its public-share flag. The
 * dialog's text field and check box are handed in at construction and read only when confirm is
 * pressed. Their values are compared with the activity's current title and the book's download
 * flag, and when either differs, both values and the book go through the activity's book helper.
 * The helper's callback then either writes the new title back onto the activity and its title
 * view, or toasts the result's message.
 */
package com.galnovio.wonderfie.book.gui;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfiebook.R;

import java.util.HashMap;
import java.util.Map;

// 修改书的标题和权限
final class BookActivityTitleConfirmCallback implements ConfirmDialog.ConfirmCallback {
    /**
     * Confirm handler for the title and public-share dialog.
     */
    final EditText titleInput;
    /**
     * Its checked state is the requested public-share flag, compared with book.isAllowDownload().
     */
    final CheckBox publicCheckBox;
    /**
     * Owning activity; it supplies the current title, the book and the book helper, and receives
     * the new title.
     */
    final BookActivity activity;

    /**
     * The text field and check box must be the views shown in the dialog this callback is attached
     * to, since their contents are read at confirm time.
     */
    BookActivityTitleConfirmCallback(BookActivity bookActivity, EditText editText, CheckBox checkBox) {
        this.activity = bookActivity;
        this.titleInput = editText;
        this.publicCheckBox = checkBox;
    }

    @Override
    public final void onConfirm() {
        // Final so the response callback can apply the same title it sent.
        final String newTitle = this.titleInput.getText().toString();
        // Sends nothing unless the title or the public flag changed; confirming with no change
        // just closes.
        if (!newTitle.equals(this.activity.title) || this.publicCheckBox.isChecked() != this.activity.book.isAllowDownload()) {
            // Called before the request goes out, only on the path that sends a change.
            DeviceInfo.toggleKeyboard();
            Map params = new HashMap();
            // The book and both new values go as one map keyed by name.
            params.put("book", this.activity.book);
            params.put("name", newTitle);
            params.put("sharePublicAllowed", Boolean.valueOf(this.publicCheckBox.isChecked()));
            // The whole map is the request payload.
            LoadRequest loadRequest = new LoadRequest(params);
            loadRequest.setForce(true);
            loadRequest.setShowProgress(true);
            // The helper answers asynchronously through the anonymous callback below; newTitle is
            // captured, so the text field may change meanwhile without affecting what is applied.
            this.activity.getBookHelper().load(2014101101, loadRequest, new ResponseCallback() {
                @Override
                public final void onResult(LoadResult loadResult) {
                    if (!loadResult.isSuccess()) {
                        // Storing newTitle in activity.title means a later confirm with the same
                        // text counts as unchanged and sends nothing.
                        BookActivityTitleConfirmCallback.this.activity.title = newTitle;
                        ((TextView) BookActivityTitleConfirmCallback.this.activity.findViewById(R.c.bE)).setText(BookActivityTitleConfirmCallback.this.activity.title);
                        // Reports the title-and-permission event only on this branch.
                        BookActivityTitleConfirmCallback.this.activity.reportResourceEvent(R.string.ga_bookbasic_view_titleAndPer);
                        return;
                    }
                    // The other branch toasts the result's own message and leaves the title as it
                    // was.
                    Toast.makeText(BookActivityTitleConfirmCallback.this.activity, loadResult.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
