/*
 * Saves captured or existing photos and, when the task asks for it, downscales them and runs
 * native skin smoothing and whitening, writing the outcome as a second JPEG and announcing written
 * files to the gallery and PhotoIndexer. process works on a bitmap the task already holds,
 * saveAndProcess first writes raw encoded bytes to the source path and then decodes a scaled copy
 * back from that file, and enqueue hands existing files to a single background worker. All three
 * paths end in writeResized, which reads whatever bitmap is set on the task at that moment. The
 * worker thread field is set and cleared under this object's monitor, pairing enqueue with
 * nextTask.
 */
package com.galnovio.wonderfie.imageprocess;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.c.a.b.a.e;
import com.galnovio.graphlibray.jni.BeautyJni;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.ActivityStack;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.photo.PhotoIndexer;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageLoaderWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

public final class ImageProcessor {

    /**
     * Created by the first getInstance call and reused afterwards.
     */
    private static ImageProcessor instance;

    /**
     * Cap on the target short side as a multiple of the top activity's screen width; a
     * 1080-pixel-wide screen allows at most about 1944 pixels.
     */
    private float maxScale = 1.8f;
    private BeautyJni beauty;
    /**
     * Decodes queued files at a requested size in the enqueue worker, configured for ARGB_8888
     * output.
     */
    ImageLoaderWrapper decoder;

    private ImageProcessor() {
        beauty = new BeautyJni();
        decoder = new ImageLoaderWrapper(Bitmap.Config.ARGB_8888);
    }

    public static ImageProcessor getInstance() {
        if (instance == null) {
            instance = new ImageProcessor();
        }
        return instance;
    }

    /**
     * Scales so the shorter side becomes newWidth, keeping the aspect ratio and rounding both
     * sides up, without bilinear filtering; e.g. 2000x3000 with newWidth 1000 gives ratio 2.0 and
     * a 1000x1500 bitmap.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int newWidth) {
        int dstWidth;
        if (bitmap.getWidth() < bitmap.getHeight()) {
            dstWidth = bitmap.getWidth();
        } else {
            dstWidth = bitmap.getHeight();
        }
        // 计算缩放比例
        float ratio = (float) dstWidth / newWidth;
        dstWidth = (int) Math.ceil(bitmap.getWidth() / ratio);
        int dstHeight = (int) Math.ceil(bitmap.getHeight() / ratio);
        return Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, false);
    }

    /**
     * The task bitmap must already be set; it is saved as the original when the gallery flag is
     * on, then, if resizing is enabled, shrunk to the capped target and handed to writeResized.
     * When scaling happens the task gets the new bitmap and the old one is recycled.
     */
    public final void process(ImageTask task) {
        // 保存原图
        if (task.getSaveToGallery()) {
            Bitmap bitmap = task.getBitmap();
            // Generates a timestamped path on first use, so later calls on the same task return
            // this file.
            String sourcePath = task.ensureSourcePath();
            int quality = task.getFirstQuality();
            // 保存原始图片
            try {
                BitmapUtils.saveAsJpegWithQuality(bitmap, sourcePath, quality);
                // 通知图库更新
                CommonUtils.notifyImageAdded(WFApp.getInstance(), new String[]{sourcePath}, true);
                PhotoIndexer.refresh();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 处理缩放
        if (!task.getResize()) {
            // With resize off, writeResized is skipped as well, so no beauty result is produced.
            return;
        }
        ActivityStack.getInstance();
        // Screen width comes from the top activity; with none, scaling is skipped but writeResized
        // still runs on the unscaled bitmap.
        BaseActivity activity = ActivityStack.getTopActivity();
        if (activity != null) {
            Bitmap bitmap = task.getBitmap();
            int dstWidth;
            int windowWidth = DeviceInfo.getActivityScreenWidth(activity);
            try {
                dstWidth = task.getTargetWidth();
                // Cap at maxScale times the screen width, e.g. a target of 3000 on a 1080 screen
                // becomes 1944.
                if (dstWidth > windowWidth * maxScale) {
                    dstWidth = (int) (windowWidth * maxScale);
                }
                boolean doFlag = false;
                // Scale only when the shorter side exceeds the target; a square bitmap matches
                // neither branch and is left at its size.
                if (bitmap.getWidth() < bitmap.getHeight()) {
                    doFlag = bitmap.getWidth() > dstWidth;
                } else if (bitmap.getWidth() > bitmap.getHeight()) {
                    doFlag = bitmap.getHeight() > dstWidth;
                }
                if (doFlag) {
                    Bitmap b = scaleBitmap(bitmap, dstWidth);
                    // 回收Bitmap
                    task.setBitmap(b);
                    // Recycled only after the task holds the replacement, because the old bitmap
                    // is unusable once recycled.
                    bitmap.recycle();
                    System.gc();
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // After an out-of-memory error, retries once with the screen width itself as
                // target and without the shorter-side check.
                try {
                    dstWidth = windowWidth;
                    Bitmap b = scaleBitmap(bitmap, dstWidth);
                    // 回收Bitmap, 尝试缩放
                    task.setBitmap(b);
                    bitmap.recycle();
                    System.gc();
                } catch (OutOfMemoryError oe) {
                    oe.printStackTrace();
                }
            }
        }
        // Runs even if both scaling attempts failed, using whatever bitmap the task holds then.
        try {
            writeResized(task);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a rotation in degrees to the standard EXIF orientation code (90 to 6, 180 to 3, 270 to
     * 8) and rewrites the file's EXIF; any other value leaves the tag alone though saveAttributes
     * still runs. Errors are only logged.
     */
    private static void setExifOrientation(String imagePath, int orientation) {
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            if (orientation == 90) {
                exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, "6");
            } else if (orientation == 180) {
                exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, "3");
            } else if (orientation == 270) {
                exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, "8");
            }
            exif.saveAttributes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same arithmetic as scaleBitmap but on bounds already read into options, so only the scaled
     * pixels are decoded; e.g. bounds 3000x2000 with dstWidth 1000 give rate 2.0 and a 1500x1000
     * request.
     */
    private static Bitmap decodeScaled(File file, BitmapFactory.Options options, int dstWidth) throws FileNotFoundException {
        // 计算缩放比例
        int side;
        if (options.outWidth < options.outHeight) {
            side = options.outWidth;
        } else {
            side = options.outHeight;
        }
        float rate = (float) side / dstWidth;
        int newWidth = (int) Math.ceil(options.outWidth / rate);
        int newHeight = (int) Math.ceil(options.outHeight / rate);
        return BitmapUtils.decodeScaled(file, newWidth, newHeight);
    }

    /**
     * 写入图片数据，并按设置进行缩放与美肌处理
     */
    public final void saveAndProcess(ImageTask task, byte[] data) {
        // Any exception while writing or notifying skips everything after it, including resizing
        // and deletion.
        try {
            // 创建文件
            FileOutputStream fos;
            File file = new File(task.ensureSourcePath());
            // The stream is closed in the finally block even when the write fails.
            fos = new FileOutputStream(file);
            try {
                fos.write(data, 0, data.length);
                fos.flush();
            } finally {
                fos.close();
            }
            if (task.getSaveToGallery()) {
                // -1 is the ImageTask default meaning no rotation recorded, and 0 needs no tag.
                if (task.getRotation() != -1 && task.getRotation() != 0) {
                    setExifOrientation(task.getSourcePath(), task.getRotation());
                }
                // 通知图库更新
                CommonUtils.notifyImageAdded(WFApp.getInstance(), new String[]{task.getSourcePath()}, true);
                PhotoIndexer.refresh();
            }

            // 是否需要缩放
            if (task.getResize()) {
                ActivityStack.getInstance();
                BaseActivity activity = ActivityStack.getTopActivity();
                // Stays 0 without a top activity; then nothing is decoded and writeResized sees
                // whatever bitmap the task already had.
                int windowWidth = 0;
                int dstWidth;
                // 第一层缩放
                if (activity != null) {
                    windowWidth = DeviceInfo.getActivityScreenWidth(activity);
                    try {
                        BitmapFactory.Options options = BitmapUtils.readBounds(file);
                        dstWidth = task.getTargetWidth();
                        if (dstWidth > windowWidth * maxScale) {
                            dstWidth = (int) (windowWidth * maxScale);
                        }
                        // Never request more than the photo's shorter side, so this decode does
                        // not enlarge; a 3000x4000 photo with target 1944 keeps 1944, a 1200x1600
                        // photo lowers it to 1200, and a square photo keeps the capped target.
                        if (options.outWidth < options.outHeight) {
                            if (options.outWidth < dstWidth) {
                                dstWidth = options.outWidth;
                            }
                        } else if (options.outWidth > options.outHeight) {
                            if (options.outHeight < dstWidth) {
                                dstWidth = options.outHeight;
                            }
                        }
                        Bitmap b = ImageProcessor.decodeScaled(file, options, dstWidth);
                        // 替换成缩放的图
                        task.setBitmap(b);
                        System.gc();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();

                        // Only non-memory failures reach this second try, at screen width and
                        // without the shorter-side clamp; an out-of-memory error above is just
                        // logged.
                        try {
                            BitmapFactory.Options options = BitmapUtils.readBounds(file);
                            dstWidth = windowWidth;
                            Bitmap b = ImageProcessor.decodeScaled(file, options, dstWidth);
                            task.setBitmap(b);
                            System.gc();
                        } catch (OutOfMemoryError oe) {
                            oe.printStackTrace();
                        } catch (Exception oe) {
                            oe.printStackTrace();
                        }
                    }
                }

                // 美肌处理并保存
                try {
                    writeResized(task);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 删除原图
                if (!task.getSaveToGallery()) {
                    // The source file is kept when the gallery flag is on, because it was
                    // announced to the gallery earlier.
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * fiebot 入队列
     */
    public final void enqueue(String sourcePath, int resultWidth, int fiebotType) {
        // Builds a fiebot task for an existing file, queues it, then starts the worker if none is
        // running; put blocks while 100 tasks are already waiting.
        ImageTask task = new ImageTask(sourcePath, resultWidth, fiebotType);
        // 放入队列
        try {
            queue.put(task);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // 开启线程处理
        synchronized (this) {
        // Checked under the same monitor nextTask uses to clear the field, so once a worker has
        // found the queue empty and set thread to null, this call starts a new one.
        if (thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ImageTask task;
                    // Loops until nextTask finds the queue empty, which also clears thread.
                    while ((task = nextTask()) != null) {
                        // 是否需要缩放
                        if (task.getResize()) {
                            try {
                                File file = new File(task.getSourcePath());
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Bounds-only decode: fills outWidth and outHeight without
                                // allocating pixels.
                                options.inJustDecodeBounds = true;
                                FileInputStream in = new FileInputStream(file);
                                try {
                                    BitmapFactory.decodeStream(in, null, options);
                                } finally {
                                    try {
                                        in.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                                int targetSize;
                                // The smaller of targetWidth and targetHeight, times 1.8, becomes
                                // the decoded short side; e.g. a 4000x2000 file with targets 1000
                                // and 1500 gives resultHeight 1800, rate about 1.11 and
                                // resultWidth about 3600.
                                if (options.outWidth > options.outHeight) {
                                    if (task.getTargetWidth() < task.getTargetHeight()) {
                                        targetSize = task.getTargetWidth();
                                    } else {
                                        targetSize = task.getTargetHeight();
                                    }
                                    int resultHeight = (int) Math.ceil(targetSize * 1.8);
                                    float rate = (float) options.outHeight / resultHeight;
                                    int resultWidth = (int) Math.ceil(options.outWidth / rate);
                                    task.setBitmap(decoder.loadBitmapWithOptions(file, new e(resultWidth, resultHeight)));
                                } else {
                                    if (task.getTargetWidth() < task.getTargetHeight()) {
                                        targetSize = task.getTargetWidth();
                                    } else {
                                        targetSize = task.getTargetHeight();
                                    }

                                    // Portrait or square file: the same rule applied with width as
                                    // the short side.
                                    int resultWidth = (int) Math.ceil(targetSize * 1.8);
                                    float rate = (float) options.outWidth / resultWidth;
                                    int resultHeight = (int) Math.ceil(options.outHeight / rate);
                                    task.setBitmap(decoder.loadBitmapWithOptions(file, new e(resultWidth, resultHeight)));
                                }
                                // 美肌处理并保存
                                writeResized(task);
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            // 是否删除原图
                            if (!task.getSaveToGallery()) {
                                // Runs after writeResized even when decoding failed; a kept source
                                // is announced to the gallery instead of deleted.
                                FileStorage.deleteMediaFile(task.getSourcePath());
                            } else {
                                // 通知图库更新
                                CommonUtils.notifyImageAdded(WFApp.getInstance(), new String[]{task.getSourcePath()}, true);
                            }
                        } else {
                            // Without resizing the file is only announced, never decoded or
                            // deleted.
                            CommonUtils.notifyImageAdded(WFApp.getInstance(), new String[]{task.getSourcePath()}, true);
                        }
                    }
                    // A single index refresh once the queue has drained.
                    PhotoIndexer.refresh();
                }
            });
            thread.start();
        }
        }
    }
    /** 队列 */
    ArrayBlockingQueue<ImageTask> queue = new ArrayBlockingQueue<ImageTask>(100);
    /** 线程 */
    Thread thread;

    /**
     * Clears thread when the queue is empty so the next enqueue starts a fresh worker; being
     * synchronized with enqueue's check makes poll and clear one step.
     */
    private synchronized ImageTask nextTask() {
        ImageTask next = queue.poll();
        if (next == null) {
            thread = null;
        }
        return next;
    }

    /**
     * Does nothing unless whitening or blur is enabled, so no result file or result path is
     * created when both are zero. smoothLevel is passed before whitenLevel.
     */
    final void writeResized(ImageTask task) {
        int whitenLevel = task.getWhitenLevel();
        int smoothLevel = task.getSmoothLevel();
        if (whitenLevel != 0 || smoothLevel != 0) {
            // native层美肌处理
            Bitmap targetBitmap = beauty.applySkinBeauty(task.getBitmap(), smoothLevel, whitenLevel);
            String resultPath = task.ensureResultPath();
            try {
                BitmapUtils.saveAsJpegWithQuality(targetBitmap, resultPath, task.getSecondQuality());
                if (task.getRotation() != -1 && task.getRotation() != 0) {
                    setExifOrientation(resultPath, task.getRotation());
                }
                // 通知图库更新
                CommonUtils.notifyImageAdded(WFApp.getInstance(), new String[]{resultPath}, true);
                PhotoIndexer.refresh();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
