/*
 * Names the only vertex assembly mode these loader types offer: triangles.
 */
package com.prisalor.objloader;

/**
 * How an Object3d's vertices are assembled when drawn.
 */
public enum RenderType {
    TRIANGLES
}
