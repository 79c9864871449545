/*
 * Handles a tap on an entry in the album panel: it closes the panel, marks the new album, asks
 * AlbumHandler for that album's date groups and sections, and refills the fragment's shared
 * timeGroups, sections and images lists before resetting the grid to the top. It reads and writes
 * the fragment's package-visible fields directly and mirrors the refill steps of the fragment's
 * own load callback.
 */
package com.galnovio.wonderfie.photo.gui;

import android.view.View;
import android.widget.AdapterView;

import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.photo.adapter.ImageGridAdapter;
import com.galnovio.wonderfie.photo.loader.ImageLoader;
import com.galnovio.wonderfie.photo.object.ImageItem;
import com.galnovio.wonderfie.photo.object.AlbumLoader.DateSection;
import com.galnovio.wonderfie.photo.object.AlbumLoader.SectionHeader;
import com.galnovio.wonderfie.util.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PhotoSelectFragmentAlbumClickListener implements AdapterView.OnItemClickListener {
    final PhotoSelectFragment fragment;

    PhotoSelectFragmentAlbumClickListener(PhotoSelectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The panel is hidden without animation on every tap, including a tap on the album already
        // shown.
        fragment.albumPanel.setVisibility(View.GONE);
        if (fragment.selectedAlbum == position) {
            return;
        }
        // The date panel is closed without animation because its groups are about to be replaced.
        fragment.hideGroupPanel(false);
        fragment.selectedAlbum = position;
        fragment.albumAdapter.setSelectedPosition(fragment.selectedAlbum);
        fragment.albumAdapter.notifyDataSetChanged();
        fragment.showAlbumName(position);
        // The request carries the chosen AlbumItem under "albums" and the current column count
        // under "cols".
        Map<String, Object> loaderPayload = new HashMap<String, Object>();
        loaderPayload.put("albums", fragment.albums.get(fragment.selectedAlbum));
        loaderPayload.put("cols", fragment.columns);
        LoadRequest request = new LoadRequest(loaderPayload);
        request.setForce(true);
        request.setShowProgress(true);
        fragment.getAlbumHandler().load(2014101503, request, new ResponseCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onResult(LoadResult result) {
                Map<String, Object> data = (Map<String, Object>) result.getData();
                Map<String, List<SectionHeader>> group =
                        (Map<String, List<SectionHeader>>) data.get("times");
                // Refilled in place, as in the fragment's first load, so the map the group adapter
                // was given is the one that changes.
                if (fragment.timeGroups == null) {
                    fragment.timeGroups = new LinkedHashMap<String, List<SectionHeader>>();
                }
                fragment.timeGroups.clear();
                if (group != null) {
                    fragment.timeGroups.putAll(group);
                }
                fragment.refreshGroups();

                List<DateSection> newSections = (List<DateSection>) data.get("sections");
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
                // The grid images come from the chosen AlbumItem held in memory; the result
                // supplies only the groups and sections.
                fragment.images.addAll(fragment.albums.get(fragment.selectedAlbum).getImages());
                // The adapter normally exists by now, but it is still built here if the first load
                // never created it.
                if (fragment.photoAdapter == null) {
                    int thumbSize = DeviceInfo.getScreenWidth(fragment.getContext()) / 4;
                    fragment.scrollLoader = new ImageLoader(fragment.gridView, new com.c.a.b.a.e(thumbSize, thumbSize));
                    fragment.scrollLoader.listener = fragment;
                    fragment.photoAdapter = new ImageGridAdapter(fragment.getActivity(), fragment.sections, fragment.images, fragment.columns, fragment.scrollLoader);
                    fragment.gridView.setAdapter(fragment.photoAdapter);
                    fragment.photoAdapter.setCallback(new PhotoSelectFragmentImageActionListener(fragment));
                } else {
                    fragment.photoAdapter.notifyDataSetChanged();
                }
                // A new album starts at its top, so the grid scrolls to 0 and the back-to-top
                // button is faded out.
                fragment.scrollToPosition(0);
                fragment.hideBackToTop();
            }
        });
    }
}
