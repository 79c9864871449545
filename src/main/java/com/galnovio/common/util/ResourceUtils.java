/*
 * Looks up an integer resource id by reflecting on the app's generated R$<res> class; for example
 * res "drawable" and name "icon" read R$drawable.icon. Any failure returns 0.
 */
package com.galnovio.common.util;

import android.content.Context;

import java.lang.reflect.Field;

public final class ResourceUtils {

    public static int getResourceId(Context context, String res, String name) {
        int className = 0;
        try {
            Class<?> clazz = Class.forName(context.getPackageName() + ".R$" + res);
            Field f;
            // For a dotted name such as "a.b" only the part before the first dot is looked up.
            if (name.contains(".")) {
                f = clazz.getDeclaredField(name.split("\\.")[0]);
            } else {
                f = clazz.getDeclaredField(name);
            }
            className = f.getInt(null);
        } catch (Exception ignored) {
        }
        return className;
    }

}
