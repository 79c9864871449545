/*
 * Three orientation constants, with no behavior attached to them.
 */
package com.torrodor.camera.dock;

public enum Orientation {
    ORIENTATION_LANDSCAPE,
    ORIENTATION_PORTRAIT,
    ORIENTATION_SENSOR
}
