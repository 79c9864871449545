/*
 * Java view of a native rectangle: the constructor allocates it, each getter or setter reads or
 * writes one float through the handle, and KCFTracker passes that same handle to native init and
 * update so results land in place.
 */
package com.galnovio.tracker;

/**
 * RectF底层方法
 */
public class RectF {
	private long	nativeHandle	= 0;
	
	public RectF()
	{
		nativeHandle = nativeCreateObject();
	}
	
	public final float getX()
	{
		return nativeGetX(nativeHandle);
	}
	
	public final float getY()
	{
		return nativeGetY(nativeHandle);
	}
	
	public final float getWidth()
	{
		return nativeGetWidth(nativeHandle);
	}
	
	public final float getHeight()
	{
		return nativeGetHeight(nativeHandle);
	}
	
	public final void setX(float x)
	{
		nativeSetX(nativeHandle, x);
	}
	
	public final void setY(float y)
	{
		nativeSetY(nativeHandle, y);
	}
	
	public final void setWidth(float width)
	{
		nativeSetWidth(nativeHandle, width);
	}
	
	public final void setHeight(float height)
	{
		nativeSetHeight(nativeHandle, height);
	}
	
	/**
	 * The handle is shared, so native writes made during KCFTracker.update show up in later getter
	 * calls on this object.
	 */
	public final long getNativeHandle()
	{
		return nativeHandle;
	}
	
	private static native long nativeCreateObject();
	
	private static native float nativeGetHeight(long thiz);
	
	private static native float nativeGetWidth(long thiz);
	
	private static native float nativeGetX(long thiz);
	
	private static native float nativeGetY(long thiz);
	
	/**
	 * The setters ignore the float these natives return.
	 */
	private static native float nativeSetHeight(long thiz, float value);
	
	private static native float nativeSetWidth(long thiz, float value);
	
	private static native float nativeSetX(long thiz, float value);
	
	private static native float nativeSetY(long thiz, float value);
	
}
