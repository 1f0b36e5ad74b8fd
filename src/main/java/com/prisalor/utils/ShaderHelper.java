/*
 * Loads GLSL text from assets, compiles a vertex and a fragment shader, and links them into a
 * program with fixed attribute slots. createProgram runs the whole path: readAsset for each file,
 * compileShader for each stage, then attach, bind, link and check the status. Every failure is
 * logged under TAG and ends in a return of 0, which callers must treat as no program.
 */
package com.prisalor.utils;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Builds GLES20 programs from the shader sources in assets. Must run on the GL thread with a
 * current context.
 */
public class ShaderHelper {
	private static final String TAG = "ShaderHelper";

	// Every program gets the same attribute locations, so an array enabled for one program is
	// known by the same index in the others.
	private static final String[] ATTRIBUTES = { "a_Position", "a_Normal", "a_TexCoordinate", "a_Color" };

	/**
	 * Compiles and links the two shaders read from the given asset paths, for example
	 * "shader/vertex_shader.glsl". Returns the program handle, or 0 after logging the reason.
	 */
	public static int createProgram(Context context, String vertexShaderAsset, String fragmentShaderAsset) {
		String vertexSource = readAsset(context, vertexShaderAsset);
		String fragmentSource = readAsset(context, fragmentShaderAsset);
		// Either read failure returns before any GL object is created.
		if (vertexSource == null || fragmentSource == null)
			return 0;

		int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource, vertexShaderAsset);
		int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource, fragmentShaderAsset);
		if (vertexShader == 0 || fragmentShader == 0)
			return 0;

		int program = GLES20.glCreateProgram();
		if (program == 0) {
			Log.e(TAG, "glCreateProgram failed for " + vertexShaderAsset);
			return 0;
		}
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		// glBindAttribLocation only takes effect at the next link, so this loop must come before
		// glLinkProgram; slot i gets ATTRIBUTES[i], for example a_Position at 0 and a_Color at 3.
		for (int i = 0; i < ATTRIBUTES.length; i++)
			GLES20.glBindAttribLocation(program, i, ATTRIBUTES[i]);
		GLES20.glLinkProgram(program);

		// The shaders stay alive while attached, so they can be flagged for deletion now.
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);

		// GL writes the link result into status[0], where 0 means the link failed.
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] == 0) {
			Log.e(TAG, "link of " + vertexShaderAsset + " + " + fragmentShaderAsset + " failed: "
					+ GLES20.glGetProgramInfoLog(program));
			// The failed program is deleted, so only a linked handle ever leaves this method.
			GLES20.glDeleteProgram(program);
			return 0;
		}
		return program;
	}

	private static int compileShader(int type, String source, String name) {
		int shader = GLES20.glCreateShader(type);
		if (shader == 0) {
			Log.e(TAG, "glCreateShader failed for " + name);
			return 0;
		}
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);

		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			Log.e(TAG, "compile of " + name + " failed: " + GLES20.glGetShaderInfoLog(shader));
			// On a failed compile the shader is deleted before returning 0; name is used only in
			// the log text.
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	private static String readAsset(Context context, String path) {
		StringBuilder text = new StringBuilder();
		try {
			InputStream in = context.getAssets().open(path);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				String line;
				// readLine strips line ends, so each line gets '\n' back; GLSL directives such as
				// #version must stay on their own lines.
				while ((line = reader.readLine()) != null)
					text.append(line).append('\n');
			} finally {
				// Closing the reader also closes the asset stream, and the finally block does it
				// even when a read throws.
				reader.close();
			}
		} catch (IOException e) {
			// Any open or read error yields null, which createProgram turns into a 0 return.
			Log.e(TAG, "cannot read shader " + path, e);
			return null;
		}
		return text.toString();
	}
}
