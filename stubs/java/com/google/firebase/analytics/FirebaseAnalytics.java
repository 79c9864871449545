// Stand-in: Firebase Analytics (no registry serves it); accepts the calls and sends nothing.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public final void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
    }

    /**
     * Dropped here, while the real SDK records the event for later upload.
     */
    public final void logEvent(String name, Bundle params) {
    }
}
