/*
 * Estimates frames per second from per-frame tick calls, refreshing the value after every fifth
 * counted frame; the first tick only runs reset and is not counted, so getFps returns 0 until five
 * more ticks.
 */
package com.torrodor.lib;

import android.graphics.Color;
import android.graphics.Paint;

public final class FpsCounter
{
	Paint paint;
	boolean initialized = false;
    private long lastTimeMillis;
    private double targetIntervalMs;
    private int frameCount;
    private double fps;
	public FpsCounter(){}

    public final void reset() {
        frameCount = 0;
        targetIntervalMs = 1000;
        lastTimeMillis = System.currentTimeMillis();
        paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setTextSize(50);
    }

    public final void tick()
    {
        if (!initialized) {
            reset();
            initialized = true;
            return;
        }
        frameCount++;
        if (frameCount % 5 == 0) {
            long now = System.currentTimeMillis();
            // 计算帧数
			double currentFps = targetIntervalMs * 5 / (now - lastTimeMillis);
            lastTimeMillis = now;
            fps = currentFps;
        }
    }

    public final double getFps()
    {
        // 获取当前帧数
    	return fps;
    }
}
