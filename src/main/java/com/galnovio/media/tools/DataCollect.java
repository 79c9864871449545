/*
 * Records a timestamp for each frame through add and, on a background thread started by
 * startCalculate, turns recent timestamps into a count of frames in the last second every 400 ms.
 * add and calculate share the timestamp list and both lock the instance, while the getters read
 * the latest, highest and lowest counts without locking. stopCalculate ends the loop after its
 * current sleep.
 */
package com.galnovio.media.tools;

import java.util.ArrayList;
import java.util.List;

public class DataCollect {
    private long mFrameCount = 0;

    private int mMax = 0;
    /**
     * Stays at Integer.MAX_VALUE until the first window is measured.
     */
    private int mMin = Integer.MAX_VALUE;
    private int mCur = 0;

    private List<Long> mList = new ArrayList<>();
    private volatile boolean mCalculate = false;

    public void add() {
        synchronized (this) {
            mFrameCount++;
            mList.add(System.currentTimeMillis());
        }
    }

    // Counts the frames within the last second and drops older timestamps.
    private void calculate() {
        synchronized (this) {
            try {
                int size = mList.size();
                // With fewer than five timestamps no count is made and nothing is dropped.
                if (size < 5) {
                    return;
                }
                long lastTime = mList.get(size - 1);
                boolean judged = false;
                for (int i = size - 2; i >= 0; i--) {
                    // The loop runs backward, so removing index i leaves the indices still to be
                    // visited unchanged.
                    if (judged) {
                        mList.remove(i);
                    } else {
                        if (lastTime - mList.get(i) > 1000) {
                            judged = true;
                            // Counts the entries after i, newest included; for example, with size
                            // 10 and index 3 as the first entry over 1000 ms older, mCur is 6 for
                            // indices 4 through 9.
                            mCur = size - i - 1;
                            if (mCur > mMax) {
                                mMax = mCur;
                            }
                            if (mCur < mMin) {
                                mMin = mCur;
                            }
                            mList.remove(i);
                        }
                    }
                }
            } catch (Exception e) {
                mList.clear();
                e.printStackTrace();
            }
        }
    }

    public void startCalculate() {
        mCalculate = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (mCalculate) {
                    calculate();
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public void stopCalculate() {
        mCalculate = false;
    }

    public long getFrameCount() {
        return mFrameCount;
    }

    public int getMax() {
        return mMax;
    }

    public int getMin() {
        return mMin;
    }

    public int getCur() {
        return mCur;
    }
}
