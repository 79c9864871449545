/*
 * Loads a native library, trying an "_x86"-suffixed build first when the device's CPU ABI contains
 * "x86" and falling back to the plain name otherwise or when that load fails.
 */
package com.galnovio.common.util;

import java.lang.reflect.Method;

public final class NativeLibLoader {

    public static boolean loadLibrary(String libName) {
        boolean loadSuccess = false;
        String cpuAbi = getSystemProperty("ro.product.cpu.abi", "arm");

        if (cpuAbi.contains("x86")) {
            try {
                System.loadLibrary(libName + "_x86");
                loadSuccess = true;
            } catch (UnsatisfiedLinkError error) {
            }
        }

        // Reached when the ABI is not x86 or the suffixed load threw; only a failure of this
        // fallback is printed.
        if (!loadSuccess) {
            try {
                System.loadLibrary(libName);
                loadSuccess = true;
            } catch (UnsatisfiedLinkError error) {
                error.printStackTrace();
            }
        }

        return loadSuccess;
    }

    private static String getSystemProperty(String key, String defaultValue) {
        String value = defaultValue;

        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // The caller's default is kept only if reflection throws; an unset property comes back
            // as an empty string, which contains no "x86".
            value = (String) (get.invoke(c, key, ""));
        } catch (Exception ignored) {
        }

        return value;
    }
}
