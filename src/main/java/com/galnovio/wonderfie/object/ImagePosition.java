package com.galnovio.wonderfie.object;

import java.io.Serializable;

/**
 * A photo slot on a 640x960 page: left, top, width and height in page pixels.
 */
public class ImagePosition implements Serializable {
    public int left;
    public int top;
    public int width;
    public int height;
}
