/*
 * Abstract camera state: an eye position, a look-at point, a view direction derived from two
 * rotation angles in degrees, and a zoom factor. UpdateViewDir turns RotateX (pitch) and RotateY
 * (yaw) into a direction. The 2D accessors map the 3D x/z plane to a plan view where plan y is -z.
 * Zoom depends on the subclass's updateViewMatrix refreshing Scene's matrices, because
 * getCameraRadius reads the eye back from Scene's model-view, projection and viewport arrays.
 */
package com.prisalor.myroom.Viewer3D;

import android.content.Context;
import android.opengl.GLU;

import com.prisalor.myroom.util.Utils;
import com.prisalor.objloader.Number3d;
import com.prisalor.utils.Scene;

public abstract class GLCamera {

	private static final String TAG = GLCamera.class.getSimpleName();
	
	public static final int FIELD_OF_VIEW = 45;
	public static final int TILT = 0;
	public float	        RotateX,RotateY;

    private float[] ViewDir = new float[3];

    protected float[] Position = new float[3];
    protected float[] ViewPoint = new float[3];
	/**
	 * π/180, which converts the degree angles to radians.
	 */
	protected final double PIdiv180 = 0.017453292519943295;

	protected float	        m_zoom = 1;

    private MyApplication app;

    
    public GLCamera() {
    	app = MyApplication.getInstance();

    }

    public void Init(Context c) {
        float startPosition[] = new float[3];
        float startViewDir[] = new float[3];
        float rotate[] = new float[2];

        RotateX = rotate[0];
        RotateY = rotate[1];

        UpdateViewDir();

        for (int i = 0; i < 3; i++) {
            ViewDir[i] = startViewDir[i];
        }

        RotateX = 0;
        RotateY =  180;


        for (int i = 0; i < 3; i++) {
            Position[i] = startPosition[i];
        }
    }
    
    /**
     * With RotateX 0 and RotateY 180, UpdateViewDir gives about (0, 0, -1), looking down negative
     * z.
     */
    public void resetPosition() {
    	Position =  new float[] { 0.0f, 1.0f, 0.0f }; // camera
    	ViewPoint = new float[] { 20.0f, 0.5f, 20.0f }; // eye
    	RotateX = TILT;
        RotateY = 180;
        UpdateViewDir();
    }
    
	public void Save() {}

	public void Restore() {
		UpdateViewDir();
	}

	public void updateViewMatrix() {
	}

	/**
	 * The zoom multiplies and is floored at MIN_ZOOM_VAL; for example 0.3 × 0.5 = 0.15 becomes
	 * 0.25.
	 */
	public void Zoom(float diff) {
		float tempZoom = m_zoom;
		m_zoom *= diff;
		
    	m_zoom = Math.max(m_zoom, Constants.MIN_ZOOM_VAL);
    	
		// This must run before getCameraRadius, which reads the matrices it produces; a rejected
		// zoom restores the old factor and rebuilds them again.
		updateViewMatrix();

		// undo the zoom if the eye would get too far away
		if (getCameraRadius() > Constants.MAX_CAMERA_EYE_RADIUS) {
			m_zoom = tempZoom;
			updateViewMatrix();
		}
	}


    public void RotateY(float Angle) {
		UpdateViewDir();
	}

	public void Pan(float deltaX, float deltaY) {
	}
		
	public void PanScene (float deltaX, float deltaY) {
	}

	/**
	 * For example RotateX 0 and RotateY 90 give (1, 0, 0); a nonzero RotateX tilts the direction
	 * toward ±y and shortens its horizontal part.
	 */
	public void UpdateViewDir() {
        ViewDir[0] = (float) (Math.cos(RotateX * PIdiv180) * Math.sin(RotateY * PIdiv180));
        ViewDir[1] = (float) (Math.sin(RotateX * PIdiv180));
        ViewDir[2] = (float) (Math.cos(RotateX * PIdiv180) * Math.cos(RotateY * PIdiv180));
	}

    /**
     * Writes into pos[0] and pos[1], so the caller's array needs at least two slots.
     */
    public void get2DPosition(float pos[]) {
        pos[0] = Position[0];
        pos[1] = -Position[2];
    }
    public void set2DPosition(float[] pos) {
        // the point looked at moves with the eye, so the view keeps its direction
        ViewPoint[0] += pos[0] - Position[0];
        // For example, with Position x = 1 and z = -2 and a new plan position (3, 4), ViewPoint x
        // moves by +2 and z by -4 - (-2) = -2.
        ViewPoint[2] += -pos[1] - Position[2];
        Position[0] = pos[0];
        Position[2] = -pos[1];
        updateViewMatrix();
    }
    public void get2DViewDir(float dir[]) {
        dir[0] = ViewDir[0];
        dir[1] = -ViewDir[2];
    }

    public Number3d get3DPosition() {
        return new Number3d(Position[0], Position[1],Position[2]);
    }

    public float getM_zoom() {
		return m_zoom;
	}

	public Number3d getViewDir(){
		return new Number3d(ViewDir[0], ViewDir[1],ViewDir[2]);
	}
	
	/**
	 * Unprojects the viewport's half-width and half-height at depth 0 with the current Scene
	 * matrices and passes the resulting point to Utils.getDistance3D; Zoom compares that value
	 * against MAX_CAMERA_EYE_RADIUS.
	 */
	public float getCameraRadius() {
		final float camPos[] = new float[4];
    	float modelView[] = Scene.mModelViewMatrix;
		float projection[] = Scene.mProjectMatrix;
		int viewPort[] = Scene.mViewPort;
		// Viewport entries are ints, so the halving is integer division before the float
		// conversion; for example a width of 1081 gives 540.
		float winX = (Scene.mViewPort[2] - Scene.mViewPort[0]) / 2;
		float winY = (Scene.mViewPort[3] - Scene.mViewPort[1]) / 2;
		float winZ = 0;
		// unproject the screen center on the near plane to get the eye position
		GLU.gluUnProject(winX, winY, winZ,
				modelView, 0, projection, 0,
				viewPort, 0, camPos, 0);

    	return Utils.getDistance3D(new Number3d(camPos[0], camPos[1], camPos[2]));
	}
}
