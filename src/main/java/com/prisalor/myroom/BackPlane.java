/*
 * Wall plane whose end points are replaced by a two-point segment across its thickness; it holds
 * no door.
 */
package com.prisalor.myroom;

import android.content.Context;
import android.graphics.PointF;

import com.prisalor.myroom.Viewer3D.HoleInfo;

class BackPlane extends Plane 
{

	@Override
	public void Create(Context ctx, PointF[] hPoints,float thick) 
	{
		
		super.Create(ctx, hPoints,thick);
		// The segment runs through hPoints[1] along (Nx, Ny), reaching m_thick to either side.
		mPoints = new PointF[2];
		mPoints[0] = new PointF();
		mPoints[0].x = hPoints[1].x-Nx*m_thick;
		mPoints[0].y = hPoints[1].y-Ny*m_thick;
		mPoints[1] = new PointF();
		mPoints[1].x = hPoints[1].x+Nx*m_thick;
		mPoints[1].y = hPoints[1].y+Ny*m_thick;	
		
	}

	@Override
	public PointF calcRelativePositionOfDoor(PointF doorCenterPos) 
	{
		return null;
	}

	@Override
	public void setDoor(HoleInfo hPointf) 
	{
		
	}

}
