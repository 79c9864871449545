// Stand-in: Google Play services availability instance under its obfuscated name (no registry serves Play services); a() the instance, a(Activity,int) the error dialog, as g.a(int,Activity).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;

public class c_2 {
    private static final c_2 instance = new c_2();

    public static c_2 a() {
        return instance;
    }

    public Dialog a(Activity activity, int errorCode) {
        return g.a(errorCode, activity);
    }
}
