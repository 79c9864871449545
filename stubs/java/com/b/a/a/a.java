// Stand-in: NineOldAndroids' view proxy under its obfuscated name (served com.nineoldandroids:library 2.4.0);
// a = NEEDS_PROXY, a(View) = wrap, a(float) = setAlpha, e(float) = setTranslationX, a() = setPivotX(0), b(float) = setPivotY.
package com.b.a.a;

import android.view.View;

import com.nineoldandroids.view.animation.AnimatorProxy;

public final class a {
    public static final boolean a = AnimatorProxy.NEEDS_PROXY;

    private final AnimatorProxy proxy;

    private a(AnimatorProxy proxy) {
        this.proxy = proxy;
    }

    public static a a(View view) {
        return new a(AnimatorProxy.wrap(view));
    }

    public final void a(float alpha) {
        proxy.setAlpha(alpha);
    }

    public final void e(float translationX) {
        proxy.setTranslationX(translationX);
    }

    public final void a() {
        proxy.setPivotX(0f);
    }

    public final void b(float pivotY) {
        proxy.setPivotY(pivotY);
    }
}
