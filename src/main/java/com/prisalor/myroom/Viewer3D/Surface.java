/*
 * Draws a textured, lit quad lying in the y = 0 plane and intersects picking rays with that plane.
 * Init sizes the four-corner arrays, allocates native buffers, assigns texture coordinates and
 * places the corners at ± world size through setVertices. setVertices derives a shared normal and
 * calls updateVertexBuffer so the buffers match the arrays. loadTexture uploads a bitmap into the
 * GL texture name held in m_textureIds, and draw binds that texture and the three buffers to
 * Scene.mProgram. Every GL call needs the thread's current GL context.
 */
package com.prisalor.myroom.Viewer3D;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.prisalor.myroom.R;
import com.prisalor.myroom.Settings;
import com.prisalor.myroom.TextureContent;
import com.prisalor.myroom.util.Utils;
import com.prisalor.utils.Scene;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Surface {

	protected float m_height;

	/**
	 * Four corners with one row each, as x, y, z positions, u, v texture coordinates and x, y, z
	 * normals; the row order is the triangle-strip order that draw uses.
	 */
	protected float[][] m_vertices;
	protected float[][] m_textureCoords;
	protected float[][] m_normals;

	protected int m_material;

	protected Activity m_context;

	protected FloatBuffer m_verticesBuffer, m_textureBuffer, m_normalsBuffer;

	protected TextureContent m_textureContent;

	private MyApplication app;
	MyApplication myApp = MyApplication.getInstance();
	
	//MATERIAL PROPERTIE
	float[] material_ka = { 0.105882f, 0.058824f, 0.113725f, 1.0f };
	float[] material_kd = { 0.427451f, 0.470588f, 0.541176f, 1.0f };
	float[] material_ks = { 0.333333f, 0.333333f, 0.521569f, 1.0f };
	float se = 9.84615f;

	final String TAG = "MyRoom";

	public int m_iWall = -1;
	public int m_iPlane = -1;
	public PointF[] mPoints;

	protected int[] m_textureIds = new int[1];
	protected boolean m_hasTexture = false;
	protected boolean tileTexture = true;
	
	private static final int iHEIGHT = 1;
	
	boolean mReverse = false;
	private int WallID;
	private int roomID;
	
	public Surface(Activity context){
		m_height = Settings.getHeight(context);
		m_context = context;
		Init();
	}

	/**
	 * Rebuilds everything: new arrays and buffers, texture coordinates, and corners at the world
	 * size, so corners set earlier through setVertices are replaced. With world size 10 the
	 * corners are (-10, 10), (10, 10), (-10, -10), (10, -10) as x, z.
	 */
	private void Init() {
		m_vertices = new float[4][3];
		m_textureCoords = new float[4][2];
		m_normals = new float[4][3];
		
		app = MyApplication.getInstance();
		initBuffers();

		int floorSize = app.getWorldSize();
		PointF LCorner = new PointF(-floorSize, floorSize);
		PointF UCorner = new PointF(floorSize, floorSize);
		PointF BLCorner = new PointF(-floorSize, -floorSize);
		PointF BUCorner = new PointF(floorSize, -floorSize);

		// Corner 0 maps to u, v = 0, 1, corner 1 to 1, 1, corner 2 to 0, 0 and corner 3 to 1, 0,
		// so the bitmap spans the quad exactly once.
		this.m_textureCoords[0][0] = 0.0f;
		this.m_textureCoords[0][1] = 1.0f;
		this.m_textureCoords[1][0] = 1.0f;
		this.m_textureCoords[1][1] = 1.0f;
		this.m_textureCoords[2][0] = 0.0f;
		this.m_textureCoords[2][1] = 0.0f;
		this.m_textureCoords[3][0] = 1.0f;
		this.m_textureCoords[3][1] = 0.0f;
		
		// u becomes 1 - u, mirroring the image left to right; v is unchanged.
		if (mReverse) {
			for (int i = 0; i < m_textureCoords.length; i++) {
				m_textureCoords[i][0] = 1 - m_textureCoords[i][0];
			}
		}
		this.setVertices(LCorner, UCorner, BLCorner, BUCorner);
	}

	/**
	 * Direct buffers in native byte order at 4 bytes per float, as GL client-side arrays need: 4 ×
	 * 3 × 4 = 48 bytes for positions and normals, 4 × 2 × 4 = 32 for texture coordinates. The
	 * arrays must exist first because their lengths set the sizes.
	 */
	private void initBuffers() {
		ByteBuffer vbb = ByteBuffer.allocateDirect(m_vertices.length * 3 * 4);
		vbb.order(ByteOrder.nativeOrder());
		m_verticesBuffer = vbb.asFloatBuffer();
	
		ByteBuffer tbb = ByteBuffer.allocateDirect(m_textureCoords.length * 2 * 4);
		tbb.order(ByteOrder.nativeOrder());
		m_textureBuffer = tbb.asFloatBuffer();

		ByteBuffer nbb = ByteBuffer.allocateDirect(m_normals.length * 3 * 4);
		nbb.order(ByteOrder.nativeOrder());
		m_normalsBuffer = nbb.asFloatBuffer();
	}

	/**
	 * A null bitmap falls back to the bundled drawable. The bitmap is stored in a lazily created
	 * TextureContent, Init resets the geometry, and loadTexture(false) reads it back with
	 * clamp-to-edge wrapping.
	 */
	public void setTextureFromMenu(Bitmap bitmap) {
		if (bitmap == null)
			bitmap = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.house_design_blueprint_example);
		if (m_textureContent == null)
			m_textureContent = new TextureContent();
		m_textureContent.putBitmap(bitmap);	
		Init();
		loadTexture(false);
	}
	
	/**
	 * Returns {a, b, c, d} with a·x + b·y + c·z = d, where the normal is (p2 − p0) × (p1 − p0) and
	 * d is the normal dotted with p0. With the default corners at size 10, vectors (0, 0, −20) and
	 * (20, 0, 0) give (0, −400, 0, 0), the plane y = 0.
	 */
	public float[] findSurfaceEquation(float x0, float y0, float z0, float x1,
			float y1, float z1, float x2, float y2, float z2) {
		float vec1[] = { x2 - x0, y2 - y0, z2 - z0 };
		float vec2[] = { x1 - x0, y1 - y0, z1 - z0 };
		float vecCross[] = new float[3];
		vecCross[0] = vec1[1] * vec2[2] - vec1[2] * vec2[1];
		vecCross[1] = vec1[2] * vec2[0] - vec1[0] * vec2[2];
		vecCross[2] = vec1[0] * vec2[1] - vec1[1] * vec2[0];
		float A = vecCross[0] * x0 + vecCross[1] * y0 + vecCross[2] * z0;
		float result[] = new float[4];
		result[0] = vecCross[0];
		result[1] = vecCross[1];
		result[2] = vecCross[2];
		result[3] = A;
		return result;
	}
	
	/**
	 * Intersects the whole line through nearPoint and farPoint with the plane of the first three
	 * corners, so the result can fall outside the quad. With plane (0, −400, 0, 0), near (0, 5, 0)
	 * and far (0, −5, 0), t = 2000 / 4000 = 0.5, which gives (0, 0, 0). A ray parallel to the
	 * plane makes the divisor zero, giving infinite or NaN coordinates.
	 */
	public float[] calcRayIntersectionWithMesh(Ray ray) {
			float surfaceEquation[] = findSurfaceEquation(m_vertices[0][0],
					m_vertices[0][1], m_vertices[0][2], m_vertices[1][0],
					m_vertices[1][1], m_vertices[1][2], m_vertices[2][0],
					m_vertices[2][1], m_vertices[2][2]);
			float t = (surfaceEquation[3] - surfaceEquation[0] * ray.nearPoint[0]
					- surfaceEquation[1] * ray.nearPoint[1] - surfaceEquation[2] * ray.nearPoint[2])
					/ (surfaceEquation[0] * (ray.farPoint[0] - ray.nearPoint[0])
							+ surfaceEquation[1] * (ray.farPoint[1] - ray.nearPoint[1]) + surfaceEquation[2]
							* (ray.farPoint[2] - ray.nearPoint[2]));
			// the point of intersaction between the ray and the 2D wall square
			float intersectionRayWithMesh[] = new float[3];
			intersectionRayWithMesh[0] = ray.nearPoint[0]
					+ (ray.farPoint[0] - ray.nearPoint[0]) * t;
			intersectionRayWithMesh[1] = ray.nearPoint[1]
					+ (ray.farPoint[1] - ray.nearPoint[1]) * t;
			intersectionRayWithMesh[2] = ray.nearPoint[2]
					+ (ray.farPoint[2] - ray.nearPoint[2]) * t;
			// Rounds each coordinate to four decimals: 1.23456 becomes 12346 / 10000 = 1.2346.
			for (int i = 0; i < intersectionRayWithMesh.length; i++) {
				intersectionRayWithMesh[i] = Math
						.round(intersectionRayWithMesh[i] * 10000) / 10000f;
			}
			return intersectionRayWithMesh;
	}
	
	/**
	 * Must run after any change to the arrays, because draw reads only the buffers; clear() starts
	 * writing at 0 and position(0) rewinds so GL reads from the first float.
	 */
	public void updateVertexBuffer() {
		((Buffer) m_verticesBuffer).clear();

		for (int n = 0; n < m_vertices.length; n++) {
			for (int m = 0; m < 3; m++) {
				m_verticesBuffer.put(m_vertices[n][m]);
			}
		}
		((Buffer) m_verticesBuffer).position(0);

		((Buffer) m_textureBuffer).clear();
		for (int n = 0; n < m_textureCoords.length; n++) {
			for (int m = 0; m < 2; m++) {
				m_textureBuffer.put(m_textureCoords[n][m]);
			}
		}
		((Buffer) m_textureBuffer).position(0);

		((Buffer) m_normalsBuffer).clear();

		for (int n = 0; n < m_normals.length; n++) {
			for (int m = 0; m < 3; m++) {
				m_normalsBuffer.put(m_normals[n][m]);
			}
		}
		((Buffer) m_normalsBuffer).position(0);
	}

	/**
	 * Binds the three arrays as attributes of Scene.mProgram, binds the texture to unit 0 with
	 * fixed material colours, and draws a four-vertex triangle strip whose triangles 0, 1, 2 and
	 * 1, 2, 3 cover the quad.
	 */
	public void draw() {
		GLES20.glUseProgram(Scene.mProgram);

		int mTextureCoordinateHandle = GLES20.glGetAttribLocation(Scene.mProgram, "a_TexCoordinate");
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false,
                0, m_textureBuffer);
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
		((Buffer) m_textureBuffer).position(0);

        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textureIds[0]);

        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
        int mProgramHandleTextureUniform = GLES20.glGetUniformLocation(Scene.mProgram, "u_Texture");
        GLES20.glUniform1i(mProgramHandleTextureUniform, 0);
 		
		int mPositionHandle = GLES20.glGetAttribLocation(Scene.mProgram, "a_Position");
 		GLES20.glVertexAttribPointer(mPositionHandle, 3,
                GLES20.GL_FLOAT, false,
                0, m_verticesBuffer);
                
 		GLES20.glEnableVertexAttribArray(mPositionHandle);
 		((Buffer) m_verticesBuffer).position(0);

 		int mNormalHandle = GLES20.glGetAttribLocation(Scene.mProgram, "a_Normal");
 		GLES20.glVertexAttribPointer(mNormalHandle, 3,
                GLES20.GL_FLOAT, false,
                0, m_normalsBuffer);
                
 		GLES20.glEnableVertexAttribArray(mNormalHandle);
 		((Buffer) m_normalsBuffer).position(0);
 		
 	    int mProgramHandleMatAmbient = 
		 		GLES20.glGetUniformLocation(Scene.mProgram, "u_MaterialAmbient");
		GLES20.glUniform4f(mProgramHandleMatAmbient, 0.7f, 0.7f, 0.7f, 1.0f);

	 	int mProgramHandleMatDiffuse = 
		 			GLES20.glGetUniformLocation(Scene.mProgram, "u_MaterialDiffuse");
		GLES20.glUniform4f(mProgramHandleMatDiffuse, 1.0f, 1.0f, 1.0f, 1.0f);

    	int mProgramHandleMatSpecular = 
		 				GLES20.glGetUniformLocation(Scene.mProgram, "u_MaterialSpecular");
		GLES20.glUniform4f(mProgramHandleMatSpecular, 0.7f, 0.7f, 0.7f, 1.0f);
        
		int mProgramHandlehasTexture = 
		 			GLES20.glGetUniformLocation(Scene.mProgram, "u_hasTexture");
		GLES20.glUniform1i(mProgramHandlehasTexture, 0);

		GLES20.glFrontFace(GLES20.GL_CW);
         
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, m_vertices.length);
	}

	/**
	 * repeat chooses GL_REPEAT, which tiles coordinates outside 0..1, or GL_CLAMP_TO_EDGE; in
	 * OpenGL ES 2.0, repeat wrapping needs power-of-two bitmap sizes. m_hasTexture stays false
	 * until the upload finishes.
	 */
	public void loadTexture(boolean repeat) {
		m_hasTexture = false;
		
		Bitmap newTexture = null;
	
		if (m_textureContent != null) {
			newTexture = m_textureContent.getBitmap(m_context);
		}
		
		if (newTexture == null) {
			// use default
			newTexture = myApp.getDefaultBitmap(m_context);
		}
		tileTexture = repeat;
		
		// A new texture name is generated on every call; the one before is deleted first (0, before
		// the first call, is ignored).
		GLES20.glDeleteTextures(1, m_textureIds, 0);
		GLES20.glGenTextures(1, m_textureIds, 0);

		// bind first so the wrap parameters apply to the new texture
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textureIds[0]);

		if (tileTexture) {
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
            		GLES20.GL_REPEAT);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
           		GLES20.GL_REPEAT);
        } else {
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
            		GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
            		GLES20.GL_CLAMP_TO_EDGE);
        }
        
        // NEAREST minification needs no mipmaps, so the single uploaded level forms a complete
        // texture.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                               GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                               GLES20.GL_LINEAR);

        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, newTexture, 0);
        m_hasTexture = true;
        
        // The pixels now live in GL memory, so this bitmap is recycled and can't be used
        // afterward.
        newTexture.recycle();
        
	}

	// //////////////////////////
	// VERTICES
	// //////////////////////////
	public void setVertices(PointF Lcorner, PointF Ucorner, PointF BLcorner,
			PointF BUcorner) {
		// Each PointF x becomes world x and its y becomes world z, with height fixed at 0; the
		// arguments become corners 0 to 3 in strip order.
		m_vertices[0][0] = Lcorner.x;
		m_vertices[0][1] = 0;
		m_vertices[0][2] = Lcorner.y;
		m_vertices[1][0] = Ucorner.x;
		m_vertices[1][1] = 0;
		m_vertices[1][2] = Ucorner.y;
		m_vertices[2][0] = BLcorner.x;
		m_vertices[2][1] = 0;
		m_vertices[2][2] = BLcorner.y;
		m_vertices[3][0] = BUcorner.x;
		m_vertices[3][1] = 0;
		m_vertices[3][2] = BUcorner.y;
		// update the wall normals
		float[] normal = new float[3];
		float[][] floats = new float[3][3];
		for (int i = 0; i < 3; i++) {
			floats[0][i] = m_vertices[0][i];
		}
		for (int i = 0; i < 3; i++) {
			floats[1][i] = m_vertices[1][i];
		}
		for (int i = 0; i < 3; i++) {
			floats[2][i] = m_vertices[2][i];
		}
		Utils.calcNormal(floats, normal);
		for (int i = 0; i < m_normals.length; i++) {
			m_normals[i][0] = normal[0];
			m_normals[i][1] = normal[1];
			m_normals[i][2] = normal[2];
		}

		updateVertexBuffer();
	}

	
}
