/*
 * Handed to a handler's load call, which reports the outcome through onResult.
 */
package com.galnovio.wonderfie.loader;

/**
 * 载入结果回调
 */
public interface ResponseCallback {
    void onResult(LoadResult result);
}
