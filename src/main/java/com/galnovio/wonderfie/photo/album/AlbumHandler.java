/*
 * Serves the album screens' background work: fetch switches on a numeric event code, reads the
 * request payload as the type that code expects, and returns a LoadResult built from AlbumLoader's
 * album lists and date-sectioned image maps. The id of the last chosen album is kept in the
 * private "data" preferences under "album_last_selected_id". One event writes it, and the two
 * album-loading paths read it to pick which album's images to section. The deletion events remove
 * each media file and its cached copy at AlbumLoader.cacheKeyOf, then either refresh PhotoIndexer
 * or clear AlbumLoader's cache and rebuild the album data.
 */
package com.galnovio.wonderfie.photo.album;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.photo.PhotoIndexer;
import com.galnovio.wonderfie.photo.object.AlbumItem;
import com.galnovio.wonderfie.photo.object.AlbumLoader;
import com.galnovio.wonderfie.util.FileStorage;

import java.io.File;
import java.util.List;
import java.util.Map;

public final class AlbumHandler extends AsyncLoader {
    /**
     * Set through setShowAll before fetch runs; it is passed to every AlbumLoader query in this
     * class, so a change takes effect on the next event.
     */
    private boolean showAll;

    public AlbumHandler(Activity activity) {
        super(activity);
    }

    public final void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    /**
     * Removes the file that AlbumLoader.cacheKeyOf maps the media path to; a missing file is not
     * an error, and the result of delete is not checked.
     */
    private static void deleteCachedFile(String path) {
        File cacheFile = new File(AlbumLoader.cacheKeyOf(path));
        if (cacheFile.exists()) cacheFile.delete();
    }

    // Selected Album Id
    private static int getLastSelectedAlbumId() {
        // -1 is the default when nothing was stored, and callers treat it as no saved selection,
        // falling back to the first album.
        SharedPreferences preferences = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
        return preferences.getInt("album_last_selected_id", -1);
    }

    /**
     * An unknown event code matches no case, so fetch returns null.
     */
    @Override
    public final LoadResult fetch(int event, LoadRequest request) {
        LoadResult result = null;
        switch (event) {
            // load all albums and the images of the last selected one
            case 2014101502:
                result = new LoadResult();
                // The payload must be a boxed int; it becomes the width argument for
                // buildDateSections.
                int width = (int) request.getPayload();
                List<AlbumItem> albums = AlbumLoader.getAlbums(showAll);
                // With no albums the result is marked successful but carries no data, so callers
                // must not expect the "index" and "list" keys.
                if (albums == null || albums.size() == 0) {
                    result.setSuccess(true);
                    break;
                }
                int selectedIndex = 0;
                int selectedId = getLastSelectedAlbumId();
                if (selectedId != -1) {
                    int total = albums.size();
                    // The loop does not break, so if two albums shared the id the later one would
                    // win; with no match the index stays 0. For example, a saved id of 7 on the
                    // third of three albums gives index 2.
                    for (int i = 0; i < total; i++) {
                        AlbumItem album = albums.get(i);
                        if (album.getId() == selectedId) {
                            selectedIndex = i;
                        }
                    }
                }
                Map<String, Object> data = AlbumLoader.buildDateSections(albums.get(selectedIndex).getImages(), width);
                // The result map holds the sections from buildDateSections plus "index", the
                // chosen position, and "list", all albums.
                data.put("index", selectedIndex);
                data.put("list", albums);
                result.setData(data);
                break;
            // remember the chosen album and load its images
            case 2014101503:
                // The payload is a map with the chosen AlbumItem under "albums" and an Integer
                // under "cols"; a missing "cols" fails on unboxing.
                Map<String, Object> payload = (Map<String, Object>) request.getPayload();
                AlbumItem curAlbum = (AlbumItem) payload.get("albums");
                selectedId = curAlbum.getId();
                SharedPreferences preferences = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // Storing the id here means the next full album load reselects this album.
                editor.putInt("album_last_selected_id", selectedId);
                editor.commit();
                Map<String, Object> map = AlbumLoader.buildDateSections(curAlbum.getImages(), (Integer) payload.get("cols"));
                result = new LoadResult(map);
                break;
            // images for the gallery browser
            case 2014120501: {
                // The Bundle carries "filepath" and "album_id", the same keys PhotoActivity adds
                // to its launch extras.
                Bundle galleryArgs = (Bundle) request.getPayload();
                Map<String, Object> imageList = AlbumLoader.buildImageListMap(galleryArgs.getString("filepath"), galleryArgs.getInt("album_id"), showAll);
                result = new LoadResult(imageList);
                break;
            }
            // delete the given images
            case 2014121501: {
                result = new LoadResult();
                List<String> deletedImages = (List<String>) request.getPayload();
                // A null list deletes nothing and skips the index refresh; the result is an empty
                // LoadResult either way.
                if (deletedImages != null) {
                    for (String image : deletedImages) {
                        FileStorage.deleteMediaFile(image);
                        deleteCachedFile(image);
                    }
                    PhotoIndexer.refresh();
                }
                break;
            }
            // delete the selected images and reload the albums
            case 2015031001: {
                Map<String, Object> deleteArgs = (Map<String, Object>) request.getPayload();
                List<String> selected = (List<String>) deleteArgs.get("selected");
                if (selected != null) {
                    for (String image : selected) {
                        FileStorage.deleteMediaFile(image);
                        deleteCachedFile(image);
                    }
                }
                // clearCache runs even when nothing was selected, and before buildAlbumData reads
                // the albums again.
                AlbumLoader.clearCache();
                result = buildAlbumData((Integer) deleteArgs.get("cols"));
                break;
            }
        }
        return result;
    }

    /**
     * Applies the same selection rules as the first event: a null or empty album list gives a
     * data-less success, otherwise the saved id picks the album to section, with index 0 as the
     * fallback.
     */
    private LoadResult buildAlbumData(int width) {
        LoadResult result = new LoadResult();
        List<AlbumItem> albums = AlbumLoader.getAlbums(showAll);
        if (albums == null || albums.size() == 0) {
            result.setSuccess(true);
        } else {
            int selectedIndex = 0;
            int selectedId = getLastSelectedAlbumId();
            if (selectedId != -1) {
                int total = albums.size();
                for (int i = 0; i < total; i++) {
                    AlbumItem album = albums.get(i);
                    if (album.getId() == selectedId) {
                        selectedIndex = i;
                    }
                }
            }
            Map<String, Object> data = AlbumLoader.buildDateSections(albums.get(selectedIndex).getImages(), width);
            data.put("index", selectedIndex);
            data.put("list", albums);
            result.setData(data);
        }
        return result;
    }
}
