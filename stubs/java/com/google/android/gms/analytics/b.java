// Stand-in: Google Analytics hit builders (no registry serves it); build plain parameter maps for Tracker.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class b {

    private b() {
    }

    /** Event hit: the caller sets the Measurement Protocol parameters. */
    public static class a {
        private final Map<String, String> params = new HashMap<String, String>();

        public a() {
            params.put("&t", "event");
        }

        public final a a(String name, String value) {
            params.put(name, value);
            return this;
        }

        public final Map<String, String> a() {
            return new HashMap<String, String>(params);
        }
    }

    /** Screen view hit. */
    public static class c {

        public final Map<String, String> a() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("&t", "screenview");
            return params;
        }
    }
}
