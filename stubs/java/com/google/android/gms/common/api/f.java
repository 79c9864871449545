// Stand-in: Google Play services API client under its obfuscated name (no registry serves Play services); b()/d() connect, e() = is connected.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.g;

public class f extends GoogleApiClient {
    private final Context context;
    private final b callbacks;
    private final c failedListener;
    private boolean connected;

    f(Context context, b callbacks, c failedListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    /** Connects: connected when Play services counts as available, else the failure listener hears. */
    public void b() {
        int result = g.a(context);
        if (result == ConnectionResult.SUCCESS) {
            connected = true;
            if (callbacks != null) {
                callbacks.a((Bundle) null);
            }
        } else if (failedListener != null) {
            failedListener.a(new ConnectionResult(result));
        }
    }

    public void d() {
        b();
    }

    public boolean e() {
        return connected;
    }

    /** Connection callbacks: a(Bundle) connected, a(int) suspended. */
    public interface b {
        void a(Bundle connectionHint);

        void a(int cause);
    }

    /** Connection failure listener. */
    public interface c {
        void a(ConnectionResult result);
    }

    /** Builder. */
    public static class a {
        private final Context context;
        private b callbacks;
        private c failedListener;

        public a(Context context) {
            this.context = context;
        }

        public a a(b callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public a a(c failedListener) {
            this.failedListener = failedListener;
            return this;
        }

        public a a(Object api, Object options) {
            return this;
        }

        public a a(Object scope) {
            return this;
        }

        public f a() {
            return new f(context, callbacks, failedListener);
        }
    }
}
