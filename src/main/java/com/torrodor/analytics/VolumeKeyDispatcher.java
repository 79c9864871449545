/*
 * Filters and throttles key presses. isVolumeKey tells whether a key code belongs to a fixed set.
 * dispatchVolumeKey maps those codes to KeyActionListener callbacks and accepts at most one key
 * per 500 ms. The timestamp is static, so that limit is shared by every caller.
 */
package com.torrodor.analytics;

import android.view.KeyEvent;

/**
 * 按键分发
 */
public final class VolumeKeyDispatcher
{
    /**
     * Raw codes 10 to 15 and 66, plus the two volume keys; the switch in dispatchVolumeKey handles
     * exactly these.
     */
    private static int[] volumeKeyCodes = new int[]{10, 11, 12, 13, 14, 15, 66, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN};
    /**
     * Starts at 0, so the first key is always accepted.
     */
    private static long lastDispatchTime = 0L;

    /**
     * 判断是否为需要处理的按键
     *
     * @param keyCode 按键
     * @return 是否为需要处理的按键
     */
    public static boolean isVolumeKey(int keyCode)
    {
        for (int volumeKeyCode : volumeKeyCodes)
        {
            if (volumeKeyCode == keyCode)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 分发按键
     *
     * @param keyCode          按键
     * @param keyActionListener 分发的监听者
     */
    public static void dispatchVolumeKey(int keyCode, KeyActionListener keyActionListener)
    {
        long now = System.currentTimeMillis();
        boolean isClick = false;
        // A press within 500 ms of the last accepted one is dropped without notice. For example,
        // after a key accepted at t, presses at t+300 and t+600 give only the t+600 one, because
        // the dropped press does not move the timestamp.
        if (now - lastDispatchTime > 500L)
        {
            isClick = true;
        }

        if (isClick)
        {
            if (null != keyActionListener)
            {
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    // Some raw codes share a callback: 13 acts as up, 14 as down, and 11 and 12
                    // both act as left.
                    case 13:
                        keyActionListener.onUpKey();
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case 14:
                        keyActionListener.onDownKey();
                        break;
                    case 10:
                        keyActionListener.onRightKey();
                        break;
                    case 11:
                    case 12:
                        keyActionListener.onLeftKey();
                        break;
                    case 66:
                        keyActionListener.onEnterKey();
                        break;
                    case 15:
                        keyActionListener.onCenterKey();
                        break;
                }
            }

            // Updated even when the listener is null or the code matches no case, so such a call
            // still starts a new 500 ms window.
            lastDispatchTime = System.currentTimeMillis();
        }
    }

    public static interface KeyActionListener
    {
        void onUpKey();

        void onDownKey();

        void onRightKey();

        void onLeftKey();

        void onEnterKey();

        void onCenterKey();
    }
}
