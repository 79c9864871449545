/*
 * Reads an asset bundled with the app fully into memory, one byte at a time, and returns it as a
 * String decoded with the platform default charset. A missing or unreadable asset is logged as a
 * warning and gives null.
 */
package com.galnovio.wonderfie.util;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetReader {

    public static String readAsset(String name) {
        try (InputStream is = WFApp.getInstance().getAssets().open(name)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while (true) {
                int ch = is.read();
                if (ch != -1) {
                    bos.write(ch);
                    continue;
                }
                break;
            }
            return bos.toString();
        } catch (IOException e) {
            AppLog.warn(AssetReader.class, "no file:" + name);
            return null;
        }
    }
}
