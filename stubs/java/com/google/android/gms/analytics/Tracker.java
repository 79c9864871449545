// Stand-in: Google Analytics tracker (no registry serves it); keeps the last hit in memory and sends nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class Tracker {
    private final String trackingId;
    private String appVersion;
    private String screenName;
    private Map<String, String> lastHit;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Screen name carried by the following hits. */
    public final void a(String screenName) {
        this.screenName = screenName;
    }

    /** App version carried by the following hits. */
    public final void b(String appVersion) {
        this.appVersion = appVersion;
    }

    /** Takes a built hit; it is kept as the last hit and not sent anywhere. */
    public final void a(Map<String, String> hit) {
        Map<String, String> params = new HashMap<String, String>(hit);
        params.put("&tid", trackingId);
        if (screenName != null) {
            params.put("&cd", screenName);
        }
        if (appVersion != null) {
            params.put("&av", appVersion);
        }
        lastHit = params;
    }
}
