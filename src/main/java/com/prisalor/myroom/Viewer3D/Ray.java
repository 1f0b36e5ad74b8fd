/*
 * Builds the picking ray for a screen point. The constructor flips y and unprojects the point
 * through GLU at window depths 0 and 1, using the matrices Scene holds at that moment.
 */
package com.prisalor.myroom.Viewer3D;

import android.opengl.GLU;

import com.prisalor.utils.Scene;

import javax.microedition.khronos.opengles.GL10;

/**
 * The world-space ray under a screen point: nearPoint on the near plane and farPoint on the far
 * plane, unprojected with the scene's model-view and projection matrices as
 * GLRenderer.getViewRay does. Indices 0..2 hold x, y, z.
 */
public class Ray {

	/**
	 * Four slots because gluUnProject also writes w.
	 */
	public float[] nearPoint = new float[4];
	public float[] farPoint = new float[4];

	/**
	 * gl is not used, so it may be null. x and y are screen coordinates, y growing downward.
	 */
	public Ray(GL10 gl, int unused, int width, int height, float x, float y) {
		int[] viewport = new int[] { 0, 0, width, height };
		// Screen y grows downward and GL window y grows upward.
		float invertedY = height - y;
		unProject(x, invertedY, 0.0f, viewport, nearPoint);
		unProject(x, invertedY, 1.0f, viewport, farPoint);
	}

	private static void unProject(float x, float y, float depth, int[] viewport, float[] out) {
		GLU.gluUnProject(x, y, depth, Scene.mModelViewMatrix, 0, Scene.mProjectMatrix, 0,
				viewport, 0, out, 0);
		// gluUnProject leaves homogeneous coordinates; dividing by w gives the 3D point, and the
		// division is skipped when w is 0.
		if (out[3] != 0.0f) {
			out[0] = out[0] / out[3];
			out[1] = out[1] / out[3];
			out[2] = out[2] / out[3];
		}
	}
}
