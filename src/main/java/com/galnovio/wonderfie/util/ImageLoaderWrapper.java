/*
 * Turns a resource ID, file path or URL into a URI string and passes it, with one of three
 * prebuilt option sets, to d_2.a(), either to load a Bitmap at once or to show it in an ImageView.
 * loadBitmap and displayWithCallback look up URLs first as cacheDir plus the MD5 hex of the URL. A
 * lazily built DownloadManager fetches uncached URLs. displayImage ties these together: it tags
 * the ImageView with the URL, shows a cached copy when one exists, and otherwise downloads first
 * and displays only if the view still has that tag.
 */
package com.galnovio.wonderfie.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.c.a.b.c_2;
import com.c.a.b.d_2;

import java.io.File;

public final class ImageLoaderWrapper {
    
    private Drawable placeholder;
    /**
     * The url and file option sets read this flag. Each constructor taking a byte turns it on
     * whatever the byte's value, and so does the Drawable-only constructor.
     */
    private boolean forceCache = false;
    private c_2 urlOptions, fileOptions, resourceOptions;
    /**
     * Used as a plain prefix, since cache paths are cacheDir followed directly by the MD5 hex, so
     * any trailing separator must be part of the value.
     */
    private String cacheDir;
    /**
     * Built on first use with the cacheDir of that moment and then reused; setCacheDir does not
     * rebuild it.
     */
    private DownloadManager downloader;

    public ImageLoaderWrapper() {
        // The default RGB_565 config uses 2 bytes per pixel and has no alpha channel.
        initOptions(null, Bitmap.Config.RGB_565);
    }
    
    public ImageLoaderWrapper(String cacheDir) {
        this.cacheDir = cacheDir;
        initOptions(null, Bitmap.Config.RGB_565);
    }
    
    public ImageLoaderWrapper(Bitmap.Config config) {
        initOptions(null, config);
    }
    
    public ImageLoaderWrapper(byte forceCache) {
        // The byte argument only selects this overload; its value is never read.
        this.forceCache = true;
        initOptions(null, Bitmap.Config.RGB_565);
    }
    
    public ImageLoaderWrapper(String cacheDir, byte forceCache) {
        this.forceCache = true;
        this.cacheDir = cacheDir;
        initOptions(null, Bitmap.Config.RGB_565);
    }
    
    public ImageLoaderWrapper(String cacheDir, Bitmap.Config config) {
        this.cacheDir = cacheDir;
        initOptions(null, config);
    }

    public ImageLoaderWrapper(Drawable placeholder) {
        this.forceCache = true;
        
        initOptions(placeholder, Bitmap.Config.RGB_565);
    }
    
    public ImageLoaderWrapper(String cacheDir, Drawable placeholder) {
        this.cacheDir = cacheDir;
        initOptions(placeholder, Bitmap.Config.RGB_565);
    }
    
    public ImageLoaderWrapper(String cacheDir, Drawable placeholder, byte forceCache) {
        this.forceCache = true;
        this.cacheDir = cacheDir;
        initOptions(placeholder, Bitmap.Config.RGB_565);
    }
    
    /**
     * Must run after forceCache is assigned, because the url and file builders read the field.
     * resourceOptions passes true regardless of forceCache.
     */
    private void initOptions(Drawable placeholder, Bitmap.Config bitmapConfig) {
        this.placeholder = placeholder;
        // urlOptions and fileOptions differ only in the second builder flag: true here, false
        // for fileOptions.
        urlOptions = new c_2.a()
            .a(forceCache)
            .b(true)
            .a(com.c.a.b.a.d.e)
            .a(placeholder)
            .a()
            .a(bitmapConfig)
            .c();
        
        fileOptions = new c_2.a()
            .a(forceCache)
            .b(false)
            .a(com.c.a.b.a.d.e)
            .a(placeholder)
            .a()
            .a(bitmapConfig)
            .c();
        
        resourceOptions = new c_2.a()
            .a(true)
            .b(true)
            .a(com.c.a.b.a.d.e)
            .a(placeholder)
            .a()
            .a(bitmapConfig)
            .c();
    }
    
    /** 设定缓存目录（当在设定ImageView网络图片，且为完整URI（http://...）时，会检查缓存目录下是否存在对应的文件名） */
    public final void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }
    
    /** 同步加载Bitmap */
    public final Bitmap loadBitmap(Object uri) {
        String u = null;
        if (uri instanceof Integer) {
            u = "drawable://" + uri;
        } else {
            String str = uri.toString();
            
            try {
                // 资源ID
                u = "drawable://" + Integer.valueOf(str);
            } catch (Exception e) {
                try {
                    if (!URLUtil.isValidUrl(str)) {
                        u = "file://" + str;
                    } else {
                        String cachePath = cacheDir + CommonUtils.md5Hex(str.getBytes());
                        if (new File(cachePath).exists()) {
                            u = "file://" + cachePath;
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    u = null;
                }
            }
        }
        
        if (u == null) {
            return null;
        } else {
            // Resource URIs use resourceOptions; all others, cached URL copies included, use
            // fileOptions.
            if (UriChecker.isResourceUri(u)) {
                return d_2.a().a(u, null, resourceOptions);
            } else {
                return d_2.a().a(u, null, fileOptions);
            }
        }
    }
    
    /** 同步加载Bitmap */
    public final Bitmap loadBitmapWithOptions(Object uri, com.c.a.b.a.e opts) {
        // Resolves the URI the same way as loadBitmap, but passes opts as the second argument
        // where loadBitmap passes null.
        String u = null;
        if (uri instanceof Integer) {
            u = "drawable://" + uri;
        } else {
            String str = uri.toString();
            
            try {
                // 资源ID
                u = "drawable://" + Integer.valueOf(str);
            } catch (Exception e) {
                try {
                    if (!URLUtil.isValidUrl(str)) {
                        u = "file://" + str;
                    } else {
                        String cachePath = cacheDir + CommonUtils.md5Hex(str.getBytes());
                        if (new File(cachePath).exists()) {
                            u = "file://" + cachePath;
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    u = null;
                }
            }
        }
        
        if (u == null) {
            return null;
        } else {
            if (UriChecker.isResourceUri(u)) {
                return d_2.a().a(u, opts, resourceOptions);
            } else {
                return d_2.a().a(u, opts, fileOptions);
            }
        }
    }
    
    /** 从URI中异步展示图片（支持网络URL、本地文件或资源ID）*/
    public final void displayWithCallback(Object uri, final ImageView imgView, MessageHandler callback) {
        String u = null;
        com.c.a.b.f.a listener = null;
        boolean isResource = false;
        if (uri instanceof Integer) {
            u = "drawable://" + uri;
        } else {
            String str = uri.toString();
            
            try {
                // 资源ID
                u = "drawable://" + Integer.valueOf(str);
            } catch (Exception e) {
                // A cached copy wins when cacheDir is set. The flip below makes isResource true
                // from here on only for an uncached URL, which is sent unchanged.
                if (URLUtil.isValidUrl(str)) {
                    if (!TextUtils.isEmpty(cacheDir)) {
                        String cachePath = cacheDir + CommonUtils.md5Hex(str.getBytes());
                        if (new File(cachePath).exists()) {
                            u = "file://" + cachePath;
                            isResource = true;
                        }
                    }
                    if (!isResource) {
                        u = str;
                    }
                    isResource = !isResource;
                } else {
                    u = "file://" + str;
                }
            }
        }
        
        if (u == null) {
            return;
        }
        
        // The listener hands the loaded Bitmap to callback in Message.obj; with no callback, a
        // null listener is passed.
        if (callback != null) {
            listener = new com.c.a.b.f.a() {
                
                @Override
                public final void a(Bitmap loadedImage) {
                    Message msg = new Message();
                    msg.obj = loadedImage;
                    callback.handle(msg);
                }

            };
        }
        
        // Uncached URLs use urlOptions. Everything else picks resourceOptions or fileOptions by
        // the kind of URI.
        if (isResource) {
            d_2.a().a(u, imgView, urlOptions, listener);
        } else {
            if (UriChecker.isResourceUri(u)) {
                d_2.a().a(u, imgView, resourceOptions, listener);
            } else {
                d_2.a().a(u, imgView, fileOptions, listener);
            }
        }
    }
    
    /** 从URI中异步展示图片 */
    public final void display(Object uri, final ImageView imgView) {
        displayWithCallback(uri, imgView, null);
    }
    
    public final void prefetchToCache(String url) {
        // Lazily creates the DownloadManager with the current cacheDir; the other download methods
        // make the same check.
        if (downloader == null) {
            downloader = new DownloadManager(cacheDir);
        }
        downloader.downloadUrl(url);
    }
    
    /** 下载指定URL */
    public final void download(String url, MessageHandler callback, MessageHandler downloadingCallback) {
        if (downloader == null) {
            downloader = new DownloadManager(cacheDir);
        }
        downloader.downloadUrlWithCallbacks(url, callback, downloadingCallback);
    }
    
    /** 下载文件到指定路径 */
    public final void downloadTo(String url, String savePath, MessageHandler callback, MessageHandler downloadingCallback) {
        if (downloader == null) {
            downloader = new DownloadManager(cacheDir);
        }
        downloader.downloadToFile(url, savePath, callback, downloadingCallback);
    }

    /** 同步读取指定URL的图片（支持URI和URL两种方式） */
    public final Bitmap loadBitmapFrom(String url, com.c.a.b.a.e options, MessageHandler downloadCallback, MessageHandler beginDownloadCallback) {
        if (URLUtil.isValidUrl(url)) {
            if (downloader == null) {
                downloader = new DownloadManager(cacheDir);
            }
            String filePath = downloader.buildCachePath(url);
            File file = new File(filePath);
            // A cached file loads at once. Otherwise the download starts, downloadCallback fires
            // at once with null, and the method returns null, so callers must ask again later.
            if (file.exists()) {
                return loadBitmapWithOptions(filePath, options);
            } else {
                downloader.downloadToFile(url, filePath, beginDownloadCallback, null);
                if (downloadCallback != null) {
                    downloadCallback.handle(null);
                }
                return null;
            }
        } else {
            return loadBitmapWithOptions(url, options);
        }
    }
    
    /** 从URI中异步展示图片（无回调）*/
    public final void displayDefault(Object uri, final ImageView imgView) {
        displayWithCallbacks(uri, imgView, null, null);
    }
    
    /** 从URI中异步展示图片 */
    public final void displayWithCallbacks(Object uri, final ImageView imgView, MessageHandler downloadCallback, MessageHandler beginDownloadCallback) {
        displayImage(uri, imgView, null, downloadCallback, beginDownloadCallback);
    }
    
    /** 从URI中异步展示图片：网络图片未缓存时先下载，下载后若ImageView仍对应该URL则展示 */
    public final void displayImage(Object uri, final ImageView imgView, MessageHandler defaultCallback, final MessageHandler beginDownloadCallback, MessageHandler finishedDownloadCallback) {
        // The placeholder is shown and the URL stored as the tag first, so a reused ImageView that
        // has since been bound to another URL can be recognised when the download ends.
        imgView.setImageDrawable(placeholder);
        final String url = uri.toString();
        imgView.setTag(url);
        if (URLUtil.isValidUrl(url)) {
            if (downloader == null) {
                downloader = new DownloadManager(cacheDir);
            }
            String filePath = downloader.buildCachePath(url);
            File f = new File(filePath);
            if (f.exists()) {
                // The cache path is not a valid URL, so displayWithCallback takes it as a file
                // path.
                displayWithCallback(filePath, imgView, null);
                return;
            }
            
            // defaultCallback fires only when a download is needed.
            if (defaultCallback != null) {
                defaultCallback.handle(null);
            }
            
            downloader.downloadUrlWithCallbacks(url, new MessageHandler() {
                @Override
                public void handle(Message msg) {
                    // A view now tagged with another URL is left alone. display then resolves the
                    // URL again, using the cached copy under cacheDir if one exists and the URL
                    // itself otherwise; beginDownloadCallback runs after that call.
                    if (!url.equals(imgView.getTag())) {
                        return;
                    }
                    display(url, imgView);
                    if (beginDownloadCallback != null) {
                        beginDownloadCallback.handle(null);
                    }
                }
                        
            }, finishedDownloadCallback);
        } else {
            displayWithCallback(url, imgView, null);
        }
    }

    public final void cancelDownloads() {
        // Does nothing when no download method has created the DownloadManager yet.
        if (downloader != null) {
            downloader.cancelAll();
        }
    }
}
