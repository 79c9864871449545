// Stand-in: xUtils 2 request callback, called on the main thread by the download of a_2; xUtils 2 is not served by a registry.
package com.lidroid.xutils.c.a;

public abstract class d<T> {

    /** The download starts. */
    public void a() {
    }

    /** Bytes received so far; called at most once a second and once at the end. */
    public void a(long current) {
    }

    /** The download finished. */
    public abstract void b();

    /** The download failed. */
    public abstract void c();
}
