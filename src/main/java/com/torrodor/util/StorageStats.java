/*
 * Reports the bytes available on external storage, returning -1 when it is not mounted or when any
 * exception is thrown.
 */
package com.torrodor.util;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import androidx.annotation.RequiresApi;

import java.io.File;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class StorageStats {

    /**
     * 获取外部存储可用空间（字节）
     *
     * @return 可用空间字节数，如果不可用返回 -1
     */
    public static long getAvailableBytes() {
        try {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                File path = Environment.getExternalStorageDirectory();
                StatFs sf = new StatFs(path.getPath());
                // Block size times available blocks; for example, 4096-byte blocks with 1000 free
                // give 4,096,000.
                return sf.getBlockSizeLong() * sf.getAvailableBlocksLong();
            }
        } catch (Exception e) {
            // 忽略任何异常
        }
        return -1;
    }

}
