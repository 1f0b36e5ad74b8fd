/*
 * A flat plane on one segment: its four corners lie at the two endpoints shifted by the thickness
 * each way along the normal, and it takes no doors, so setDoor does nothing and
 * calcRelativePositionOfDoor gives null.
 */
package com.prisalor.myroom;

import android.content.Context;
import android.graphics.PointF;

import com.prisalor.myroom.Viewer3D.HoleInfo;

class TopPlane extends Plane
{
    @Override
    public void Create(Context ctx, PointF[] points, float thick)
    {
        super.Create(ctx, points, thick);
        // Corners 0 and 1 lie on the minus side, 2 and 3 on the plus side.
        mPoints = new PointF[4];
        mPoints[0] = new PointF(points[0].x - Nx * m_thick, points[0].y - Ny * m_thick);
        mPoints[1] = new PointF(points[1].x - Nx * m_thick, points[1].y - Ny * m_thick);
        mPoints[2] = new PointF(points[0].x + Nx * m_thick, points[0].y + Ny * m_thick);
        mPoints[3] = new PointF(points[1].x + Nx * m_thick, points[1].y + Ny * m_thick);
    }

    @Override
    public void setDoor(HoleInfo point)
    {
        return;
    }

    @Override
    public PointF calcRelativePositionOfDoor(PointF doorCenterPos)
    {
        return null;
    }

}
