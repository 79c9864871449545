// Stand-in: the obfuscated image loader under its unsuffixed name; the same singleton as d_2 (Universal Image Loader).
package com.c.a.b;

public final class d extends d_2 {

    private d() {
    }
}
