/*
 * Adapts HandDetect to the Detector interface. init creates the underlying detector on first use
 * and replaces it only when the frame width or height changes, detect forwards to it, and release
 * frees it. detect, release and the rebuild step in init all hold this object's lock, so detect
 * never runs against an instance that is being replaced. Before init or after release, detect does
 * nothing.
 */
package com.torrodor.camare;

import android.content.Context;

import com.galnovio.objectdetect.HandDetect;

import org.opencv.core.Mat;

/**
 * 手部检测
 *
 */
public final class HandDetector implements Detector {

    HandDetect detector = null;
    int width, height;



    @Override
    public final void init(Context context, int width, int height) {
        if (detector == null || this.height != height || this.width != width) {
            // detect runs on another thread; the old detector is released only between two calls.
            synchronized (this) {
                this.width = width;
                this.height = height;
                if (detector != null) {
                    detector.release();
                }
                detector = new HandDetect(context, width, height);
            }
        }
    }

    @Override
    public final synchronized void detect(Mat img, org.opencv.core.b boxes) {
        if (detector != null) {
            detector.detect(img, boxes);
        }
    }

    @Override
    public final synchronized void release() {
        if (detector != null) {
            detector.release();
            detector = null;
        }
    }
}
