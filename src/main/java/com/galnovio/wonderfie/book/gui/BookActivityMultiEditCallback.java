/*
 * Handles the loader's reply before multi-page editing. A success result only shows its message;
 * otherwise FreeCombMagMainActivity is launched with the book id and current page. Unlike the
 * single-page edit callback, it adds no fromReader flag and uses request code 1001.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.widget.Toast;

import com.galnovio.wonderfie.loader.LaunchRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;

final class BookActivityMultiEditCallback implements ResponseCallback {
    final BookActivity activity;

    BookActivityMultiEditCallback(BookActivity bookActivity) {
        this.activity = bookActivity;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        if (loadResult.isSuccess()) {
            Toast.makeText(this.activity, loadResult.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        // A Bundle from the loader is kept and extended so its extras reach the editor; otherwise
        // an empty one is used.
        Bundle bundle = new Bundle();
        Bundle data = (Bundle) loadResult.getData();
        if (data != null) {
            bundle = data;
        }
        bundle.putInt("album_seq", this.activity.book.getId());
        bundle.putInt("index", this.activity.currentPage);
        LaunchRequest launchRequest = new LaunchRequest();
        launchRequest.setExtras(bundle);
        launchRequest.setRequestCode(1001);
        this.activity.startWithOptionsClass(launchRequest, FreeCombMagMainActivity.class);
    }
}
