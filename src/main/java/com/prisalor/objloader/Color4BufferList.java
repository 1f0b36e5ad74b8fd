/*
 * Tracks a capacity and a count for vertex colours; clear resets the count to zero while the
 * capacity stays as constructed.
 */
package com.prisalor.objloader;

/**
 * A list of vertex colours, created by Vertices when its flag is on. Parser writes
 * Object3d's draw buffers directly, so this list keeps only its size.
 */
public class Color4BufferList {
    private int _maxElements;
    private int _numElements = 0;

    public Color4BufferList(int $maxElements) {
        _maxElements = $maxElements;
    }

    public void clear() {
        _numElements = 0;
    }
}
