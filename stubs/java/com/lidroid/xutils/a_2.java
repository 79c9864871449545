// Stand-in: xUtils 2 HttpUtils under its obfuscated name, downloads to a file on a pool of three threads; xUtils 2 is not served by a registry.
package com.lidroid.xutils;

import com.lidroid.xutils.c.a.d;
import com.lidroid.xutils.c.b_2;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class a_2 extends HttpUtils {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "a_2-download");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** Downloads url into the target file; the callback hears of it on the main thread. */
    public final b_2 a(String url, String target, d<File> callback) {
        b_2 handler = new b_2(url, target, callback);
        EXECUTOR.execute(handler);
        return handler;
    }
}
