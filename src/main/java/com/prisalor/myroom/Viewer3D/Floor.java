/*
 * Builds a horizontal floor mesh from 2D outline points: each point (x, y) becomes the vertex (x,
 * height, -y). Vertex, texture-coordinate and normal data go into direct native-order float
 * buffers held by Mesh. loadTexture later uploads the content's bitmap, or the application
 * default, to a new GL texture with repeat or clamp wrapping. If any step in the constructor
 * throws NullPointerException, for example for a null points array, construction stops silently
 * with only the buffers built up to that point.
 */
package com.prisalor.myroom.Viewer3D;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.prisalor.myroom.TextureContent;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Floor extends Mesh {

	float mHeight;

	public Floor (Activity context, PointF[] points, TextureContent textureContent, float height, int iWall) {
		super(context);

		try {
			m_context = context;

			m_textureContent = textureContent;

			mHeight = height;

			setWallID(iWall);

			m_vertices = new float[points.length][3];

			// 2D points lie on the horizontal plane at the floor height
			for (int i = 0; i < points.length; i++) {
				m_vertices[i][0] = points[i].x;
				m_vertices[i][1] = height;
				// Plan y maps to negative z; for example the point (2, 3) at height 0 becomes (2,
				// 0, -3), the same convention as GLCamera's 2D accessors.
				m_vertices[i][2] = -points[i].y;
			}

			// Four bytes per float, so a 4-point outline takes 4 × 3 × 4 = 48 bytes.
			ByteBuffer vbb = ByteBuffer.allocateDirect(points.length * 3 * 4);
			vbb.order(ByteOrder.nativeOrder());
			m_verticesBuffer = vbb.asFloatBuffer();
			for (int i = 0; i < points.length; i++) {
				for (int j = 0; j < 3; j++)
					m_verticesBuffer.put(m_vertices[i][j]);
			}
			((Buffer) m_verticesBuffer).position(0);

			// Exactly four texture coordinates and four normals are written, whatever the number
			// of outline points.
			m_textureCoords[0][0] = 0.0f;
			m_textureCoords[0][1] = 1.0f;

			m_textureCoords[1][0] = 1.0f;
			m_textureCoords[1][1] = 1.0f;

			m_textureCoords[2][0] = 0.0f;
			m_textureCoords[2][1] = 0.0f;

			m_textureCoords[3][0] = 1.0f;
			m_textureCoords[3][1] = 0.0f;

			ByteBuffer tbb = ByteBuffer.allocateDirect(m_textureCoords.length * 2 * 4);
			tbb.order(ByteOrder.nativeOrder());
			m_textureBuffer = tbb.asFloatBuffer();
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 2; j++)
					m_textureBuffer.put(m_textureCoords[i][j]);
			}
			((Buffer) m_textureBuffer).position(0);

			// Every normal points straight up along +y, as suits a flat horizontal surface.
			for(int i=0; i < 4; i++) {
					m_normals[i][0] = 0.0f;
					m_normals[i][1] = 1.0f;
					m_normals[i][2] = 0.0f;
			}

			// 4 normals × 3 floats × 4 bytes gives 48 bytes.
			ByteBuffer nbb = ByteBuffer.allocateDirect(48);
			nbb.order(ByteOrder.nativeOrder());
			m_normalsBuffer = nbb.asFloatBuffer();
			for(int i = 0; i < 4; i++) {
				for(int j = 0; j < 3; j++)
					m_normalsBuffer.put(m_normals[i][j]);
			}
			((Buffer) m_normalsBuffer).position(0);

		} catch (NullPointerException ex) {

		}
	}

	public float getHeight() {
		return mHeight;
	}

	@Override
	public void loadTexture(boolean tile) {

		// Cleared first so the mesh stays marked untextured if no bitmap is found.
		m_hasTexture = false;

		Bitmap texture = null;
		if (m_textureContent != null) {
			texture = m_textureContent.getBitmap(m_context);
		} else {
			texture = myApp.getDefaultBitmap(m_context);
		}

		// With no bitmap, no texture name is generated and m_hasTexture stays false.
		if (texture != null) {
			tileTexture = tile;
			GLES20.glGenTextures(1, m_textureIds, 0);

			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textureIds[0]);

			if (tileTexture) {
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
			} else {
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			}

			// Create Nearest Filtered Texture
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
					GLES20.GL_NEAREST);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
					GLES20.GL_LINEAR);

			// texImage2D copies the pixels into GL memory, which is why the bitmap can be recycled
			// afterwards; like all GLES20 calls, this needs a current GL context on the calling
			// thread.
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, texture, 0);

			m_hasTexture = true;

			texture.recycle();

		}
	}

	public void draw(Ray ray) {
	}
}
