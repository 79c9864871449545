// Stand-in: xUtils 2 request handler, a download to a file over HttpURLConnection that can be cancelled; xUtils 2 is not served by a registry.
package com.lidroid.xutils.c;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.c.a.d;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class b_2 implements Runnable {
    private static final int TIMEOUT = 15 * 1000;
    private static final long PROGRESS_INTERVAL = 1000;

    private final String url;
    private final File target;
    private final d<File> callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    public b_2(String url, String target, d<File> callback) {
        this.url = url;
        this.target = new File(target);
        this.callback = callback;
    }

    /** Cancels the download; no callback follows. */
    public final void a() {
        // xUtils' handler reports a cancel to the callback, but here a cancel only silences every
        // callback still queued.
        cancelled = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.a();
            }
        });
        try {
            download();
            post(new Runnable() {
                @Override
                public void run() {
                    callback.b();
                }
            });
        } catch (Exception e) {
            target.delete();
            if (!cancelled) {
                e.printStackTrace();
            }
            post(new Runnable() {
                @Override
                public void run() {
                    // The failure callback carries no cause here, whereas xUtils' onFailure is
                    // handed the exception and a message.
                    callback.c();
                }
            });
        }
    }

    private void download() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        connection = conn;
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            int status = conn.getResponseCode();
            if (status >= 300) {
                throw new IOException("HTTP " + status + " " + conn.getResponseMessage() + " for " + url);
            }
            File dir = target.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(target);
            long current = 0;
            long lastReport = System.currentTimeMillis();
            // Progress carries only the bytes so far, while xUtils' onLoading also gets the total
            // length.
            progress(current);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cancelled) {
                        throw new IOException("cancelled");
                    }
                    out.write(buffer, 0, n);
                    current += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL) {
                        lastReport = now;
                        progress(current);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            progress(current);
        } finally {
            connection = null;
            conn.disconnect();
        }
    }

    private void progress(final long current) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.a(current);
            }
        });
    }

    /** Callbacks run on the main thread, in order, and not once the download is cancelled. */
    private void post(final Runnable call) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    call.run();
                }
            }
        });
    }
}
