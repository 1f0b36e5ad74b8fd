/*
 * Tracks a capacity and a count for point or normal elements; clear resets the count to zero and
 * leaves the capacity as constructed.
 */
package com.prisalor.objloader;

/**
 * A list of 3-float elements (points or normals), created by Vertices when its flag is on. Parser writes
 * Object3d's draw buffers directly, so this list keeps only its size.
 */
public class Number3dBufferList {
    private int _maxElements;
    private int _numElements = 0;

    public Number3dBufferList(int $maxElements) {
        _maxElements = $maxElements;
    }

    public void clear() {
        _numElements = 0;
    }
}
