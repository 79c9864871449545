/*
 * Static helpers for Android bitmaps: writing them to PNG or JPEG files, reading image bounds,
 * decoding files scaled to fit a target box, capturing views through their drawing cache, reading
 * EXIF rotation and resolving file paths from URIs. Scaled decoding runs in two stages:
 * decodeScaled reads only the bounds to pick an inSampleSize, then decodeAndScale decodes with it
 * and resizes the result to fit the box. decodeAndScale, saveViewAsImage, createBitmap and
 * rotateBitmap catch out-of-memory errors and request garbage collection. The caller owns and
 * recycles bitmaps returned by captureView, createBitmap and decodeScaled.
 */
package com.galnovio.wonderfie.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.graphics.drawable.DrawableCompat;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils
{

    /**
     * 保存Bitmap到指定文件
     * 
     * @param format
     *            png or jpg
     * @param bm
     * @param path
     * @param quality
     *            0 - 100
     * @throws IOException
     */
    private static void compressToFile(String format, Bitmap bm, String path, int quality)
            throws IOException
    {
        // A null bitmap returns at once, without creating or touching the file.
        if (bm == null)
        {
            return;
        }

        File targetFile = new File(path);
        // createNewFile creates the file only if it is absent, and FileOutputStream then truncates
        // any existing content, so an existing file is overwritten.
        targetFile.createNewFile();
        FileOutputStream out = new FileOutputStream(targetFile);
        // Only "png", in any case, selects PNG; every other format string, including "jpg", writes
        // JPEG. PNG is lossless, so quality only changes JPEG output.
        if (format.equalsIgnoreCase("png"))
            bm.compress(Bitmap.CompressFormat.PNG, quality, out);
        else
            bm.compress(Bitmap.CompressFormat.JPEG, quality, out);

        out.flush();
        out.close();
    }

    public static void saveAsPng(Bitmap bm, String path) throws IOException
    {
        compressToFile("png", bm, path, 100);
    }

    public static void saveAsJpeg(Bitmap bm, String path) throws IOException
    {
        // Fixed quality 70; use saveAsJpegWithQuality for another level.
        compressToFile("jpeg", bm, path, 70);
    }
    
    public static void saveAsJpegWithQuality(Bitmap bm, String path, int quality) throws IOException
    {
        compressToFile("jpeg", bm, path, quality);
    }

    /**
     * 读取指定文件的尺寸信息
     * 
     * @param file
     * @return
     */
    public static BitmapFactory.Options readBounds(File file)
            throws FileNotFoundException
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream allocates no pixels and returns null; the
        // result is read from outWidth, outHeight and outMimeType.
        options.inJustDecodeBounds = true;
        FileInputStream in = new FileInputStream(file);
        BitmapFactory.decodeStream(in, null, options);
        try {
            in.close();
        } catch (IOException e) {
            // A close failure is only printed, and the bounds already read are still returned.
            e.printStackTrace();
        }
        return options;
    }
    
    public static BitmapFactory.Options readResourceBounds(int resourceId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(WFApp.getInstance().getResources(), resourceId, options);
        return options;
    }

    /**
     * 从指定文件中读取图片，并对其进行相应的缩放
     * 
     * @param file
     * @param preferredWidth
     *            预计宽度
     * @param specifieldHeightIfNoSetWidth
     *            如果没有设定preferredWidth，则使用此高度进行缩放
     * @return
     * @throws FileNotFoundException
     */
    public static Bitmap decodeScaled(File file, int preferredWidth, int specifieldHeightIfNoSetWidth)
            throws FileNotFoundException
    {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the source size into outWidth and outHeight, so the sample
        // size can be chosen before any pixels are allocated.
        options.inJustDecodeBounds = true;
        FileInputStream sis = new FileInputStream(file);
        BitmapFactory.decodeStream(sis, null, options);

        BitmapFactory.Options scaled = new BitmapFactory.Options();

        // 是否有预计宽度
        boolean hasWidth = preferredWidth > 0;
        // 是否有指定高度
        boolean hasHeight = specifieldHeightIfNoSetWidth > 0;

        // The missing side comes from the source aspect ratio. Example: a 4000x3000 source with
        // preferredWidth 800 and height 0 gives height 3000*800/4000 = 600. When both are
        // positive, they are used as given; when both are 0 or less, neither is derived.
        if (!hasWidth && hasHeight)
        {
            preferredWidth = options.outWidth * specifieldHeightIfNoSetWidth
                    / options.outHeight;
        } else if (hasWidth && !hasHeight)
        {
            specifieldHeightIfNoSetWidth = options.outHeight * preferredWidth
                    / options.outWidth;
        }

        scaled.outHeight = specifieldHeightIfNoSetWidth;
        scaled.outWidth = preferredWidth;

        int dstWidth = scaled.outWidth;
        int dstHeight = scaled.outHeight;

        // inSampleSize is the larger of the rounded height and width ratios. Example: 4000x3000
        // into 800x600 gives round(3000/600) = 5 and round(4000/800) = 5. BitmapFactory rounds 5
        // down to the power of two 4 and decodes 1000x750, which decodeAndScale then shrinks to
        // 800x600.
        if ((options.outHeight > dstHeight) || (options.outWidth > dstWidth))
        {
            int nl = Math.round((float) options.outHeight
                    / (float) dstHeight);
            int nr = Math.round((float) options.outWidth / (float) dstWidth);
            if (nl > nr)
            {
                options.inSampleSize = nl;
            } else
            {
                options.inSampleSize = nr;
            }
        } else
        {
            options.inSampleSize = 1;
        }

        // This must be cleared before the real decode, otherwise every decode returns no pixels
        // and both loops fail.
        options.inJustDecodeBounds = false;

        Bitmap bm = null;
        int loopNum = 5;
        // The first round retries the same sample size up to five times; decodeAndScale requests
        // collection after an out-of-memory error, so a later try may succeed.
        for (int i = 0; i < loopNum; i++)
        {
            int inSampleSize = options.inSampleSize;
            bm = decodeAndScale(file, dstWidth, dstHeight, options);
            if (bm != null)
            {
                break;
            }
        }

        if (bm == null)
        {
            // The second round raises inSampleSize by one after each failed decode, giving up
            // resolution for memory, for up to five more tries; bm stays null if all ten fail.
            for (int i = 0; i < loopNum; i++)
            {
                int inSampleSize = options.inSampleSize;
                bm = decodeAndScale(file, dstWidth, dstHeight, options);
                if (bm != null)
                {
                    break;
                } else
                {
                    options.inSampleSize += 1;
                }
            }
        }

        try
        {
            sis.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * Decodes the file with the shared options and fits the result inside dstWidth x dstHeight,
     * keeping its aspect ratio. It returns null when decoding fails or runs out of memory, and it
     * opens a fresh stream on every call.
     */
    private static Bitmap decodeAndScale(File file, int dstWidth,
            int dstHeight, BitmapFactory.Options options)
            throws FileNotFoundException
    {
        FileInputStream ins = new FileInputStream(file);
        Bitmap bm = null;
        try
        {
            // With inScaled false, BitmapFactory applies no density scaling, so the pixel size
            // depends only on inSampleSize.
            options.inScaled = false;
            bm = BitmapFactory.decodeStream(ins, null, options);
            if (bm != null)
            {
                float scaleWidth = ((float) dstWidth) / bm.getWidth();
                float scaleHeight = ((float) dstHeight) / bm.getHeight();
                // A bitmap already inside the box is not resampled; its density is lowered
                // instead, so density-aware drawing enlarges it by the smaller ratio. Example:
                // 400x300 in an 800x600 box at density 160 gives ratio 2 and density 80.
                if (bm.getWidth() <= dstWidth
                        && bm.getHeight() <= dstHeight)
                {
                    int targetDensity = bm.getDensity();
                    // Density 0 means no density is set, so the default of 160 dpi is used as the
                    // base.
                    if (targetDensity == 0)
                    {
                        targetDensity = DisplayMetrics.DENSITY_DEFAULT;
                    }

                    if (scaleWidth >= scaleHeight)
                    {
                        // 目标较宽比例，按高比例缩小图片
                        bm.setDensity((int) (targetDensity / scaleHeight));
                    } else
                    {
                        // 目标较高比例，按宽比例缩小图片
                        bm.setDensity((int) (targetDensity / scaleWidth));
                    }
                } else
                {
                    // 需要缩放
                    Bitmap tmp;
                    int width, height;

                    // The smaller ratio decides, so both sides end inside the box. Example:
                    // 1000x500 into 800x600 gives ratios 0.8 and 1.2, so width 800 and height
                    // 500*800/1000 = 400.
                    if (scaleWidth <= scaleHeight)
                    {
                        // 源图片较宽比例，按宽比例对图片进行缩小
                        width = dstWidth;
                        height = bm.getHeight() * dstWidth / bm.getWidth();
                        tmp = Bitmap.createScaledBitmap(bm, width, height, true);
                    } else
                    {
                        // 源图片较高比例，按高比例对图片进行缩小
                        width = bm.getWidth() * dstHeight / bm.getHeight();
                        height = dstHeight;
                        tmp = Bitmap.createScaledBitmap(bm, width, height, true);
                    }

                    bm = tmp;
                }
            }
        } catch (OutOfMemoryError e)
        {
            AppLog.debug(BitmapUtils.class, "OutOfMemoryError");
            // Recycles whatever was decoded before the error, which may still be null, and returns
            // null so the caller's loop can retry.
            recycleBitmap(bm);
            bm = null;
            System.gc();
            System.runFinalization();
        } finally
        {
            try
            {
                ins.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return bm;
    }

    public static boolean saveViewAsImage(View view, String imagePath)
    {
        // Collection is requested before capturing, because the drawing cache allocates a bitmap
        // the size of the view.
        System.gc();
        System.runFinalization();

        try
        {
            view.clearFocus();
            view.setPressed(false);

            boolean willNotCache = view.willNotCacheDrawing();
            // Caching is forced on for the capture; the finally block below restores the earlier
            // flag and background color after saving.
            view.setWillNotCacheDrawing(false);

            // Reset the drawing cache background color to
            // fully transparent
            // for the duration of this operation
            int color = view.getDrawingCacheBackgroundColor();
            view.setDrawingCacheBackgroundColor(0);

            // A cache built over a nonzero background color is thrown away, forcing a rebuild on
            // transparent.
            if (color != 0)
            {
                view.destroyDrawingCache();
            }
            view.buildDrawingCache(true);
            Bitmap bmp = view.getDrawingCache(true);
            if (bmp == null)
            {
                return false;
            }
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            AppLog.info(BitmapUtils.class, w + "," + h);
            try
            {
                // Saved as JPEG at quality 70, so transparent areas lose their alpha.
                saveAsJpeg(bmp, imagePath);
            } catch (IOException e)
            {
                e.printStackTrace();
                return false;
            } finally
            {
                view.destroyDrawingCache();
                view.setWillNotCacheDrawing(willNotCache);
                view.setDrawingCacheBackgroundColor(color);
            }
            // Returns true only after the file is written; an IOException or OutOfMemoryError
            // gives false.
            return true;
        } catch (OutOfMemoryError e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 捕获指定view为bitmap（注意：使用完成后请手动进行recycle）
     */
    public static Bitmap captureView(View view) {
        view.clearFocus();
        view.setPressed(false);

        boolean willNotCache = view.willNotCacheDrawing();
        view.setWillNotCacheDrawing(false);

        // Reset the drawing cache background color to fully transparent
        // for the duration of this operation
        int color = view.getDrawingCacheBackgroundColor();
        view.setDrawingCacheBackgroundColor(0);

        if (color != 0) {
            view.destroyDrawingCache();
        }
        view.buildDrawingCache(true);
        Bitmap cache = view.getDrawingCache(true);
        if (cache != null) {
            // The cache is copied because destroyDrawingCache below releases it; the caller owns
            // the copy.
            Bitmap bmp = Bitmap.createBitmap(cache);
            view.destroyDrawingCache();
            view.setWillNotCacheDrawing(willNotCache);
            view.setDrawingCacheBackgroundColor(color);
            return bmp;
        } else {
            view.destroyDrawingCache();
            view.setWillNotCacheDrawing(willNotCache);
            view.setDrawingCacheBackgroundColor(color);
            return null;
        }
    }
    
    /** 回收指定bitmap */
    public static void recycleBitmap(Bitmap bitmap) {
        // Null and already recycled bitmaps are skipped, so repeated calls are harmless.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /** 创建bitmap */
    public static Bitmap createBitmap(int width, int height) {
        Bitmap bm = null;
        try {
            // ARGB_8888 takes 4 bytes per pixel, so 1000x1000 needs 4,000,000 bytes.
            bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            // After an out-of-memory error it requests collection and retries with no limit on
            // attempts, returning only once an allocation succeeds.
            while (bm == null) {
                System.gc();
                System.runFinalization();
                try {
                    bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError retryError) {
                    bm = null;
                }
            }
        }
        return bm;
    }

    /** 从文件读取EXIF信息中的旋转角度（目前提供最常用的几个旋转角度功能对应实现） */
    public static int readExifRotation(String filepath) {
        int rotationInDegrees = 0;
        try {
            ExifInterface exif = new ExifInterface(filepath);
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            // Only the three pure rotations map to degrees; normal, flipped, transposed and
            // undefined orientations all give 0.
            switch(rotation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationInDegrees = 270;
                    break;
    
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationInDegrees = 90;
                    break;
                    
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationInDegrees = 180;
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            // A missing or unreadable file lands here and also gives 0.
            e.printStackTrace();
        }
        
        return rotationInDegrees;
    }
    
    /** 旋转指定bitmap */
    public static Bitmap rotateBitmap(Bitmap source, int degree) {
        Bitmap res = source;
        try {
            Matrix matrix = new Matrix();
            matrix.setRotate(degree);
            // createBitmap sizes the output to the rotated bounds, so 90 or 270 swaps width and
            // height; filter true smooths the resampling.
            res = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            // On out-of-memory the source itself is returned, so callers must compare the result
            // with source before recycling source.
            System.gc();
            System.runFinalization();
        }
        
        return res;
    }
    
    /** Resolves the file path of the given uri */
    public static String getFilePath(Context mContext, Uri uri) {
        if (uri == null)
            return null;

        String scheme = uri.getScheme();

        String path = null;

        // A URI with no scheme, or with the file scheme, gives its path directly.
        if (scheme == null)
            path = uri.getPath();
        else if ("file".equals(scheme)) {
            path = uri.getPath();
        } else if ("content".equals(scheme)) {
            // A content URI resolves through the MediaStore DATA column of the first row. The
            // result is null when there is no cursor, no row or no such column, and also for any
            // other scheme.
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            Cursor cursor = mContext.getContentResolver().query(uri,
                    filePathColumn, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor
                            .getColumnIndex(filePathColumn[0]);
                    if (columnIndex >= 0)
                        path = cursor.getString(columnIndex);
                }
                cursor.close();
            }
        }

        return path;
    }
    
    /** view转化成bitmap对象 */
    public static Bitmap viewToBitmap(View view) {
        //下面的语句是调用view组件生成图片的方法，进行绘图缓存
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        //在onlayout后，会根据绘图的缓存生成图片
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // Measuring with UNSPECIFIED lets the view take its own preferred size, and layout places
        // it at the origin. The returned bitmap is the view's own drawing cache, not a copy,
        // unlike captureView.
        view.buildDrawingCache();
        //获取保存的图片信息
        return view.getDrawingCache();
    }

    public static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        // The tint is set on the returned wrapper, so callers must use it in place of the original
        // drawable.
        final Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrappedDrawable, colors);
        return wrappedDrawable;
    }
    
}
