/*
 * Wraps a native KCF tracker held by a handle: call init once with a frame and target box, then
 * update per frame, which writes the new box into the RectF and reports success; destroy frees it.
 */
package com.galnovio.tracker;

import org.opencv.core.Mat;

/**
 * KCF追踪器底层方法
 */
public class KCFTracker {
	private long	nativeHandle	= 0;
	
	public KCFTracker()
	{
		nativeHandle = nativeCreateObject();
	}
	
	/**
	 * KCF初始化
	 * 
	 * @param im 图像
	 * @param rect 追踪矩形
	 */
	public final void init(Mat im, RectF rect)
	{
		nativeInit(nativeHandle, im.nativeObj, rect.getNativeHandle(), true);
	}
	
	/**
	 * KCF更新追踪目标
	 * 
	 * @param im 图像
	 * @param roi 追踪矩形(out)
	 */
	public final boolean update(Mat im, RectF roi)
	{
		return nativeUpdate(nativeHandle, im.nativeObj, roi.getNativeHandle());
	}
	
	public final void destroy()
	{
		nativeDestroyObject(nativeHandle);
		// Zeroed after release so the field no longer names the freed object.
		nativeHandle = 0;
	}
	
	private static native long nativeCreateObject();
	
	private static native void nativeDestroyObject(long thiz);
	
	private static native void nativeInit(long thiz, long im, long rect, boolean hogcolor);
	
	private static native boolean nativeUpdate(long thiz, long im, long rect);
}
