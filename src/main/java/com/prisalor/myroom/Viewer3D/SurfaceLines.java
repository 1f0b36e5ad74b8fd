/*
 * Builds and draws a flat grid of lines parallel to the x axis at height
 * Constants.SURFACE_LINES_HEIGHT. setGridPositionAndRatio writes two endpoints per line, and
 * updateVertexBuffer copies them into a native buffer and sets the draw count. draw combines the
 * scene matrices with this grid's own model matrix and issues GL_LINES. That model matrix changes
 * only through resetModelMatrix, translate, scale and rotate.
 */
package com.prisalor.myroom.Viewer3D;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.prisalor.myroom.util.Utils;
import com.prisalor.utils.Scene;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class SurfaceLines {

	private int surfaceSize;

	protected FloatBuffer m_verticesBuffer, m_normalsBuffer;
	
	float[] material_ka = { 0.105882f, 0.058824f, 0.113725f, 1.0f };
	float[] material_kd = { 0.427451f, 0.470588f, 0.541176f, 1.0f };
	float[] material_ks = { 0.333333f, 0.333333f, 0.521569f, 1.0f };
	float se = 9.84615f;

	final String TAG = SurfaceLines.class.getSimpleName();

	protected float[][] m_verticesHorizontal;
	protected float[][] m_normals;


	private float[] surfaceLinesModelViewMatrix = new float[16];
	private float[] surfaceLinesModelViewProjectionMatrix = new float[16];
	/**
	 * Starts as all zeros rather than identity, so resetModelMatrix must run before translate,
	 * scale or rotate.
	 */
	private float[] surfaceLinesModelMatrix = new float[16];
	
	MyApplication myApp = MyApplication.getInstance();

	private float gridRatio = 1f;
	/**
	 * glDrawArrays reads only the x fields: positionMin.x is the first vertex and positionMax.x
	 * the vertex count.
	 */
	private Point positionMin = new Point(0, 0);
	private Point positionMax = new Point(0,0);
	PointF translation;
	private MyApplication app;
	protected Activity m_context;

	public SurfaceLines(Activity context){
		m_context = context;
		app = MyApplication.getInstance();
		
		surfaceSize = app.getWorldSize();
		
		InitArrays();
		InitBuffers();
		setGridPositionAndRatio(1, new PointF());
		updateVertexBuffer();
	}

	private void InitArrays() {
		// Two endpoints for each of 2 × size lines gives 4 × size vertices, which
		// setGridPositionAndRatio fills exactly.
		m_verticesHorizontal = new float[4 * surfaceSize][3];
		
		m_normals = new float[4][3];
	}
	
	public void setProjectedBoundries(Point min, Point max){
		positionMin = min;
		positionMax = max;
	}

	public float getGridRatio(){
		return gridRatio;
	}
	/**
	 * Each line runs from x = −size·ratio to +size·ratio at z = i·ratio, for i from −size to size
	 * − 1. Because j and k both step by one, j + k advances by two per line. With size 2 and ratio
	 * 1 this gives (−2, h, −2)–(2, h, −2), then z = −1, 0, 1, for eight vertices.
	 */
	public void setGridPositionAndRatio(int ratio, PointF pos) {
		gridRatio = ratio;
		int k = 0;
		int j = 0;
		float height = Constants.SURFACE_LINES_HEIGHT;
		for (int i = -surfaceSize; i < surfaceSize; i++) {
			m_verticesHorizontal[j + k][0] = -surfaceSize * ratio;
			m_verticesHorizontal[j + k][1] = height;
			m_verticesHorizontal[j + k][2] = i * ratio;
			
			m_verticesHorizontal[j + 1 + k][0] = surfaceSize * ratio;
			m_verticesHorizontal[j + 1 + k][1] = height;
			m_verticesHorizontal[j + 1 + k][2] = i * ratio;
			j+=1;
			k+=1;
		}
		// update the lines normals
		float[] normal = new float[3];
		float[][] floats = new float[3][3];
		for (int i = 0; i < 3; i++) {
			floats[0][i] = m_verticesHorizontal[0][i];
		}
		for (int i = 0; i < 3; i++) {
			floats[1][i] = m_verticesHorizontal[1][i];
		}
		for (int i = 0; i < 3; i++) {
			floats[2][i] = m_verticesHorizontal[2][i];
		}
		Utils.calcNormal(floats, normal);
		for (int i = 0; i < m_normals.length; i++) {
			m_normals[i][0] = normal[0];
			m_normals[i][1] = normal[1];
			m_normals[i][2] = normal[2];
		}
		updateVertexBuffer();
	}
	
	private void InitBuffers() {
		ByteBuffer vbb = ByteBuffer.allocateDirect(m_verticesHorizontal.length * 3 * 4);
		vbb.order(ByteOrder.nativeOrder());
		m_verticesBuffer = vbb.asFloatBuffer();

		ByteBuffer nbb = ByteBuffer.allocateDirect(m_normals.length * 3 * 4);
		nbb.order(ByteOrder.nativeOrder());
		m_normalsBuffer = nbb.asFloatBuffer();

	}
	
	public void updateVertexBuffer() {
		((Buffer) m_verticesBuffer).clear();

		for (int n = 0; n < m_verticesHorizontal.length; n++) {
			for (int m = 0; m < 3; m++) {
				m_verticesBuffer.put(m_verticesHorizontal[n][m]);
			}
		}
		((Buffer) m_verticesBuffer).position(0);

		((Buffer) m_normalsBuffer).clear();

		for (int n = 0; n < m_normals.length; n++) {
			for (int m = 0; m < 3; m++) {
				m_normalsBuffer.put(m_normals[n][m]);
			}
		}

		((Buffer) m_normalsBuffer).position(0);
		// The count becomes the full vertex count, so GL_LINES draws length / 2 lines; this
		// replaces any maximum passed to setProjectedBoundries.
		positionMax = new Point(m_verticesHorizontal.length, m_verticesHorizontal.length);
	}
	
	public void draw() {
		GLES20.glUseProgram(Scene.mSurfaceLinesProgram);
	
		int mMVPMatrixHandle = 
				GLES20.glGetUniformLocation(Scene.mSurfaceLinesProgram, "u_MVPMatrix");
		int mMVMatrixHandle = 
				GLES20.glGetUniformLocation(Scene.mSurfaceLinesProgram, "u_MVMatrix");

 		int mPositionHandle = 
 				GLES20.glGetAttribLocation(Scene.mSurfaceLinesProgram, "a_Position");
		int mProgramHandleColor = 
				GLES20.glGetUniformLocation(Scene.mSurfaceLinesProgram, "m_color");
	 	int mProgramHandleCameraPos = 
		 			GLES20.glGetUniformLocation(Scene.mSurfaceLinesProgram, "u_cameraPos");

		((Buffer) m_verticesBuffer).position(0);
		GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, m_verticesBuffer);
		GLES20.glEnableVertexAttribArray(mPositionHandle);

		Matrix.setIdentityM(surfaceLinesModelViewMatrix, 0);
		Matrix.multiplyMM(surfaceLinesModelViewMatrix, 0, Scene.mViewMatrix, 0, surfaceLinesModelMatrix, 0);
		// Result is mModelMatrix × mViewMatrix × the lines' own model matrix.
		// multiplyMM's result must not overlap its operands, so the right one is a copy
		Matrix.multiplyMM(surfaceLinesModelViewMatrix, 0, Scene.mModelMatrix, 0, surfaceLinesModelViewMatrix.clone(), 0);
		GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, surfaceLinesModelViewMatrix, 0);
		Matrix.setIdentityM(surfaceLinesModelViewProjectionMatrix, 0);
		Matrix.multiplyMM(surfaceLinesModelViewProjectionMatrix, 0, Scene.mProjectMatrix, 0, surfaceLinesModelViewMatrix, 0);
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, surfaceLinesModelViewProjectionMatrix, 0);

		GLES20.glUniform4f(mProgramHandleColor, 0.0f, 0.0f, 0.0f, 1f);
	 	
	 	// x and z come from the camera's 3D position, while the middle component carries its zoom.
	 	GLES20.glUniform3f(mProgramHandleCameraPos, app.getNavigator().getCamera().get3DPosition().x,
				app.getNavigator().getCamera().getM_zoom(), app.getNavigator().getCamera().get3DPosition().z);
	 
	 	GLES20.glFrontFace(GLES20.GL_CW);
	 	GLES20.glDrawArrays(GLES20.GL_LINES, positionMin.x, positionMax.x);
	}
	
	public void resetModelMatrix() {
		Matrix.setIdentityM(surfaceLinesModelMatrix, 0);
	}
	
	/**
	 * Each of translate, scale and rotate post-multiplies the model matrix, so the most recent
	 * call acts on vertices first.
	 */
	public void translate(float x,float y, float z){
		Matrix.translateM(surfaceLinesModelMatrix, 0, x, y, z);
	}
	
	public void scale(float scale){
		Matrix.scaleM(surfaceLinesModelMatrix, 0, scale, scale, scale);
	}
	
	public void rotate(float alpha,float x,float y, float z){
		Matrix.rotateM(surfaceLinesModelMatrix, 0, alpha, x, y, z);
	}
	
}
