/*
 * Holds a two-point line segment in 3D and draws it with the shared shader program in Scene. The
 * constructor sizes a vertex array from the application's world size, then fills one direct
 * native-order buffer from it and another from the normals. setLineCord writes the two endpoints
 * into the array only, so updateVertexBuffer must follow before draw sees them. draw binds both
 * buffers, sets the material colours and issues two GL_LINES draws of the first two vertices.
 */
package com.prisalor.myroom.Viewer3D;

import android.app.Activity;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.prisalor.myroom.TextureContent;
import com.prisalor.myroom.util.Utils;
import com.prisalor.utils.Scene;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Line {

	final String TAG = "MyRoom";

	protected Activity m_context;
	public PointF mPoints[];
	public int m_iWall = -1;
	public int m_iPlane = -1;

	protected float[][] m_vertices;
	protected float[][] m_normals;
	protected float[][] m_textureCoords;
	protected TextureContent m_textureContent;
	protected FloatBuffer m_verticesBuffer;
	protected FloatBuffer m_normalsBuffer;
	protected FloatBuffer m_textureBuffer;

	protected float m_height;
	protected int m_material;

	float[] material_ka = { 0.105882f, 0.058824f, 0.113725f, 1.0f };
	float[] material_kd = { 0.427451f, 0.470588f, 0.541176f, 1.0f };
	float[] material_ks = { 0.333333f, 0.333333f, 0.521569f, 1.0f };
	float se = 9.84615f;

	protected boolean tileTexture = true;

	protected int[] m_textureIds = new int[1];
	protected boolean m_hasTexture = false;
	private MyApplication app;

	private int surfaceSize;
	private int mColorHandle;
	private float[] coefficients;
	/**
	 * Only the first three entries reach the shader, as diffuse red, green and blue; alpha is
	 * always sent as 1.
	 */
	private float[] color = new float[] { 255, 1, 1, 1 };

	boolean mReverse = false;

	private int WallID;
	private int roomID;
	MyApplication myApp;

	public Line(Activity context) {
		myApp = MyApplication.getInstance();
		try {
			m_context = context;
			app = MyApplication.getInstance();
			// The vertex array holds surfaceSize * 4 vertices. Only the first two are ever
			// assigned and drawn; the rest stay zero.
			surfaceSize = app.getWorldSize();
			Init();

			// With a world size of 0 the array is empty and this line throws; the catch below
			// drops the exception and leaves both buffers null.
			m_vertices[0][0] = 0;
			m_vertices[0][1] = 0;
			m_vertices[0][2] = 0;

			m_vertices[1][0] = 0;
			m_vertices[1][1] = 0;
			m_vertices[1][2] = 0;

			float[] normal = new float[3];
			float[][] v = new float[3][3];

			for (int i = 0; i < 3; i++)
				v[0][i] = m_vertices[0][i];

			for (int i = 0; i < 3; i++)
				v[1][i] = m_vertices[1][i];

			for (int i = 0; i < 3; i++)
				v[2][i] = m_vertices[2][i];

			// The normal comes from the first three vertices, all still zero here, and is copied
			// into all four normal slots.
			Utils.calcNormal(v, normal);

			for (int i = 0; i < m_normals.length; i++) {
				m_normals[i][0] = normal[0];
				m_normals[i][1] = normal[1];
				m_normals[i][2] = normal[2];
			}

			// Direct, native-order buffers are what glVertexAttribPointer reads; each vertex takes
			// 3 floats of 4 bytes.
			ByteBuffer vbb = ByteBuffer
					.allocateDirect(m_vertices.length * 3 * 4);
			vbb.order(ByteOrder.nativeOrder());
			m_verticesBuffer = vbb.asFloatBuffer();

			for (int i = 0; i < m_vertices.length; i++) {
				for (int j = 0; j < 3; j++) {
					m_verticesBuffer.put(m_vertices[i][j]);
				}
			}
			// Rewind so GL reads from the first float.
			m_verticesBuffer.position(0);

			ByteBuffer nbb = ByteBuffer.allocateDirect(m_normals.length * 3 * 4);
			nbb.order(ByteOrder.nativeOrder());
			m_normalsBuffer = nbb.asFloatBuffer();

			for (int i = 0; i < m_normals.length; i++) {
				for (int j = 0; j < 3; j++) {
					m_normalsBuffer.put(m_normals[i][j]);
				}
			}
			m_normalsBuffer.position(0);

		} catch (Exception e) {
		}
	}

	public void setWallID(int WallID) {
		this.WallID = WallID;
	}

	public void setRoomID(int roomID) {
		this.roomID = roomID;
	}

	public int getWallID() {
		return this.WallID;
	}

	public int getRoomID() {
		return this.roomID;
	}

	private void Init() {
		// Four vertices per world-size unit; a world size of 10 gives 40 vertices, or 480 bytes in
		// the buffer.
		m_vertices = new float[surfaceSize*4][3];
		m_normals = new float[4][3];
	}

	public void updateVertexBuffer() {
		// A new buffer is allocated on every call, sized to the whole array, although draw reads
		// only two vertices.
		ByteBuffer vbb = ByteBuffer.allocateDirect(m_vertices.length * 3 * 4);
		vbb.order(ByteOrder.nativeOrder());
		m_verticesBuffer = vbb.asFloatBuffer();
		for (int i = 0; i < m_vertices.length; i++) {
			for (int j = 0; j < 3; j++) {
				m_verticesBuffer.put(m_vertices[i][j]);
			}
		}
		m_verticesBuffer.position(0);
	}

	public void draw() {

		GLES20.glUseProgram(Scene.mProgram);

		// Vertices
		int vertAttrHandle = GLES20.glGetAttribLocation(Scene.mProgram,
				"a_Position");
		GLES20.glVertexAttribPointer(vertAttrHandle, 3, GLES20.GL_FLOAT, false,
				0, m_verticesBuffer);
		GLES20.glEnableVertexAttribArray(vertAttrHandle);
		// The attribute pointer reads from the buffer's current position, so both buffers are kept
		// rewound for the next call.
		m_verticesBuffer.position(0);

		// Normals
		int normalAttrHandle = GLES20.glGetAttribLocation(Scene.mProgram,
				"a_Normal");
		GLES20.glVertexAttribPointer(normalAttrHandle, 3, GLES20.GL_FLOAT,
				false, 0, m_normalsBuffer);
		GLES20.glEnableVertexAttribArray(normalAttrHandle);
		m_normalsBuffer.position(0);

		// Specify Material
		// Ambient
		GLES20.glUniform4f(GLES20.glGetUniformLocation(Scene.mProgram,
				"u_MaterialAmbient"), 0, 0, 0, 1);

		// Diffuse
		int materialDiffuse = GLES20.glGetUniformLocation(Scene.mProgram,
				"u_MaterialDiffuse");
		// Only the diffuse term takes the colour set through setColor; ambient is black and
		// specular a fixed grey.
		GLES20.glUniform4f(materialDiffuse, color[0], color[1], color[2],
				1);

		// Specular
		GLES20.glUniform4f(GLES20.glGetUniformLocation(Scene.mProgram,
				"u_MaterialSpecular"), 0.7f, 0.7f, 0.7f, 1);

		// Draw line
		GLES20.glFrontFace(GLES20.GL_CW);
		// The first pass uses whatever u_MVPMatrix is already set in the program.
		GLES20.glDrawArrays(GLES20.GL_LINES, 0, 2);

		float[] mRotateMatrix = new float[16];
		float[] result = new float[16];
		Matrix.setIdentityM(mRotateMatrix, 0);
		Matrix.rotateM(mRotateMatrix, 0, 90, 0, 1, 0);
		// result = MVP × rotation, so the line is turned 90 degrees about the y axis in its own
		// coordinates before projection; the second pass draws that turned copy.
		Matrix.multiplyMM(result, 0, Scene.mModelViewProjectMatrix, 0,
				mRotateMatrix, 0);

		int mMatrixHandle;
		mMatrixHandle = GLES20.glGetUniformLocation(Scene.mProgram,
				"u_MVPMatrix");
		// This matrix stays set in the program after draw returns, so a later draw that does not
		// set u_MVPMatrix uses it.
		GLES20.glUniformMatrix4fv(mMatrixHandle, 1, false, result, 0);
		GLES20.glDrawArrays(GLES20.GL_LINES, 0, 2);
	}

	public void setLineCord(float x1, float y1, float z1, float x2, float y2,
			float z2) {
		// Stored as (z, y, x), so the x and z inputs swap places. Only the array changes;
		// updateVertexBuffer must run before draw shows the new line.
		m_vertices[0][0] = z1;
		m_vertices[0][1] = y1;
		m_vertices[0][2] = x1;

		m_vertices[1][0] = z2;
		m_vertices[1][1] = y2;
		m_vertices[1][2] = x2;
	}

	public void setColor(float r, float g, float b) {
		// Takes effect on the next draw.
		color[0] = r;
		color[1] = g;
		color[2] = b;
	}
}
