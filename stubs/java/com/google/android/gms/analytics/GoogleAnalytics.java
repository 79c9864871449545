// Stand-in: Google Analytics entry point (no registry serves it); accepts the calls and sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** Accepted; nothing is sent, so there is nothing to set up. */
    public final void f() {
    }

    /** Accepted; nothing is sent, so there is nothing to set up. */
    public final void g() {
    }

    public final Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
