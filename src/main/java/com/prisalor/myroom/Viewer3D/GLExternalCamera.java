/*
 * Camera that writes its view into the shared static matrices of Scene. It supports orbiting and
 * zooming about a view point, dragging the eye across the plan, and first-person turning and
 * walking along a view direction. Init must be called first because it allocates the position,
 * view point and direction arrays and records the start pose. setPosition, moveEye, RotateX,
 * RotateY, MoveForward and MoveLeft share one pattern: save the state, apply the change, rebuild
 * the matrix, and roll back if getCameraRadius exceeds Constants.MAX_CAMERA_EYE_RADIUS. Parcelable
 * support writes position, view point, the two rotations and zoom, in that order.
 */
package com.prisalor.myroom.Viewer3D;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.Matrix;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.prisalor.myroom.Settings;
import com.prisalor.myroom.util.Utils;
import com.prisalor.objloader.Number3d;
import com.prisalor.utils.Scene;

public class GLExternalCamera extends GLCamera implements Parcelable {
	private static final String TAG = GLExternalCamera.class.getSimpleName();
	/**
	 * These start values are static, so they are shared by every instance. Init overwrites them,
	 * and resetPositionAndViewDir returns to the pose of the last Init.
	 */
	public static float START_VIEW_POINT_X = 0;
	public static float START_VIEW_POINT_Y = -10;
	public static float START_VIEW_POINT_Z = -1;
	public static float STARTPOS_X = 0;
	public static float STARTPOS_Y = 10;
	public static float STARTPOS_Z = 1;
	/**
	 * Unit direction from Position to ViewPoint used by first-person movement. It is built from
	 * the pitch directionAngleX and the yaw directionAngleY.
	 */
	private float[] ViewDir;
	private float directionAngleX;
	private float directionAngleY;

	private float[] m_eye = new float[3];
	private float[] m_Up = new float[3];
	private float tiltDeg = 0;

	float panSceneX = 0;
	float panSceneY = 0;
	
	public GLExternalCamera()
	{
		
	}
		
	/**
	 * Must read fields in the same order writeToParcel writes them.
	 */
	private GLExternalCamera(Parcel in) {
	    
		in.readFloatArray(Position);
		in.readFloatArray(ViewPoint);
		float[] angles = new float[2];
	    in.readFloatArray(angles);
		RotateX = angles[0];
		RotateY = angles[1];
		m_zoom = in.readFloat();
	}	

	
	/**
	 * The caller's array becomes the camera's Position; it is assigned, not copied. If the new
	 * pose is beyond the radius limit, the previous coordinates are restored.
	 */
	public void setPosition(float[] position)
	{
		float[] tempCurrentPosition = { Position[0], Position[1], Position[2] };
		Position = position;
		updateViewMatrix();
		
		if (getCameraRadius() > Constants.MAX_CAMERA_EYE_RADIUS)
		{
			Position = tempCurrentPosition;
			updateViewMatrix();
		}
	}
	
	public void resetPositionAndViewDir() {
		Position[0] = STARTPOS_X;
		Position[1] = STARTPOS_Y;
		Position[2] = STARTPOS_Z;
		ViewPoint[0] = START_VIEW_POINT_X;
		ViewPoint[1] = START_VIEW_POINT_Y;
		ViewPoint[2] = START_VIEW_POINT_Z;
	}

	@Override
	public void Init(Context c) {
		ViewDir = new float[3];
		Position = new float[3];
		ViewPoint = new float[3];

		// Example with the fixed boundary (left -10, top 10, right 10, bottom -10) and tilt 0: rx
		// = 10, L = 10 / tan(fov), eye = (0, h/2, L), view point = (0, h/2, 0), up = (0, 1, 0).
		float h = Settings.getHeight(c);
		
		Rect m_boundary = new Rect(-10, 10, 10, -10);

		// half of the field of view, in radians
		float fov = 0.38397247f;
		float rx = (m_boundary.right - m_boundary.left)/2;
		
		// Distance at which the half-width rx fills the half field of view.
		float L = rx / (float) Math.tan(fov);

		float teta = tiltDeg * (float) Math.PI / 180;

		m_eye[0] = (m_boundary.left + m_boundary.right) / 2;
		m_eye[1] = h / 2 + L * (float) Math.sin(teta);// the height of center of camera
		m_eye[2] = L * (float) Math.cos(teta) - (m_boundary.top + m_boundary.bottom) / 2;

		m_Up[0] = 0;
		m_Up[1] = (float) Math.cos(teta);
		m_Up[2] = -(float) Math.sin(teta);
		
		Position[0] = m_eye[0];
		Position[1] = m_eye[1];
		Position[2] = m_eye[2];
		
		ViewPoint[0] = (m_boundary.left + m_boundary.right) / 2;
		ViewPoint[1] = h / 2;
		ViewPoint[2] = -(m_boundary.top + m_boundary.bottom) / 2;
		
		// remember the start values, so we can reset to the original position
		START_VIEW_POINT_X = ViewPoint[0];
		START_VIEW_POINT_Y = ViewPoint[1];
		START_VIEW_POINT_Z = ViewPoint[2];
		STARTPOS_X = Position[0];
		STARTPOS_Y = Position[1];
		STARTPOS_Z = Position[2];
		updateViewMatrix();
	}

	/**
	 * Writes the unnormalized difference into viewDir, which needs at least three elements, and
	 * returns the normalized vector.
	 */
	public Number3d getViewDir(float[] viewDir) {
		for (int i = 0; i < 3; i++) {
			viewDir[i] = (ViewPoint[i]) - (Position[i]);
		}
		float[] dir = Utils.Normalize(viewDir);
		return new Number3d(dir[0], dir[1], dir[2]);
	}

	/**
	 * Only accumulates the offsets; the view matrix is not rebuilt here.
	 */
	@Override
	public void PanScene(float dx, float dy) {
		panSceneX += dx;
		panSceneY += dy;
	}

	public void moveEye(float dx, float dy) 
	{
		float[] tempPositionNview = new float[]{
				Position[0], Position[2], ViewPoint[0], ViewPoint[2]
		};
		// move the eye of the camera that move the camera, not the scene
		Log.d("scale", "rotateY=" + RotateY);
		PointF dp = new PointF(dx, dy);
		// Rotates the drag by -RotateY so the movement follows the current orbit heading.
		Utils.rotate2d(dp, -RotateY);
		Log.d("scale", "move eye: {dx,dy}=" + dx + "," + dy + "|| rotated = " + dp);
		
		float x = Position[0];
		x = Math.max(-200, x - dp.x);//todo remove magic numbers
		float y = Position[2];
		y = Math.max(-200, y - dp.y);
		x = Math.min(200, x);
		y = Math.min(200, y);
		// Recomputes the step from the clamped result so that ViewPoint moves by exactly the same
		// amount. For example, x = 199 with dp.x = -5 gives min(200, 204) = 200, so both move by
		// only 1.
		dp.x = x - Position[0];
		dp.y = y - Position[2];

		Position[0] = x;
		Position[2] = y;
		ViewPoint[0] += dp.x;
		ViewPoint[2] += dp.y;
		
		updateViewMatrix();
		
		if (getCameraRadius() > Constants.MAX_CAMERA_EYE_RADIUS)
		{
			Position[0] = tempPositionNview[0];
			Position[2] = tempPositionNview[1];
			ViewPoint[0] = tempPositionNview[2];
			ViewPoint[2] = tempPositionNview[3];
			updateViewMatrix();
		}
		
	}

	@Override
	public void updateViewMatrix() {

		// Builds a look-at matrix, then rotates and scales it about ViewPoint by translating to
		// it, transforming, and translating back. Scene.mModelMatrix and Scene.mProjectMatrix must
		// already be set, because both products are refreshed here.
		Matrix.setLookAtM(Scene.mViewMatrix, 0, Position[0], Position[1], Position[2], ViewPoint[0], ViewPoint[1],
				ViewPoint[2], m_Up[0], m_Up[1], m_Up[2]);
		
		// rotation around the view point
		Matrix.translateM(Scene.mViewMatrix, 0, ViewPoint[0], ViewPoint[1], ViewPoint[2]);
		Matrix.rotateM(Scene.mViewMatrix, 0, -RotateX, 1.0f, 0.0f, 0.0f);
		Matrix.rotateM(Scene.mViewMatrix, 0, -RotateY, 0.0f, 1.0f, 0.0f);
		Matrix.translateM(Scene.mViewMatrix, 0, -ViewPoint[0], -ViewPoint[1], -ViewPoint[2]);
		// zoom around the view point
		Matrix.translateM(Scene.mViewMatrix, 0, (ViewPoint[0]), ViewPoint[1], ViewPoint[2]);
		Matrix.scaleM(Scene.mViewMatrix, 0, m_zoom, m_zoom, m_zoom);
		Matrix.translateM(Scene.mViewMatrix, 0, -ViewPoint[0], -ViewPoint[1], -ViewPoint[2]);

		Matrix.multiplyMM(Scene.mModelViewMatrix, 0, Scene.mViewMatrix, 0, Scene.mModelMatrix, 0);
		Matrix.multiplyMM(Scene.mModelViewProjectMatrix, 0, Scene.mProjectMatrix, 0, Scene.mModelViewMatrix, 0);
	}

	public void RotateX(float Angle) {
		float tempRotateX = RotateX;
		// The pitch is clamped to the Constants angle range before setRotateX wraps it.
		setRotateX(getCameraAngleHeightLimit(RotateX + Angle));
		updateViewMatrix();
		
		if (getCameraRadius() > Constants.MAX_CAMERA_EYE_RADIUS)
		{
			RotateX = tempRotateX;
			updateViewMatrix();
		}
	}

	private float getCameraAngleHeightLimit(double requiredAngle)
	{
		// TODO where to set the limits?
		double angleInDegrees = requiredAngle;
		angleInDegrees = Math.max(Constants.CAMERA_MIN_ANGLE, angleInDegrees);
		
		angleInDegrees = Math.min(angleInDegrees, Constants.CAMERA_MAX_ANGLE);
		return (float)angleInDegrees;
	}
	
	public double getRotateX()
	{
		return RotateX;
	}
	
	public void setRotateX(double rotateX)
	{
		// Java's % keeps the sign: 370 becomes 10, and -370 becomes -10.
		RotateX = (float) (rotateX  % 360.0);
	}
	
	public void setRotateY(double rotateY)
	{
		RotateY = (float) (rotateY  % 360.0);
	}
	
	public double getRotateY() {
		return RotateY;
	}

	@Override
	public void RotateY(float Angle) {
		float tempRotateY = RotateY;
		
		setRotateY(RotateY + Angle);
		updateViewMatrix();
		if (getCameraRadius() > Constants.MAX_CAMERA_EYE_RADIUS)
		{
			RotateY = tempRotateY;
			updateViewMatrix();
		}
	}

	@Override
	public void get2DPosition(float[] pos) {
		pos[0] = Position[0];
		// Negates z to return to plan coordinates, matching the (x, height, -y) mapping used for
		// meshes.
		pos[1] = -Position[2];
	}

	/**
	 * Returns the live array, so writes by a caller change the camera.
	 */
	public float[] getViewPoint() {
		return ViewPoint;
	}

	@Override
	public Number3d get3DPosition() {
		return new Number3d(Position[0], Position[1], Position[2]);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<GLExternalCamera> CREATOR
    	= new Parcelable.Creator<GLExternalCamera>() {
			@Override
			public GLExternalCamera createFromParcel(Parcel in) {
	        return new GLExternalCamera(in);
	    }
	
	    @Override
	    public GLExternalCamera[] newArray(int size) {
	        return new GLExternalCamera[size];
	    }
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloatArray(Position);
		dest.writeFloatArray(ViewPoint);
		float[] angles = new float[]{RotateX, RotateY};
	    dest.writeFloatArray(angles);
		dest.writeFloat(m_zoom);
	}

	public void rotateViewDirection(float dx, float dy) {
		// rotate the view direction around the camera position
		float t = directionAngleX + dx;
		// A step that would reach ±90 degrees of pitch is dropped entirely, not clamped. Yaw has
		// no limit.
		if (t > -90f && t < 90f) {
			directionAngleX = t; 
		}
		directionAngleY += dy;
		calculateViewDirection();
		updateViewMatrix();
	}

	private void calculateViewDirection() 
	{
		// Converts the angles to a unit vector with a 45 degree yaw offset. Angles (0, 0) give
		// about (0.707, 0, 0.707).
		ViewDir[0] = (float) (Math.cos(directionAngleX * (Math.PI / 180)) * Math.sin((directionAngleY + 45) * (Math.PI / 180)));
		ViewDir[1] = (float) Math.sin(directionAngleX * (Math.PI / 180));
		ViewDir[2] = (float) (Math.cos(directionAngleX * (Math.PI / 180)) * Math.cos((directionAngleY + 45) * (Math.PI / 180)));
		calcViewPoint();
	}			
	
	public void setViewDir(float[] viewDirVal)
	{
		for (int i = 0; i < ViewDir.length; i++)
		{
			ViewDir[i] = viewDirVal[i];
		}
		
		// the angles that calculateViewDirection turns back into this ViewDir
		directionAngleX = (float) Math.toDegrees(Math.asin(ViewDir[1]));
		directionAngleY = (float) Math.toDegrees(Math.atan2(ViewDir[0], ViewDir[2])) - 45;
		calcViewPoint();
	}

	private void calcViewPoint()
	{
		for (int i = 0; i < 3; i++)
		{
			// Keeps ViewPoint one ViewDir length ahead of Position.
			ViewPoint[i] = Position[i] + ViewDir[i];
		}
	}
	
	public void MoveForward(float fSpeed, boolean isMovementBlocked)
	{
		if (!isMovementBlocked)
		{
			float[] tempPositionNview = new float[]{
					Position[0], Position[2], ViewPoint[0], ViewPoint[2]
			};
			// Moves only in x and z, so the height stays fixed while walking along the view
			// heading.
			Position[0] += (ViewDir[0] * fSpeed);
			Position[2] += (ViewDir[2] * fSpeed);
			ViewPoint[0] += (ViewDir[0] * fSpeed);
			ViewPoint[2] += (ViewDir[2] * fSpeed);
			updateViewMatrix();
			if (getCameraRadius() > Constants.MAX_CAMERA_EYE_RADIUS) {
				Position[0] = tempPositionNview[0];
				Position[2] = tempPositionNview[1];
				ViewPoint[0] = tempPositionNview[2];
				ViewPoint[2] = tempPositionNview[3];
				updateViewMatrix();
			}
		}
	}

	public void MoveLeft(float fSpeed, boolean isMovementBlocked) {
		if (!isMovementBlocked) {
			float[] tempPositionNview = new float[]{
					Position[0], Position[2], ViewPoint[0], ViewPoint[2]
			};
			// (ViewDir z, -ViewDir x) is perpendicular to the heading in the ground plane. For
			// example, ViewDir (0, 0, 1) with speed 2 moves x by +2.
			Position[0] += (ViewDir[2] * fSpeed);
			Position[2] -= (ViewDir[0] * fSpeed);
			ViewPoint[0] += (ViewDir[2] * fSpeed);
			ViewPoint[2] -= (ViewDir[0] * fSpeed);
            updateViewMatrix();
            if (getCameraRadius() > Constants.MAX_CAMERA_EYE_RADIUS) {
                Position[0] = tempPositionNview[0];
                Position[2] = tempPositionNview[1];
                ViewPoint[0] = tempPositionNview[2];
                ViewPoint[2] = tempPositionNview[3];
                updateViewMatrix();
            }
		}

	}
	
	/**
	 * Returns the live direction array, not a copy.
	 */
	public float[] getViewDirection()
	{
		return ViewDir;
	}
}
