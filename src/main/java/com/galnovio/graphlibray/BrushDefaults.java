/*
 * Holds the default brush colour, an opaque green.
 */
package com.galnovio.graphlibray;

import android.graphics.Color;

public final class BrushDefaults {
    public static final int COLOR = Color.GREEN;
}
