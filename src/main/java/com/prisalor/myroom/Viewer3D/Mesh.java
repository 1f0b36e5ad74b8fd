/*
 * A four-vertex quad, either a wall strip between two floor points or a flat top surface, kept as
 * CPU arrays and mirrored into direct float buffers that draw() feeds to the shared GLES20 program
 * in Scene. The vertex, normal and texture-coordinate arrays are filled once in the constructor,
 * and each later position setter rewrites vertices and then calls updateVertexBuffer to refresh
 * the vertex and normal buffers. Picking works by building a plane equation from vertices 0, 1 and
 * 2, intersecting a world ray with it, and testing the hit against the quad's corners. The texture
 * is uploaded lazily on the first draw that finds isTextureLoaded false, so GL calls must run on
 * the thread that owns the context.
 */
package com.prisalor.myroom.Viewer3D;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.prisalor.myroom.Settings;
import com.prisalor.myroom.TextureContent;
import com.prisalor.myroom.util.Utils;
import com.prisalor.objloader.Number3d;
import com.prisalor.utils.Scene;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

public class Mesh 
{
	 float[] material_ka = { .105882f, .058824f, .113725f, 1 };
	 float[] material_kd = { .427451f, .470588f, .541176f, 1 };
     float[] material_ks = { .333333f, .333333f, .521569f, 1 };
      float se = 9.84615f;
      
    final String TAG = Mesh.class.getSimpleName();
	public int m_iPlane = -1;
	protected float[][] m_vertices;
	protected float[][] m_textureCoords;
	protected float[][] m_normals;

	protected FloatBuffer m_normalsBuffer;
	protected FloatBuffer m_verticesBuffer;
	protected FloatBuffer m_textureBuffer;
	protected float m_height;
	protected boolean tileTexture = true;
	private boolean selected = false;
	 /**
	  * Holds the single GL texture name created by glGenTextures in loadTexture and bound to unit
	  * 0 in draw.
	  */
	 protected int[] m_textureIds = new int[1];
	    protected boolean m_hasTexture = false;
		protected TextureContent m_textureContent;
  protected Context m_context;
  private int  roomID;
  private  int WallID;
  protected int m_material;
  private MyApplication app;
  private int mTextureUniformHandle;
  private float[] _inverseLocalMatrix = new float[16];

  
    /**
     * Only allocates empty arrays and zero-filled buffers and reads the height from Settings; no
     * vertices are set here, so a position setter must run before drawing or picking.
     */
    public Mesh(Activity context) {
		super();
		this.m_height = Settings.getHeight(context);	
		Init();
	}


    /**
     * Builds a quad from floor-plane points (PointF.x maps to world x, PointF.y to world z); any
     * exception is caught and logged, leaving the mesh partly filled.
     */
    public Mesh(Context context, PointF m_points[], TextureContent textureContent, int iWall, int iPlane, float height, int material) 
    {
        try
        {
            // Must run first: the arrays and buffers written below are created here.
            Init();
            WallID = iWall;
            app=MyApplication.getInstance();
            m_iPlane = iPlane;
            // Plane 0 gets mirrored texture coordinates further down.
            this.mReverse = (iPlane == 0);
            this.m_context = context;
            this.m_textureContent = textureContent;
            this.m_iPlane = iPlane;
            this.m_height = height;
            this.m_material = material;
            // A wall uses two points, with vertices 0 and 1 on the floor (y=0) and vertices 2 and
            // 3 directly above at m_height; the top plane takes four points, all at m_height. With
            // the strip order 0,1,2,3 the wall is drawn as triangles (0,1,2) and (2,1,3).
            if (m_iPlane != Constants.iTopPlane) {
                m_vertices[0][0] = m_points[0].x;
                m_vertices[0][1] = 0;
                m_vertices[0][2] = m_points[0].y;

                m_vertices[1][0] = m_points[1].x;
                m_vertices[1][1] = 0;
                m_vertices[1][2] = m_points[1].y;


                m_vertices[2][0] = m_points[0].x;
                m_vertices[2][1] = m_height;
                m_vertices[2][2] = m_points[0].y;

                m_vertices[3][0] = m_points[1].x;
                m_vertices[3][1] = m_height;
                m_vertices[3][2] = m_points[1].y;
            } else {
                m_vertices[0][0] = m_points[0].x;
                m_vertices[0][1] = m_height;
                m_vertices[0][2] = m_points[0].y;

                m_vertices[1][0] = m_points[1].x;
                m_vertices[1][1] = m_height;
                m_vertices[1][2] = m_points[1].y;


                m_vertices[2][0] = m_points[2].x;
                m_vertices[2][1] = m_height;
                m_vertices[2][2] = m_points[2].y;

                m_vertices[3][0] = m_points[3].x;
                m_vertices[3][1] = m_height;
                m_vertices[3][2] = m_points[3].y;
            }


            // U runs 0 to 1 along the edge from point 0 to point 1, and V is 1 at the bottom and 0
            // at the top, so the image sits upright on a wall.
            m_textureCoords[0][0] = 0;
            m_textureCoords[0][1] = 1;
            m_textureCoords[1][0] = 1;
            m_textureCoords[1][1] = 1;
            m_textureCoords[2][0] = 0;
            m_textureCoords[2][1] = 0;
            m_textureCoords[3][0] = 1;
            m_textureCoords[3][1] = 0;

            // Flipping U mirrors the image horizontally, for example vertex 0 goes from (0,1) to
            // (1,1).
            if (mReverse) {
                for (int i = 0; i < m_textureCoords.length; ++i) {
                    m_textureCoords[i][0] = 1 - m_textureCoords[i][0];
                }
            }

            // The quad is flat, so a single normal from vertices 0, 1 and 2 is copied to all four
            // vertices.
            float[] normal = new float[3];
            float[][] v = new float[3][3];

            for (int i = 0; i < 3; i++) {
                v[0][i] = m_vertices[0][i];
            }

            for (int i = 0; i < 3; i++) {
                v[1][i] = m_vertices[1][i];
            }

            for (int i = 0; i < 3; i++) {
                v[2][i] = m_vertices[2][i];
            }
            Utils.calcNormal(v, normal);
            for (int i = 0; i < m_normals.length; ++i) {
                m_normals[i][0] = normal[0];
                m_normals[i][1] = normal[1];
                m_normals[i][2] = normal[2];
            }

            for (int i = 0; i < m_vertices.length; ++i) {
                for (int j = 0; j < 3; ++j) {
                    m_verticesBuffer.put(m_vertices[i][j]);
                }
            }

            // glVertexAttribPointer reads from the buffer's current position, so every buffer is
            // rewound after filling.
            m_verticesBuffer.position(0);

            for (int i = 0; i < m_textureCoords.length; ++i) {
                for (int j = 0; j < 2; ++j) {
                    m_textureBuffer.put(m_textureCoords[i][j]);
                }
            }

            m_textureBuffer.position(0);

            for (int i = 0; i < m_normals.length; ++i) {
                for (int j = 0; j < 3; ++j) {
                    m_normalsBuffer.put(m_normals[i][j]);
                }
            }

            m_normalsBuffer.position(0);
        }
        catch(Exception e)
        {
        	Log.e(TAG, e.getMessage());
        }
    }

    public void setWallID(int iWallID) {
       this.WallID=iWallID;
    }
    public void setRoomID(int roomID) {
        this.roomID=roomID;


  }
    public int getWallID()
    {
    	return WallID;
    }
    /**
     * The x and z come from the midpoint of the bottom edge (vertices 0 and 1), and y from
     * vertices 0 and 2; for a wall from (0,0) to (4,0) with height 3 this gives (2, 1.5, 0).
     */
    public Number3d getCenterCoordinates() {
        return new Number3d((m_vertices[0][0]+m_vertices[1][0])/2f,(m_vertices[0][1]+m_vertices[2][1])/2f,
                (m_vertices[0][2]+m_vertices[1][2])/2f);

    }
    private float [] intersectionRayWithMesh;
    /**
     * Only valid after checkIntersection or checkIntersectionForTopPlane has run; before that the
     * field is null.
     */
    public Number3d getIntersectionRayWithMesh(){
        return new Number3d(intersectionRayWithMesh[0], intersectionRayWithMesh[1], intersectionRayWithMesh[2]);
    }

    public float getM_height() {
        return m_height;
    }

    public int getRoomID(){
	   return this.roomID;
   }

    /**
     * Direct buffers in native byte order, sized as vertex count × components × 4 bytes: 48 bytes
     * for positions, 48 for normals and 32 for texture coordinates.
     */
    private void Init() {
        m_vertices = new float[4][3];
        m_textureCoords = new float[4][2];
        m_normals = new float[4][3];

        ByteBuffer vbb = ByteBuffer.allocateDirect(m_vertices.length * 3 * 4);
        vbb.order(ByteOrder.nativeOrder());
        m_verticesBuffer = vbb.asFloatBuffer();

        ByteBuffer nbb = ByteBuffer.allocateDirect(m_normals.length * 3 * 4);
        nbb.order(ByteOrder.nativeOrder());
        m_normalsBuffer = nbb.asFloatBuffer();

        ByteBuffer tbb = ByteBuffer.allocateDirect(m_textureCoords.length * 2 * 4);
        tbb.order(ByteOrder.nativeOrder());
        m_textureBuffer = tbb.asFloatBuffer();
    }



	public int getM_iPlane()
	{
		return m_iPlane;
	}
    public void setM_textureContent(TextureContent m_textureContent) {
		this.m_textureContent = m_textureContent;
    }
   	/**
   	 * Rewrites the position and normal buffers from m_vertices while leaving the texture buffer
   	 * untouched; every position setter ends here.
   	 */
   	public void updateVertexBuffer()
	    {
	    	
	        // The puts start at the buffer's position, which stays valid only because each fill
	        // ends by rewinding to 0.
	        for (int i = 0; i < m_vertices.length; ++i) {
	            for (int j = 0; j < 3; ++j) {
	                m_verticesBuffer.put(m_vertices[i][j]);
	            }
	        }

	        m_verticesBuffer.position(0);
	        float[] normal = new float[3];
		    float[][] v = new float[3][3];
			
			
		    for(int i=0; i<3; i++) {
		    	v[0][i] = m_vertices[0][i];
		    }
		    
		    for(int i=0; i<3; i++){
		    	v[1][i]	= m_vertices[1][i];
		    }
		    
		    for(int i=0; i<3; i++){
		    	v[2][i]	= m_vertices[2][i];
		    }
		    Utils.calcNormal(v, normal);
		    for (int i = 0; i < m_normals.length; ++i) {
                m_normals[i][0] = normal[0];
                m_normals[i][1] = normal[1];
                m_normals[i][2] = normal[2];
            }
		   
            for (int i = 0; i < m_normals.length; ++i) {

                for(int j=0;j<3;j++){

                    m_normalsBuffer.put(m_normals[i][j]);
                }

            }
            m_normalsBuffer.position(0);
	    }
   
   /**
    * Plane coefficients (a, b, c, d) for a·x + b·y + c·z = d through vertices 0, 1 and 2.
    */
   public float [] getCoefficients()
   {
	   return findSurfaceEquation(m_vertices[0][0], m_vertices[0][1], m_vertices[0][2], m_vertices[1][0], m_vertices[1][1], m_vertices[1][2], m_vertices[2][0], m_vertices[2][1], m_vertices[2][2]);
   }

    /**
     * Also records the given wall and room ids on the mesh. When bIsTemp is set, the quad is
     * blended over the scene and no normal attribute is bound.
     */
    public void draw(int wallId, int currentRoom, boolean bIsTemp)
    {
        this.roomID = currentRoom;
        this.WallID=wallId;
        GLES20.glUseProgram(Scene.mProgram);

        if (bIsTemp) {

            GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ZERO, GLES20.GL_ONE);
            GLES20.glBlendFunc(GLES20.GL_ONE,GLES20.GL_ONE);
            GLES20.glEnable(GLES20.GL_BLEND);
            // Color.parseColor("blue") is 0xFF0000FF, so this yields {0, 0, 255, 255}; the
            // components are on a 0–255 scale, not 0–1.
            float[] color =getRGBbyString("blue");

            GLES20.glBlendColor(color[0], color[1], color[2], 1);

        }
        m_textureBuffer.position(0);
        // If loadTexture found no bitmap, the flag stays false and the load is retried on every
        // draw.
        if(!isTextureLoaded) {
            loadTexture(tileTexture);
        }
        // The shader flag is inverted: 0 is sent when a texture is bound and 1 when there is none.
        int u_hasTexture = GLES20.glGetUniformLocation(Scene.mProgram, "u_hasTexture");
        if(m_hasTexture){
            GLES20.glUniform1i(u_hasTexture, 0);
            // The texture coordinates go to attribute a_TexCoordinate, and the sampler u_Texture
            // reads texture unit 0, where m_textureIds[0] is bound.
            int mTextureAttrHandle = GLES20.glGetAttribLocation(Scene.mProgram, "a_TexCoordinate");
            // Prepare the texturecoordinates
            GLES20.glVertexAttribPointer(mTextureAttrHandle, 2, GLES20.GL_FLOAT, false, 0, m_textureBuffer);

            GLES20.glEnableVertexAttribArray(mTextureAttrHandle);
            m_textureBuffer.position(0);

            mTextureUniformHandle = GLES20.glGetUniformLocation(Scene.mProgram, "u_Texture");

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textureIds[0]);
            GLES20.glUniform1i(mTextureUniformHandle, 0);
        }
        else{
            GLES20.glUniform1i(u_hasTexture, 1);

        }
        
        // vertices

        int mPositionHandle = GLES20.glGetAttribLocation(Scene.mProgram, "a_Position");
        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0,m_verticesBuffer);
        // Enable a handle to the vertices
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        m_verticesBuffer.position(0); // reset the buffer position to the beginning
       
        // normals
        
        if (!bIsTemp) {
            // The normal attribute is only enabled for non-temporary draws.
            int mNormalHandle = GLES20.glGetAttribLocation(Scene.mProgram, "a_Normal");
            GLES20.glVertexAttribPointer(mNormalHandle, 3, GLES20.GL_FLOAT, false, 0, m_normalsBuffer);
            GLES20.glEnableVertexAttribArray(mNormalHandle);
            m_normalsBuffer.position(0);
        }

        // pass the diffuse, specular and ambient material colors to the shader
        int materialDiffusePointer = GLES20.glGetUniformLocation(Scene.mProgram, "u_MaterialDiffuse");
        int materialSpecularPointer = GLES20.glGetUniformLocation(Scene.mProgram, "u_MaterialSpecular");
        int materialAmbientPointer = GLES20.glGetUniformLocation(Scene.mProgram, "u_MaterialAmbient");

        // Each ARGB colour int set through setColor is split into channels and scaled to 0–1; for
        // example 0xFF808080 becomes (0.502, 0.502, 0.502, 1).
        GLES20.glUniform4f(materialDiffusePointer,(float)Color.red(diffuseColor)/255,(float)Color.green(diffuseColor)/255, (float)Color.blue(diffuseColor)/255,(float)Color.alpha(diffuseColor)/255);
        GLES20.glUniform4f(materialSpecularPointer,(float)Color.red(specularColor)/255,(float)Color.green(specularColor)/255, (float)Color.blue(specularColor)/255,(float)Color.alpha(specularColor)/255);
        GLES20.glUniform4f(materialAmbientPointer,(float)Color.red(ambientColor)/255,(float)Color.green(ambientColor)/255, (float)Color.blue(ambientColor)/255,(float)Color.alpha(ambientColor)/255);
 

        // Clockwise winding is marked front-facing before the four vertices are drawn as one
        // triangle strip.
        GLES20.glFrontFace(GLES20.GL_CW);

        // Draw the triangle
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, m_vertices.length);
		// Blending is turned back off so that later opaque draws are not affected.
		if (bIsTemp) {
			GLES20.glDisable(GLES20.GL_BLEND);
		}

    }


    /**
     * Unpacks an ARGB int from Color.parseColor into {red, green, blue, alpha}, each in 0–255.
     */
    public float[] getRGBbyString(String strColor)
    {
        int color = Color.parseColor(strColor);

        float blue = color & 0xff;
        float green = (color & 0xff00) >> 8;
        float red = (color & 0xff0000) >> 16;
        float alpha = (color >> 24) & 0xff;

        return new float[] {red, green, blue, alpha};
    }
   
    boolean mReverse = false;
	MyApplication myApp = MyApplication.getInstance();
	/**
	 * Only planes 0 and 1 take a bitmap from the texture content; any other plane, a null content
	 * or a null bitmap leaves m_hasTexture false.
	 */
	public void loadTexture(boolean repeat)
    {
        long start = System.nanoTime();
        m_hasTexture = false;
        Bitmap bitmap = null;
		if (m_textureContent == null)
		{
			return;
		}
		
		// For other planes, bitmap stays null and the method does nothing further.
		if (m_iPlane == 0 || m_iPlane == 1) {
	       		bitmap = m_textureContent.getBitmap(m_context);
		}
		
        if(bitmap!=null) {

            if (bitmap != null) {
                int u_hasTexture = GLES20.glGetUniformLocation(Scene.mProgram, "u_hasTexture");
                GLES20.glUniform1i(u_hasTexture, 0);
                this.tileTexture = repeat;
                m_hasTexture = true;
                // Each successful call creates a new texture name that overwrites the previous one
                // in m_textureIds.
                GLES20.glGenTextures(1, m_textureIds, 0);
                // bound first, so the wrap modes apply to the new texture
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textureIds[0]);

                // Repeat tiles the image when U or V leave the range 0–1, and clamp stretches the
                // edge texels.
                if (tileTexture) {
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                            GLES20.GL_REPEAT);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                            GLES20.GL_REPEAT);
                } else {
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                            GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                            GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                }
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

                // Use Android GLUtils to specify a two-dimensional texture image
                // from our bitmap
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                // The bitmap is recycled right after the upload, so getBitmap must hand out a
                // bitmap that is not used anywhere else.
                bitmap.recycle();
                isTextureLoaded = true;
                Log.d("time", "load texture end:" + (System.nanoTime() - start));

                // Unbinding leaves texture unit state clean; draw binds the texture again by its
                // id.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            }
        }
    }

	
	private boolean isTextureLoaded;

	public void setIsTextureLoaded(boolean isTextureLoaded){
		this.isTextureLoaded = isTextureLoaded;
	}
    /**
     * The bottom edge is forced to y=0 whatever y0 and y1 are; those values only set the top
     * heights at each end.
     */
    public void setPositionVertical(float x0, float y0, float z0, float x1, float y1, float z1 ) {

        m_vertices[0][0] =x0;
        m_vertices[0][1] =0f;
        m_vertices[0][2] =z0;

        m_vertices[1][0] =x1;
        m_vertices[1][1] =0f;
        m_vertices[1][2] =z1;

        m_vertices[2][0] =x0;
        m_vertices[2][1] =y0;
        m_vertices[2][2] =z0;

        m_vertices[3][0] =x1;
        m_vertices[3][1] =y1;
        m_vertices[3][2] =z1;



        updateVertexBuffer();
    }
	/**
	 * Plane through three points: the normal is (p3−p1)×(p2−p1), and d = normal·p1. For
	 * p1=(0,0,0), p2=(1,0,0) and p3=(0,1,0), the result is (0, 0, −1, 0), the plane z=0.
	 */
	public float[] findSurfaceEquation(float x1,float y1, float z1, float x2,
	float y2, float z2, float x3, float y3, float z3 )
	{
		
	   //This will make 2 vectors
	   //x3-x1,y3-y1,z3-z1
	   //x2-x1,y2-y1,z2-z1
	 float[]firstVector={x3-x1,y3-y1,z3-z1};
	 float[] secondVector={x2-x1,y2-y1,z2-z1};
	   //cross product of 2 vectors is normal to the surface
	float[]surfaceEquationCoeff=new float[4];
	   surfaceEquationCoeff[0]=(firstVector[1]*secondVector[2])-(firstVector[2]*secondVector[1]);
	   surfaceEquationCoeff[1]=firstVector[2]*secondVector[0]-firstVector[0]*secondVector[2];
	   surfaceEquationCoeff[2]=firstVector[0]* secondVector[1]-firstVector[1]*secondVector[0];
	   
	   //D coeffiecient will be
	   surfaceEquationCoeff[3]=surfaceEquationCoeff[0]*x1+ surfaceEquationCoeff[1]*y1+   surfaceEquationCoeff[2]*z1;
	   return surfaceEquationCoeff;
		
			
	}
    private float [] coefficients;
    /**
     * Finds the ray's hit on this plane, then moves the corners to the quad's centre and rotates
     * them about y by atan2(−dz, dx) of edge 0→1 so that this edge lies along x. For an edge with
     * dx=0 and dz=4, the angle is −π/2 and corners at local z = −2 and 2 move to x = −2 and 2. The
     * hit point is rotated by the same angle in degrees through Utils.rotate2d and tested against
     * the corners with tolerance dx.
     */
    public boolean checkIntersectionForTopPlane(Ray ray_wor, float [] result, float dx){
        intersectionRayWithMesh = calcRayIntersectionWithMesh(ray_wor);
        Number3d centerMesh = getCenterCoordinates();
        float [][] verticesMeshLocalCS = new float[m_vertices.length][3];
        for (int i=0;i<4;i++){
            verticesMeshLocalCS[i][0] = m_vertices[i][0] -centerMesh.x;
            verticesMeshLocalCS[i][1] = m_vertices[i][1] -centerMesh.y;
            verticesMeshLocalCS[i][2] = m_vertices[i][2] -centerMesh.z;
       }
        float x = verticesMeshLocalCS[1][0] - verticesMeshLocalCS[0][0];
        float y = verticesMeshLocalCS[1][2] - verticesMeshLocalCS[0][2];

        float cc = (float) Math.atan2(-y,x);
        double teta = Utils.convertRadiansToDegress(cc);
        float xr;
        float zr;
        for (int i=0;i<4;i++){
            xr = verticesMeshLocalCS[i][0]*(float) Math.cos(cc) - verticesMeshLocalCS[i][2]*(float) Math.sin(cc);
            zr = verticesMeshLocalCS[i][0]*(float) Math.sin(cc) + verticesMeshLocalCS[i][2]*(float) Math.cos(cc);

            verticesMeshLocalCS[i][0] = xr;
            verticesMeshLocalCS[i][2] = zr;
            verticesMeshLocalCS[i][1] = verticesMeshLocalCS[i][1];

        }
        PointF intersectionPointRotated = new PointF(intersectionRayWithMesh[0] - centerMesh.x, intersectionRayWithMesh[2] -centerMesh.z);
        Utils.rotate2d(intersectionPointRotated,(float) teta);
        boolean res = Utils.isPointInRectangle(new float[]{intersectionPointRotated.x,intersectionRayWithMesh[1] - centerMesh.y, intersectionPointRotated.y}, verticesMeshLocalCS, dx);
            // result[0] gets Utils.getLength of the x and z offsets between the ray's near point
            // and the hit.
            result[0] = Utils.getLength(ray_wor.nearPoint[0] - intersectionRayWithMesh[0], ray_wor.nearPoint[2] - intersectionRayWithMesh[2]);
        return res;
    }
    /**
     * _verticesRounded points at m_vertices itself, so the rounding to four decimals is written
     * back into the mesh's vertices; the GL buffer is not refreshed.
     */
    public boolean checkIntersection(Ray ray_wor, float [] result, double dx){
        intersectionRayWithMesh = calcRayIntersectionWithMesh(ray_wor);
        float [][] _verticesRounded = m_vertices;
        for (int i=0;i<4;i++){
            for (int j=0;j<3; j++) {
                _verticesRounded[i][j] = Math.round(_verticesRounded[i][j] * 10000f) / 10000f;
            }
        }
        for (int i = 0; i < intersectionRayWithMesh.length; i++) {
            intersectionRayWithMesh[i] = Math.round(intersectionRayWithMesh[i] * 10000f) / 10000f;
        }
        boolean res = Utils.isPointInRectangle(intersectionRayWithMesh, _verticesRounded, dx);
        result[0] = Utils.getLength(ray_wor.nearPoint[0] - intersectionRayWithMesh[0], ray_wor.nearPoint[2] - intersectionRayWithMesh[2]);
        return res;
    }
    /**
     * Solves n·(near + t·(far − near)) = d for t. With near=(0,0,5), far=(0,0,−5) and plane
     * (0,0,−1,0), t = 5/10 = 0.5 and the hit is (0,0,0). A ray parallel to the plane makes the
     * denominator zero, so t is infinite or NaN. The coefficients are also stored in the field
     * coefficients.
     */
    public float [] calcRayIntersectionWithMesh(Ray ray_wor){
        coefficients = findSurfaceEquation(m_vertices[0][0], m_vertices[0][1], m_vertices[0][2], m_vertices[1][0], m_vertices[1][1], m_vertices[1][2], m_vertices[2][0], m_vertices[2][1], m_vertices[2][2]);

        float t = (coefficients[3] - coefficients[0] * ray_wor.nearPoint[0] - coefficients[1] * ray_wor.nearPoint[1] - coefficients[2] * ray_wor.nearPoint[2]) / (coefficients[0] * (ray_wor.farPoint[0] - ray_wor.nearPoint[0]) + coefficients[1] * (ray_wor.farPoint[1] - ray_wor.nearPoint[1]) + coefficients[2] * (ray_wor.farPoint[2] - ray_wor.nearPoint[2]));
        float [] intersectedRaw = new float[]{(ray_wor.farPoint[0]-ray_wor.nearPoint[0])*t+ray_wor.nearPoint[0],(ray_wor.farPoint[1]-ray_wor.nearPoint[1])*t+ray_wor.nearPoint[1], (ray_wor.farPoint[2]-ray_wor.nearPoint[2])*t+ray_wor.nearPoint[2]} ;
        for (int i=0;i<intersectedRaw.length;i++){
            intersectedRaw[i] = Math.round(intersectedRaw[i]*10000f)/10000f;
        }
        return intersectedRaw;

    }

	/**
	 * Shifts every vertex in x by point.x and in z by point.y, leaving heights unchanged.
	 */
	public void movePositionHorizontal(PointF point){
		for (int i=0;i<m_vertices.length;i++){
			m_vertices[i][0] += point.x;
			m_vertices[i][2] += point.y;
		}
		updateVertexBuffer();
	}
	/**
	 * Copies row by row into the fixed 4×3 array; the input may hold fewer rows or components, but
	 * more than 4 rows or 3 components would index out of bounds.
	 */
	public void setPosition(float [][]vertices){
        for (int i=0;i<vertices.length;i++){
            for (int j=0;j<vertices[i].length;j++){
                m_vertices[i][j] = vertices[i][j];

            }
        }

        updateVertexBuffer();
    }
	/**
	 * The arguments are stored in the order t2, t0, t6, t4 as vertices 0–3, which fixes both the
	 * strip triangles and the normal's direction.
	 */
	public void setPositionHorizontal(float t0x, float t0y,float t0z,float t2x, float t2y,float t2z, float t4x, float t4y,float t4z, float t6x, float t6y,float t6z) {

        m_vertices[0][0] =t2x;
        m_vertices[0][1] =t2y;
        m_vertices[0][2] =t2z;

        m_vertices[1][0] =t0x;
        m_vertices[1][1] =t0y;
        m_vertices[1][2] =t0z;

        m_vertices[2][0] =t6x;
        m_vertices[2][1] =t6y;
        m_vertices[2][2] =t6z;

        m_vertices[3][0] =t4x;
        m_vertices[3][1] =t4y;
        m_vertices[3][2] =t4z;



        updateVertexBuffer();
    }

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	
	private int specularColor;
	  private int ambientColor;
	  private int diffuseColor;

	public void setColor(int specularColor, int ambientColor, int diffuseColor) 
	{
		this.specularColor=specularColor;
		 this.ambientColor=ambientColor;
		  this.diffuseColor=diffuseColor;
		
	}

	/**
	 * Returns a deep copy, so changes made by callers do not reach m_vertices.
	 */
	public float[][] getVertices() 
	{
		float[][]res=new float[m_vertices.length][m_vertices[0].length];
		for (int i=0; i< m_vertices.length; i++)
		{
			res[i]=Arrays.copyOf(m_vertices[i],m_vertices[i].length);
		}
		return res;
	}
}
