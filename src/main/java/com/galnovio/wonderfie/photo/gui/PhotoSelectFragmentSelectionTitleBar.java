/*
 * Title bar shown during multi-select, with "select all" and "delete" buttons that act on the
 * fragment's grid adapter. It reaches the fragment through the image action listener that creates
 * it, and leaving the bar exits the adapter's selection mode.
 */
package com.galnovio.wonderfie.photo.gui;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.gui.TitleButton;

final class PhotoSelectFragmentSelectionTitleBar extends BaseFragment.TitleBar {
    final PhotoSelectFragmentImageActionListener owner;

    PhotoSelectFragmentSelectionTitleBar(PhotoSelectFragmentImageActionListener owner) {
        // TitleBar is an inner class of BaseFragment, so its constructor needs an enclosing
        // instance, which is supplied here as the owner's fragment.
        owner.fragment.super();
        this.owner = owner;
    }

    @Override
    public void buildButtons() {
        // Runs inside the TitleBar constructor, before owner is set, so the texts come from the app.
        addTitleButton(new TitleButton(100, WFApp.getInstance().getString(R.string.wf_basic_select_all), 0));
        addTitleButton(new TitleButton(101, WFApp.getInstance().getString(R.string.wf_basic_delete), 0));
    }

    @Override
    public void onButtonClick(int id) {
        // Select-all updates the title with the new count. Delete reports its event first, does
        // nothing further when no image is selected, and otherwise asks for confirmation before
        // PhotoSelectFragmentDeleteCallback runs.
        if (id == 100) {
            owner.fragment.reportResourceEvent(R.string.ga_select_all);
            owner.fragment.photoAdapter.selectAll();
            BaseFragment.TitleBar titleBar = owner.fragment.getTitleBar();
            if (titleBar != null) {
                titleBar.setTitle(owner.fragment.getString(R.string.wf_basic_selected, owner.fragment.photoAdapter.getSelectedCount()));
            }
        } else if (id == 101) {
            owner.fragment.reportResourceEvent(R.string.ga_delete);
            if (owner.fragment.photoAdapter == null || owner.fragment.photoAdapter.getSelectedCount() == 0) {
                return;
            }
            ConfirmDialog dialog = new ConfirmDialog(owner.fragment.getActivity());
            dialog.setMessageRes(R.string.wf_myphoto_photo_delete_msg);
            dialog.setCancelButton(android.R.string.cancel, null);
            dialog.addConfirmButton(android.R.string.ok, new PhotoSelectFragmentDeleteCallback(owner.fragment));
            dialog.show();
        }
    }

    @Override
    public void onBack() {
        // Leaving the bar takes the grid out of selection mode.
        owner.fragment.photoAdapter.exitSelectionMode();
    }
}
