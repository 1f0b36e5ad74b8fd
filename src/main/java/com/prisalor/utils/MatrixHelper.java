/*
 * Forwards to android.opengl.Matrix.perspectiveM at offset 0, so callers pass only the 16-float
 * target.
 */
package com.prisalor.utils;

import android.opengl.Matrix;

public class MatrixHelper {

	/**
	 * Writes a perspective projection into m: fovy is the vertical field of view in degrees, near
	 * and far the clip distances.
	 */
	public static void perspectiveM(float[] m, float fovy, float aspect, float near, float far) {
		Matrix.perspectiveM(m, 0, fovy, aspect, near, far);
	}
}
