/*
 * Handles the loader's reply before editing a page from the reader. A success result only shows
 * its message; any other result launches FreeCombMagEditActivity with the current book and page.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.widget.Toast;

import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;

// 从阅读页进入编辑页
final class BookActivityEditCallback implements ResponseCallback {
    final BookActivity activity;

    BookActivityEditCallback(BookActivity bookActivity) {
        this.activity = bookActivity;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        if (loadResult.isSuccess()) {
            Toast.makeText(this.activity, loadResult.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        // The loader's Bundle is reused when present so its extras travel along; the keys below
        // are then added or overwritten.
        Bundle bundle = new Bundle();
        Bundle data = (Bundle) loadResult.getData();
        if (data != null) {
            bundle = data;
        }
        bundle.putBoolean("fromReader", true);
        bundle.putInt("album_seq", this.activity.book.getId());
        bundle.putInt("index", this.activity.currentPage);
        LaunchRequest launchRequest = new LaunchRequest();
        launchRequest.setExtras(bundle);
        // Request code 1000 differs from the 1001 used by the multi-page edit launch.
        launchRequest.setRequestCode(1000);
        this.activity.startWithOptionsClass(launchRequest, FreeCombMagEditActivity.class);
    }
}
