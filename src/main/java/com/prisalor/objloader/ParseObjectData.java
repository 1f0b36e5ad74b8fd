/*
 * Collects one group's triangles while Parser reads the file; afterwards collectVertices picks out
 * the file-wide vertices those triangles touch, so vertices() is empty until then.
 */
package com.prisalor.objloader;

import java.util.ArrayList;

/**
 * One group ("o" or "g") of a parsed OBJ file: its triangles and the scaled vertices they use.
 */
public class ParseObjectData {
    String name;
    ArrayList<Face> faces = new ArrayList<Face>();
    private ArrayList<Number3d> _vertices = new ArrayList<Number3d>();

    /**
     * One triangle. Each array holds an index per corner into the file's v, vt or vn list; vt and
     * vn are null when the face gave none.
     */
    static class Face {
        int[] v;
        int[] vt;
        int[] vn;
        String material;
    }

    ParseObjectData(String $name) {
        name = $name;
    }

    /**
     * The scaled vertices that this group's faces use, each once, in the same space as the drawn
     * mesh.
     */
    public ArrayList<Number3d> vertices() {
        return _vertices;
    }

    /**
     * Fills vertices() from the file's vertex list once all faces are read.
     */
    void collectVertices(ArrayList<Number3d> $fileVertices) {
        // Flags are indexed by file vertex index, so each vertex is added once, in first-use
        // order; entries are the file list's own objects, and face indices must already lie within
        // that list.
        boolean[] used = new boolean[$fileVertices.size()];
        _vertices.clear();
        for (Face f : faces) {
            for (int i : f.v) {
                if (!used[i]) {
                    used[i] = true;
                    _vertices.add($fileVertices.get(i));
                }
            }
        }
    }
}
