// Stand-in: NineOldAndroids' ViewHelper under its obfuscated name (served com.nineoldandroids:library 2.4.0);
// a(View, float) = setScaleX, b(View, float) = setScaleY.
package com.b.a;

import android.view.View;

import com.nineoldandroids.view.ViewHelper;

public final class a_2 {
    private a_2() {
    }

    public static void a(View view, float scaleX) {
        ViewHelper.setScaleX(view, scaleX);
    }

    public static void b(View view, float scaleY) {
        ViewHelper.setScaleY(view, scaleY);
    }
}
