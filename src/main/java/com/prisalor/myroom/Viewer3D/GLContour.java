/*
 * Turns a list of 2D triangles into a flat, upward-facing mesh at a fixed height, and draws it
 * with the shader program held in Scene.mProgram. The constructor fills direct float buffers once.
 * Plan point (x, y) becomes vertex (x, height, -y), and its texture coordinates are stretched over
 * the bounding box of all points. loadTexture must run on the GL thread before draw can use a
 * texture. Until then, or when no bitmap is available, draw binds no texture coordinates and
 * renders the mesh without a texture.
 */
package com.prisalor.myroom.Viewer3D;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.prisalor.myroom.TextureContent;
import com.prisalor.myroom.util.Utils;
import com.prisalor.utils.Scene;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class GLContour {
	private static final String TAG = "MyRoom";
	Activity m_context;	
	TextureContent m_textureContent;
	private FloatBuffer mVertexBuffer;
	private FloatBuffer mColorBuffer;
    private FloatBuffer mNormalBuffer;
    private FloatBuffer mTexBuffer;	
    /**
     * Number of input triangles. Each one gives three vertices, so draw issues m_nTria * 3
     * vertices.
     */
    private int m_nTria;
    int  m_iWall;
    private int[] m_textureIds = new int[1];
    boolean m_hasTexture = false;
	
    MyApplication myApp = MyApplication.getInstance();    

	public GLContour(Activity context, TextureContent textureContent, int iWall, ArrayList<PointF[]> arrTria, 
			float height)
	{
		m_context = context;
		m_textureContent = textureContent;
		m_iWall = iWall;
		m_nTria = arrTria.size();
		
        // A float has 4 bytes so we allocate for each coordinate 4 bytes
        ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(m_nTria * 9 * 4);
        vertexByteBuffer.order(ByteOrder.nativeOrder());
        mVertexBuffer = vertexByteBuffer.asFloatBuffer();

        // Sized for four floats per vertex (three vertices times RGBA).
        ByteBuffer colorByteBuffer = ByteBuffer.allocateDirect(m_nTria * 12 * 4);
        colorByteBuffer.order(ByteOrder.nativeOrder());
        mColorBuffer = colorByteBuffer.asFloatBuffer();

        ByteBuffer normBuff = ByteBuffer.allocateDirect(m_nTria * 9 * 4);
        normBuff.order(ByteOrder.nativeOrder());
        mNormalBuffer = normBuff.asFloatBuffer();        
        
        // The plan's y axis maps to negative z, so the mesh lies in the plane y = height. Every
        // normal is (0, 1, 0), pointing up.
        for (int i = 0; i < m_nTria; i++)
        {
        	for (int j = 0; j < 3; j++)
        	{
        		PointF pt = arrTria.get(i)[j];
        		mVertexBuffer.put(pt.x);
        		mVertexBuffer.put(height);
        		mVertexBuffer.put(-pt.y);

        		mNormalBuffer.put(0f);
        		mNormalBuffer.put(1f);
        		mNormalBuffer.put(0f);

        	}        		
        }

        // Rewinds each buffer after filling so GL reads it from the first element.
        mVertexBuffer.position(0);
        mColorBuffer.position(0);
        mNormalBuffer.position(0);

        // Bounding box of all vertices, used to map texture coordinates into 0..1.
        float fMinX = Float.MAX_VALUE;
        float fMinY = Float.MAX_VALUE;
        float fMaxX = -Float.MAX_VALUE;
        float fMaxY = -Float.MAX_VALUE;
        
        for (int i = 0; i < m_nTria; i++)
        {
        	for (int j = 0; j < 3; j++)
        	{
        		PointF pt = arrTria.get(i)[j];
        		fMinX = Math.min(fMinX, pt.x);        		
        		fMinY = Math.min(fMinY, pt.y);
        		fMaxX = Math.max(fMaxX, pt.x);        		
        		fMaxY = Math.max(fMaxY, pt.y);
        	}
        }

        float dx = fMaxX - fMinX;
        float dy = fMaxY - fMinY;
        
        // Two floats (u, v) per vertex, six per triangle.
        ByteBuffer texByteBuffer = ByteBuffer.allocateDirect(m_nTria * 6 * 4);
        texByteBuffer.order(ByteOrder.nativeOrder());
        mTexBuffer = texByteBuffer.asFloatBuffer();

        
        for (int i = 0; i < m_nTria; i++)
        {
        	for (int j = 0; j < 3; j++)
        	{
        		PointF pt = arrTria.get(i)[j];
        		// For example, with x from 0 to 4, a point at x = 1 gets u = 0.25. With y from 0
        		// to 2, a point at y = 2 gets v = 1, which is stored as 1 - v = 0, so the v axis
        		// is flipped.
        		float u = (pt.x - fMinX) / dx;        		
        		float v = (pt.y - fMinY) / dy;
        		mTexBuffer.put(u);
        		mTexBuffer.put(1 - v);
        	}
        }
        mTexBuffer.position(0);
        	
	}
	
    /**
     * Must run with the GL context current. The bitmap comes from the texture content if present,
     * otherwise from the application default. m_hasTexture is cleared first, so draw stays
     * untextured until the upload finishes.
     */
    public void loadTexture()
    {
		Bitmap bitmap = null;
    	m_hasTexture = false;
    	
    	if (m_textureContent != null)
    	{
    		bitmap = m_textureContent.getBitmap(m_context);
    	}
    	
    	if (bitmap == null)
    	{
    		bitmap = myApp.getDefaultBitmap(m_context);
    	}
    	
    	// Only the floor replaces a non-power-of-two bitmap with an aligned copy. The original is
    	// recycled because only the copy is uploaded.
    	if (m_iWall == MyApplication.m_iFloor && bitmap != null && !Utils.isPowerOfTwo(bitmap))
    	{   		
    		Bitmap bmp32 = Utils.alignBitmap(bitmap);
    		bitmap.recycle();
    		bitmap = bmp32;
    	}

    	GLES20.glGenTextures(1, m_textureIds, 0);
    	// bound first, so the wrap modes apply to the new texture
    	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textureIds[0]);
    	
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
				GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
				GLES20.GL_CLAMP_TO_EDGE);
		
		// No mipmaps are generated, so the minifying filter must be one that does not sample
		// mipmaps.
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
				GLES20.GL_NEAREST);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
				GLES20.GL_LINEAR);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
  
		m_hasTexture = true;
		
		// texImage2D has already copied the pixels into GL, so the Bitmap can be released.
		bitmap.recycle();
    }
       
	public void draw(GL10 gl) 
	{		       
        // Texture coordinates and the sampler are bound only when a texture was uploaded. The
        // sampler is set to unit 0, where the texture is bound.
        if (m_hasTexture == true)
	    {
	    	GLES20.glEnable(GLES20.GL_TEXTURE_2D);
	        int mTextureCoordinateHandle = GLES20.glGetAttribLocation(Scene.mProgram, "a_TexCoordinate");

	        mTexBuffer.position(0);
	        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false,
	        							0, mTexBuffer);
	        
	        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

	    	int mTextureUniformHandle = GLES20.glGetUniformLocation(Scene.mProgram, "u_Texture");
	    	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textureIds[0]);
            GLES20.glUniform1i(mTextureUniformHandle, 0);

            
	    }
	    else
	    {	    	
	    	GLES20.glDisable(GLES20.GL_TEXTURE_2D);
	    }
	    	
	    // get handle to vertex shader's a_Position member
		int mPositionHandle = GLES20.glGetAttribLocation(Scene.mProgram, "a_Position");
		mVertexBuffer.position(0);
        
		GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0 , mVertexBuffer);
        GLES20.glEnableVertexAttribArray (mPositionHandle);
      
		int mNormalHandle = GLES20.glGetAttribLocation(Scene.mProgram, "a_Normal");
        mNormalBuffer.position(0);
        GLES20.glVertexAttribPointer(mNormalHandle, 3, GLES20.GL_FLOAT, false, 0, mNormalBuffer);
        GLES20.glEnableVertexAttribArray(mNormalHandle);

        
        // Counter-clockwise winding is treated as front-facing for the triangles as given.
        GLES20.glFrontFace(GLES20.GL_CCW);    
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, m_nTria * 3);
	}
	
}
