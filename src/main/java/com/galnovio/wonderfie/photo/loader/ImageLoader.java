/*
 * Shows MediaItem thumbnails in ImageViews. display first tries a synchronous lookup through d_2.
 * On a miss it shows the placeholder drawable, tags the view with the item and queues a decode on
 * a three-thread pool. The worker decodes the cached file, the item's thumbnail or the original
 * image, rotates the result or saves a cached JPEG as needed, then posts an update that fills
 * whichever view in the container is still tagged with that item. pause and resume gate queued
 * workers through pauseLock, and stop lifts any pause and shuts the pool down.
 */
package com.galnovio.wonderfie.photo.loader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.c.a.b.a.d;
import com.c.a.b.a.e;
import com.c.a.b.c_2;
import com.c.a.b.d_2;
import com.galnovio.wonderfie.photo.object.AlbumLoader;
import com.galnovio.wonderfie.photo.object.MediaItem;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.FileStorage;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads thumbnails into {@link android.widget.ImageView}s on a background pool.
 */
public final class ImageLoader {
    e imageSize;
    c_2 displayOptions;
    Drawable placeholder;
    /**
     * Created on the thread that builds the loader, so posted updates run on that thread's looper;
     * DeviceInfo.isMainThread guards the view update.
     */
    Handler mainHandler = new Handler();
    ViewGroup container;
    public OnLoadListener listener;
    private ExecutorService executor;

    /**
     * Workers read paused while holding pauseLock and wait on it until resume notifies them.
     */
    boolean paused = false;
    final Object pauseLock = new Object();

    public interface OnLoadListener {
    }

    public ImageLoader(ViewGroup container, e imageSize) {
        this.imageSize = imageSize;
        this.container = container;
        // One drawable serves every placeholder, both in display and in the posted update when no
        // bitmap is found.
        placeholder = new ColorDrawable(Color.parseColor("#f0f0f0"));
        displayOptions = new c_2.a()
                .a(true)
                .b(false)
                .a(d.e)
                .a(placeholder)
                .a()
                .a(Bitmap.Config.ARGB_8888)
                .c();
    }


    /**
     * Builds the key used both for the lookup in loadBitmap and for storing a rotated bitmap, so
     * both go through the same imageSize.
     */
    private String toImageUri(String path) {
        return com.c.a.c.d.a(FileStorage.toFileUri(path), imageSize);
    }

    public final void pause() {
        synchronized (pauseLock) {
            paused = true;
        }
    }

    public final void resume() {
        // The flag is cleared before notifyAll so woken workers leave their wait loop instead of
        // waiting again.
        paused = false;
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
    }

    public final Bitmap loadBitmap(MediaItem item) {
        // Prefers the thumbnail path and falls back to the original; with both empty it returns
        // null without any lookup.
        String imagePath = item.getThumbnail();
        if (TextUtils.isEmpty(imagePath)) {
            imagePath = item.getPath();
        }
        if (!TextUtils.isEmpty(imagePath)) {
            return d_2.a().b().a(toImageUri(imagePath));
        }
        return null;
    }

    public final void display(final ImageView imageView, final MediaItem item) {
        Bitmap bitmap = loadBitmap(item);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            // Clearing the tag marks the view as filled, so a worker queued for an earlier item no
            // longer matches it and skips.
            imageView.setTag(null);
        } else {
            imageView.setImageDrawable(placeholder);
            // The worker and the posted update compare against this tag, so when a view is rebound
            // to another item, stale work for this one does nothing.
            imageView.setTag(item);
            // The pool is created lazily, and again after stop has set it to null.
            if (executor == null) executor = Executors.newFixedThreadPool(3);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (pauseLock) {
                        while (paused) {
                            try {
                                pauseLock.wait();
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    if (imageView != null) {
                        Object tag = imageView.getTag();
                        // Checked after the pause wait, so an item whose view was rebound during
                        // the pause is not decoded.
                        if (tag != null && tag instanceof MediaItem && ((MediaItem) tag).equals(item)) {
                            boolean cacheFileExists = false;
                            boolean fromThumbnail = true;
                            String cachePath = null;
                            String imagePath = item.getThumbnail();
                            // An existing cache file is preferred over the item's thumbnail and is
                            // written back as its thumbnail. For example, an item with an empty
                            // thumbnail whose cache file exists decodes that file, with no
                            // rotation and no save.
                            if (!TextUtils.isEmpty(item.getPath())) {
                                cachePath = AlbumLoader.cacheKeyOf(item.getPath());
                                if (new File(cachePath).exists()) {
                                    cacheFileExists = true;
                                    item.setThumbnail(imagePath = cachePath);
                                }
                            }
                            // The original is decoded only when neither a cache file nor a
                            // thumbnail is set; then the path is non-empty, so cachePath has been
                            // computed for the save below.
                            if (TextUtils.isEmpty(imagePath)) {
                                imagePath = item.getPath();
                                fromThumbnail = false;
                            }
                            if (!TextUtils.isEmpty(imagePath)) {
                                Bitmap bitmap = d_2.a().a(FileStorage.toFileUri(imagePath), imageSize, displayOptions);
                                if (bitmap != null) {
                                    if (fromThumbnail) {
                                        if (!cacheFileExists) {
                                            // thumbnails do not carry the original's EXIF rotation
                                            int orientation = BitmapUtils.readExifRotation(item.getPath());
                                            if (orientation != 0) {
                                                // The rotated copy is stored under the same key
                                                // loadBitmap looks up, so the posted update finds
                                                // it; the unrotated bitmap is recycled afterwards.
                                                Bitmap rotated = BitmapUtils.rotateBitmap(bitmap, orientation);
                                                d_2.a().b().a(toImageUri(imagePath), rotated);
                                                bitmap.recycle();
                                                bitmap = rotated;
                                            }
                                        }
                                    } else if (!cacheFileExists) {
                                        // decoded from the original: keep a cached copy on disk
                                        try {
                                            // A failed write is only logged; the item's thumbnail
                                            // is left unchanged, so a later decode of this item
                                            // reads the original again.
                                            BitmapUtils.saveAsJpeg(bitmap, cachePath);
                                            item.setThumbnail(imagePath);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                if (bitmap != null) {
                                    // The decoded bitmap is not passed on; the update looks the
                                    // item up again through loadBitmap and keeps the placeholder
                                    // if that returns nothing.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (DeviceInfo.isMainThread()) {
                                                if (container != null) {
                                                    // The view is found by its tag in the container
                                                    // rather than through the captured imageView, so
                                                    // only a view still bound to this item is updated.
                                                    View view = container.findViewWithTag(item);
                                                    if (view != null && view instanceof ImageView) {
                                                        Bitmap bitmap = loadBitmap(item);
                                                        if (bitmap != null) {
                                                            ((ImageView) view).setImageBitmap(bitmap);
                                                            view.setTag(item);
                                                        } else {
                                                            ((ImageView) view).setImageDrawable(placeholder);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * shutdown() still runs tasks already queued. Any pause is lifted so those workers do not stay blocked.
     */
    public final void stop() {
        resume();
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }
}
