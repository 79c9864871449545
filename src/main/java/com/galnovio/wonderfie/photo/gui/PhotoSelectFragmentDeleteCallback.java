/*
 * Takes the grid's selected paths and sends them, with the column count, through the fragment's
 * album handler. The response callback reports a copy of those paths to resultListener and leaves
 * selection mode. It then rebuilds the album list, date groups, sections and images from the
 * response data. Every piece of state lives in fields of PhotoSelectFragment that are read and
 * written directly, so the album click listener and the grid adapter see the same lists
 * afterwards.
 */
package com.galnovio.wonderfie.photo.gui;

import android.os.Message;

import com.galnovio.wonderfie.dialog.ConfirmDialog;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.photo.adapter.AlbumListAdapter;
import com.galnovio.wonderfie.photo.adapter.ImageGridAdapter;
import com.galnovio.wonderfie.photo.loader.ImageLoader;
import com.galnovio.wonderfie.photo.object.AlbumItem;
import com.galnovio.wonderfie.photo.object.ImageItem;
import com.galnovio.wonderfie.photo.object.AlbumLoader.DateSection;
import com.galnovio.wonderfie.photo.object.AlbumLoader.SectionHeader;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs after delete is confirmed: deletes the selected paths, reports them to resultListener and
 * reloads the grid.
 */
final class PhotoSelectFragmentDeleteCallback implements ConfirmDialog.ConfirmCallback {
    final PhotoSelectFragment fragment;

    PhotoSelectFragmentDeleteCallback(PhotoSelectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConfirm() {
        // Taken once, before the request is sent, and captured by the callback, so the paths
        // reported later are exactly the ones sent, even though the response clears the adapter's
        // selection.
        final List<String> selected = fragment.photoAdapter.getSelectedPaths();
        LoadRequest request = new LoadRequest();
        request.setForce(true);
        request.setShowProgress(true);
        Map<String, Object> loaderPayload = new HashMap<String, Object>();
        loaderPayload.put("selected", selected);
        // The current column count travels with the request along with the paths to delete.
        loaderPayload.put("cols", fragment.columns);
        request.setPayload(loaderPayload);
        fragment.getAlbumHandler().load(2015031001, request, new ResponseCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onResult(LoadResult result) {
                if (fragment.resultListener != null) {
                    // Only obj is filled; what keeps its default of 0.
                    Message msg = new Message();
                    // msg.obj gets its own list, so the receiver doesn't share the list captured
                    // for the request.
                    List<String> newSelected = new ArrayList<>();
                    newSelected.addAll(selected);
                    msg.obj = newSelected;
                    fragment.resultListener.handle(msg);
                }
                // Selection is cleared and the title bar hidden on every response, before the
                // result is checked.
                fragment.photoAdapter.clearSelection();
                fragment.photoAdapter.exitSelectionMode();
                fragment.hideTitleBar();
                if (result.isSuccess()) {
                    return;
                }
                // The response can arrive after the fragment has been detached; its views are not
                // touched then.
                if (fragment.getActivity() == null || fragment.isDetached()) {
                    return;
                }
                Map<String,Object> data = (Map<String,Object>) result.getData();

                // Album list loaded
                int index = (Integer) data.get("index");
                // The albums field now points at the list from the response, and index picks the
                // album shown within it. Both must agree, because the images below are read from
                // albums at that index.
                fragment.albums = (List<AlbumItem>) data.get("list");
                fragment.selectedAlbum = index;
                fragment.showAlbumName(index);

                // The album list gets its own loader with square thumbnails of 50 dp, separate
                // from the grid's scrollLoader.
                int albumSize = CommonUtils.dpToPx(fragment.getActivity(), 50.0F);
                ImageLoader listLoader = new ImageLoader(fragment.albumList, new com.c.a.b.a.e(albumSize, albumSize));
                // A new adapter is built rather than the old one being refreshed, because albums
                // now refers to a different list object.
                fragment.albumAdapter = new AlbumListAdapter(fragment.getActivity(), fragment.albums, listLoader);
                fragment.albumAdapter.setSelectedPosition(fragment.selectedAlbum);
                fragment.albumList.setAdapter(fragment.albumAdapter);

                // The new listener reads the fragment's fields only at tap time, so it works on
                // the album list just installed.
                fragment.albumList.setOnItemClickListener(new PhotoSelectFragmentAlbumClickListener(fragment));

                Map<String,List<SectionHeader>> group =
                        (Map<String,List<SectionHeader>>) data.get("times");
                if (fragment.timeGroups == null) {
                    fragment.timeGroups = new LinkedHashMap<String, List<SectionHeader>>();
                }
                // Same in-place refill as loadPhotos. The scroll position is not restored, so the
                // grid stays where it was.
                fragment.timeGroups.clear();
                if (group != null) {
                    fragment.timeGroups.putAll(group);
                }
                fragment.refreshGroups();

                List<DateSection> newSections = (List<DateSection>) data.get("sections");
                // The sections and images lists are refilled in place rather than replaced,
                // because an existing ImageGridAdapter was given these same list objects when it
                // was built.
                if (fragment.sections == null) {
                    fragment.sections = new ArrayList<DateSection>();
                } else {
                    fragment.sections.clear();
                }
                if (newSections != null) {
                    fragment.sections.addAll(newSections);
                }

                if (fragment.images == null) {
                    fragment.images = new ArrayList<ImageItem>();
                } else {
                    fragment.images.clear();
                }
                // Images come from the selected album item, not from the response map. This needs
                // selectedAlbum to be a valid index into the new albums list.
                fragment.images.addAll(fragment.albums.get(fragment.selectedAlbum).getImages());
                if (fragment.photoAdapter == null) {
                    // The thumbnail side is a quarter of the screen width, whatever the column
                    // count. For example, a 1080 px wide screen gives 270 by 270 px thumbnails.
                    int thumbSize = DeviceInfo.getScreenWidth(fragment.getContext()) / 4;
                    fragment.scrollLoader = new ImageLoader(fragment.gridView, new com.c.a.b.a.e(thumbSize, thumbSize));
                    // The fragment is set as the scroll loader's listener.
                    fragment.scrollLoader.listener = fragment;
                    fragment.photoAdapter = new ImageGridAdapter(fragment.getActivity(), fragment.sections, fragment.images, fragment.columns, fragment.scrollLoader);
                    fragment.gridView.setAdapter(fragment.photoAdapter);
                    fragment.photoAdapter.setCallback(new PhotoSelectFragmentImageActionListener(fragment));
                } else {
                    // The existing adapter already holds the refilled lists, so a change notice is
                    // enough to redraw the grid.
                    fragment.photoAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
