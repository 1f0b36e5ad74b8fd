/*
 * Stores a mutable float vector; normalize and multiply change it in place, while subtract builds
 * a new vector and leaves both inputs alone.
 */
package com.prisalor.objloader;

/**
 * A 3D point or vector with public x, y and z.
 */
public class Number3d {
    public float x;
    public float y;
    public float z;

    public Number3d() {
        x = 0;
        y = 0;
        z = 0;
    }

    public Number3d(float $x, float $y, float $z) {
        x = $x;
        y = $y;
        z = $z;
    }

    /**
     * Scales this vector to length 1. A zero vector stays zero.
     */
    public void normalize() {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        // For (3, 4, 0) the length is 5, giving (0.6, 0.8, 0); the zero check keeps a zero vector
        // from becoming NaN.
        if (len != 0) {
            x /= len;
            y /= len;
            z /= len;
        }
    }

    public void multiply(float $f) {
        x *= $f;
        y *= $f;
        z *= $f;
    }

    /**
     * Returns a new vector a - b.
     */
    public static Number3d subtract(Number3d a, Number3d b) {
        return new Number3d(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
