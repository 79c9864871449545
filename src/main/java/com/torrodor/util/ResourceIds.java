package com.torrodor.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * 资源 ID 工具类
 * 提供动态加载布局、视图、字符串等资源的便捷方法
 */
public final class ResourceIds {

    /**
     * 获取布局资源 ID
     * @param context 上下文
     * @param name 布局名称
     * @return 布局资源 ID
     */
    public static int getLayoutId(Context context, String name) {
        // getIdentifier looks up the resource by name in this app's package and returns 0 when
        // none matches. Callers must check for 0 before using the id.
        Resources resources = context.getResources();
        return resources.getIdentifier(name, "layout", context.getPackageName());
    }

    /**
     * 获取视图资源 ID
     * @param context 上下文
     * @param name 视图名称
     * @return 视图资源 ID
     */
    public static int getViewId(Context context, String name) {
        Resources resources = context.getResources();
        // The same lookup for view ids. A name that does not exist gives 0, not an exception.
        return resources.getIdentifier(name, "id", context.getPackageName());
    }

    /**
     * 获取字符串资源 ID
     * @param context 上下文
     * @param name 字符串名称
     * @return 字符串资源 ID
     */
    public static int getStringId(Context context, String name) {
        Resources resources = context.getResources();
        return resources.getIdentifier(name, "string", context.getPackageName());
    }

    /**
     * 获取图片资源 ID
     * @param context 上下文
     * @param name 图片名称
     * @return 图片资源 ID
     */
    public static int getDrawableId(Context context, String name) {
        Resources resources = context.getResources();
        return resources.getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * 获取样式资源 ID
     * @param context 上下文
     * @param name 样式名称
     * @return 样式资源 ID
     */
    public static int getStyleId(Context context, String name) {
        Resources resources = context.getResources();
        return resources.getIdentifier(name, "style", context.getPackageName());
    }
}
