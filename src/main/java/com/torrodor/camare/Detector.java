package com.torrodor.camare;

import android.content.Context;

import org.opencv.core.Mat;

/**
 * 统一检测器接口
 *
 */
public interface Detector {

    /**
     * 初始化
     *
     * @param context  上下文
     * @param width    图像宽度
     * @param height   图像高度
     */
    void init(Context context, int width, int height);

    /**
     * 检测框
     *
     * @param img    图像
     * @param boxes  存放输出检测框
     */
    void detect(Mat img, org.opencv.core.b boxes);

    /**
     * 释放资源
     */
    void release();

}
