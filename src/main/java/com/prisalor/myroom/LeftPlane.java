/*
 * Plane whose edge is the input segment shifted one thickness against its normal, with doors kept
 * sorted along it.
 */
package com.prisalor.myroom;

import android.content.Context;
import android.graphics.PointF;

import com.prisalor.myroom.Viewer3D.HoleInfo;
import com.prisalor.myroom.util.Utils;

import java.util.Collections;

class LeftPlane extends Plane {

    @Override
    public void Create(Context ctx, PointF[] points, float thick) {
    	super.Create(ctx, points, thick);
    	mPoints = new PointF[2];
    	mPoints[0] = new PointF();
    	mPoints[0].x = points[0].x - Nx * m_thick;
    	mPoints[0].y = points[0].y - Ny * m_thick;
    	mPoints[1] = new PointF();
    	mPoints[1].x = points[1].x - Nx * m_thick;
    	mPoints[1].y = points[1].y - Ny * m_thick;
    	// The eye sits 10 units back along the negative normal from the start point.
    	m_eye.x = points[0].x - Nx * 10;
    	m_eye.y = points[0].y - Ny * 10;
    }
    
    @Override
    public void setDoor(HoleInfo door) {
    	// The door center is projected onto the shifted edge stored in mPoints.
    	PointF relativePos = Utils.projPointToLine(mPoints, door.getCenterPosition());
    	
    	door.updatePosition(door.getCenterPosition(), relativePos);
    	
    	mHoles.add(door);
    	// The list is re-sorted after each add, so mHoles stays ordered by the comparator.
    	Collections.sort(mHoles, Utils.DoorInfoComparator);
    }

    /**
     * Applies the same shift against the normal that Create uses for the edge points.
     */
    @Override
    public PointF calcRelativePositionOfDoor(PointF doorCenterPos) {
    	// calculate new relative door position from new center position
    	return new PointF(	doorCenterPos.x - Nx * m_thick,
							doorCenterPos.y - Ny * m_thick);
    }
    
    
}
