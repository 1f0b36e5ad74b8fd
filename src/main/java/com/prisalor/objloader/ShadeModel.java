/*
 * Names the single colour interpolation mode offered, smooth shading across faces.
 */
package com.prisalor.objloader;

/**
 * How colours are interpolated across a face.
 */
public enum ShadeModel {
    SMOOTH
}
