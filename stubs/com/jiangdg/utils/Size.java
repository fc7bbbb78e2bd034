// Stand-in for Size of the UVC camera library (com.jiangdg), which no registry here serves.
package com.jiangdg.utils;

/** A frame size that a camera offers. */
public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
