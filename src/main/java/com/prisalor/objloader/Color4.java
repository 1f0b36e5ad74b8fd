/*
 * Holds an integer RGBA colour in public fields, starting at full intensity on every channel.
 */
package com.prisalor.objloader;

/**
 * A colour with 0..255 channels. The no-argument form is opaque white.
 */
public class Color4 {
    public int r;
    public int g;
    public int b;
    public int a;

    public Color4() {
        r = 255;
        g = 255;
        b = 255;
        a = 255;
    }
}
