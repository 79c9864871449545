// Stand-in: Google Play services availability (no registry serves Play services); missing unless a Plus test identity is set.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.plus.Plus;

public final class g {
    private g() {
    }

    /** Availability: ConnectionResult.SUCCESS or SERVICE_MISSING. */
    public static int a(Context context) {
        return Plus.hasTestIdentity() ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    /** Whether the error can be fixed by the user: never with this stand-in. */
    public static boolean a(int errorCode) {
        return false;
    }

    public static Dialog a(int errorCode, Activity activity) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services: " + errorCode).create();
    }
}
