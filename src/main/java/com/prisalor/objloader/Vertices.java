/*
 * Groups the per-vertex lists of one mesh, all sized to the same capacity. The point list always
 * exists. The uv, normal and colour lists are built in the constructor only when their flag is
 * true and stay null otherwise, so a caller should test hasUvs, hasNormals or hasColors before
 * using the matching accessor. Flags and lists never change after construction.
 */
package com.prisalor.objloader;

/**
 * The vertex lists of an Object3d. A list whose flag is off is null.
 */
public class Vertices {
    private Number3dBufferList _points;
    private UvBufferList _uvs;
    private Number3dBufferList _normals;
    private Color4BufferList _colors;

    private boolean _hasUvs;
    private boolean _hasNormals;
    private boolean _hasColors;

    public Vertices(int $maxElements, boolean $useUvs, boolean $useNormals, boolean $useColors) {
        _points = new Number3dBufferList($maxElements);

        _hasUvs = $useUvs;
        _hasNormals = $useNormals;
        _hasColors = $useColors;

        if (_hasUvs)
            _uvs = new UvBufferList($maxElements);
        if (_hasNormals)
            _normals = new Number3dBufferList($maxElements);
        if (_hasColors)
            _colors = new Color4BufferList($maxElements);
    }

    public Number3dBufferList points() {
        return _points;
    }

    public UvBufferList uvs() {
        return _uvs;
    }

    public Number3dBufferList normals() {
        return _normals;
    }

    public Color4BufferList colors() {
        return _colors;
    }

    public boolean hasUvs() {
        return _hasUvs;
    }

    public boolean hasNormals() {
        return _hasNormals;
    }

    public boolean hasColors() {
        return _hasColors;
    }
}
