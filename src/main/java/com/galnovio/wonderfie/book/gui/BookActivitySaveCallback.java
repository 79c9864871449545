/*
 * Shows a long toast confirming the save to the system once the save request calls back.
 */
package com.galnovio.wonderfie.book.gui;

import android.widget.Toast;

import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfiebook.R;

/**
 * 保存到系统后的回调
 */
final class BookActivitySaveCallback implements ResponseCallback {
    final BookActivity activity;

    BookActivitySaveCallback(BookActivity bookActivity) {
        this.activity = bookActivity;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        // The LoadResult is not inspected, so the same success text appears for any result
        // delivered here.
        Toast.makeText(this.activity, this.activity.getString(R.string.wf_myphoto_save_sys_succeed), Toast.LENGTH_LONG).show();
    }
}
