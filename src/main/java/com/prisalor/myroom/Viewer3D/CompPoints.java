/*
 * Orders points by y first and then by x. Coordinates within 0.001 of each other count as equal,
 * so nearly coincident points compare as 0.
 */
package com.prisalor.myroom.Viewer3D;

import android.graphics.PointF;

import java.util.Comparator;

public class CompPoints implements Comparator<PointF> {
    float eps = 0.001F;
    @Override
    public int compare(PointF p1, PointF p2) {
        // With p1.y = 1.0005 and p2.y = 1.0 the difference is under eps, so the comparison falls
        // through to x.
        if(p1.y - p2.y > eps)
            return 1;
        if(p2.y - p1.y > eps)
            return -1;
        if(p1.x - p2.x > eps)
            return 1;
        if(p2.x - p1.x > eps)
            return -1;
        return 0;
    }
}
