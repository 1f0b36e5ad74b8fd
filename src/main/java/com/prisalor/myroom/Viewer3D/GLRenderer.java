/*
 * Draws the house scene each frame with OpenGL ES 2.0 and turns touches into points on the floor.
 * onDrawFrame holds a shared lock for the whole frame. It rebuilds the projection, model-view,
 * model-view-projection and normal matrices, uploads them to Scene.mProgram, then draws the house,
 * the floor surface and grid, a drag line, a cross-shaped pointer, the objects and a sky dome, and
 * can capture a screenshot for a Handler. Touch input comes in through updateMouse and
 * setMouseEvent, and updateMouse3DXZ intersects the touch ray with the floor plane.
 * onSurfaceCreated must run before onDrawFrame because it builds the programs, surface, grid, dome
 * and line, and onSurfaceChanged sets the screen size that the viewport, projection and
 * unprojection use.
 */
package com.prisalor.myroom.Viewer3D;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.prisalor.myroom.ExternalObject;
import com.prisalor.myroom.R;
import com.prisalor.myroom.util.Utils;
import com.prisalor.objloader.Number3d;
import com.prisalor.utils.MatrixHelper;
import com.prisalor.utils.Scene;
import com.prisalor.utils.ShaderHelper;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer {

	private static final String TAG = "MyRoom";

	/**
	 * onDrawFrame holds this object for a whole frame, and getLock hands the same object out so
	 * other code can wait until a frame is finished.
	 */
	Object lock = new Object();

	MyApplication app;

	float aspect = 1.0f;

	private float zNear = 1f;
	private float zFar = 10000f;
	ProgressDialog m_progressDialog;

	private Line line;
	private Ray ray;
	private PointF previousProximated;

	private FloatBuffer m_rayVertexBuffer;
	private float[][] m_ray;

	private Handler shareScreenShootHandler;

	// the logger that a renderer set last and the handler it hands on to; this renderer's logger
	private static Thread.UncaughtExceptionHandler lastLogger, lastDefault;
	private Thread.UncaughtExceptionHandler uncaughtLogger;

	int nScreenWidth;
	int nScreenHeight;

	/**
	 * Stays -999 until updateMouse stores a real touch coordinate.
	 */
	private int mouse2DX = -999;
	private float mouse2DZ;
	private float mouse3DX, mouse3DZ, mouse3DXstart, mouse3DZstart;
	private float mouseCounterDown = 0;
	private float mouseCounterUp = 0;
	/**
	 * Offsets of the drag line's start from the current floor point; onDrawFrame resets them to
	 * zero whenever mouseEventStatus is 1.
	 */
	private float dxRecorded = 0, dzRecorded = 0;
	float distanceMSOLD = 0;

	private int mouseEventStatus = -1;
	private boolean m_screenShot = false;
	private Surface surface;
	private SurfaceLines surfaceLines;
	private boolean isStartPointRecorded = false;
	ExternalObject sphereSkyDome;
	public GLRenderer(Activity context) {
		mContext = context;
		app = MyApplication.getInstance();
		mouseEventStatus = -1;
		
		app.getHouse().addUndo(mContext);
	}

	public Object getLock() {
		return lock;
	}

	private boolean m_externalView;
	public Activity mContext;

	@Override
	public void onDrawFrame(GL10 gl) {
		long startTime = System.nanoTime();

		synchronized (lock) {
			try {

				Log.d("time", "waiting time = " + (System.nanoTime() - startTime));


				GLES20.glUseProgram(Scene.mProgram);

				GLES20.glEnable(GLES20.GL_DEPTH_TEST);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
						| GLES20.GL_DEPTH_BUFFER_BIT);

				// Model and projection are reset every frame from nScreenWidth and nScreenHeight,
				// so only the camera's view matrix carries over between frames.
				InitMatrices(gl);

				Matrix.multiplyMM(Scene.mModelViewMatrix, 0, Scene.mViewMatrix,
						0, Scene.mModelMatrix, 0);
				Matrix.multiplyMM(Scene.mModelViewProjectMatrix, 0,
						Scene.mProjectMatrix, 0, Scene.mModelViewMatrix, 0);

				// The normal matrix is the transpose of the inverse model-view, which keeps
				// normals perpendicular to surfaces under non-uniform scaling.
				float[] temp = new float[16];
				Matrix.invertM(temp, 0, Scene.mModelViewMatrix, 0);
				Matrix.transposeM(Scene.mNMatrix, 0, temp, 0);

				// Uniform locations are looked up by name on every frame, because the program can
				// be rebuilt in onSurfaceCreated.
				int mvMatrixHandle = GLES20.glGetUniformLocation(Scene.mProgram,
						"u_MVMatrix");
				GLES20.glUniformMatrix4fv(mvMatrixHandle, 1, false,
						Scene.mModelViewMatrix, 0);

				int mvpMatrixHandle = GLES20.glGetUniformLocation(Scene.mProgram,
						"u_MVPMatrix");
				GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false,
						Scene.mModelViewProjectMatrix, 0);

				int nMatrixHandle = GLES20.glGetUniformLocation(Scene.mProgram,
						"u_NMatrix");
				GLES20.glUniformMatrix4fv(nMatrixHandle, 1, false, Scene.mNMatrix, 0);

				int shininessHandle = GLES20.glGetUniformLocation(Scene.mProgram,
						"u_Shininess");
				GLES20.glUniform1f(shininessHandle, 2.0f);


				int hasTextureHandle = GLES20.glGetUniformLocation(Scene.mProgram,
						"u_hasTexture");
				GLES20.glUniform1i(hasTextureHandle, 0);

				if (app.getHouse().getRooms().size() > 0)
					app.getHouse().draw(mContext);
				
					// Status 1 clears the start flag and the recorded distance, so the next status
					// 0 in updateMouse3DXZ records a fresh start point.
					if (mouseEventStatus == 1) {
					
						isStartPointRecorded = false;

						distanceMSOLD = 0;
						dxRecorded = 0;
						dzRecorded = 0;
					}

					drawSurface();
					
					// Z is negated, as in drawFingerPointer, and y = 0.1 lifts the line just above
					// the floor.
					line.setLineCord(mouse3DX-dxRecorded, 0.1f, -(mouse3DZ-dzRecorded), mouse3DX, 0.1f,
							- mouse3DZ);
 
					line.setColor(255.0f, 1.0f, 1.0f);
					line.updateVertexBuffer();
					
					line.draw();
					
				House house = app.getHouse();
		
				// Object textures are loaded before drawObjects uses them.
				if(house.getObjects().size()>0)house.loadTextureObjects(mContext);
				drawFingerPointer();
			
				app.getHouse().drawObjects(mContext);
				sphereSkyDome.position(0, -4.5f, 0);
				sphereSkyDome.draw(Scene.mSphereProgram, null, mContext);
				
				drawSurface();
				
				
				// Pixels are read after all drawing and before the buffer swap, and the flag is
				// cleared so only one frame is captured. The bitmap travels in a Bundle under
				// "screenShoot" to the handler from setShareScreenShootHandler, and running out of
				// memory shows a toast on the UI thread instead.
				if (m_screenShot) {
					try {
						m_screenShot = false;
						final Bitmap bmp = Utils.SavePixels(0, 0, nScreenWidth,
								nScreenHeight, gl);
						Message m = new Message();
						Bundle b = new Bundle();
						b.putParcelable("screenShoot", bmp);
						m.setData(b);
						shareScreenShootHandler.sendMessage(m);
						m_screenShot = false;
					} catch (OutOfMemoryError e) {

						mContext.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(mContext, R.string.outOfMemory,
										Toast.LENGTH_SHORT).show();
							}
						});

					}
				}
			}catch (Exception e){}
		}

		Log.d(TAG, "end time for drawing = " + (System.nanoTime() - startTime));
	}

	private void drawFingerPointer() {
		// The half-length shrinks as zoom grows, so the cross keeps about the same size on screen;
		// for example, zoom 2 gives len 0.5, which is two segments 1.0 long.
		float len = (float) (1.0 / app.getNavigator().getCamera().getM_zoom());
		
	
		line.setLineCord(getMouse3DX() - len, 0.1f, -getMouse3DZ(), getMouse3DX() + len,
				0.1f, -getMouse3DZ());
		line.setColor(255, 0, 255);
		line.updateVertexBuffer();

	
		line.draw();

		line.setLineCord(getMouse3DX(), 0.1f, -getMouse3DZ() - len, getMouse3DX(), 0.1f,
				-getMouse3DZ() + len);
		line.setColor(255, 0, 255);
		line.updateVertexBuffer();
		line.draw();

	}

	/**
	 * Recomputes the floor point from the 2D coordinates that updateMouse stored last.
	 */
	public void setMouseEvent(int mouseEvent) {

		mouseEventStatus = mouseEvent;
		updateMouse3DXZ();
	}

	public void setShareScreenShootHandler(Handler shareScreenShootHandler) {
		this.shareScreenShootHandler = shareScreenShootHandler;
	}

	private void InitMatrices(GL10 gl) {

		Matrix.setIdentityM(Scene.mModelMatrix, 0);
		Matrix.setIdentityM(Scene.mProjectMatrix, 0);

		// onSurfaceChanged keeps nScreenHeight at 1 or more, so this division never divides by
		// zero.
		aspect = ((float) nScreenWidth / nScreenHeight);
		GLES20.glViewport(0, 0, nScreenWidth, nScreenHeight);

		app.getNavigator().getCamera();
		// The near and far planes at 1 and 10000 bound what gets drawn and set the depth range
		// that getViewRay unprojects into.
		MatrixHelper.perspectiveM(Scene.mProjectMatrix, GLCamera.FIELD_OF_VIEW, aspect, zNear,
				zFar);

	}

	/**
	 * The GL context is new here, so every shader program is rebuilt and the house is reloaded.
	 * The line exists only after this method, so onDrawFrame depends on it running first.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		mouseEventStatus = -1;
		// GL callbacks run on the render thread, so the dialog is created on the UI thread.
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				m_progressDialog = ProgressDialog.show(mContext, "",
						mContext.getText(R.string.Loading));
			}
		});

		Scene.mProgram = ShaderHelper.createProgram(mContext,
				"shader/vertex_shader.glsl", "shader/fragment_shader.glsl");
		GLES20.glUseProgram(Scene.mProgram);

		Scene.mBoundBoxProgram = ShaderHelper.createProgram(mContext,
				"shader/bound_box_vertex_shader.glsl", "shader/bound_box_fragment_shader.glsl");
		GLES20.glUseProgram(Scene.mBoundBoxProgram);

		Scene.mSurfaceLinesProgram = ShaderHelper.createProgram(mContext,
				"shader/per_pixel_vertex_shader_line.glsl",
				"shader/per_pixel_fragment_line_alpha.glsl");
		
		
		Scene.mSphereProgram = ShaderHelper.createProgram(mContext,
				"shader/per_pixel_vertex_shader_sphere.glsl",
				"shader/per_pixel_fragment_shader_sphere.glsl");
		
		
		

		Log.d("resthouse", "resthouse");
		// The house is reloaded only after the programs exist, so its buffers and textures belong
		// to the new context.
		app.getHouse().onReloadHouse(mContext);

		gl.glClearColor(0.5294118f, 0.80784315f, 1.0f, 1.0f);

		GLES20.glClearDepthf(1.0f);

		GLES20.glEnable(GLES20.GL_DEPTH_TEST);

		// Disable dithering
		GLES20.glDisable(GLES20.GL_DITHER);

		// Standard alpha blending: the result is source × alpha + destination × (1 − alpha).
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
				GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		surface = new Surface(mContext);
		surface.loadTexture(false);
		surfaceLines = new SurfaceLines(mContext);
		app.setGrid(surfaceLines);
		
		sphereSkyDome = new ExternalObject(mContext,"skydome_obj", "skydome_obj", "skydome_obj", 0, "skydome_obj", 21.5f, 0);
		sphereSkyDome.Parse(mContext);
		sphereSkyDome.setIsTextureLoaded(false);
		sphereSkyDome.loadTexture(mContext);
		
		line = new Line(mContext);

		// This runnable is posted after the one that shows the dialog, onto the same UI queue, so
		// it runs second.
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					m_progressDialog.cancel();
				} catch (Exception e) {
					Log.d(TAG, e.getMessage());
				}
			}
					
		});
		// Each call sets a logger that logs and then delegates to the handler that was current before
		// any renderer's logger: one set at an earlier surface, of this renderer or another, is
		// replaced, not wrapped. onDestroy takes this renderer's out again.
		final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler() == lastLogger
				? lastDefault : Thread.getDefaultUncaughtExceptionHandler();
		// Example: on the first surface the default is D, so the logger L1 delegates to D. On a
		// later surface the default is L1, which equals lastLogger, so the new logger L2 again
		// delegates to the stored D rather than to L1.
		lastDefault = defaultHandler;
		Thread.setDefaultUncaughtExceptionHandler(lastLogger = uncaughtLogger = new Thread.UncaughtExceptionHandler()
		{
		   @Override
		   public void uncaughtException(Thread t, Throwable e)
		   {
			   Log.d(TAG,"uncaughtException");
			   defaultHandler.uncaughtException(t, e);
		   }
		});

		// Sets a view matrix before the first frame draws.
		app.getNavigator().getCamera().updateViewMatrix();


	}

	public void updateMouse3DXZ() {

		// Builds the ray from the near and far points under the last stored touch position.
		ray = new Ray(null, 0, nScreenWidth, nScreenHeight, mouse2DX,
				mouse2DZ);

		// intersect the touch ray with the floor plane (y = 0)
		float z2 = (-ray.nearPoint[1]) / (ray.farPoint[1] - ray.nearPoint[1]);

		float[] pp3D = { (ray.farPoint[0] - ray.nearPoint[0]) * z2
				+ ray.nearPoint[0],
				(ray.farPoint[1] - ray.nearPoint[1]) * z2
						+ ray.nearPoint[1],
				(ray.farPoint[2] - ray.nearPoint[2]) * z2
						+ ray.nearPoint[2] };
		mouse3DX = pp3D[0];
		mouse3DZ = pp3D[2];
	
		// A press (status 0) records the start point only once per gesture, until status 1 clears
		// the flag.
		if ((mouseEventStatus == 0) && !isStartPointRecorded) {
			mouse3DXstart = mouse3DX;
			mouse3DZstart = mouse3DZ;
			isStartPointRecorded = true;
		}
		
		if (isStartPointRecorded) {
			float distanceMSNEW = (float) Math.sqrt(Math.pow((mouse3DX - mouse3DXstart), 2) + Math.pow((mouse3DZ - mouse3DZstart), 2));

			// Counts consecutive moves toward the start (Up) or away from it (Down), resetting the
			// other counter each time; each counter wraps to 0 once it exceeds 10.
			if (distanceMSNEW != distanceMSOLD) {
				if (distanceMSNEW < distanceMSOLD) {
					mouseCounterDown = 0;
					mouseCounterUp++;
					if (mouseCounterUp > 10)
						mouseCounterUp = 0;

				} else {
					mouseCounterDown++;
					mouseCounterUp = 0;
					if (mouseCounterDown > 10)
						mouseCounterDown = 0;
				}
				distanceMSOLD = distanceMSNEW;

						}

		}
	}
	
	/**
	 * The same floor distance from the start point as distanceMSNEW, computed on demand.
	 */
	public float getMouse3Ddiff()
	{
		return (float) Math.sqrt(Math.pow(
				(mouse3DXstart - mouse3DX), 2) + Math.pow((mouse3DZstart - mouse3DZ), 2));
	}

	
	public void onSurfaceChanged(GL10 gl, int width, int height) {

		// A zero height is raised to 1 so the aspect ratio in InitMatrices stays finite.
		if (height == 0) {
			height = 1;
		}

		nScreenWidth = width;
		nScreenHeight = height;

		InitMatrices(gl);

		Scene.mViewPort = new int[] { 0, 0, nScreenWidth, nScreenHeight };

	}

	/**
	 * Unprojects a tap at depth 0 (near plane) or 1 (far plane), using the matrices from the last
	 * drawn frame. Y is flipped because screen y grows downward while GL window y grows upward:
	 * with height 800, tap y 100 becomes 700. The result is divided by w when w is not zero.
	 */
	public float[] getViewRay(float[] tap, float depth) {

		int[] viewport = new int[] { 0, 0, nScreenWidth, nScreenHeight };
		float[] obj_pos = new float[4];

		float[] modelview = Scene.mModelViewMatrix;
		float[] projection = Scene.mProjectMatrix;

		float inverted_x = tap[0];
		float inverted_y = nScreenHeight - tap[1];

		GLU.gluUnProject(inverted_x, inverted_y, depth, modelview,
				0, projection, 0, viewport, 0, obj_pos, 0);

		if (obj_pos[3] != 0.0f) {
			obj_pos[0] = obj_pos[0] / obj_pos[3];
			obj_pos[1] = obj_pos[1] / obj_pos[3];
			obj_pos[2] = obj_pos[2] / obj_pos[3];
		}

		return obj_pos;
	}

	public void set2DCameraPosition(float[] tap) {
		app.getNavigator().getCamera().set2DPosition(tap);
	}

	public void get2DCameraViewDir(float[] tap) {
		app.getNavigator().getCamera().get2DViewDir(tap);
	}

	/**
	 * Fills m_ray with the world points under the tap on the near plane (index 0) and the far
	 * plane (index 1).
	 */
	private void calcRay(float[] tap) {
		// - ray & touch point in world coordinates (homogenue coords)

		float[] p1 = getViewRay(tap, 0.0f);
		float[] p2 = getViewRay(tap, 1.0f);

		m_ray = new float[2][3];

		for (int i = 0; i < 3; i++)
			m_ray[0][i] = p1[i];
		for (int i = 0; i < 3; i++)
			m_ray[1][i] = p2[i];

	}

	public void PanScene(float dx, float dy) {
		app.getNavigator().getCamera().moveEye(dx, dy);
	}

	/**
	 * Only the direction of the drag counts: the floor difference is normalized and scaled to 0.1.
	 * For example, (3, 0, 4) becomes (0.06, 0, 0.08), so every call moves the selected object the
	 * same small step.
	 */
	public void PanObject(PointF start, PointF stop) {

		if (app._selectedObject != null) {
			float[] startTap = new float[2];
			startTap[0] = start.x;
			startTap[1] = start.y;

			calcRay(startTap);
			Number3d pos1 = Utils.FloorIntersect(m_ray);

			float[] stopTap = new float[2];
			stopTap[0] = stop.x;
			stopTap[1] = stop.y;
			calcRay(stopTap);
			Number3d pos2 = Utils.FloorIntersect(m_ray);

			Number3d res = Number3d.subtract(pos2, pos1);
			res.normalize();
			res.multiply(0.1f);
			app._selectedObject.PanObject(res);
		}
	}

	public void setScreenShot(boolean m_screenShot) {
		this.m_screenShot = m_screenShot;
	}

	/**
	 * Only stores the values; the floor point is computed later by setMouseEvent through
	 * updateMouse3DXZ.
	 */
	public void updateMouse(int x, int y, int event) {
		mouseEventStatus = event;
		this.mouse2DX = x;
		this.mouse2DZ = y;
	}

	public float getMouse3DX()
	{
		return mouse3DX;
	}
	public float getMouse3DZ()
	{
		return mouse3DZ;
	}

	/**
	 * One set of grid lines is drawn twice, the second time turned 90° about y, to cover both
	 * directions. Resetting the model matrix first keeps translation and rotation from piling up
	 * across calls.
	 */
	public void drawSurface() {
		surface.draw();

		surfaceLines.resetModelMatrix();
		surfaceLines.translate(0,0.1f,0);
		surfaceLines.draw();
		surfaceLines.rotate(90, 0, 1, 0);
		surfaceLines.draw();
	}

	public void onDestroy() {

		if (m_progressDialog != null) {
			m_progressDialog.cancel();
			m_progressDialog = null;
		}
		// the logger holds this renderer and its activity
		if (uncaughtLogger != null && Thread.getDefaultUncaughtExceptionHandler() == uncaughtLogger) {
			Thread.setDefaultUncaughtExceptionHandler(lastDefault);
			lastLogger = null;
		}

	}

	public Ray getRay() {
		return ray;
	}

	public SurfaceLines getSurfaceLines() {
		return surfaceLines;
	}

	public Surface getSurface() {
		return surface;
	}
	public void MoveForward(float f)
	{
		app.getNavigator().getCamera().MoveForward(f, false);
	}
	public void MoveLeft(float f)
	{
		app.getNavigator().getCamera().MoveLeft(f,false);
	}
}
