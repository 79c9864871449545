/*
 * Receives image taps and selection changes from the grid adapter. While selection mode is active
 * it shows the selection title bar and keeps its title set to the selected count; otherwise a tap
 * is passed to the fragment's pick listener.
 */
package com.galnovio.wonderfie.photo.gui;

import android.graphics.Bitmap;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.photo.adapter.ImageGridAdapter;

final class PhotoSelectFragmentImageActionListener implements ImageGridAdapter.OnImageActionListener {
    final PhotoSelectFragment fragment;

    PhotoSelectFragmentImageActionListener(PhotoSelectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSelectionChanged() {
        // A new selection title bar is built and shown on every selection change; the title then
        // shows the adapter's selected count.
        PhotoSelectFragmentSelectionTitleBar titleBar = new PhotoSelectFragmentSelectionTitleBar(this);
        fragment.showTitleBar(titleBar);
        BaseFragment.TitleBar titleBar1 = fragment.getTitleBar();
        if (titleBar1 != null) {
            titleBar1.setTitle(fragment.getString(R.string.wf_basic_selected,
                    fragment.photoAdapter.getSelectedCount()));
        }

    }

    @Override
    public void onImageClick(Bitmap bitmap, String path) {
        // While the selection bar is shown, a tap only updates the count; otherwise the tapped
        // image goes to pickListener, and it is dropped if none is set.
        if (fragment.isTitleBarShown()) {
            BaseFragment.TitleBar titleBar = fragment.getTitleBar();
            if (titleBar != null) {
                titleBar.setTitle(fragment.getString(R.string.wf_basic_selected,
                        fragment.photoAdapter.getSelectedCount()));
            }
        } else {
            if (fragment.pickListener != null) {
                fragment.pickListener.onPhotoPicked(bitmap, path);
            }
        }

    }
}
