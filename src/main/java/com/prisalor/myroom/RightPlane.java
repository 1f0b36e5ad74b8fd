/*
 * Builds the right face of a wall from Plane's normal and half thickness, places holes on that
 * face, and reports itself as face 1 for binary loading.
 */
package com.prisalor.myroom;

import android.content.Context;
import android.graphics.PointF;

import com.prisalor.myroom.Viewer3D.HoleInfo;
import com.prisalor.myroom.util.Utils;

import java.util.Collections;

/**
 * The face on the other side of the wall from LeftPlane: mPoints are the input edge shifted by
 * +N*m_thick, and the eye sits 10 units along +N from points[0].
 */
class RightPlane extends Plane {

	@Override
	public void Create(Context ctx, PointF[] points, float thick) {
		super.Create(ctx, points, thick);
		mPoints = new PointF[2];
		// Example: centre line (0,0)-(4,0) with thickness 0.2 gives N = (0,-1) and m_thick 0.1, so
		// the face runs (0,-0.1)-(4,-0.1).
		mPoints[0] = new PointF(points[0].x + Nx * m_thick, points[0].y + Ny * m_thick);
		mPoints[1] = new PointF(points[1].x + Nx * m_thick, points[1].y + Ny * m_thick);
		// The eye is 10 units out whatever the thickness.
		m_eye.x = points[0].x + Nx * 10;
		m_eye.y = points[0].y + Ny * 10;
	}

	@Override
	public void setDoor(HoleInfo door) {
		// As on the left face: the centre is projected onto this face, and holes stay sorted with
		// DoorInfoComparator so both faces keep the same indices.
		PointF relativePos = Utils.projPointToLine(mPoints, door.getCenterPosition());

		door.updatePosition(door.getCenterPosition(), relativePos);

		mHoles.add(door);
		Collections.sort(mHoles, Utils.DoorInfoComparator);
	}

	@Override
	public PointF calcRelativePositionOfDoor(PointF doorCenterPos) {
		// Same offset as Create, so a point on the centre line maps onto this face's edge.
		return new PointF(doorCenterPos.x + Nx * m_thick, doorCenterPos.y + Ny * m_thick);
	}

	@Override
	int planeIndex() {
		return 1;
	}
}
