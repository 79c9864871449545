/*
 * Fills the on-disk thumbnail cache ahead of time. preloadThumbnails starts a new thread that
 * builds a preloader with a square size of a quarter of the screen width and runs cacheThumbnails.
 * That method walks the images of the album with id 0 in the full album list. For each image with
 * neither a cache file nor an existing thumbnail file, it decodes the original through d_2 and
 * saves it as a JPEG at AlbumLoader.cacheKeyOf(path), the file ImageLoader's worker checks first
 * and AlbumHandler deletes.
 */
package com.galnovio.wonderfie.photo.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.c.a.b.a.d;
import com.c.a.b.a.e;
import com.c.a.b.c_2;
import com.c.a.b.d_2;
import com.galnovio.wonderfie.photo.object.AlbumItem;
import com.galnovio.wonderfie.photo.object.AlbumLoader;
import com.galnovio.wonderfie.photo.object.ImageItem;
import com.galnovio.wonderfie.photo.object.MediaItem;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.FileStorage;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class ThumbnailPreloader {
    private e imageSize;
    private c_2 displayOptions;
    private Drawable placeholder;

    public ThumbnailPreloader(e imageSize) {
        this.imageSize = imageSize;
        placeholder = new ColorDrawable(Color.parseColor("#f0f0f0"));
        // Uses the same option chain as ImageLoader, so preloaded files and worker decodes go
        // through the same settings.
        displayOptions = new c_2.a()
                .a(true)
                .b(false)
                .a(d.e)
                .a(placeholder)
                .a()
                .a(Bitmap.Config.ARGB_8888)
                .c();
    }

    public static void preloadThumbnails(Context context) {
        // For example, a screen 1080 pixels wide gives 270 by 270; integer division drops any
        // remainder.
        final int size = DeviceInfo.getScreenWidth(context) / 4;
        // Decoding and file writes run on this new thread, off the caller's; nothing joins it or
        // reports when it is done.
        Thread workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                new ThumbnailPreloader(new e(size, size)).cacheThumbnails();
            }
        });
        workerThread.start();
    }

    public final void cacheThumbnails() {
        // true is the showAll argument, so the search covers the same list AlbumHandler sees with
        // showAll on.
        List<AlbumItem> albums = AlbumLoader.getAlbums(true);
        if (albums.size() > 0) {
            AlbumItem media = null;
            for (AlbumItem albumItem : albums) {
                // Only the first album with id 0 is preloaded; without one the method does
                // nothing.
                if (albumItem.getId() == 0) {
                    media = albumItem;
                    break;
                }
            }
            if (media != null) {
                List<ImageItem> images = media.getImages();
                if (images != null) {
                    for (ImageItem image : images) {
                        MediaItem item = new MediaItem();
                        item.setPath(image.getPath());
                        item.setThumbnail(image.getThumbnail());
                        String cachePath = AlbumLoader.cacheKeyOf(item.getPath());
                        File cacheFile = new File(cachePath);
                        // An image is skipped when its cache file exists or its thumbnail path
                        // names an existing regular file; only images with neither are decoded.
                        if (cacheFile.exists() || (!TextUtils.isEmpty(item.getThumbnail()) && new File(item.getThumbnail()).isFile())) {
                            continue;
                        } else {
                            String imagePath = item.getPath();
                            Bitmap bitmap = d_2.a().a(FileStorage.toFileUri(imagePath),
                                    imageSize, displayOptions);
                            if (bitmap != null) {
                                // A failed save is logged and the loop moves on to the next image.
                                try {
                                    BitmapUtils.saveAsJpeg(bitmap, cachePath);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
