/*
 * Records the face capacity given at construction; nothing else is stored, and the value has no
 * setter.
 */
package com.prisalor.objloader;

/**
 * The face list of an Object3d, sized by its maximum. Parser draws faces straight from the
 * de-indexed buffers, so this list holds only its size.
 */
public class FacesBufferedList {
    private int _maxElements;

    public FacesBufferedList(int $maxElements) {
        _maxElements = $maxElements;
    }
}
