/*
 * Finds faces in a bitmap with OpenCV's LBP frontal-face cascade and picks the largest.
 * detectLargestFace sets the minimum face size to a tenth of the image's shorter side, calls
 * detectFaces, and keeps the rectangle with the greatest area. detectFaces copies the cascade XML
 * from assets into a FaceDetect folder under the app's files directory on first use, converts the
 * bitmap, runs the classifier and returns each box as an android Rect.
 */
package com.galnovio.graphlibray.jni;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.galnovio.graphlibray.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.c;
import org.opencv.core.e;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

public final class FaceDetector extends JniBase {
    public FaceDetector() {
        super();
    }
    public static Rect detectLargestFace(Context context, Bitmap bitmap) {
        // Example: a 1080×1920 bitmap gives 108.0, so faces smaller than 108×108 pixels are not
        // reported.
        double minFaceSize = Math.min(bitmap.getWidth(), bitmap.getHeight()) * 0.1d;
        List<Rect> list = FaceDetector.detectFaces(context, bitmap, ((int) minFaceSize));
        // Null is returned when nothing is found, which also covers an unusable classifier or an
        // exception during detection.
        if (list.size() == 0) {
            return null;
        }
        Rect temp = list.get(0);
        int area = temp.width() * temp.height();
        int res = area;
        Rect maxRect = temp;
        int i = 1;
        int len = list.size();
        while(i < len) {
            temp = list.get(i);
            area = temp.width() * temp.height();
            // The strict comparison keeps the earliest of several equally large rectangles.
            if (area > res) {
                maxRect = temp;
                res =area;
            }
            ++i;
        }
        return maxRect;
    }
    private static List<Rect> detectFaces(Context context, Bitmap bitmap, int minFaceSize) {
        List<Rect> faceList = new ArrayList<>();
        File dir = new File(context.getFilesDir() + "/FaceDetect/");
        String faceFileName = "lbpcascade_frontalface.xml";
        File faceFile = new File(dir,faceFileName);
        if(!faceFile.exists()) {
            FileUtil.copyAssetFile(context, faceFileName, dir.toString(), faceFileName);
        }
        try {
            CascadeClassifier faceClassifier = new CascadeClassifier(faceFile.getAbsolutePath());
            if(faceClassifier.a()) {
                return faceList;
            }
            Mat mat = new Mat();
            Mat grayMat = new Mat();
            org.opencv.core.b rectArray = new org.opencv.core.b();
            Utils.bitmapToMat(bitmap,mat);
            Imgproc.a(mat, grayMat, 11);
            //最少faceSize个像素的大小
            faceClassifier.a(grayMat, rectArray, new e((double)minFaceSize, (double)minFaceSize),new e());
            Iterator<c> iter = java.util.Arrays.asList(rectArray.j()).iterator();
            while(true) {
                if(!iter.hasNext()) {
                    break;
                }
                c box = iter.next();
                // android Rect takes right and bottom edges, so the box's third and fourth fields
                // are added to its first and second.
                faceList.add(new Rect(box.a, box.b,box.a + box.c, box.b + box.d));
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return faceList;
    }
}
