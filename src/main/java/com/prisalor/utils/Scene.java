/*
 * Keeps shared GL state as statics: program handles that read 0 until something assigns them, and
 * 16-float column-major matrices written at offset 0. Any class can overwrite these arrays, so
 * whichever code wrote last decides what the next reader sees.
 */
package com.prisalor.utils;

import android.opengl.Matrix;

/**
 * The shader programs, matrices and viewport that the renderer, cameras and meshes share. The
 * matrices exist from class load, because the cameras write into them before the first frame.
 */
public class Scene {
	public static int mProgram;
	public static int mBoundBoxProgram;
	public static int mSurfaceLinesProgram;
	public static int mSphereProgram;

	public static float[] mModelMatrix = new float[16];
	public static float[] mViewMatrix = new float[16];
	public static float[] mProjectMatrix = new float[16];
	public static float[] mModelViewMatrix = new float[16];
	public static float[] mModelViewProjectMatrix = new float[16];
	// transpose(inverse(mModelViewMatrix)), for the normals
	public static float[] mNMatrix = new float[16];

	// {x, y, width, height}; the renderer replaces it when the surface size is known.
	public static int[] mViewPort = new int[4];

	static {
		// Only the model matrix starts as identity; every other array stays all zero until
		// written.
		Matrix.setIdentityM(mModelMatrix, 0);
	}
}
