/*
 * Wraps four float channels in one array; color() returns that same array, so edits made through
 * it change this colour.
 */
package com.prisalor.objloader;

/**
 * A material colour with 0..1 channels, in the RGBA order glUniform4fv takes.
 */
public class Color4f {
    private float[] _color;

    public Color4f(float $r, float $g, float $b, float $a) {
        _color = new float[] {$r, $g, $b, $a};
    }

    public float[] color() {
        return _color;
    }
}
