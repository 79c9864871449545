/*
 * Read-only static flag; ApnDelegate suppresses notifications while it is set and the app is in
 * the foreground.
 */
package com.galnovio.wonderfie.apn;

public final class ApnState {
    private static boolean enabled;

    public static boolean isEnabled() {
        return enabled;
    }
}
