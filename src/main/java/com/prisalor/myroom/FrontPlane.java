/*
 * Plane that is a short segment across the start point, with doors disabled.
 */
package com.prisalor.myroom;

import android.content.Context;
import android.graphics.PointF;

import com.prisalor.myroom.Viewer3D.HoleInfo;

class FrontPlane extends Plane {
    @Override
    public void Create(Context ctx, PointF[] points, float thick) {
    	super.Create(ctx, points, thick);
    	// This replaces the base points with two points spaced thickness along the normal on each
    	// side of points[0]. For example, with normal (0,1), thickness 5 and point (10,0), the
    	// points are (10,-5) and (10,5).
    	mPoints = new PointF[2];
    	mPoints[0] = new PointF();
    	mPoints[0].x = points[0].x - Nx * m_thick;
    	mPoints[0].y = points[0].y - Ny * m_thick;

    	mPoints[1] = new PointF();
    	mPoints[1].x = points[0].x + Nx * m_thick;
    	mPoints[1].y = points[0].y + Ny * m_thick;
    }
    
    @Override
    public void setDoor(HoleInfo in_door) {
    	// doors on front plane is not allowed
    }
    
    /**
     * Returns null because no door position applies.
     */
    @Override
    public PointF calcRelativePositionOfDoor(PointF doorCenterPos) {
    	return null;
    }
}
