/*
 * Stores a capacity fixed at construction and an element count that starts at zero and that
 * clear() sets back to zero.
 */
package com.prisalor.objloader;

/**
 * A list of texture coordinates, created by Vertices when its flag is on. Parser writes
 * Object3d's draw buffers directly, so this list keeps only its size.
 */
public class UvBufferList {
    private int _maxElements;
    private int _numElements = 0;

    public UvBufferList(int $maxElements) {
        _maxElements = $maxElements;
    }

    public void clear() {
        _numElements = 0;
    }
}
